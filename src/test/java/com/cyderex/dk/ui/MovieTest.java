/*
 * Buys tickets through MovieActivity. buy taps a film row, types the count into the order dialog
 * and confirms it; the reply then shows a result dialog or a toast.
 */
package com.cyderex.dk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

/** Buying tickets. */
public class MovieTest extends AppTest {

    static void buy(Activity movie, String film, String count) throws Exception {
        ((View) find(movie, film).getParent()).performClick();
        fields(dialog().getWindow().getDecorView()).get(0).setText(count);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void buyTicketsFromTheHomeTile() throws Exception {
        Activity main = login("alice", "alice123");
        click(main, "买电影票");
        Activity movie = next();
        // Seven sessions here, against at most six on the home tab.
        assertEquals(7, screen(movie).split("购买 ›", -1).length - 1);
        buy(movie, "小熊回家", "2");
        String s = screen(dialog().getWindow().getDecorView());
        // ¥45.60 for two is 22.80 a ticket; the backend joins one 8-character code per ticket with
        // a comma.
        assertTrue(s, s.contains("购票成功") && s.matches("(?s).*取票码：[A-Z0-9]{8},[A-Z0-9]{8}\n实付 ¥45.60.*"));
    }

    @Test
    public void badCountOrLowBalanceIsRefused() throws Exception {
        login(newAccount(""), "secret1");
        Activity movie = start(new Intent(app(), MovieActivity.class));
        buy(movie, "长安夜", "9");
        assertEquals("张数须为 1-8", toast());
        // The backend never sends the "integer" wording, so the refusal of an empty count comes
        // from the app. A new account's balance is zero, hence the last refusal.
        buy(movie, "长安夜", "");
        assertEquals("张数须为 1-8 的整数", toast());
        buy(movie, "长安夜", "1");
        assertEquals("余额不足", toast());
    }

    @Test
    public void leavingBeforeTheReplyOpensNoDialog() throws Exception {
        login("alice", "alice123");
        Activity movie = start(new Intent(app(), MovieActivity.class));
        ((View) find(movie, "小熊回家").getParent()).performClick();
        AlertDialog order = dialog();
        order.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        movie.finish();
        settle();
        // The latest dialog is still the order dialog, so the reply that came after finish opened
        // none.
        assertSame(order, dialog());
    }
}
