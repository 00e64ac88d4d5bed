/*
 * Checks at startup whether a saved session is still valid, then either moves on to the main
 * screen or shows the login form. onCreate restores the stored cookie and calls /api/me. Its
 * callback runs on a pool thread, so goMain and showForm both switch to the main thread and check
 * isFinishing first. A successful login post lets ApiClient capture the new session cookie before
 * goMain starts MainActivity and finishes this page.
 */
package com.cyderex.dk.ui;

import android.content.Intent;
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
 * 登录页。
 *
 * 启动时先用保存的登录态请求 /api/me：
 *  - 仍有效 → 直接进首页，不用重新输密码；
 *  - 不存在/已过期 → 显示登录表单让用户输入账号密码登录。
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etUser, etPwd;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Must run before the request below, so the saved cookie goes out with it.
        ApiClient.restoreSession(this);
        // 先试试能不能免登录
        ApiClient.get(this, "/api/me", (r, err) -> {
            if (err == null && r != null && r.optBoolean("ok")) {
                goMain(); // 登录态还在 → 直接进首页
                return;
            }
            showForm(); // 未登录 / 已过期 → 显示登录表单
        });
    }

    private void showForm() {
        runOnUiThread(() -> {
            if (isFinishing()) return;
            // The layout is set only here, so the input fields stay null until /api/me has
            // answered.
            setContentView(R.layout.activity_login);
            etUser = findViewById(R.id.etUser);
            etPwd = findViewById(R.id.etPwd);
            btnLogin = findViewById(R.id.btnLogin);
            btnLogin.setOnClickListener(v -> doLogin());
            findViewById(R.id.btnRegister).setOnClickListener(
                    v -> startActivity(new Intent(this, RegisterActivity.class)));
        });
    }

    private void goMain() {
        runOnUiThread(() -> {
            if (isFinishing()) return;
            startActivity(new Intent(this, MainActivity.class));
            // Finishing keeps the login page out of the back stack.
            finish();
        });
    }

    private void doLogin() {
        String user = etUser.getText().toString().trim();
        // The password is not trimmed, so spaces count as part of it.
        String pwd = etPwd.getText().toString();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Prevents duplicate login posts while one is pending.
        btnLogin.setEnabled(false);
        btnLogin.setText("登录中…");
        try {
            JSONObject body = new JSONObject();
            body.put("username", user);
            body.put("password", pwd);
            ApiClient.post(this, "/api/login", body, (r, err) -> runOnUiThread(() -> {
                btnLogin.setEnabled(true);
                btnLogin.setText("登 录");
                if (err != null || r == null || !r.optBoolean("ok")) {
                    Toast.makeText(this, err != null ? err : "登录失败", Toast.LENGTH_LONG).show();
                    return;
                }
                goMain();
            }));
        } catch (Exception e) {
            // Restores the button if building the request body throws.
            btnLogin.setEnabled(true);
            btnLogin.setText("登 录");
        }
    }
}
