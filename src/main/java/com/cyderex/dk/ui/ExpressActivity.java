/*
 * Builds a shipping form in code, validates it, posts it for price quotes, then lets the user pick
 * one channel and orders with it. onCreate sets the layout and buildForm adds every field to the
 * root container. quote() gathers the fields through formJson, checks the cities, the weight and
 * both parties, then posts to the quote endpoint. showQuotes lists the returned rows in a dialog,
 * and the chosen row's channelCode is added to the same form object before it is posted to the
 * order endpoint. Both network callbacks switch to the main thread before touching views.
 */
package com.cyderex.dk.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyderex.dk.R;
import com.cyderex.dk.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 快递下单页：填城市+包裹信息+收寄件人 → 后台按实付价排好各渠道 →
 * 弹窗选一个下单。
 */
public class ExpressActivity extends AppCompatActivity {

    /**
     * Set in onCreate before buildForm, which adds all of its views to it.
     */
    private LinearLayout root;
    private EditText fromCity, toCity, weight, goods;
    /**
     * Sender fields use the s prefix and recipient fields the r prefix; formJson reads each one
     * into its own key.
     */
    private EditText sName, sPhone, sAddr, rName, rPhone, rAddr;
    /**
     * Disabled while a quote request is in flight.
     */
    private Button btnQuote;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_express);
        root = findViewById(R.id.root);
        // Must follow the root lookup, because buildForm adds views to root.
        buildForm();
    }

    private void buildForm() {
        root.addView(Ui.text(this, "寄件城市 / 收件城市", 13, Ui.MUTED, false));
        LinearLayout cities = Ui.row(this);
        fromCity = Ui.edit(this, "寄件城市", false);
        toCity = Ui.edit(this, "收件城市", false);
        // Zero width with weight 1 splits the row evenly between the two fields, each 46dp tall.
        fromCity.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        toCity.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        ((LinearLayout.LayoutParams) toCity.getLayoutParams()).leftMargin = Ui.dp(this, 8);
        cities.addView(fromCity);
        cities.addView(toCity);
        root.addView(cities);

        LinearLayout meta = Ui.row(this);
        weight = Ui.edit(this, "重量 kg", true);
        goods = Ui.edit(this, "物品（选填）", false);
        // Prefilled with 1 kg, which passes the 0–100 range check without editing.
        weight.setText("1");
        weight.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        goods.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        ((LinearLayout.LayoutParams) goods.getLayoutParams()).leftMargin = Ui.dp(this, 8);
        meta.addView(weight);
        meta.addView(goods);
        root.addView(meta);

        root.addView(Ui.text(this, "寄件人", 13, Ui.MUTED, false));
        sName = Ui.edit(this, "姓名", false);
        sPhone = Ui.edit(this, "电话", false);
        sAddr = Ui.edit(this, "详细地址", false);
        root.addView(sName); root.addView(sPhone); root.addView(sAddr);

        root.addView(Ui.text(this, "收件人", 13, Ui.MUTED, false));
        rName = Ui.edit(this, "姓名", false);
        rPhone = Ui.edit(this, "电话", false);
        rAddr = Ui.edit(this, "详细地址", false);
        root.addView(rName); root.addView(rPhone); root.addView(rAddr);

        btnQuote = Ui.button(this, "比价 / 下一步", Ui.GREEN);
        btnQuote.setOnClickListener(v -> quote());
        root.addView(btnQuote);
    }

    /**
     * Every value is a trimmed string, weight included, so the server receives text such as "1.5"
     * rather than a number.
     */
    private JSONObject formJson() throws Exception {
        JSONObject o = new JSONObject();
        o.put("fromCity", fromCity.getText().toString().trim());
        o.put("toCity", toCity.getText().toString().trim());
        o.put("weight", weight.getText().toString().trim());
        o.put("goods", goods.getText().toString().trim());
        o.put("sName", sName.getText().toString().trim());
        o.put("sPhone", sPhone.getText().toString().trim());
        o.put("sAddr", sAddr.getText().toString().trim());
        o.put("rName", rName.getText().toString().trim());
        o.put("rPhone", rPhone.getText().toString().trim());
        o.put("rAddr", rAddr.getText().toString().trim());
        return o;
    }

    private void quote() {
        try {
            JSONObject body = formJson();
            // getString cannot miss a key here, because formJson always puts all ten keys.
            if (body.getString("fromCity").isEmpty() || body.getString("toCity").isEmpty()) {
                Toast.makeText(this, "请填写寄件/收件城市", Toast.LENGTH_SHORT).show(); return;
            }
            double w;
            // Unparsable input such as "" or "abc" stops here with a message.
            try { w = Double.parseDouble(body.getString("weight")); } catch (Exception e) {
                Toast.makeText(this, "重量须为大于 0 的数字", Toast.LENGTH_SHORT).show(); return;
            }
            // Accepts 0 < w ≤ 100: 0 and 100.5 are rejected, while 100 passes.
            if (w <= 0 || w > 100) { Toast.makeText(this, "重量须在 0-100kg 之间", Toast.LENGTH_SHORT).show(); return; }
            if (body.getString("sName").isEmpty() || body.getString("sPhone").isEmpty() || body.getString("sAddr").isEmpty()) {
                Toast.makeText(this, "请填写完整寄件人信息", Toast.LENGTH_SHORT).show(); return;
            }
            if (body.getString("rName").isEmpty() || body.getString("rPhone").isEmpty() || body.getString("rAddr").isEmpty()) {
                Toast.makeText(this, "请填写完整收件人信息", Toast.LENGTH_SHORT).show(); return;
            }
            // Blocks repeat taps that would send duplicate quote requests.
            btnQuote.setEnabled(false); btnQuote.setText("比价中…");
            // The callback runs on a pool thread, hence runOnUiThread. The button is restored
            // first, so it comes back on both success and failure.
            ApiClient.post(this, "/api/express/quote", body, (r, err) -> runOnUiThread(() -> {
                btnQuote.setEnabled(true); btnQuote.setText("比价 / 下一步");
                // An HTTP 200 still fails unless the body has ok set to true.
                if (err != null || r == null || !r.optBoolean("ok")) {
                    Toast.makeText(this, err != null ? err : "比价失败", Toast.LENGTH_LONG).show(); return;
                }
                showQuotes(r.optJSONArray("rows"), body);
            }));
        } catch (Exception e) {
            // Reached when building the JSON body throws.
            Toast.makeText(this, "请检查重量等输入", Toast.LENGTH_SHORT).show();
        }
    }

    private void showQuotes(JSONArray rows, JSONObject formBody) {
        // A missing or empty rows array ends the flow without a dialog.
        if (rows == null || rows.length() == 0) { Toast.makeText(this, "暂无可用渠道", Toast.LENGTH_SHORT).show(); return; }
        String[] items = new String[rows.length()];
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            // Labels follow the server's row order; the dialog title relies on the server having
            // sorted by sale price.
            items[i] = o.optString("company") + "  ¥" + Ui.money(o.opt("salePrice"))
                    + "  （" + o.optString("expTime") + "）";
        }
        // The reply can arrive after the user has left the page; no dialog is shown on a finishing
        // activity.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("选择渠道（按实付价排序）")
                .setItems(items, (dlg, which) -> {
                    // The index which maps straight back to rows, because items was built in the
                    // same order.
                    JSONObject chosen = rows.optJSONObject(which);
                    try {
                        // formBody is the same object that was posted for the quote, so the whole
                        // form is resent with channelCode; a later pick overwrites the key.
                        formBody.put("channelCode", chosen.optString("channelCode"));
                        ApiClient.post(this, "/api/express/order", formBody, (r, err) -> runOnUiThread(() -> {
                            // Transport and HTTP errors are shown here. A 200 with ok false falls
                            // through to the else branch.
                            if (err != null) { Toast.makeText(this, err, Toast.LENGTH_LONG).show(); return; }
                            if (r != null && r.optBoolean("ok")) {
                                // Skips the success dialog if the page closed while the order was
                                // pending.
                                if (isFinishing()) return;
                                new AlertDialog.Builder(this).setTitle("下单成功")
                                        .setMessage("运单号：" + r.optString("waybillNo")
                                                + "\n实付 ¥" + Ui.money(r.opt("salePrice"))
                                                + "\n快递员将上门取件")
                                        .setPositiveButton("知道了", null).show();
                            } else {
                                // Shows the server's error field, which may be empty.
                                Toast.makeText(this, r != null ? r.optString("error") : "失败", Toast.LENGTH_LONG).show();
                            }
                        }));
                    } catch (Exception e) { Toast.makeText(this, "下单参数异常", Toast.LENGTH_SHORT).show(); }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
