/*
 * An Android screen that fetches one project's agreement HTML from the API and shows it in a
 * WebView with a version and status line. The user can print it, edit the raw HTML locally, and
 * save it back as a draft or as a new version. onCreate checks view permission and the project id
 * before loadAgreement runs. The loaded text lives in currentHtml, which print, edit and save all
 * read, and each of them refuses to act while it is null. Edits change only currentHtml and the
 * preview; the server sees them only through doSave, whose reply updates currentVersion and
 * currentStatus and redraws the metadata line.
 */
package com.rk.rkenterprises;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.PrintHelper;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgreementActivity extends AppCompatActivity {

    /**
     * The order matters: selectStatus maps a server status to its index here, and the spinner's
     * selected string is sent back as the status on save.
     */
    private static final String[] STATUSES = {"Draft", "Under Review", "Approved", "Executed"};

    private PreferencesManager prefs;
    private int projectId;
    private String projectName;
    /**
     * Starts empty so renderMeta shows "v—" until the server supplies a version.
     */
    private String currentVersion = "";
    private String currentStatus = "Draft";
    /**
     * Null means no agreement is loaded, which blocks print, edit and save.
     */
    private String currentHtml;

    private WebView webAgreement;
    private ProgressBar pbAgreement;
    private TextView tvMeta, tvEmpty;
    private Spinner spStatus;
    private CheckBox cbNewVersion;
    private MaterialButton btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferencesManager(this);
        // Checked before setContentView so a denied user never sees the layout; the return is
        // needed because finish() does not stop onCreate from continuing.
        if (!prefs.canViewProjects()) {
            Toast.makeText(this, "You don't have permission to view agreements.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_agreement);

        // Falls back to 0 when the extra is absent, which the check further down treats as
        // missing.
        projectId = getIntent().getIntExtra("extra_project_id", 0);
        projectName = getIntent().getStringExtra("extra_project_name");

        Toolbar toolbar = findViewById(R.id.toolbar_agreement);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(projectName != null
                    ? "Agreement — " + projectName : "Legal Agreement");
        }

        webAgreement = findViewById(R.id.web_agreement);
        pbAgreement = findViewById(R.id.pb_agreement);
        tvMeta = findViewById(R.id.tv_agreement_meta);
        tvEmpty = findViewById(R.id.tv_agreement_empty);
        spStatus = findViewById(R.id.sp_agreement_status);
        cbNewVersion = findViewById(R.id.cb_new_version);
        btnSave = findViewById(R.id.btn_save_agreement);

        spStatus.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, STATUSES));

        WebSettings settings = webAgreement.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);

        findViewById(R.id.btn_print_agreement).setOnClickListener(v -> {
            if (currentHtml == null) {
                Toast.makeText(this, "Nothing to print yet.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Printing uses the same wrap as the screen, so a bare HTML fragment prints with the
            // same page styling.
            PrintHelper.printHtml(this, "Agreement_" + projectId, wrap(currentHtml));
        });
        findViewById(R.id.btn_edit_agreement).setOnClickListener(v -> showHtmlEditor());
        btnSave.setOnClickListener(v -> saveAgreement());

        // Runs after the listeners are wired but returns before loadAgreement, so no request is
        // ever made with an id of zero or less.
        if (projectId <= 0) {
            Toast.makeText(this, "Missing project id.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loadAgreement();
    }

    private void loadAgreement() {
        pbAgreement.setVisibility(View.VISIBLE);
        RetrofitClient.getApiService(prefs).getAgreement(projectId)
                .enqueue(new Callback<Models.AgreementResponse>() {
                    @Override
                    public void onResponse(Call<Models.AgreementResponse> call,
                                           Response<Models.AgreementResponse> response) {
                        // The reply can arrive after the screen has closed; views are left
                        // untouched in that case.
                        if (isFinishing() || isDestroyed()) return;
                        pbAgreement.setVisibility(View.GONE);
                        // A blank or whitespace-only HTML string counts as no agreement, the same
                        // as a missing one.
                        if (!response.isSuccessful() || response.body() == null
                                || !response.body().success || response.body().data == null
                                || response.body().data.agreementHtml == null
                                || response.body().data.agreementHtml.trim().isEmpty()) {
                            tvEmpty.setVisibility(View.VISIBLE);
                            // Separates a successful reply with no agreement from a failed call.
                            // Only the first case resets currentHtml, which disables print, edit
                            // and save.
                            if (response.isSuccessful() && response.body() != null
                                    && response.body().success) {
                                tvMeta.setText("No agreement · Nothing to save");
                                currentHtml = null;
                            } else {
                                tvEmpty.setText("Could not load agreement.");
                                tvMeta.setText("Failed to load");
                            }
                            return;
                        }
                        Models.AgreementData d = response.body().data;
                        currentHtml = d.agreementHtml;
                        // A null version becomes "" so renderMeta's isEmpty test works, and a null
                        // status falls back to "Draft".
                        currentVersion = d.agreementVersion != null ? d.agreementVersion : "";
                        currentStatus = d.agreementStatus != null ? d.agreementStatus : "Draft";
                        renderMeta(d.contractNumber);
                        selectStatus(currentStatus);
                        webAgreement.loadDataWithBaseURL(null, wrap(currentHtml),
                                "text/html", "UTF-8", null);
                        tvEmpty.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<Models.AgreementResponse> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        pbAgreement.setVisibility(View.GONE);
                        tvEmpty.setVisibility(View.VISIBLE);
                        tvEmpty.setText("Network error: " + t.getMessage());
                        tvMeta.setText("Offline");
                    }
                });
    }

    /**
     * Builds the line from the current fields. For example, version "2", status "Approved" and
     * contract "C-7" give "v2 · Approved · C-7"; an empty version and no contract give "v— ·
     * Draft".
     */
    private void renderMeta(String contractNumber) {
        StringBuilder sb = new StringBuilder("v").append(currentVersion.isEmpty() ? "—" : currentVersion)
                .append(" · ").append(currentStatus);
        if (contractNumber != null && !contractNumber.isEmpty()) {
            sb.append(" · ").append(contractNumber);
        }
        tvMeta.setText(sb.toString());
    }

    /**
     * Matching ignores case, so "approved" selects index 2. Any status not in STATUSES, null
     * included, selects index 0, "Draft".
     */
    private void selectStatus(String status) {
        for (int i = 0; i < STATUSES.length; i++) {
            if (STATUSES[i].equalsIgnoreCase(status)) {
                spStatus.setSelection(i);
                return;
            }
        }
        spStatus.setSelection(0);
    }

    /**
     * If the trimmed text begins with "<html" in any case, it is returned as is. Anything else is
     * treated as a fragment and placed inside a full document with a UTF-8 charset, a mobile
     * viewport and basic body styling.
     */
    private String wrap(String html) {
        String t = html.trim();
        // Locale.US keeps the lower-casing independent of the device language, which can change
        // how letters such as "I" are mapped.
        if (t.toLowerCase(java.util.Locale.US).startsWith("<html")) return t;
        return "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<style>body{font-family:sans-serif;color:#111;background:#fff;"
                + "padding:14px;line-height:1.55;font-size:14px;}</style></head><body>"
                + t + "</body></html>";
    }

    private void showHtmlEditor() {
        if (currentHtml == null) {
            Toast.makeText(this, "No agreement to edit.", Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText input = new EditText(this);
        input.setGravity(Gravity.TOP);
        input.setSingleLine(false);
        input.setMinLines(12);
        input.setText(currentHtml);
        input.setTextSize(12);
        // 16dp converted to pixels; at density 2.0 this gives 32px side margins and 16px top and
        // bottom.
        int pad = (int) (getResources().getDisplayMetrics().density * 16);
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        android.widget.FrameLayout.LayoutParams lp =
                new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = pad;
        lp.topMargin = lp.bottomMargin = pad / 2;
        container.addView(input, lp);

        // Preview only replaces currentHtml and reloads the WebView; Cancel leaves both unchanged.
        // Nothing is stored until a later save.
        new AlertDialog.Builder(this)
                .setTitle("Edit agreement HTML")
                .setMessage("Advanced edit — changes preview instantly and are stored when you Save Draft.")
                .setView(container)
                .setPositiveButton("Preview", (d, w) -> {
                    currentHtml = input.getText().toString();
                    webAgreement.loadDataWithBaseURL(null, wrap(currentHtml),
                            "text/html", "UTF-8", null);
                    Toast.makeText(this, "Preview updated — tap Save Draft to persist.", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void saveAgreement() {
        if (currentHtml == null) {
            Toast.makeText(this, "Nothing to save.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The status is read from the spinner when Save is tapped, before any dialog is shown.
        String status = (String) spStatus.getSelectedItem();
        boolean newVersion = cbNewVersion.isChecked();
        // With the new-version box ticked, the request is sent only from the dialog's positive
        // button, so Cancel sends nothing.
        if (newVersion) {
            EditText input = new EditText(this);
            input.setHint("Change summary (e.g. Updated retention clause)");
            input.setSingleLine(true);
            int pad = (int) (getResources().getDisplayMetrics().density * 16);
            android.widget.FrameLayout container = new android.widget.FrameLayout(this);
            android.widget.FrameLayout.LayoutParams lp =
                    new android.widget.FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = lp.rightMargin = pad;
            lp.topMargin = lp.bottomMargin = pad / 2;
            container.addView(input, lp);

            new AlertDialog.Builder(this)
                    .setTitle("Create new version")
                    .setMessage("Bump from v" + (currentVersion.isEmpty() ? "?" : currentVersion)
                            + " to the next version with this status.")
                    .setView(container)
                    .setPositiveButton("Save as new version", (d, w) ->
                            doSave(status, true, input.getText().toString().trim()))
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            // A plain draft save sends no change summary.
            doSave(status, false, null);
        }
    }

    private void doSave(String status, boolean newVersion, String changeSummary) {
        // Blocks repeat taps while the request is in flight; both callbacks turn the button back
        // on unless the screen has closed. The request carries whatever currentHtml holds at this
        // moment.
        btnSave.setEnabled(false);
        RetrofitClient.getApiService(prefs).saveAgreementDraft(projectId,
                new Models.SaveAgreementRequest(
                        currentHtml, newVersion, changeSummary, status, null))
                .enqueue(new Callback<Models.AgreementSaveResponse>() {
                    @Override
                    public void onResponse(Call<Models.AgreementSaveResponse> call,
                                           Response<Models.AgreementSaveResponse> response) {
                        if (isFinishing() || isDestroyed()) return;
                        btnSave.setEnabled(true);
                        Models.AgreementSaveResponse body = response.body();
                        // Server values replace local ones only where present. If the reply has no
                        // data, the status that was sent is adopted and the version is left
                        // unchanged.
                        if (response.isSuccessful() && body != null && body.success) {
                            if (body.data != null) {
                                if (body.data.agreementVersion != null) {
                                    currentVersion = body.data.agreementVersion;
                                }
                                if (body.data.agreementStatus != null) {
                                    currentStatus = body.data.agreementStatus;
                                }
                            } else {
                                currentStatus = status;
                            }
                            // Unticked so the next save is a plain draft unless the user ticks it
                            // again.
                            cbNewVersion.setChecked(false);
                            // Passing null leaves the contract number off the line, even if the
                            // load had shown one.
                            renderMeta(null);
                            Toast.makeText(AgreementActivity.this,
                                    body.message != null ? body.message : "Agreement saved.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The default message stays in place unless the error body parses as a
                            // JSON object with a string "message"; any parse problem is swallowed.
                            String err = "Could not save agreement.";
                            try {
                                if (response.errorBody() != null) {
                                    JsonObject ej = new JsonParser().parse(
                                            response.errorBody().string()).getAsJsonObject();
                                    if (ej.has("message")) err = ej.get("message").getAsString();
                                }
                            } catch (Exception ignored) {}
                            Toast.makeText(AgreementActivity.this, err,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Models.AgreementSaveResponse> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        btnSave.setEnabled(true);
                        Toast.makeText(AgreementActivity.this,
                                "Network error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
