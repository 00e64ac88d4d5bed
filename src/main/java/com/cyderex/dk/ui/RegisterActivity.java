/*
 * Registration screen that reads a username, password, optional invite code and phone, checks the
 * username and password lengths locally, then posts them as JSON through ApiClient.post and closes
 * itself on success. The invite field is prefilled from the launching intent's "invite" extra. The
 * register button is disabled while a request is pending and re-enabled when the callback runs or
 * when building the request throws.
 */
package com.cyderex.dk.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyderex.dk.R;
import com.cyderex.dk.api.ApiClient;

import org.json.JSONObject;

/**
 * 注册页，提交到 /api/register
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText etUser, etPwd, etInvite, etPhone;
    private Button btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etUser = findViewById(R.id.etUser);
        etPwd = findViewById(R.id.etPwd);
        etInvite = findViewById(R.id.etInvite);
        etPhone = findViewById(R.id.etPhone);
        btnRegister = findViewById(R.id.btnRegister);

        // 邀请码由 Intent 带入
        String invite = getIntent().getStringExtra("invite");
        // A missing or empty extra leaves the invite field as the layout defines it.
        if (!TextUtils.isEmpty(invite)) etInvite.setText(invite);

        // Going to login only finishes this screen rather than starting another activity.
        findViewById(R.id.btnGoLogin).setOnClickListener(v -> finish());
        btnRegister.setOnClickListener(v -> doRegister());
    }

    private void doRegister() {
        String u = etUser.getText().toString().trim();
        String p = etPwd.getText().toString();
        // The username is trimmed before the 3-20 check, so "  ab  " counts as 2 characters and is
        // rejected; the password is not trimmed, so spaces count toward its 6-character minimum.
        if (u.length() < 3 || u.length() > 20) { toast("用户名需 3-20 位"); return; }
        if (p.length() < 6) { toast("密码至少 6 位"); return; }

        // Disabling the button stops a second tap from sending a duplicate request while this one
        // is pending.
        btnRegister.setEnabled(false);
        btnRegister.setText("注册中…");
        try {
            JSONObject body = new JSONObject();
            // The nickname is sent as a copy of the username.
            body.put("username", u); body.put("password", p); body.put("nickname", u);
            body.put("invite", etInvite.getText().toString().trim());
            body.put("phone", etPhone.getText().toString().trim());
            // The callback's view updates are posted to the UI thread through runOnUiThread.
            ApiClient.post(this, "/api/register", body, (j, err) -> runOnUiThread(() -> {
                btnRegister.setEnabled(true);
                btnRegister.setText("注 册");
                // Success needs no error, a non-null reply and "ok" true; otherwise the error text
                // is shown, or a generic failure message when err is null.
                if (err == null && j != null && j.optBoolean("ok")) {
                    toast("注册成功，请登录");
                    finish();
                } else {
                    toast(err == null ? "注册失败" : err);
                }
            }));
        } catch (Exception e) {
            // This catch covers failures from JSONObject.put and anything ApiClient.post throws
            // directly, restoring the button the same way the callback does.
            btnRegister.setEnabled(true);
            btnRegister.setText("注 册");
            toast("注册失败：" + e.getMessage());
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
