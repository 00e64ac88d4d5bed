/*
 * Base class for the UI tests: each test drives the app's activities under Robolectric, and
 * ApiClient's HTTP requests go to a BackendStub on the loopback address. Before every test,
 * startBackend makes sure a server is reachable and puts ApiClient back in its signed-out,
 * fresh-process state. The helpers act as a user would: they launch or start an activity, type,
 * and click a view found by its text. After each action they call settle, so background requests
 * finish and their replies run on the main looper before anything is checked. screen, find and
 * fields walk the same view tree, so their results follow layout order.
 */
package com.cyderex.dk.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyderex.dk.R;
import com.cyderex.dk.api.ApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendStub;

/**
 * Runs the app as a phone does, under Robolectric, against the backend's stand-in: started here
 * on a free loopback port unless -Ddk.api names one already running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set only when this class starts the server; it stays null when -Ddk.api names a running one.
     * Tests that stop the server or change its version reply need the in-process server.
     */
    static BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        // dk.api stays set for the rest of the JVM, so only the first test to run starts a server.
        // Later tests reuse it, with every account, session and order created before them.
        if (System.getProperty("dk.api") == null) {
            int port;
            // Port 0 lets the OS pick a free port; the socket closes at the end of the try, so
            // BackendStub can bind that port next.
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            backend = new BackendStub(port);
            // True makes NanoHTTPD's threads daemons, so a server left running does not keep the
            // test JVM alive.
            backend.start(BackendStub.SOCKET_READ_TIMEOUT, true);
            System.setProperty("dk.api", "http://127.0.0.1:" + port);
        }
        ApiClient.clearSession(app());
        newProcess();
    }

    /** What a new process of the app starts with: ApiClient's static state at its initial values. */
    static void newProcess() throws Exception {
        // Reflection reaches the private statics, so renaming either field in ApiClient makes
        // every test fail in setup. Resetting last401At to 0 keeps a 401 from an earlier test from
        // counting as recent in this one.
        Field sessionId = ApiClient.class.getDeclaredField("sessionId"), last401At = ApiClient.class.getDeclaredField("last401At");
        sessionId.setAccessible(true);
        last401At.setAccessible(true);
        sessionId.set(null, null);
        last401At.set(null, 0L);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps the launcher icon: the activity the manifest names for MAIN / LAUNCHER. */
    static Activity launch() throws Exception {
        return start(app().getPackageManager().getLaunchIntentForPackage("com.cyderex.dk"));
    }

    /** Starts the activity that the app asked for last. */
    static Activity next() throws Exception {
        // getNextStartedActivity removes the intent it returns, so a second call gives the
        // following start, or null.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return start(intent);
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the activity visible, so requests sent in
        // those callbacks are already queued when settle runs.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return a;
    }

    /** Waits until ApiClient's pool has no request left and the main looper has run the replies. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor io = (ThreadPoolExecutor) ApiClient.IO;
        // Ends after three checks in a row find the pool idle with an empty queue, or after 2000
        // rounds (at least ten seconds of sleeps) without failing. One quiet check is not enough:
        // a worker can post its reply just after idle() returns, and only the next round runs that
        // reply, which may send another request.
        for (int quiet = 0, i = 0; quiet < 3 && i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = io.getActiveCount() == 0 && io.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(5);
        }
    }

    /** Logs in through the launcher's form and returns the page it opens. */
    static Activity login(String user, String password) throws Exception {
        submitLogin(launch(), user, password);
        return next();
    }

    /** Fills in the login form and taps its button. */
    static void submitLogin(Activity form, String user, String password) throws InterruptedException {
        type(form, R.id.etUser, user);
        type(form, R.id.etPwd, password);
        form.findViewById(R.id.btnLogin).performClick();
        settle();
    }

    /** Signs up a new account directly with the backend and returns its username. */
    static String newAccount(String invite) throws Exception {
        // Base-36 nanoTime gives a name that is new within the run and about a dozen characters
        // long, inside the backend's 3-20 limit. The fixed password meets its six-character
        // minimum.
        String name = "u" + Long.toString(System.nanoTime(), 36);
        JSONObject body = new JSONObject().put("username", name).put("password", "secret1")
                .put("nickname", name).put("invite", invite).put("phone", "");
        api("POST", "/api/register", body);
        return name;
    }

    /** One request with ApiClient's current session, as the backend sees the app's. */
    static JSONObject api(String method, String path, JSONObject body) throws Exception {
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        return ApiClient.sync(null, method, path, bytes).json;
    }

    /** Taps a tab of MainActivity's bottom navigation. */
    static void tab(Activity main, int id) throws InterruptedException {
        main.findViewById(id).performClick();
        settle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Every text on the screen (or in a dialog's window), one a line. */
    static String screen(Activity a) {
        return screen(a.getWindow().getDecorView());
    }

    static String screen(View v) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(v, TextView.class, new ArrayList<>())) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** The input fields in a window, in screen order. */
    static List<EditText> fields(View root) {
        return views(root, EditText.class, new ArrayList<>());
    }

    /**
     * Pre-order walk: the root counts, and each view comes before its children.
     */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    /** The first text view on the screen whose text contains the given text. */
    static TextView find(Activity a, String text) {
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (t.getText().toString().contains(text)) return t;
        }
        throw new AssertionError("not on screen: " + text);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(Activity a, String text) throws InterruptedException {
        find(a, text).performClick();
        settle();
    }

    static String toast() {
        // This is the most recent toast, not necessarily one raised by the last action. After an
        // action that shows no toast, it still returns the previous text.
        return ShadowToast.getTextOfLatestToast();
    }
}
