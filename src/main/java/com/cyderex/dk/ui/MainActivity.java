/*
 * Builds the app's main screen: a bottom navigation bar swaps a single container between three
 * pages (home, orders, me), each drawn natively from JSON returned by the API. Every tab switch
 * inflates a fresh layout, stores its root in the matching field and calls that page's loader,
 * which clears the root, adds any fixed header and then fills in content from an asynchronous GET.
 * Response callbacks are posted to the main thread and drop their results once the page root has
 * lost its parent. The me page also issues a nested request for balance logs, and offers copy,
 * update-check and logout actions.
 */
package com.cyderex.dk.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.cyderex.dk.BuildConfig;
import com.cyderex.dk.R;
import com.cyderex.dk.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主壳：底部导航切换「首页 / 订单 / 我的」三个原生页面。
 * 全部原生渲染（不用 WebView），靠 /api/* 取数据。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Name of the page switchTab last built: "home", "orders" or "me".
     */
    private String tab = "home";
    /**
     * Re-bound on every tab switch to the root of the newly inflated layout; each loader reads its
     * field once into a local.
     */
    private LinearLayout homeRoot, ordersRoot, meRoot;
    /**
     * Time of the previous back press in milliseconds; starting at 0 means the first press can
     * only ever show the warning.
     */
    private long lastBackAt = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The session is restored before the layout is set, because selecting the home item a few
        // lines down already fires the first API request.
        ApiClient.restoreSession(this);
        setContentView(R.layout.activity_main);

        BottomNavigationView nav = findViewById(R.id.bottomNav);
        nav.setOnItemSelectedListener(this::switchTab);
        // Selecting the item programmatically invokes the listener set above, so this builds the
        // home page on start.
        nav.setSelectedItemId(R.id.nav_home);
    }

    @Override
    public void onBackPressed() {
        // 双击返回退出
        if (System.currentTimeMillis() - lastBackAt < 2000) { super.onBackPressed(); return; }
        // Example: a press at 10000 ms followed by one at 11500 ms exits (1500 < 2000); a second
        // press at 12500 ms only restarts the window and shows the toast again.
        lastBackAt = System.currentTimeMillis();
        Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
    }

    /**
     * Nothing is cached: each call inflates a new layout and refetches its data. Returning true
     * tells the navigation view to show the item as selected.
     */
    private boolean switchTab(MenuItem item) {
        View view;
        int id = item.getItemId();
        if (id == R.id.nav_orders) {
            tab = "orders";
            view = getLayoutInflater().inflate(R.layout.fragment_orders, null);
            ordersRoot = view.findViewById(R.id.root);
            // The request is issued before the new view is attached to the container; its result
            // is rendered later from the callback.
            loadOrders();
        } else if (id == R.id.nav_me) {
            tab = "me";
            view = getLayoutInflater().inflate(R.layout.fragment_me, null);
            meRoot = view.findViewById(R.id.root);
            loadMe();
        } else {
            tab = "home";
            view = getLayoutInflater().inflate(R.layout.fragment_home, null);
            homeRoot = view.findViewById(R.id.root);
            loadHome();
        }
        FrameLayout container = findViewById(R.id.container);
        // Clearing the container first keeps exactly one page inside it.
        container.removeAllViews();
        container.addView(view);
        return true;
    }

    // ───────────────── 首页 ─────────────────
    private void loadHome() {
        // Captured locally so that later responses write into this page, even if a tab switch has
        // since re-bound homeRoot to a new layout.
        LinearLayout r = homeRoot;
        // Clearing makes a retry rebuild the page from scratch instead of stacking a second copy
        // below the old content.
        r.removeAllViews();
        r.addView(Ui.text(this, "🎬 电影票 · 快递分销", 20, Ui.PRIMARY, true));
        r.addView(Ui.text(this, "低价出票、比价寄件、分享赚佣金", 13, Ui.MUTED, false));

        // Both tiles are created with width 0, and the equal weights set below split the row into
        // halves, with a 6 dp margin on each side of the split making a 12 dp gap.
        LinearLayout entry = Ui.row(this);
        entry.addView(entry("🎬\n买电影票", Ui.ACCENT, v -> startActivity(new Intent(this, MovieActivity.class))));
        entry.addView(entry("📦\n寄快递", Ui.GREEN, v -> startActivity(new Intent(this, ExpressActivity.class))));
        ((LinearLayout.LayoutParams) entry.getChildAt(0).getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) entry.getChildAt(1).getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) entry.getChildAt(0).getLayoutParams()).rightMargin = Ui.dp(this, 6);
        ((LinearLayout.LayoutParams) entry.getChildAt(1).getLayoutParams()).leftMargin = Ui.dp(this, 6);
        r.addView(entry);

        r.addView(sectionTitle("热映档期"));
        // The header, tiles and section title are added synchronously, so the session cards arrive
        // below the title.
        ApiClient.get(this, "/api/movies", (resp, err) -> runOnUiThread(() -> {
            // 页面已被切走则不再渲染
            if (r.getParent() == null) return;
            if (err != null || resp == null) {
                // A null error becomes an empty string, so the text never reads "null".
                TextView t = Ui.text(this, "加载失败：" + (err == null ? "" : err) + "\n点击重试", 13, Ui.MUTED, false);
                t.setOnClickListener(v -> loadHome());
                r.addView(t);
                return;
            }
            try {
                JSONArray rows = resp.getJSONArray("rows");
                // At most 6 sessions are previewed here; with 10 rows only the first 6 become
                // cards.
                int n = Math.min(rows.length(), 6);
                for (int i = 0; i < n; i++) {
                    JSONObject mv = rows.getJSONObject(i);
                    LinearLayout card = Ui.card(this);
                    card.addView(Ui.text(this, mv.optString("filmName"), 16, Ui.TEXT, true));
                    card.addView(Ui.text(this, mv.optString("cinemaName") + " · " + mv.optString("sessionTime")
                            + " · " + mv.optString("hallType"), 12, Ui.MUTED, false));
                    LinearLayout priceRow = Ui.row(this);
                    priceRow.addView(Ui.text(this, "¥" + Ui.money(mv.opt("salePrice")), 18, Ui.ACCENT, true));
                    // A zero-width view with weight 1 takes up the spare width, pushing the buy
                    // label to the right edge.
                    View spacer = new View(this); spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
                    priceRow.addView(spacer);
                    priceRow.addView(Ui.text(this, "购买 ›", 14, Ui.PRIMARY, true));
                    card.setOnClickListener(v -> {
                        Intent it = new Intent(this, MovieActivity.class);
                        // optLong yields 0 when the row has no id.
                        it.putExtra("focusId", mv.optLong("id"));
                        startActivity(it);
                    });
                    card.addView(priceRow);
                    r.addView(card);
                }
                // The placeholder is added only when the list is empty; otherwise the cards stand
                // alone.
                if (rows.length() == 0) r.addView(Ui.text(this, "暂无在售场次", 13, Ui.MUTED, false));
            } catch (Exception e) { }
        }));
    }

    /**
     * Builds one coloured entry tile; its width is left at 0 so the caller's weights decide it.
     */
    private View entry(String text, int color, View.OnClickListener click) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(16); t.setTextColor(Color.WHITE); t.setGravity(Gravity.CENTER);
        t.setBackgroundColor(color); t.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 22));
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)); t.setOnClickListener(click);
        return t;
    }

    /**
     * Section heading with 14 dp above and 6 dp below it, separating groups on the page.
     */
    private TextView sectionTitle(String t) {
        TextView tv = Ui.text(this, t, 15, Ui.TEXT, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 14); lp.bottomMargin = Ui.dp(this, 6);
        tv.setLayoutParams(lp);
        return tv;
    }

    // ───────────────── 订单 ─────────────────
    private void loadOrders() {
        // Same pattern as the home page: local capture, clear, header, then an async fill.
        LinearLayout r = ordersRoot;
        r.removeAllViews();
        r.addView(Ui.text(this, "📋 我的订单", 20, Ui.PRIMARY, true));
        ApiClient.get(this, "/api/orders?type=all", (resp, err) -> runOnUiThread(() -> {
            if (r.getParent() == null) return;
            if (err != null || resp == null) {
                TextView t = Ui.text(this, "加载失败：" + err + "\n点击重试", 13, Ui.MUTED, false);
                t.setOnClickListener(v -> loadOrders());
                r.addView(t);
                return;
            }
            try {
                r.addView(sectionTitle("电影票"));
                // optJSONArray returns null for a missing key, which gets the placeholder; the
                // loop condition also guards null so it runs zero times.
                JSONArray movie = resp.optJSONArray("movie");
                if (movie == null || movie.length() == 0) r.addView(Ui.text(this, "暂无影票订单", 13, Ui.MUTED, false));
                for (int i = 0; movie != null && i < movie.length(); i++) {
                    JSONObject o = movie.getJSONObject(i);
                    LinearLayout card = Ui.card(this);
                    card.addView(Ui.text(this, o.optString("film_name") + " ×" + o.optInt("qty"), 15, Ui.TEXT, true));
                    card.addView(Ui.text(this, o.optString("cinema_name") + " · " + o.optString("session_time"), 12, Ui.MUTED, false));
                    // Shows "—" when the order has no ticket_codes key.
                    card.addView(Ui.text(this, "取票码：" + o.optString("ticket_codes", "—"), 14, Ui.ACCENT, true));
                    card.addView(Ui.text(this, o.optString("order_no") + " · ¥" + Ui.money(o.opt("sale_price")) + " · " + o.optString("status"), 11, Ui.MUTED, false));
                    r.addView(card);
                }
                r.addView(sectionTitle("快递"));
                JSONArray express = resp.optJSONArray("express");
                if (express == null || express.length() == 0) r.addView(Ui.text(this, "暂无寄件订单", 13, Ui.MUTED, false));
                for (int i = 0; express != null && i < express.length(); i++) {
                    JSONObject o = express.getJSONObject(i);
                    LinearLayout card = Ui.card(this);
                    card.addView(Ui.text(this, o.optString("company") + "  运单 " + o.optString("waybill_no"), 15, Ui.TEXT, true));
                    card.addView(Ui.text(this, o.optString("sender_name") + " → " + o.optString("receiver_name") + " · " + o.optString("weight") + "kg", 12, Ui.MUTED, false));
                    card.addView(Ui.text(this, o.optString("order_no") + " · ¥" + Ui.money(o.opt("sale_price")) + " · " + o.optString("status"), 11, Ui.MUTED, false));
                    r.addView(card);
                }
            } catch (Exception e) { }
        }));
    }

    // ───────────────── 我的 ─────────────────
    private void loadMe() {
        // Nothing is drawn until /api/me replies, not even a header; a failure leaves only the
        // retry text.
        LinearLayout r = meRoot;
        r.removeAllViews();
        ApiClient.get(this, "/api/me", (me, err) -> runOnUiThread(() -> {
            if (r.getParent() == null) return;
            if (err != null || me == null) {
                TextView t = Ui.text(this, "加载失败：" + err + "\n点击重试", 13, Ui.MUTED, false);
                t.setOnClickListener(v -> loadMe());
                r.addView(t);
                return;
            }
            r.addView(Ui.text(this, "👤 " + me.optString("name"), 20, Ui.PRIMARY, true));

            LinearLayout balCard = Ui.card(this);
            balCard.addView(Ui.text(this, "余额  ¥" + Ui.money(me.opt("balance")), 22, Ui.ACCENT, true));
            balCard.addView(Ui.text(this, "累计消费 ¥" + Ui.money(me.opt("totalSpent"))
                    + " · 累计佣金 ¥" + Ui.money(me.opt("totalCommission")), 13, Ui.MUTED, false));
            r.addView(balCard);

            LinearLayout inviteCard = Ui.card(this);
            inviteCard.addView(Ui.text(this, "我的邀请码", 15, Ui.TEXT, true));
            inviteCard.addView(Ui.text(this, me.optString("inviteCode"), 20, Ui.GREEN, true));
            inviteCard.addView(Ui.text(this, "好友注册填此码，他消费你拿佣金", 12, Ui.MUTED, false));
            r.addView(inviteCard);

            r.addView(sectionTitle("余额流水"));
            // The rows are inserted right under the section title, wherever the rest of this
            // block has got to when the reply arrives. At most 10 entries are shown.
            int at = r.getChildCount();
            ApiClient.get(this, "/api/balance/logs", (logs, e2) -> runOnUiThread(() -> {
                if (r.getParent() == null) return;
                // A failure message is inserted at the same index, between the title and the
                // action buttons.
                if (e2 != null || logs == null) { r.addView(Ui.text(this, "加载失败：" + e2, 13, Ui.MUTED, false), at); return; }
                try {
                    JSONArray rows = logs.getJSONArray("rows");
                    int n = Math.min(rows.length(), 10);
                    for (int i = 0; i < n; i++) {
                        JSONObject o = rows.getJSONObject(i);
                        // Example: name, balance card, invite card and title occupy 0–3, so at = 4
                        // and three log rows go to 4, 5 and 6 in order, pushing the buttons and
                        // version text down.
                        r.addView(Ui.text(this, o.optString("type") + "  " + Ui.money(o.opt("amount"))
                                + "  " + o.optString("remark"), 13, Ui.TEXT, false), at + i);
                    }
                } catch (Exception ig) { }
            }));

            // Width 0 with weight 1 on both buttons gives two equal halves, with an 8 dp gap from
            // the left margin of the second.
            LinearLayout actRow = Ui.row(this);
            actRow.addView(Ui.button(this, "复制邀请码", Ui.GREEN));
            actRow.addView(Ui.button(this, "检查更新", Ui.ACCENT));
            ((LinearLayout.LayoutParams) actRow.getChildAt(0).getLayoutParams()).width = 0;
            ((LinearLayout.LayoutParams) actRow.getChildAt(1).getLayoutParams()).width = 0;
            ((LinearLayout.LayoutParams) actRow.getChildAt(0).getLayoutParams()).weight = 1;
            ((LinearLayout.LayoutParams) actRow.getChildAt(1).getLayoutParams()).weight = 1;
            ((LinearLayout.LayoutParams) actRow.getChildAt(1).getLayoutParams()).leftMargin = Ui.dp(this, 8);
            actRow.getChildAt(0).setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the invite code from the profile captured when the page loaded, not a
                // fresh copy.
                cm.setPrimaryClip(ClipData.newPlainText("inviteCode", me.optString("inviteCode")));
                Toast.makeText(this, "邀请码已复制：" + me.optString("inviteCode"), Toast.LENGTH_SHORT).show();
            });
            actRow.getChildAt(1).setOnClickListener(v -> checkUpdate());
            r.addView(actRow);
            r.addView(Ui.text(this, "当前版本 v1.1", 12, Ui.MUTED, false));

            LinearLayout logoutRow = Ui.row(this);
            logoutRow.addView(Ui.button(this, "退出登录", Ui.PRIMARY));
            logoutRow.getChildAt(0).setOnClickListener(v -> {
                // The logout request is not awaited and its result is ignored; the local session
                // is cleared immediately afterwards.
                ApiClient.post(this, "/api/logout", null, (ok, e) -> { });
                ApiClient.clearSession(this);
                // NEW_TASK with CLEAR_TASK empties the back stack, so back from the login screen
                // cannot return to this page.
                startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            });
            r.addView(logoutRow);
        }));
    }

    private void checkUpdate() {
        // Compares the server's versionCode with this build's and either offers a download dialog
        // or reports up to date.
        ApiClient.get(this, "/app/version.json", (v, err) -> runOnUiThread(() -> {
            if (err != null || v == null) { Toast.makeText(this, "检查更新失败：" + err, Toast.LENGTH_SHORT).show(); return; }
            // A missing versionCode reads as 0, so it reports up to date. Only a value strictly
            // greater than this build's own offers the download dialog.
            int remote = v.optInt("versionCode", 0);
            if (remote > BuildConfig.VERSION_CODE) {
                // Skips the dialog if the activity is finishing by the time the reply arrives,
                // since a dialog cannot be shown on a closing window.
                if (isFinishing()) return;
                new AlertDialog.Builder(this)
                        .setTitle("发现新版本 v" + v.optString("versionName"))
                        .setMessage(v.optString("changelog"))
                        .setPositiveButton("去下载", (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app"))))
                        .setNegativeButton("暂不", null).show();
            } else {
                Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
            }
        }));
    }
}
