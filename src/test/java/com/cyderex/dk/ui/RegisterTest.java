/*
 * Signs up through RegisterActivity and checks that its refusals are shown. Each case changes only
 * the fields it tests; the invite field keeps its prefilled value throughout.
 */
package com.cyderex.dk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.cyderex.dk.R;

import org.junit.Test;

/** Signing up. */
public class RegisterTest extends AppTest {

    @Test
    public void signUpFromLoginPageThenLogIn() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.btnRegister).performClick();
        Activity reg = next();
        // Base-36 nanoTime gives a name that is new within the run and within the 3-20 limit.
        String name = "n" + Long.toString(System.nanoTime(), 36);
        type(reg, R.id.etUser, name);
        type(reg, R.id.etPwd, "secret1");
        // ALICE1 is alice's code, so the backend records alice as this account's inviter.
        type(reg, R.id.etInvite, "ALICE1");
        reg.findViewById(R.id.btnRegister).performClick();
        settle();
        assertEquals("注册成功，请登录", toast());
        assertTrue(reg.isFinishing());
        submitLogin(login, name, "secret1");
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void inviteExtraPrefillsAndRefusalsAreShown() throws Exception {
        Activity reg = start(new Intent(app(), RegisterActivity.class).putExtra("invite", "BOB002"));
        // The fourth input in layout order is the invite field.
        assertEquals("BOB002", fields(reg.getWindow().getDecorView()).get(3).getText().toString());
        // The backend checks name length, then duplicates, then password length, so "alice" with a
        // valid password reaches the duplicate check.
        String[][] cases = {{"ab", "secret1", "用户名需 3-20 位"}, {"abcdefghijklmnopqrstu", "secret1", "用户名需 3-20 位"},
                {"carol", "12345", "密码至少 6 位"}, {"alice", "secret1", "用户名已被注册"}};
        for (String[] c : cases) {
            type(reg, R.id.etUser, c[0]);
            type(reg, R.id.etPwd, c[1]);
            reg.findViewById(R.id.btnRegister).performClick();
            settle();
            assertEquals(c[0], c[2], toast());
        }
        assertFalse(reg.isFinishing());
        reg.findViewById(R.id.btnGoLogin).performClick();
        assertTrue(reg.isFinishing());
    }
}
