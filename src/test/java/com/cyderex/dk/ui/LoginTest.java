/*
 * Checks where the launcher sends a user and how ApiClient keeps and drops the session. The saved
 * cookie is read from the dk_api preferences, and startBackend has cleared it, so each test begins
 * signed out. The 401 cases expect at most one login page per short burst of refusals, and none
 * from the login or sign-up pages themselves.
 */
package com.cyderex.dk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import com.cyderex.dk.R;
import com.cyderex.dk.api.ApiClient;

import org.junit.Test;

/** Start / stay signed in, log in, session expired, and ApiClient's session rules. */
public class LoginTest extends AppTest {

    static SharedPreferences prefs() {
        return app().getSharedPreferences("dk_api", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherShowsLoginFormWhenNotSignedIn() throws Exception {
        Activity a = launch();
        assertTrue(a instanceof LoginActivity);
        assertEquals("登 录", ((Button) a.findViewById(R.id.btnLogin)).getText().toString());
        assertTrue(a.findViewById(R.id.etUser).isShown() && a.findViewById(R.id.etPwd).isShown());
        assertTrue(a.findViewById(R.id.btnRegister).isShown());
        // The 401 of /api/me opens no second login page from the login page itself.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void savedSessionSkipsTheFormAfterARestart() throws Exception {
        login("alice", "alice123");
        // newProcess drops the statics but not the saved preferences, so the launcher page must
        // find the stored cookie and go on to MainActivity.
        newProcess();
        launch();
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void logInSavesOnlyTheSessionCookieAndOpensMain() throws Exception {
        Activity main = login("alice", "alice123");
        assertTrue(main instanceof MainActivity);
        String saved = prefs().getString("jsessionid", null);
        // The backend's Set-Cookie also carries "; Path=/"; the full-string match shows that only
        // the name=value pair is stored.
        assertTrue(saved, saved.matches("JSESSIONID=[A-Z0-9]+"));
    }

    @Test
    public void loginRefusalsAreShown() throws Exception {
        Activity a = launch();
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入账号和密码", toast());
        submitLogin(a, "alice", "wrong-password");
        assertEquals("账号或密码错误", toast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void expiredSessionOpensLoginOnceOnACleanTask() throws Exception {
        Activity main = login("alice", "alice123");
        api("POST", "/api/logout", null); // the server ends the session; the app still holds it
        tab(main, R.id.nav_me);
        // The tab's request carries the session the server just ended, so its 401 is what opens
        // login and clears the stored cookie.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, i.getFlags() & flags);
        assertNull(prefs().getString("jsessionid", null));
        assertTrue(screen(main).contains("未登录或登录已过期，请重新登录"));
        tab(main, R.id.nav_orders);
        // The orders tab brings a second 401 right after the first; it must not start another
        // login page.
        assertNull("again within 5 s", shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void unauthorizedOnSignUpPageKeepsItOpen() throws Exception {
        Activity reg = start(new Intent(app(), RegisterActivity.class));
        // Signed out, so /api/me answers 401 while the sign-up page is in front.
        ApiClient.get(reg, "/api/me", null);
        settle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
