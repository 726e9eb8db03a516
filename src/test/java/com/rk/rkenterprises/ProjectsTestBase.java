package com.rk.rkenterprises;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.util.List;

/** Records and screen helpers shared by the projects tests. */
public abstract class ProjectsTestBase extends StubHarness {

    protected void entry(int investorId, String kind, int pid, double amount) {
        insert("investor_entries", "investor_id", investorId, "kind", kind, "project_id", pid, "amount", amount,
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

    protected static Spinner spinner(Dialog d, int index) {
        return views(d, Spinner.class).get(index);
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

    protected static String message(Dialog d) {
        TextView m = d.findViewById(android.R.id.message);
        return m != null ? m.getText().toString() : "";
    }

    protected static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
