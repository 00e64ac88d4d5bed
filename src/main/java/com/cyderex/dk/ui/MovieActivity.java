/*
 * Lists every movie session from the API as a card and sells tickets through a dialog opened by
 * tapping a card. The dialog takes a quantity from 1 to 8 and an optional phone number and posts
 * them together with the session's id. A successful purchase shows the ticket codes and the amount
 * paid; errors appear as toasts.
 */
package com.cyderex.dk.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyderex.dk.R;
import com.cyderex.dk.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 电影票：列表 + 购买弹窗。
 * 购买走 /api/movie/buy。
 */
public class MovieActivity extends AppCompatActivity {

    /**
     * Container for the session cards, emptied and refilled by each load.
     */
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_movie);
        root = findViewById(R.id.root);
        load();
    }

    private void load() {
        // Clearing first lets a tap on the retry text replace the error instead of adding beneath
        // it.
        root.removeAllViews();
        ApiClient.get(this, "/api/movies", (resp, err) -> runOnUiThread(() -> {
            if (err != null || resp == null) {
                TextView t = Ui.text(this, "加载失败：" + err + "\n点击重试", 14, Ui.MUTED, false);
                t.setOnClickListener(v -> load());
                root.addView(t); return;
            }
            try {
                // If parsing fails part-way, the cards already added stay, and the "data error"
                // note is appended below them.
                JSONArray rows = resp.getJSONArray("rows");
                if (rows.length() == 0) { root.addView(Ui.text(this, "暂无在售场次", 14, Ui.MUTED, false)); return; }
                // Unlike the home preview, every returned session is listed.
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject mv = rows.getJSONObject(i);
                    LinearLayout card = Ui.card(this);
                    card.addView(Ui.text(this, mv.optString("filmName"), 16, Ui.TEXT, true));
                    card.addView(Ui.text(this, mv.optString("cinemaName") + " · " + mv.optString("city"), 12, Ui.MUTED, false));
                    card.addView(Ui.text(this, mv.optString("sessionTime") + " · " + mv.optString("hallType")
                            + " · 门市价 ¥" + Ui.money(mv.opt("facePrice")), 12, Ui.MUTED, false));
                    LinearLayout priceRow = Ui.row(this);
                    priceRow.addView(Ui.text(this, "¥" + Ui.money(mv.opt("salePrice")), 18, Ui.ACCENT, true));
                    View spacer = new View(this); spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
                    priceRow.addView(spacer);
                    priceRow.addView(Ui.text(this, "购买 ›", 15, Ui.PRIMARY, true));
                    card.addView(priceRow);
                    // Read into a local per card so that each click handler keeps its own id and
                    // row.
                    long productId = mv.optLong("id");
                    card.setOnClickListener(v -> buyDialog(productId, mv));
                    root.addView(card);
                }
            } catch (Exception e) { root.addView(Ui.text(this, "数据异常", 13, Ui.MUTED, false)); }
        }));
    }

    /**
     * The positive button closes the dialog before its handler runs, so an invalid quantity means
     * reopening the dialog from the card.
     */
    private void buyDialog(long productId, JSONObject mv) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);

        EditText qty = Ui.edit(this, "购买张数（1-8）", true);
        // The number input class allows digits only, with no minus sign.
        qty.setInputType(InputType.TYPE_CLASS_NUMBER);
        qty.setText("1");
        EditText phone = Ui.edit(this, "手机号（选填）", false);
        body.addView(qty); body.addView(phone);

        new AlertDialog.Builder(this)
                .setTitle(mv.optString("filmName") + " ¥" + Ui.money(mv.opt("salePrice")))
                .setView(body)
                .setPositiveButton("余额支付并出票", (d, w) -> {
                    try {
                        // Examples: "3" gives 3; an empty field, or too many digits for an int,
                        // throws and reaches the catch below.
                        int n = Integer.parseInt(qty.getText().toString().trim());
                        // Values such as 0 or 9 are rejected here before anything is sent.
                        if (n < 1 || n > 8) { Toast.makeText(this, "张数须为 1-8", Toast.LENGTH_SHORT).show(); return; }
                        JSONObject bd = new JSONObject();
                        bd.put("productId", productId);
                        bd.put("qty", n);
                        // An unfilled phone field is sent as an empty string, not omitted.
                        bd.put("phone", phone.getText().toString().trim());
                        ApiClient.post(this, "/api/movie/buy", bd, (resp, err) -> runOnUiThread(() -> {
                            // Network or server errors are shown as the raw error text.
                            if (err != null) { Toast.makeText(this, err, Toast.LENGTH_LONG).show(); return; }
                            if (resp != null && resp.optBoolean("ok")) {
                                // Guards against showing the result dialog on an activity that is
                                // closing.
                                if (isFinishing()) return;
                                new AlertDialog.Builder(this)
                                        .setTitle("购票成功")
                                        .setMessage("取票码：" + resp.optString("ticketCodes") + "\n实付 ¥" + Ui.money(resp.opt("salePrice")))
                                        .setPositiveButton("知道了", null).show();
                            } else {
                                // A null response shows a generic failure; otherwise the server's
                                // error field is shown.
                                String msg = resp != null ? resp.optString("error") : "失败";
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }));
                    } catch (Exception e) {
                        // Reached by a non-numeric or overflowing quantity, and also by any
                        // exception thrown while building the request.
                        Toast.makeText(this, "张数须为 1-8 的整数", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
