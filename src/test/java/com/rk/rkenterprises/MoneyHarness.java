package com.rk.rkenterprises;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rk.rkenterprises.data.ApiService;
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
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The money screens' tests: records put straight into the stub's store, the app's dialogs
 * filled as a person would, and the pages the app hands to its print WebView.
 */
@Config(shadows = MoneyHarness.PrintedPages.class)
public abstract class MoneyHarness extends StubHarness {
    private final List<ActivityController<?>> started = new ArrayList<>();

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

    /** Also forgets FileProvider's roots: a static cache, while each test gets a new cache directory. */
    @Before
    public void clearPrints() throws Exception {
        PrintedPages.pages.clear();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected ApiService api() {
        return RetrofitClient.getApiService(prefs);
    }

    private JsonObject insert(String table, String json) {
        return server.store.insert(table, JsonParser.parseString(json).getAsJsonObject());
    }

    protected int project(String name, String status) {
        return insert("projects", "{name:'" + name + "', project_type:'Contracted', status:'" + status + "', client_name:'Client of "
                + name + "', total_budget:1000000, books_closed:" + "Completed".equals(status) + "}").get("id").getAsInt();
    }

    protected int head(String name) {
        return insert("expense_heads", "{name:'" + name + "', icon:'construction', is_material:false}").get("id").getAsInt();
    }

    /** An approved ledger entry; headId and vendorId may be null. */
    protected JsonObject tx(int projectId, String type, double amount, String date, Integer headId, Integer vendorId) {
        return insert("transactions", "{project_id:" + projectId + ", type:'" + type + "', amount:" + amount + ", date:'" + date
                + "', description:'" + type + " of " + date + "', expense_head_id:" + headId + ", vendor_id:" + vendorId
                + ", status:'approved'}");
    }

    /** Starts a screen; it is closed after the test, so no later test meets it (night-mode changes recreate live ones). */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    /** Opens the shell (its quiet update check already done, so no dialog pops up). */
    protected MainActivity openMain(Intent intent) {
        RuntimeEnvironment.getApplication().getSharedPreferences("rk_updater", Context.MODE_PRIVATE)
                .edit().putLong("last_check", System.currentTimeMillis()).commit();
        return start(MainActivity.class, intent);
    }

    protected MainActivity openTab(int tab) {
        MainActivity a = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        tab(a, tab);
        return a;
    }

    protected static void tab(Activity a, int id) {
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        idleFor(100);
    }

    protected static String textOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Row i of a list as its adapter binds it, on screen or not. */
    @SuppressWarnings("unchecked")
    protected static View row(RecyclerView rv, int i) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
        ad.bindViewHolder(h, i);
        return h.itemView;
    }

    protected static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", d);
        return d;
    }

    /** The labels of the latest list dialog. */
    protected static List<String> items() {
        ListView list = ((AlertDialog) latestDialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    /** Picks an entry of the latest list dialog by its label. */
    protected static void pickItem(String label) {
        int i = items().indexOf(label);
        if (i < 0) throw new AssertionError("no item " + label + " in " + items());
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, i, i);
    }

    protected static void clickButton(Dialog d, int which) {
        idleFor(10); // lets the dialog's show listeners run first
        ((AlertDialog) d).getButton(which).performClick();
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

    /** All the text a view tree shows, one view per line. */
    protected static String text(View root) {
        StringBuilder b = new StringBuilder();
        for (TextView tv : views(root, TextView.class)) {
            if (tv.getVisibility() == View.VISIBLE) b.append(tv.getText()).append('\n');
        }
        return b.toString();
    }

    protected static String lastPrint() {
        assertFalse("nothing printed", PrintedPages.pages.isEmpty());
        return PrintedPages.pages.get(PrintedPages.pages.size() - 1);
    }
}
