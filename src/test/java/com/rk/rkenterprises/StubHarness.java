package com.rk.rkenterprises;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import retrofit2.Response;
import stubserver.StubServer;

/**
 * Base of the app's tests: a fresh stub server on the app's server_url for each test, a
 * sign-in as the app makes it, a bounded wait on the paused main looper, records put straight
 * into the stub's store, and the screen, list and dialog helpers the areas' tests share.
 */
@Config(shadows = StubHarness.PrintedPages.class)
public abstract class StubHarness {
    public static final String ADMIN_EMAIL = "admin@rk.test", ADMIN_PASSWORD = "admin12345";
    public static final String VIEWER_EMAIL = "viewer@rk.test", VIEWER_PASSWORD = "viewer12345";
    private static final Gson GSON = new Gson();

    protected StubServer server;
    protected PreferencesManager prefs;
    /** The shell openMain last opened. */
    protected ActivityController<MainActivity> controller;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Keeps every page the app loads into a WebView to print. */
    @Implements(WebView.class)
    public static class PrintedPages extends ShadowWebView {
        static final List<String> pages = new ArrayList<>();

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            pages.add(data);
        }
    }

    /** Also forgets the printed pages and FileProvider's roots (a static cache, while each test gets a new cache directory). */
    @Before
    public void startServer() throws Exception {
        server = new StubServer(StubServer.DEFAULT_PORT).start();
        prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
        PrintedPages.pages.clear();
        ((Map<?, ?>) field(null, FileProvider.class, "sCache")).clear();
    }

    /** Closes the screens the test opened with launch, start or openMain, so no later test meets them (night-mode changes recreate live ones). */
    @After
    public void stopServer() throws Exception {
        try {
            for (ActivityController<?> c : opened) c.pause().stop().destroy();
        } finally {
            server.stop();
            // AppCompat's static list of live screens outlives the test: a later test's night-mode
            // change would recreate the screens this one left open.
            ((Collection<?>) field(null, AppCompatDelegate.class, "sActivityDelegates")).clear();
        }
    }

    protected ApiService api() {
        return RetrofitClient.getApiService(prefs);
    }

    /** Signs in through the app's ApiService and stores the session as LoginActivity does. */
    protected Models.UserDto signIn(String email, String password) throws Exception {
        Response<Models.LoginResponse> r = api().login(new Models.LoginRequest(email, password)).execute();
        assertTrue("sign-in failed: " + r.code(), r.isSuccessful() && r.body() != null && r.body().success);
        prefs.saveToken(r.body().token);
        prefs.saveProfile(r.body().user);
        return r.body().user;
    }

    protected Models.UserDto signInAdmin() throws Exception {
        return signIn(ADMIN_EMAIL, ADMIN_PASSWORD);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Lets animations and delayed actions run. */
    protected static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits until the app has shown a toast with this text. */
    protected static void waitForToast(String text) {
        waitUntil("toast \"" + text + "\"", () -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** Serves an endpoint ahead of the stub's own, for a reply the stub never gives. */
    @SuppressWarnings("unchecked")
    protected void serveFirst(String method, String path, StubServer.Handler handler) {
        server.on(method, path, handler);
        List<Object> routes = (List<Object>) field(server, StubServer.class, "routes");
        routes.add(0, routes.remove(routes.size() - 1));
    }

    // ── records put straight into the stub's store ──────────────────────────

    /** Stores a row of a table from key, value pairs (a null value is stored as JSON null). */
    protected JsonObject insert(String table, Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        return server.store.insert(table, o);
    }

    protected static int id(JsonObject row) {
        return row.get("id").getAsInt();
    }

    protected int project(String name, String type, String status, double budget) {
        return id(insert("projects", "name", name, "project_type", type, "status", status, "total_budget", budget));
    }

    protected int head(String name) {
        return head(name, false);
    }

    protected int head(String name, boolean material) {
        return id(insert("expense_heads", "name", name, "icon", "construction", "is_material", material));
    }

    /** An approved ledger entry; headId may be null. Further fields go on the returned row. */
    protected JsonObject tx(int projectId, String type, double amount, String date, Integer headId) {
        return insert("transactions", "project_id", projectId, "type", type, "amount", amount, "date", date,
                "description", type + " of " + date, "expense_head_id", headId, "status", "approved");
    }

    // ── screens ─────────────────────────────────────────────────────────────

    /** Starts a screen; it is closed after the test. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c;
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return launch(type, intent).get();
    }

    /** Opens the shell with the quiet update check already done, so no update dialog pops up. */
    protected MainActivity openMain(Intent intent) {
        RuntimeEnvironment.getApplication().getSharedPreferences("rk_updater", Context.MODE_PRIVATE)
                .edit().putLong("last_check", System.currentTimeMillis()).commit();
        controller = launch(MainActivity.class, intent);
        return controller.get();
    }

    protected MainActivity openMain() {
        return openMain(null);
    }

    protected MainActivity openTab(int tab) {
        MainActivity a = openMain();
        tab(a, tab);
        return a;
    }

    protected static void tab(Activity a, int id) {
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        idleFor(100);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** All the text a view tree shows, one view per line (hidden views and what they hold left out). */
    protected static String text(View root) {
        StringBuilder b = new StringBuilder();
        appendText(root, b);
        return b.toString();
    }

    private static void appendText(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) appendText(((ViewGroup) v).getChildAt(i), b);
        }
    }

    /** Asserts that a view's text, or its hint while it has none, fits whole on one line as laid out. */
    protected static void assertFitsOneLine(TextView t) {
        CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
        if (t.getTransformationMethod() != null) s = t.getTransformationMethod().getTransformation(s, t);
        float need = Layout.getDesiredWidth(s, t.getPaint());
        int room = t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight();
        assertTrue("\"" + s + "\" needs " + need + " px of " + room, need <= room);
    }

    /** The views of a type in a view tree, in layout order. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    protected static <T extends View> List<T> views(Dialog d, Class<T> type) {
        return views(d.getWindow().getDecorView(), type);
    }

    protected static List<EditText> fields(Dialog d) {
        return views(d, EditText.class);
    }

    /** Row i of a list as its adapter binds it, on screen or not. */
    @SuppressWarnings("unchecked")
    protected static View row(RecyclerView rv, int i) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
        ad.bindViewHolder(h, i);
        return h.itemView;
    }

    /** Every row of a list, top to bottom. */
    protected static List<View> rows(RecyclerView rv) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(row(rv, i));
        return out;
    }

    /** Pulls to refresh: runs the listener the screen gave its SwipeRefreshLayout. */
    protected static void pull(SwipeRefreshLayout swipe) {
        SwipeRefreshLayout.OnRefreshListener listener =
                (SwipeRefreshLayout.OnRefreshListener) field(swipe, SwipeRefreshLayout.class, "mListener");
        assertNotNull(listener);
        listener.onRefresh();
    }

    /** A private field's value (of a static field with o null). */
    protected static Object field(Object o, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ── dialogs and printed pages ───────────────────────────────────────────

    /** The newest dialog, once one is showing. */
    protected static <T extends Dialog> T dialog() {
        return nextDialog(null);
    }

    /** Waits for a dialog other than the given one to be showing. */
    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T nextDialog(Dialog previous) {
        waitUntil("a new dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }

    /** Runs an action that opens a dialog and returns that dialog once it shows. */
    protected static <T extends Dialog> T opens(Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        return nextDialog(before);
    }

    protected static void press(Dialog d, int which) {
        idleFor(10); // lets the dialog's show listeners run first
        ((AlertDialog) d).getButton(which).performClick();
        idleFor(0); // the dialog delivers button clicks through its handler
    }

    protected static void ok(Dialog d) {
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** The labels of the newest list dialog. */
    protected static List<String> items() {
        ListView list = ((AlertDialog) dialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    /** Picks an entry of the newest list dialog by its label. */
    protected static void choose(String label) {
        int i = items().indexOf(label);
        if (i < 0) throw new AssertionError("no item " + label + " in " + items());
        ((AlertDialog) dialog()).getListView().performItemClick(null, i, i);
    }

    protected static String lastPrint() {
        assertFalse("nothing printed", PrintedPages.pages.isEmpty());
        return PrintedPages.pages.get(PrintedPages.pages.size() - 1);
    }
}
