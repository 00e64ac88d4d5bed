/*
 * Runs JSON HTTP calls against one base URL on a small thread pool and carries a session cookie
 * from call to call. request() hands each call to IO, where sync() opens the connection, attaches
 * the stored cookie, writes any body, captures a new JSESSIONID from Set-Cookie through
 * saveSession, then reads the body and parses it when the content type is JSON. Back in request(),
 * a 401 triggers onUnauthorized, and the callback gets the JSON plus an error text for any status
 * other than 200. restoreSession has to run before the first request for a saved cookie to be
 * sent.
 */
package com.cyderex.dk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyderex.dk.ui.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 后台接口客户端。
 *
 * <p>登录接口靠 JSESSIONID 这个 Cookie 保持"已登录"状态：从响应头
 * 取出它 → 保存到内存 + 本机持久化 → 之后每个请求都带上它。
 *
 * <p>返回 401 时会自动清掉旧状态并回到登录页。
 *
 * <p>所有请求都在后台线程跑，跑完回调通知（凡是动界面的用法都要切回主线程）。
 */
public final class ApiClient {

    /**
     * The dk.api system property overrides the default. The path is appended directly, so callers
     * pass paths that start with "/".
     */
    public static final String BASE = System.getProperty("dk.api", "https://api.example");
    private static final String PREF = "dk_api";

    private ApiClient() {}

    /**
     * At most three requests run at once; further ones wait in the pool's queue.
     */
    public static final ExecutorService IO = Executors.newFixedThreadPool(3);
    /**
     * Wall-clock milliseconds of the last 401 that was acted on. It is written from pool threads,
     * so it is volatile.
     */
    private static volatile long last401At = 0;

    /**
     * Holds only the name=value part of the cookie; sync strips the attributes before saving.
     */
    private static String sessionId; // 登录态 Cookie（如 JSESSIONID=xxx）

    // ---------------- 会话保存/清除 ----------------

    public static synchronized void restoreSession(Context c) {
        // Storage is read only when memory is empty, so a cookie already captured in this process
        // is not replaced by the stored copy.
        if (sessionId == null) {
            sessionId = c.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getString("jsessionid", null);
        }
    }

    /**
     * Memory is updated first; apply() persists the value asynchronously.
     */
    private static synchronized void saveSession(Context c, String s) {
        sessionId = s;
        c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString("jsessionid", s).apply();
    }

    public static synchronized void clearSession(Context c) {
        sessionId = null;
        c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().remove("jsessionid").apply();
    }

    // ---------------- 发请求 ----------------

    /** GET 请求。 */
    public static void get(Context c, String path, OnJson cb) {
        request(c, "GET", path, null, cb);
    }

    /** POST 请求，body 是 JSON。 */
    public static void post(Context c, String path, JSONObject body, OnJson cb) {
        request(c, "POST", path, body, cb);
    }

    /** 请求回调：json = 解析后的 JSON（解析不了则为空对象，网络异常时为 null）；err = 非空表示出错了。 */
    public interface OnJson {
        void done(JSONObject json, String err);
    }

    public static void request(Context ctx, String method, String path, JSONObject body, OnJson cb) {
        IO.execute(() -> {
            try {
                byte[] bodyBytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
                Result r = sync(ctx, method, path, bodyBytes);
                // A missing or unparsable body becomes an empty object, so callbacks get null json
                // only when an exception was thrown.
                JSONObject json = (r.json != null) ? r.json : new JSONObject();
                // A null ctx skips the redirect. This runs before the callback, so the login
                // screen can start before the caller sees its error.
                if (r.status == 401 && ctx != null) onUnauthorized(ctx); // 未登录 → 统一清会话并跳登录页
                // Only exactly 200 counts as success; for example 204 yields "请求失败（HTTP 204）"
                // unless the body has an error field.
                if (cb != null) cb.done(json, r.status == 200 ? null : errOf(json, r.status));
            } catch (Exception e) {
                if (cb != null) cb.done(null, "网络错误：" + e.getMessage());
            }
        });
    }

    /** 登录态失效（返回 401）：清掉旧凭证，跳回登录页让用户重新登录。 */
    private static synchronized void onUnauthorized(Context ctx) {
        // 登录页/注册页自己就是登录入口，不清会话也不跳转
        if (ctx instanceof Activity) {
            // Matching is by simple class name. Contexts that are not Activities always go on to
            // the redirect.
            String cls = ctx.getClass().getSimpleName();
            if ("LoginActivity".equals(cls) || "RegisterActivity".equals(cls)) return;
            if (((Activity) ctx).isFinishing()) return;
        }
        long now = System.currentTimeMillis();
        // Example: 401s at t=1000 and t=4000 ms. The second returns here because 3000 < 5000,
        // while one at t=6500 proceeds.
        if (now - last401At < 5000) return; // 防抖：5 秒内只跳转一次
        last401At = now;
        clearSession(ctx);
        // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK drops the
        // existing back stack.
        ctx.startActivity(new Intent(ctx, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // 失败时用什么文字：优先显示后台返回的，否则按状态码给个提示
    private static String errOf(JSONObject json, int status) {
        if (status == 401) return "未登录或登录已过期，请重新登录";
        // Falls back to the status text when the error key is absent or empty.
        String e = json.optString("error", "");
        return e.isEmpty() ? "请求失败（HTTP " + status + "）" : e;
    }

    /** 一次请求的结果：状态码 + 解析后的JSON + 原始字节。 */
    public static final class Result {
        public int status;
        public JSONObject json;
        public byte[] raw;
    }

    /** 同步发起请求（在后台线程里调用）。 */
    public static Result sync(Context ctx, String method, String path, byte[] body) throws Exception {
        URL url = new URL(BASE + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Accept", "application/json, */*");
            // Read once into a local, so a concurrent clearSession cannot change the value between
            // the check and its use.
            String sid = sessionId;
            if (sid != null) conn.setRequestProperty("Cookie", sid);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Sends a Content-Length equal to the byte count and streams the body without
                // buffering it.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = conn.getOutputStream()) { os.write(body); }
            }

            // 从响应头拿登录态 Cookie，记下来供后续请求带上
            Map<String, List<String>> headers = conn.getHeaderFields();
            List<String> setCookie = headers == null ? null : headers.get("Set-Cookie");
            if (setCookie != null) {
                for (String c : setCookie) {
                    // Case-insensitive prefix match, and only the first match is kept;
                    // "JSESSIONID=ab12; Path=/" is stored as "JSESSIONID=ab12".
                    if (c != null && c.toLowerCase(Locale.ROOT).startsWith("jsessionid=")) {
                        if (ctx != null) saveSession(ctx, c.split(";", 2)[0]);
                        break;
                    }
                }
            }

            Result r = new Result();
            r.status = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null, leaving
            // raw empty.
            InputStream is = r.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (is != null) {
                byte[] bb = new byte[8192]; int n;
                while ((n = is.read(bb)) != -1) buf.write(bb, 0, n);
            }
            r.raw = buf.toByteArray();

            // 仅当响应是 JSON 时解析
            String ct = conn.getContentType() == null ? "" : conn.getContentType();
            // Non-JSON content, an empty body or a parse failure all leave json null.
            if (ct.contains("json") && r.raw.length > 0) {
                try { r.json = new JSONObject(new String(r.raw, StandardCharsets.UTF_8)); }
                catch (Exception ignore) {}
            }
            return r;
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            conn.disconnect();
        }
    }
}
