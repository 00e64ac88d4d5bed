/*
 * Checks the Me tab: account summary, invite code, update check and logout. meTab logs in and
 * opens the tab, so each test starts from a loaded page.
 */
package com.cyderex.dk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.cyderex.dk.R;

import org.json.JSONObject;
import org.junit.Test;

/** Me tab, copy invite code, check for update, log out. */
public class MeTest extends AppTest {

    static Activity meTab(String user, String password) throws Exception {
        Activity main = login(user, password);
        tab(main, R.id.nav_me);
        return main;
    }

    @Test
    public void meTabShowsAccountAndTenNewestBalanceRows() throws Exception {
        Activity main = login("bob", "bob12345");
        // Eleven tickets at 19.90 cost 218.90, so the expected balance of 281.10 holds only if bob
        // starts at 500.00 with no earlier spending on the shared server. His commission stays
        // 0.00 because no account he invited buys here.
        for (int i = 0; i < 11; i++) api("POST", "/api/movie/buy", new JSONObject("{productId: 107, qty: 1, phone: ''}"));
        tab(main, R.id.nav_me);
        String s = screen(main);
        assertTrue(s, s.contains("👤 Bob\n余额  ¥281.10\n累计消费 ¥218.90 · 累计佣金 ¥0.00\n我的邀请码\nBOB002\n"));
        // The backend returns all eleven identical rows, so counting exactly ten shows that the
        // page cuts the list.
        assertEquals(10, s.split("购票  -19.90  深海回声 ×1", -1).length - 1);
        assertTrue(s, s.contains("余额流水\n购票  -19.90  深海回声 ×1\n"));
    }

    @Test
    public void copyInviteCodePutsItOnTheClipboard() throws Exception {
        Activity main = meTab("alice", "alice123");
        click(main, "复制邀请码");
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ALICE1", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("邀请码已复制：ALICE1", toast());
    }

    @Test
    public void updateCheckOffersTheDownloadPage() throws Exception {
        Activity main = meTab("alice", "alice123");
        click(main, "检查更新");
        assertTrue(screen(dialog().getWindow().getDecorView()).contains("发现新版本 v1.2"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://downloads.example/app", i.getDataString());
    }

    @Test
    public void updateCheckSaysUpToDateWithoutANewerVersion() throws Exception {
        Activity main = meTab("alice", "alice123");
        String version = backend.version;
        // A reply with versionCode 2 must count as no newer than the installed app. The field is
        // volatile because the server thread reads it, and the finally restores the file's reply
        // for later tests.
        backend.version = "{\"versionCode\": 2, \"versionName\": \"1.1\"}";
        try {
            click(main, "检查更新");
        } finally {
            backend.version = version;
        }
        assertEquals("已是最新版本", toast());
        assertNull(dialog());
    }

    @Test
    public void leavingBeforeTheUpdateReplyOpensNoDialog() throws Exception {
        Activity main = meTab("alice", "alice123");
        // No settle before finish, so the reply arrives after the screen is gone.
        find(main, "检查更新").performClick();
        main.finish();
        settle();
        assertNull(dialog());
    }

    @Test
    public void logoutClearsSessionAndOpensLoginOnACleanTask() throws Exception {
        Activity main = meTab("alice", "alice123");
        click(main, "退出登录");
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(LoginTest.prefs().getString("jsessionid", null));
        // The session is gone, so the started login page shows its form instead of moving on.
        assertTrue(start(i).findViewById(R.id.etUser).isShown());
    }
}
