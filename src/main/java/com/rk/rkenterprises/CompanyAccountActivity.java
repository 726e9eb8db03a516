/*
 * Shows the company account to admins only, and lets them record money in or out. onCreate checks
 * the admin flag, sets up the toolbar, pull-to-refresh and record button, and then calls load.
 * load fetches the account JSON and passes it to bind, which clears the content container and
 * rebuilds every row with addLine and addText. showRecordDialog posts a new entry and calls load
 * again on success, so the totals and running balances are redrawn. The static helpers read
 * optional JSON fields as 0 or an empty string and format amounts as PKR.
 */
package com.rk.rkenterprises;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.FormDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The company's own account (admins, global scope): balance, money in and out, and each entry
 * with its running balance. Money in or out is recorded from the button.
 */
public class CompanyAccountActivity extends AppCompatActivity {

    private PreferencesManager prefs;
    private SwipeRefreshLayout swipe;
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_account);
        prefs = new PreferencesManager(this);
        // The check runs before any view is looked up, and the return stops the rest of onCreate
        // from running after finish.
        if (!prefs.isAdmin()) {
            Toast.makeText(this, "Admin access required.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar_company_account);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        content = findViewById(R.id.ca_content);
        swipe = findViewById(R.id.swipe_company_account);
        swipe.setOnRefreshListener(this::load);
        findViewById(R.id.fab_company_record).setOnClickListener(v -> showRecordDialog());
        load();
    }

    private void load() {
        // The same spinner covers the first load and pull-to-refresh, and both callbacks switch it
        // off.
        swipe.setRefreshing(true);
        RetrofitClient.getApiService(prefs).companyAccount(null, null, 1).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                swipe.setRefreshing(false);
                JsonObject body = response.body();
                // A non-2xx status or an empty body only shows a toast; bind is not called, so
                // rows from the last good load stay on screen.
                if (!response.isSuccessful() || body == null) {
                    toast(ClientPaymentsActivity.errorMessage(response, "Could not load the company account."));
                    return;
                }
                bind(body);
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                swipe.setRefreshing(false);
                toast("Network error: " + t.getMessage());
            }
        });
    }

    private void bind(JsonObject body) {
        // Clearing first makes each reload replace the rows instead of adding to them.
        content.removeAllViews();
        addLine("Balance", rs(num(body, "balance")), R.color.text_primary, true);
        addLine("Money in", rs(num(body, "money_in")), R.color.inflow_green, false);
        addLine("Money out", rs(num(body, "money_out")), R.color.outflow_red, false);

        // Entries are expected as an object holding a "data" array. A missing or non-object
        // "entries", a missing "data" key or an empty array all end at the placeholder text.
        JsonObject entries = body.has("entries") && body.get("entries").isJsonObject()
                ? body.getAsJsonObject("entries") : null;
        if (entries == null || !entries.has("data") || entries.getAsJsonArray("data").size() == 0) {
            addText("No entries yet.", R.color.text_secondary);
            return;
        }
        for (JsonElement el : entries.getAsJsonArray("data")) {
            JsonObject e = el.getAsJsonObject();
            double amount = num(e, "amount");
            JsonElement project = e.get("project");
            // An entry with no project, a JSON null project or a project without a name is
            // labelled "Company".
            String projectName = project != null && project.isJsonObject() && project.getAsJsonObject().has("name")
                    ? project.getAsJsonObject().get("name").getAsString() : "Company";
            String title = str(e, "date") + " · " + projectName;
            String desc = str(e, "description");
            // The sign and colour come from the amount, and the value is printed without its sign.
            // For example, amount -2500 with balance 10000 gives "− PKR 2,500" and "Bal PKR
            // 10,000" in red. An amount of exactly 0 counts as money in, shown as "+ PKR 0" in
            // green.
            addLine(title + (desc.isEmpty() ? "" : "\n" + desc),
                    (amount >= 0 ? "+ " : "− ") + rs(Math.abs(amount)) + "\nBal " + rs(num(e, "balance")),
                    amount >= 0 ? R.color.inflow_green : R.color.outflow_red, false);
        }
    }

    private void showRecordDialog() {
        LinearLayout form = FormDialog.form(this);
        Spinner spType = FormDialog.field(form, "Type", Arrays.asList("Money in", "Money out"), 0);
        EditText etAmount = FormDialog.numberField(form, "Amount (PKR)", "0", null);
        EditText etDate = FormDialog.dateField(form, "Date", null);
        EditText etDesc = FormDialog.field(form, "Description", "What is it for?", null);
        FormDialog.show(this, "Record money", form, "Save", () -> {
            Double amount = FormDialog.numberOrNull(etAmount);
            // Returning false rejects the input while the error shows on the field. Otherwise true
            // is returned as soon as the request is queued, before any reply.
            if (amount == null || amount <= 0) { etAmount.setError("Enter an amount above 0"); return false; }
            Map<String, Object> body = new HashMap<>();
            // Position 0 maps to "in" because "Money in" is first in the list above, so reordering
            // that list flips the directions sent.
            body.put("direction", spType.getSelectedItemPosition() == 0 ? "in" : "out");
            body.put("amount", amount);
            body.put("date", FormDialog.text(etDate));
            body.put("description", FormDialog.optional(etDesc));
            RetrofitClient.getApiService(prefs).companyAccountRecord(body).enqueue(new Callback<Models.CommonResponse>() {
                @Override
                public void onResponse(@NonNull Call<Models.CommonResponse> call, @NonNull Response<Models.CommonResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        toast(response.body().message != null ? response.body().message : "Saved.");
                        // Reloading after a successful save brings the new entry and the updated
                        // totals onto the screen.
                        load();
                    } else {
                        toast(ClientPaymentsActivity.errorMessage(response, "Could not save the entry."));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Models.CommonResponse> call, @NonNull Throwable t) {
                    toast("Network error: " + t.getMessage());
                }
            });
            return true;
        });
    }

    private void addLine(String label, String value, int colorRes, boolean big) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int pad = FormDialog.dp(this, 8);
        row.setPadding(0, pad, 0, pad);
        TextView tvLabel = new TextView(this);
        tvLabel.setText(label);
        tvLabel.setTextColor(getColor(R.color.text_primary));
        // The label's zero width with weight 1 makes it take the space left over. The value then
        // sits at its own width at the row's end.
        row.addView(tvLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView tvValue = new TextView(this);
        tvValue.setText(value);
        tvValue.setTextColor(getColor(colorRes));
        tvValue.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        if (big) {
            tvValue.setTextSize(20);
            tvValue.setTypeface(Typeface.DEFAULT_BOLD);
        }
        row.addView(tvValue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(row);
    }

    private void addText(String text, int colorRes) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(getColor(colorRes));
        tv.setPadding(0, FormDialog.dp(this, 16), 0, 0);
        content.addView(tv);
    }

    /**
     * A missing key or a JSON null reads as 0, so a totals field absent from the reply shows as
     * PKR 0.
     */
    private static double num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String rs(double v) {
        // Locale.US fixes the comma grouping and ASCII digits, and "%,.0f" rounds half up to whole
        // rupees. For example, 1234567.5 becomes "PKR 1,234,568". A negative balance keeps its
        // minus sign here.
        return "PKR " + String.format(Locale.US, "%,.0f", v);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
