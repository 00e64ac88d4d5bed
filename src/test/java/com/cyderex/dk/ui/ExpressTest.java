/*
 * Drives ExpressActivity end to end. fill sets the ten form fields, the quote button asks for
 * channel prices, and a chosen channel places the order, whose reply opens a result dialog. The
 * tests cover a full send, the form's refusals, and replies that arrive after the screen has
 * closed.
 */
package com.cyderex.dk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import java.util.List;

/** Sending a parcel. */
public class ExpressTest extends AppTest {

    /**
     * Defaults in the order the fields appear: both cities, weight, goods, then sender and
     * receiver details. Index 2 is the weight, 5 a sender field and 9 a receiver field.
     */
    static final String[] FORM = {"北京", "上海", "2.5", "书", "张三", "13800000003", "朝阳区 1 号", "李四", "13800000004", "浦东新区 2 号"};

    static void fill(Activity express, int field, String value) {
        List<EditText> f = fields(express.getWindow().getDecorView());
        // Field -1 matches no index, so every field gets its default; a screen with fewer than ten
        // inputs throws.
        for (int i = 0; i < FORM.length; i++) f.get(i).setText(i == field ? value : FORM[i]);
    }

    @Test
    public void sendAParcelThroughTheChosenChannel() throws Exception {
        Activity main = login("alice", "alice123");
        click(main, "寄快递");
        Activity express = next();
        fill(express, -1, null);
        click(express, "比价 / 下一步");
        ListView channels = dialog().getListView();
        // Rows come cheapest first. Weight 2.5 is billed as ceil(2.5) = 3 kg: the first-kilogram
        // price plus two kilograms at the per-kg rate.
        assertEquals("中通快递  ¥15.00  （2-3 天）", channels.getAdapter().getItem(0));
        assertEquals("韵达快递  ¥15.50  （2-4 天）", channels.getAdapter().getItem(1));
        channels.performItemClick(null, 1, 1);
        settle();
        String s = screen(dialog().getWindow().getDecorView());
        assertTrue(s, s.contains("下单成功") && s.matches("(?s).*运单号：YD[A-Z0-9]{10}\n实付 ¥15.50.*"));
    }

    @Test
    public void formChecksStopTheQuote() throws Exception {
        Activity express = start(new Intent(app(), ExpressActivity.class));
        String[][] cases = {{"0", "", "请填写寄件/收件城市"}, {"2", "abc", "重量须为大于 0 的数字"}, {"2", "0", "重量须在 0-100kg 之间"},
                {"2", "100.5", "重量须在 0-100kg 之间"}, {"5", "", "请填写完整寄件人信息"}, {"9", "", "请填写完整收件人信息"}};
        for (String[] c : cases) {
            fill(express, Integer.parseInt(c[0]), c[1]);
            click(express, "比价 / 下一步");
            assertEquals(c[1], c[2], toast());
        }
        assertNull(dialog());
    }

    @Test
    public void leavingBeforeAReplyOpensNoDialog() throws Exception {
        login("alice", "alice123");
        Activity express = start(new Intent(app(), ExpressActivity.class));
        fill(express, -1, null);
        // No settle before finish: the quote is still pending when the activity closes, and its
        // reply must not open the channel list.
        find(express, "比价 / 下一步").performClick();
        express.finish();
        settle();
        assertNull(dialog());
        express = start(new Intent(app(), ExpressActivity.class));
        fill(express, -1, null);
        click(express, "比价 / 下一步");
        AlertDialog channels = dialog();
        channels.getListView().performItemClick(null, 0, 0);
        // The order request is pending as the screen closes. The latest dialog staying the channel
        // list shows that no result dialog opened.
        express.finish();
        settle();
        assertSame(channels, dialog());
    }
}
