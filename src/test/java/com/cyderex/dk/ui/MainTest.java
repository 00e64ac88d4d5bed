/*
 * Checks MainActivity's home and orders tabs against what the backend holds, the back-button exit,
 * and the formatting in Ui.money. Orders are placed through api() with the same session the app
 * holds, so the tab's request sees them.
 */
package com.cyderex.dk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cyderex.dk.R;

import org.json.JSONObject;
import org.junit.Test;

import backend.BackendStub;

/** Home tab, orders tab, leave the app, and Ui.money. */
public class MainTest extends AppTest {

    @Test
    public void homeShowsTilesAndUpToSixSessions() throws Exception {
        Activity main = login("alice", "alice123");
        String s = screen(main);
        assertTrue(s, s.contains("买电影票") && s.contains("寄快递"));
        // Limit -1 keeps trailing empty strings, so parts minus one counts every occurrence even
        // at the end: "a购买 ›b购买 ›" gives 3 parts, 2 hits.
        assertEquals(6, s.split("购买 ›", -1).length - 1);
        ((View) find(main, "长安夜").getParent()).performClick();
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(103, i.getLongExtra("focusId", 0));
    }

    @Test
    public void homeOffersRetryWhileBackendIsDown() throws Exception {
        // Stopping the shared server would break later tests, hence the restart in finally.
        // /api/movies needs no session, so the retry works with nobody logged in.
        backend.stop();
        Activity main;
        try {
            main = start(new Intent(app(), MainActivity.class));
            assertFalse(screen(main).contains("购买 ›"));
        } finally {
            backend.start(BackendStub.SOCKET_READ_TIMEOUT, true);
        }
        click(main, "点击重试");
        assertEquals(6, screen(main).split("购买 ›", -1).length - 1);
    }

    @Test
    public void ordersTabListsTicketAndParcelOrders() throws Exception {
        Activity main = login("alice", "alice123");
        JSONObject ticket = api("POST", "/api/movie/buy", new JSONObject("{productId: 105, qty: 2, phone: ''}"));
        JSONObject parcel = api("POST", "/api/express/order", new JSONObject("{fromCity: '北京', toCity: '上海', weight: '1',"
                + " goods: '', sName: '张三', sPhone: '1', sAddr: 'a', rName: '李四', rPhone: '2', rAddr: 'b', channelCode: 'YD'}"));
        tab(main, R.id.nav_orders);
        String s = screen(main);
        assertTrue(s, s.contains("小熊回家 ×2\n大地影院（天河店） · 2026-12-22 10:30\n取票码：" + ticket.getString("ticketCodes")));
        assertTrue(s, s.contains("韵达快递  运单 " + parcel.getString("waybillNo") + "\n张三 → 李四 · 1kg"));
    }

    @Test
    public void ordersTabHintsWhenThereAreNone() throws Exception {
        Activity main = login(newAccount(""), "secret1");
        tab(main, R.id.nav_orders);
        assertTrue(screen(main).contains("电影票\n暂无影票订单\n快递\n暂无寄件订单"));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        Activity main = login("alice", "alice123");
        main.onBackPressed();
        assertEquals("再按一次退出", toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void moneyRoundsHalfUpToTwoPlaces() {
        // The double 12.345 is stored just below 12.345, so this case needs half-up rounding of
        // its decimal form. -0.125 rounds away from zero to -0.13, and text that is no number
        // comes back unchanged.
        assertEquals("12.35", Ui.money(12.345));
        assertEquals("3.00", Ui.money(3));
        assertEquals("-0.13", Ui.money("-0.125"));
        assertEquals("—", Ui.money("—"));
    }
}
