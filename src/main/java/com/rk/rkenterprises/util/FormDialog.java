package com.rk.rkenterprises.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rk.rkenterprises.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Form dialogs built programmatically (no extra layout XML per form): a
 * vertical container of labelled fields inside an AlertDialog.
 * The dialog's positive button stays OUTSIDE the dismiss cycle so the caller's
 * {@link Submit#onSubmit} can validate and keep the dialog open on error.
 */
public final class FormDialog {

    private FormDialog() {}

    // ── container ────────────────────────────────────────────────────────────

    /** An empty padded vertical container to add rows to. */
    public static LinearLayout form(Context ctx) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = dp(ctx, 24);
        box.setPadding(p, dp(ctx, 8), p, p);
        return box;
    }

    // ── fields (label + widget rows) ─────────────────────────────────────────

    /** Single-line text input; pass a null/empty initial value for a blank field. */
    public static EditText field(LinearLayout form, String label, String hint, String initial) {
        label(form, label);
        EditText et = new EditText(form.getContext());
        et.setHint(hint);
        et.setText(initial == null ? "" : initial);
        et.setTextSize(15);
        et.setSingleLine(true);
        styleInput(et);
        form.addView(et, matchWrap());
        return et;
    }

    /** Multi-line text area for longer notes (at least 2 lines, up to 5). */
    public static EditText multilineField(LinearLayout form, String label, String hint, String initial) {
        label(form, label);
        EditText et = new EditText(form.getContext());
        et.setHint(hint);
        et.setText(initial == null ? "" : initial);
        et.setTextSize(15);
        et.setMinLines(2);
        et.setMaxLines(5);
        et.setGravity(android.view.Gravity.TOP);   // text starts at the top
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        styleInput(et);
        form.addView(et, matchWrap());
        return et;
    }

    /** Numeric keypad input with the same label + pre-fill convention as {@link #field}. */
    public static EditText numberField(LinearLayout form, String label, String hint, String initial) {
        EditText et = field(form, label, hint, initial);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
        return et;
    }

    /**
     * A "YYYY-MM-DD" date field that opens a date picker on tap.
     * Pre-filled with {@code initial}, or today's date when it's blank.
     */
    public static EditText dateField(LinearLayout form, String label, String initial) {
        String v = initial == null || initial.trim().isEmpty()
                ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())
                : initial;
        EditText et = field(form, label, "YYYY-MM-DD", v);
        et.setInputType(android.text.InputType.TYPE_CLASS_DATETIME);
        attachDatePicker(et);
        return et;
    }

    /** Makes {@code et} a non-free-typed date field that opens a DatePicker on tap. */
    public static void attachDatePicker(EditText et) {
        et.setFocusable(false);
        et.setClickable(true);
        et.setCursorVisible(false);
        et.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            try {
                Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text(et));
                if (d != null) cal.setTime(d);
            } catch (Exception ignored) {}
            new DatePickerDialog(et.getContext(), (view, y, m, day) ->
                    et.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, day)),
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        });
    }

    /** Dropdown over {@code options}; {@code initialIndex} pre-selects when in range. */
    public static Spinner field(LinearLayout form, String label, List<String> options, int initialIndex) {
        label(form, label);
        Spinner sp = new Spinner(form.getContext(), Spinner.MODE_DROPDOWN);
        sp.setAdapter(new ArrayAdapter<>(form.getContext(),
                android.R.layout.simple_spinner_dropdown_item, options));
        if (initialIndex >= 0 && initialIndex < options.size()) sp.setSelection(initialIndex);
        styleSpinner(sp);
        form.addView(sp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(form.getContext(), 52)));
        return sp;
    }

    // ── dialog ───────────────────────────────────────────────────────────────

    public interface Submit {
        /** Return true to dismiss the dialog, false to keep it open (validation failed). */
        boolean onSubmit();
    }

    /** Scrollable dialog around {@code form} with Cancel + a `positiveLabel` button. */
    public static void show(Context ctx, String title, LinearLayout form, String positiveLabel, Submit submit) {
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(form, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dlg = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(scroll)
                .setCancelable(true)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(positiveLabel, null)   // click handler set on show to avoid auto-dismiss
                .create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (submit == null || submit.onSubmit()) dlg.dismiss();
        }));
        dlg.show();
    }

    /** Simple yes/no confirmation. */
    public static void confirm(Context ctx, String title, String message, String yesLabel, Runnable onYes) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(yesLabel, (d, w) -> { if (onYes != null) onYes.run(); })
                .show();
    }

    // ── readers ──────────────────────────────────────────────────────────────

    public static String text(EditText et) {
        return et == null || et.getText() == null ? "" : et.getText().toString().trim();
    }

    /** Text when set, null when blank ("not provided"). */
    public static String optional(EditText et) {
        String t = text(et);
        return t.isEmpty() ? null : t;
    }

    public static boolean isEmpty(EditText et) {
        return text(et).isEmpty();
    }

    /** Numeric value when parseable, else null. */
    public static Double numberOrNull(EditText et) {
        String t = text(et);
        if (t.isEmpty()) return null;
        try { return Double.parseDouble(t); } catch (NumberFormatException e) { return null; }
    }

    public static double numberOr(EditText et, double fallback) {
        Double v = numberOrNull(et);
        return v != null ? v : fallback;
    }

    public static String spinnerValue(Spinner sp) {
        Object selected = sp.getSelectedItem();
        return selected == null ? "" : selected.toString();
    }

    // ── plumbing ─────────────────────────────────────────────────────────────

    public static int dp(Context ctx, float v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static void label(LinearLayout form, String text) {
        TextView tv = new TextView(form.getContext());
        tv.setText(text);
        tv.setTextSize(12);
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tv.setTextColor(form.getContext().getColor(R.color.text_secondary));
        tv.setPadding(0, dp(form.getContext(), 14), 0, dp(form.getContext(), 6));
        form.addView(tv);
    }

    /** Rounded background, padding and min-height for a form spinner. */
    public static void styleSpinner(Spinner sp) {
        Context c = sp.getContext();
        sp.setBackgroundResource(R.drawable.bg_spinner);
        sp.setPadding(dp(c, 8), 0, dp(c, 40), 0);
        sp.setMinimumHeight(dp(c, 52));
        sp.setPopupBackgroundResource(R.drawable.bg_popup);
    }

    public static void styleInput(EditText et) {
        Context c = et.getContext();
        et.setBackgroundResource(R.drawable.bg_input_rounded);
        et.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        et.setMinHeight(dp(c, 52));
        et.setTextColor(c.getColor(R.color.text_primary));
        et.setHintTextColor(c.getColor(R.color.text_muted));
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
