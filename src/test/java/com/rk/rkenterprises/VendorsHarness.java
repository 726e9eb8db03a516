package com.rk.rkenterprises;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/** Records and dialog helpers shared by the vendors, inventory and workforce tests. */
public abstract class VendorsHarness extends StubHarness {

    /** Keeps the HTML the app's print pipeline hands to its WebView, so a test can read the page. */
    @Implements(WebView.class)
    public static class PrintedPage extends ShadowWebView {
        static String lastHtml;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            lastHtml = data;
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    protected JsonObject project(String name) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("project_type", "Client Project");
        p.addProperty("status", "Active");
        return server.store.insert("projects", p);
    }

    protected JsonObject vendor(String name, String category, double opening) {
        JsonObject v = new JsonObject();
        v.addProperty("name", name);
        v.addProperty("category", category);
        v.addProperty("phone", "0300111222");
        v.addProperty("contact_person", "Aslam");
        v.addProperty("opening_balance", opening);
        return server.store.insert("vendors", v);
    }

    protected JsonObject head(String name, boolean material) {
        JsonObject h = new JsonObject();
        h.addProperty("name", name);
        h.addProperty("is_material", material);
        return server.store.insert("expense_heads", h);
    }

    protected void bill(JsonObject vendor, JsonObject project, double amount) {
        JsonObject b = new JsonObject();
        b.addProperty("vendor_id", id(vendor));
        b.addProperty("project_id", id(project));
        b.addProperty("amount", amount);
        b.addProperty("date", "2026-01-05");
        server.store.insert("vendor_bills", b);
    }

    /** A user who may log material and labour but not manage debits (UsersActivity cannot send these flags). */
    protected void signInStoreKeeper() throws Exception {
        JsonObject u = new JsonObject();
        u.addProperty("name", "Store Keeper");
        u.addProperty("email", "store@rk.test");
        u.addProperty("password", "store12345");
        u.addProperty("role", "manager");
        u.addProperty("status", "active");
        u.add("allowed_projects", new JsonArray());
        for (String p : new String[]{"dashboard_view", "projects_view", "debit_view", "inventory_manage", "workforce_manage"}) {
            u.addProperty("perm_" + p, true);
        }
        server.store.insert("users", u);
        signIn("store@rk.test", "store12345");
    }

    protected static int id(JsonObject row) {
        return row.get("id").getAsInt();
    }

    protected List<JsonObject> debitsFor(String relatedType) {
        return server.store.where("transactions", t -> relatedType.equals(Store.str(t, "related_type")));
    }

    /** The newest dialog, once it is showing. */
    protected static AlertDialog dialog() {
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        waitUntil("the click handled", () -> true);
    }

    /** Picks an entry of a list dialog (setItems) by its label. */
    protected static void choose(AlertDialog d, String label) {
        android.widget.ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No entry " + label);
    }

    /** Every view of a type under a root, in layout order. */
    protected static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    protected static List<EditText> fields(Dialog d) {
        return all(d.getWindow().getDecorView(), EditText.class);
    }

    /** The laid-out row at a position of a list. */
    protected static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        if (h == null) throw new AssertionError("No row " + position);
        return h.itemView;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** A screen's list once it holds this many rows. */
    protected static RecyclerView list(android.app.Activity a, int id, int rows) {
        RecyclerView rv = a.findViewById(id);
        waitUntil(rows + " rows", () -> count(rv) == rows);
        return rv;
    }

    protected static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Pulls to refresh: runs the listener the screen gave its SwipeRefreshLayout. */
    protected static void pull(SwipeRefreshLayout swipe) {
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, SwipeRefreshLayout.class, "mListener")).onRefresh();
    }

    /** Waits until a screen has the projects its payment and bill forms pick from. */
    protected static void waitForProjects(Object screen) {
        waitUntil("projects loaded", () -> !((List<?>) field(screen, screen.getClass(), "projectsList")).isEmpty());
    }

    private static Object field(Object o, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
