package com.rk.rkenterprises;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.RetrofitClient;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The money screens' tests: records put straight into the stub's store, the app's dialogs
 * filled as a person would, and the pages the app hands to its print WebView.
 */
@Config(shadows = MoneyHarness.PrintedPages.class)
public abstract class MoneyHarness extends StubHarness {

    /** Keeps every page the app loads into a WebView to print (tests use it with @Config). */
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
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    protected ApiService api() {
        return RetrofitClient.getApiService(prefs);
    }

    protected int project(String name, String status) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("project_type", "Contracted");
        p.addProperty("status", status);
        p.addProperty("client_name", "Client of " + name);
        p.addProperty("total_budget", 1_000_000);
        p.addProperty("books_closed", "Completed".equals(status));
        return server.store.insert("projects", p).get("id").getAsInt();
    }

    protected int head(String name) {
        JsonObject h = new JsonObject();
        h.addProperty("name", name);
        h.addProperty("icon", "construction");
        h.addProperty("is_material", false);
        return server.store.insert("expense_heads", h).get("id").getAsInt();
    }

    /** An approved ledger entry; headId and vendorId may be null. */
    protected JsonObject tx(int projectId, String type, double amount, String date, Integer headId, Integer vendorId) {
        JsonObject t = new JsonObject();
        t.addProperty("project_id", projectId);
        t.addProperty("type", type);
        t.addProperty("amount", amount);
        t.addProperty("date", date);
        t.addProperty("description", type + " of " + date);
        t.addProperty("expense_head_id", headId);
        t.addProperty("vendor_id", vendorId);
        t.addProperty("status", "approved");
        return server.store.insert("transactions", t);
    }

    protected static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", d);
        return d;
    }

    /** Picks an entry of the latest list dialog by its label. */
    protected static void pickItem(String label) {
        AlertDialog d = (AlertDialog) latestDialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    protected static void clickButton(Dialog d, int which) {
        idleFor(10); // lets the dialog's show listeners run first
        ((AlertDialog) d).getButton(which).performClick();
    }

    /** The views of a type in a dialog or screen, in layout order. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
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
        assertTrue("nothing printed", !PrintedPages.pages.isEmpty());
        return PrintedPages.pages.get(PrintedPages.pages.size() - 1);
    }
}
