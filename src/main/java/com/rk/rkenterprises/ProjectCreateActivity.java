/*
 * Builds a project form in code and either creates a project or edits one, depending on whether
 * extra_project_id is positive. In create mode, the type and package spinners are added and
 * loadMeta fills the package choices. In edit mode, neither spinner is created and loadProject
 * fills the fields from the server. save checks the name and budget, disables the button and sends
 * the data to create or update. Each of their callbacks enables the button again. create posts a
 * key/value map with a fixed status, while update sends an UpdateProjectRequest without type or
 * package.
 */
package com.rk.rkenterprises;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.FormDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates a project (no extras) or edits one (extra_project_id). The form is built in code with
 * FormDialog fields inside sec_basic_fields.
 */
public class ProjectCreateActivity extends AppCompatActivity {

    /** Labels shown for the project type, and the values sent for them. */
    private static final List<String> TYPE_LABELS = Arrays.asList("Company project", "Client project");
    /**
     * The value sent is looked up by the spinner position in TYPE_LABELS, so both lists must keep
     * the same length and order.
     */
    private static final List<String> TYPE_VALUES = Arrays.asList("Internal Asset", "Contracted");

    private PreferencesManager prefs;
    /**
     * Holds -1 when the extra is absent. Any value of 0 or less is treated as creating a new
     * project.
     */
    private int projectId;
    private EditText etName, etLocation, etBudget, etClientName, etClientPhone, etCategory,
            etStart, etEnd, etDescription;
    private Spinner spType, spPackage;
    /**
     * Holds the template keys in the same order as the package labels after "None". Spinner
     * position p therefore maps to packageKeys.get(p - 1).
     */
    private final List<String> packageKeys = new ArrayList<>();
    private MaterialButton btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_create);
        prefs = new PreferencesManager(this);
        if (!prefs.canManageProjects()) {
            Toast.makeText(this, "You don't have permission to open this module.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        projectId = getIntent().getIntExtra("extra_project_id", -1);
        boolean editing = projectId > 0;

        Toolbar toolbar = findViewById(R.id.toolbar_create);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(editing ? "Edit Project" : "New Project");
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        LinearLayout form = findViewById(R.id.sec_basic_fields);
        etName = FormDialog.field(form, "Project name *", "e.g. Garden Villas", null);
        etLocation = FormDialog.field(form, "Location", "City or site address", null);
        // spType exists only in create mode. create is its only reader, and save calls create only
        // when projectId is 0 or less, so it is never read as null.
        if (!editing) spType = FormDialog.field(form, "Project type", TYPE_LABELS, 0);
        etBudget = FormDialog.numberField(form, "Total budget (PKR) *", "0", null);
        etClientName = FormDialog.field(form, "Client name", "Optional", null);
        etClientPhone = FormDialog.field(form, "Client phone", "Optional", null);
        etCategory = FormDialog.field(form, "Category", "e.g. Residential", null);
        etStart = FormDialog.dateField(form, "Start date", null);
        etEnd = FormDialog.dateField(form, "End date", null);
        etDescription = FormDialog.multilineField(form, "Description", "Optional", null);

        btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(v -> save());

        if (editing) loadProject();
        else {
            // The package spinner is added after the description, so it appears last. It offers
            // only "None" until loadMeta replaces its adapter.
            spPackage = FormDialog.field(form, "Package", new ArrayList<>(Arrays.asList("None")), 0);
            loadMeta();
        }
    }

    private ApiService api() {
        return RetrofitClient.getApiService(prefs);
    }

    private void loadMeta() {
        api().getCreateProjectMeta().enqueue(new Callback<Models.CreateProjectMetaResponse>() {
            @Override
            public void onResponse(@NonNull Call<Models.CreateProjectMetaResponse> call, @NonNull Response<Models.CreateProjectMetaResponse> response) {
                Models.CreateProjectMetaResponse body = response.body();
                // A missing body, data or template map leaves the list at "None". A network
                // failure is also ignored, so the user can still create a project without a
                // package.
                if (body == null || body.data == null || body.data.packageTemplates == null) return;
                List<String> labels = new ArrayList<>(Arrays.asList("None"));
                packageKeys.clear();
                // Keys and labels are filled in the same loop, so they stay in step whatever order
                // the map iterates in. Each label is the template's string form.
                for (Map.Entry<String, Models.PackageTemplate> e : body.data.packageTemplates.entrySet()) {
                    packageKeys.add(e.getKey());
                    labels.add(String.valueOf(e.getValue()));
                }
                spPackage.setAdapter(new android.widget.ArrayAdapter<>(ProjectCreateActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, labels));
            }

            @Override
            public void onFailure(@NonNull Call<Models.CreateProjectMetaResponse> call, @NonNull Throwable t) { }
        });
    }

    private void loadProject() {
        api().getProjectDetail(projectId).enqueue(new Callback<Models.ProjectDetailResponse>() {
            @Override
            public void onResponse(@NonNull Call<Models.ProjectDetailResponse> call, @NonNull Response<Models.ProjectDetailResponse> response) {
                Models.ProjectDetailResponse body = response.body();
                if (!response.isSuccessful() || body == null || body.data == null || body.data.project == null) {
                    toast(ClientPaymentsActivity.errorMessage(response, "Could not load the project."));
                    return;
                }
                Models.ProjectDetail p = body.data.project;
                etName.setText(p.name);
                etLocation.setText(p.location);
                // Stripping zeros and printing plainly turns 1500000.0 into "1500000" instead of
                // "1500000.0" or "1.5E+6", and 2500.50 into "2500.5".
                etBudget.setText(java.math.BigDecimal.valueOf(p.totalBudget).stripTrailingZeros().toPlainString());
                etClientName.setText(p.clientName);
                etClientPhone.setText(p.clientPhone);
                etCategory.setText(p.category);
                etStart.setText(p.startDate);
                etEnd.setText(p.endDate);
                etDescription.setText(p.description);
            }

            @Override
            public void onFailure(@NonNull Call<Models.ProjectDetailResponse> call, @NonNull Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    private void save() {
        // A blank name or a budget that is missing, unparsable, zero or negative stops here. The
        // error shows on that field and nothing is sent.
        if (FormDialog.isEmpty(etName)) { etName.setError("Required"); return; }
        Double budget = FormDialog.numberOrNull(etBudget);
        if (budget == null || budget <= 0) { etBudget.setError("Enter a budget above 0"); return; }
        // Disabling the button blocks a second tap while the request is in flight. Each success
        // and failure callback enables it again.
        btnSave.setEnabled(false);
        if (projectId > 0) update(budget);
        else create(budget);
    }

    private void create(double budget) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", FormDialog.text(etName));
        body.put("location", FormDialog.optional(etLocation));
        // Math.max turns a position of -1 (no selection) into index 0, so "Internal Asset" is sent
        // in that case.
        body.put("project_type", TYPE_VALUES.get(Math.max(0, spType.getSelectedItemPosition())));
        body.put("total_budget", budget);
        body.put("client_name", FormDialog.optional(etClientName));
        body.put("client_phone", FormDialog.optional(etClientPhone));
        body.put("category", FormDialog.optional(etCategory));
        body.put("start_date", FormDialog.optional(etStart));
        body.put("end_date", FormDialog.optional(etEnd));
        body.put("description", FormDialog.optional(etDescription));
        // Every new project is sent with the fixed status "Planning".
        body.put("status", "Planning");
        int pkg = spPackage.getSelectedItemPosition();
        // Position 0 is "None", so no package key is sent. The upper bound protects against a
        // position beyond the loaded keys. With keys a and b, choosing position 2 sends
        // packageKeys.get(1), which is b.
        if (pkg > 0 && pkg <= packageKeys.size()) body.put("package_template", packageKeys.get(pkg - 1));
        api().createProjectWizard(body).enqueue(new Callback<Models.CreateProjectResponse>() {
            @Override
            public void onResponse(@NonNull Call<Models.CreateProjectResponse> call, @NonNull Response<Models.CreateProjectResponse> response) {
                btnSave.setEnabled(true);
                Models.CreateProjectResponse res = response.body();
                if (response.isSuccessful() && res != null && res.success) {
                    toast(res.message != null ? res.message : "Project created.");
                    // Unlike update, no result code is set before closing.
                    finish();
                } else {
                    // A message in the reply body is shown first. Otherwise errorMessage builds
                    // the text, with the create fallback.
                    toast(res != null && res.message != null ? res.message
                            : ClientPaymentsActivity.errorMessage(response, "Could not create the project."));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Models.CreateProjectResponse> call, @NonNull Throwable t) {
                btnSave.setEnabled(true);
                toast("Network error: " + t.getMessage());
            }
        });
    }

    private void update(double budget) {
        Models.UpdateProjectRequest req = new Models.UpdateProjectRequest();
        req.name = FormDialog.text(etName);
        req.location = FormDialog.optional(etLocation);
        req.totalBudget = budget;
        req.clientName = FormDialog.optional(etClientName);
        req.clientPhone = FormDialog.optional(etClientPhone);
        req.category = FormDialog.optional(etCategory);
        req.startDate = FormDialog.optional(etStart);
        req.endDate = FormDialog.optional(etEnd);
        req.description = FormDialog.optional(etDescription);
        api().updateProject(projectId, req).enqueue(new Callback<Models.CommonResponse>() {
            @Override
            public void onResponse(@NonNull Call<Models.CommonResponse> call, @NonNull Response<Models.CommonResponse> response) {
                btnSave.setEnabled(true);
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    toast(response.body().message != null ? response.body().message : "Project updated.");
                    // RESULT_OK tells the launching screen that the edit was saved. Failure paths
                    // leave the form open with its values, for another try.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    toast(ClientPaymentsActivity.errorMessage(response, "Could not update the project."));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Models.CommonResponse> call, @NonNull Throwable t) {
                btnSave.setEnabled(true);
                toast("Network error: " + t.getMessage());
            }
        });
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
