package com.cyderex.dk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.cyderex.dk.R;

import org.junit.Test;

/** J1 start / stay signed in, J2 log in. */
public class LoginTest extends AppTest {

    @Test
    public void launcherShowsLoginFormWhenNotSignedIn() throws Exception {
        Activity a = launch();
        assertTrue(a instanceof LoginActivity);
        assertEquals("登 录", ((android.widget.Button) a.findViewById(R.id.btnLogin)).getText().toString());
        assertTrue(a.findViewById(R.id.etUser).isShown() && a.findViewById(R.id.etPwd).isShown());
        assertTrue(a.findViewById(R.id.btnRegister).isShown());
        // The 401 of /api/me opens no second login page from the login page itself.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void logInSavesOnlyTheSessionCookieAndOpensMain() throws Exception {
        Activity main = login("alice", "alice123");
        assertTrue(main instanceof MainActivity);
        String saved = app().getSharedPreferences("dk_api", Context.MODE_PRIVATE).getString("jsessionid", null);
        assertTrue(saved, saved.matches("JSESSIONID=[A-Z0-9]+"));
    }
}
