package com.rk.rkenterprises;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.RetrofitClient;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Records and screen helpers shared by the projects tests. */
public abstract class ProjectsTestBase extends StubHarness {

    protected ApiService api() {
        return RetrofitClient.getApiService(prefs);
    }

    protected int project(String name, String type, String status, double budget) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("project_type", type);
        p.addProperty("status", status);
        p.addProperty("total_budget", budget);
        return server.store.insert("projects", p).get("id").getAsInt();
    }

    protected int row(String table, Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Number) o.addProperty((String) keyValues[i], (Number) v);
            else o.addProperty((String) keyValues[i], (String) v);
        }
        return server.store.insert(table, o).get("id").getAsInt();
    }

    /** An approved (or pending) ledger row of the project. */
    protected void tx(int pid, String type, double amount, Integer headId, String status) {
        row("transactions", "project_id", pid, "type", type, "amount", amount, "expense_head_id", headId,
                "status", status, "date", "2025-01-10");
    }

    protected void entry(int investorId, String kind, int pid, double amount) {
        row("investor_entries", "investor_id", investorId, "kind", kind, "project_id", pid, "amount", amount,
                "date", "2025-01-05");
    }

    protected JsonObject stored(String table, int id) {
        return server.store.find(table, id);
    }

    // ── screens ─────────────────────────────────────────────────────────────

    /** Measures and lays out the whole window so list rows exist as views. */
    protected static void layout(Activity a) {
        layout(a, 1920);
    }

    protected static void layout(Activity a, int height) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, height);
    }

    /** Opens the shell with the quiet update check already done, so no update dialog pops up. */
    protected MainActivity openMain() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("rk_updater", android.content.Context.MODE_PRIVATE)
                .edit().putLong("last_check", System.currentTimeMillis()).commit();
        return org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Every text under a view, one per line, after a layout pass. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collectTexts(v, sb);
        return sb.toString();
    }

    private static void collectTexts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), sb);
        }
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }

    /** The row view of a list whose title view (by id) reads the given text. */
    protected static View rowTitled(RecyclerView rv, int titleId, String title) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView t = row.findViewById(titleId);
            if (t != null && title.equals(t.getText().toString())) return row;
        }
        throw new AssertionError("No row titled " + title);
    }

    // ── dialogs ─────────────────────────────────────────────────────────────

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog other than the given one to be showing. */
    protected static Dialog nextDialog(Dialog previous) {
        waitUntil("a new dialog", () -> latestDialog() != null && latestDialog() != previous && latestDialog().isShowing());
        return latestDialog();
    }

    protected static List<EditText> fields(Dialog d) {
        return all(d.getWindow().getDecorView(), EditText.class);
    }

    protected static Spinner spinner(Dialog d, int index) {
        return all(d.getWindow().getDecorView(), Spinner.class).get(index);
    }

    protected static void select(Spinner s, String value) {
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            if (value.equals(String.valueOf(s.getAdapter().getItem(i)))) {
                s.setSelection(i);
                return;
            }
        }
        throw new AssertionError("No option " + value);
    }

    /** Fills the dialog's text fields in order; null leaves a field as it is. */
    protected static void fill(Dialog d, String... values) {
        List<EditText> f = fields(d);
        for (int i = 0; i < values.length; i++) if (values[i] != null) f.get(i).setText(values[i]);
    }

    /** Fills the dialog's text fields in order and presses its positive button. */
    protected static void submit(Dialog d, String... values) {
        fill(d, values);
        ok(d);
    }

    protected static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static void ok(Dialog d) {
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    protected static String message(Dialog d) {
        TextView m = d.findViewById(android.R.id.message);
        return m != null ? m.getText().toString() : "";
    }

    protected static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
