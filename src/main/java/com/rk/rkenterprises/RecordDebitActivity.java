/*
 * Lets a user record either a debit (expense) or a credit (receipt) against a project, provided
 * stored preferences grant either permission. onCreate wires the form and starts
 * loadConfigurations, which fills the project and expense category spinners from two independent
 * requests. The radio group switches the form between the two modes and shows the category picker
 * only for debits. handleSubmit validates the fields and sends one transaction request; on success
 * it returns RESULT_OK and closes.
 */
package com.rk.rkenterprises;

import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecordDebitActivity extends AppCompatActivity {

    private PreferencesManager prefs;
    private RadioGroup rgType;
    private RadioButton rbDebit;
    private Spinner spinnerProject;
    private Spinner spinnerCategory;
    private LinearLayout layoutCategoryContainer;
    private EditText etAmount;
    private EditText etDate;
    private EditText etDescription;
    private MaterialButton btnSubmit;
    private ProgressBar submitProgress;

    private List<Models.Project> projectsList;
    private List<Models.ExpenseHead> categoryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_transaction);

        prefs = new PreferencesManager(this);
        // Either permission is enough to open the form; nothing in this activity limits which of
        // the two types the user may then choose.
        if (!prefs.canManageDebit() && !prefs.canManageCredit()) {
            Toast.makeText(this, "You don't have permission to open this module.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        rgType = findViewById(R.id.rg_type);
        rbDebit = findViewById(R.id.rb_debit);
        spinnerProject = findViewById(R.id.spinner_project);
        spinnerCategory = findViewById(R.id.spinner_category);
        layoutCategoryContainer = findViewById(R.id.layout_category_container);
        etAmount = findViewById(R.id.et_amount);
        etDate = findViewById(R.id.et_date);
        etDescription = findViewById(R.id.et_description);
        btnSubmit = findViewById(R.id.btn_submit);
        submitProgress = findViewById(R.id.submit_progress);

        // Set current date
        final Calendar calendar = Calendar.getInstance();
        // The same pattern is used for the initial text and for picked dates. The field text is
        // sent as-is on submit, so Locale.US keeps its digits ASCII whatever the device locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The field starts on the device's current date, so a user who never opens the picker
        // submits today.
        etDate.setText(sdf.format(new Date()));

        // DatePicker Dialog for the Date field
        etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(RecordDebitActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months and Calendar.MONTH are both zero-based, so month
                        // passes through unchanged: picking the third month gives 2, which the
                        // pattern prints as 03.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        etDate.setText(sdf.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Toggle Expense Category visibility based on Transaction Type
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hiding the category container for credits matches handleSubmit, which reads
                // rbDebit again and ignores the category spinner unless debit is checked.
                if (checkedId == R.id.rb_debit) {
                    layoutCategoryContainer.setVisibility(View.VISIBLE);
                    btnSubmit.setText("Log expense (debit)");
                    btnSubmit.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(RecordDebitActivity.this, R.color.outflow_red)));
                } else {
                    layoutCategoryContainer.setVisibility(View.GONE);
                    btnSubmit.setText("Log receipt (credit)");
                    btnSubmit.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(RecordDebitActivity.this, R.color.inflow_green)));
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSubmit();
            }
        });

        loadConfigurations();
    }

    /**
     * The two requests run in parallel with no order between them. Until one succeeds its spinner
     * has no adapter, so getSelectedItem returns null and handleSubmit refuses to submit. An
     * unsuccessful HTTP response or a false success flag leaves the spinner empty without any
     * message; only transport failures show a toast.
     */
    private void loadConfigurations() {
        ApiService api = RetrofitClient.getApiService(prefs);

        // Load Projects
        api.getProjects().enqueue(new Callback<Models.ProjectResponse>() {
            @Override
            public void onResponse(Call<Models.ProjectResponse> call, Response<Models.ProjectResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    // The spinner is backed by the list Models.Project.openForEntries returns for
                    // the response data, not by the raw data itself.
                    projectsList = Models.Project.openForEntries(response.body().data);

                    // ArrayAdapter shows each item through its toString, so the spinner text comes
                    // from the model classes.
                    ArrayAdapter<Models.Project> adapter = new ArrayAdapter<>(
                            RecordDebitActivity.this, android.R.layout.simple_spinner_item, projectsList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerProject.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Call<Models.ProjectResponse> call, Throwable t) {
                Toast.makeText(RecordDebitActivity.this, "Error loading projects dropdown", Toast.LENGTH_SHORT).show();
            }
        });

        // Load Expense Heads
        api.getExpenseHeads().enqueue(new Callback<Models.ExpenseHeadResponse>() {
            @Override
            public void onResponse(Call<Models.ExpenseHeadResponse> call, Response<Models.ExpenseHeadResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    categoryList = response.body().data;

                    ArrayAdapter<Models.ExpenseHead> adapter = new ArrayAdapter<>(
                            RecordDebitActivity.this, android.R.layout.simple_spinner_item, categoryList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerCategory.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Call<Models.ExpenseHeadResponse> call, Throwable t) {
                Toast.makeText(RecordDebitActivity.this, "Error loading categories dropdown", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleSubmit() {
        // Checks run in a fixed order and stop at the first failure with a toast: non-blank
        // amount, parseable number, positive value, a selected project, then a category for debits
        // only.
        String amountStr = etAmount.getText().toString();
        if (amountStr.trim().isEmpty()) {
            Toast.makeText(this, "Please enter a valid amount", Toast.LENGTH_SHORT).show();
            return;
        }

        double amount;
        try {
            // "12.50" parses to 12.5; "12,50" throws and is reported as a format error; "0" or
            // "-5" parse but fail the positive check below.
            amount = Double.parseDouble(amountStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid amount number format", Toast.LENGTH_SHORT).show();
            return;
        }

        if (amount <= 0) {
            Toast.makeText(this, "Amount must be greater than zero", Toast.LENGTH_SHORT).show();
            return;
        }

        if (spinnerProject.getSelectedItem() == null) {
            Toast.makeText(this, "Please select a project site", Toast.LENGTH_SHORT).show();
            return;
        }

        // The type comes from the debit radio button alone: anything other than debit being
        // checked is sent as a credit.
        boolean isDebit = rbDebit.isChecked();
        if (isDebit && spinnerCategory.getSelectedItem() == null) {
            Toast.makeText(this, "Please select an expense category", Toast.LENGTH_SHORT).show();
            return;
        }

        Models.Project project = (Models.Project) spinnerProject.getSelectedItem();
        Models.ExpenseHead category = isDebit ? (Models.ExpenseHead) spinnerCategory.getSelectedItem() : null;

        String dateStr = etDate.getText().toString();
        String description = etDescription.getText().toString().trim();

        // Hiding the button while the request is in flight stops a second tap from sending a
        // duplicate transaction; both callbacks restore it.
        btnSubmit.setVisibility(View.GONE);
        submitProgress.setVisibility(View.VISIBLE);

        ApiService api = RetrofitClient.getApiService(prefs);
        // Credits send a null category id, a blank description is sent as null, and the type is
        // the literal "Debit" or "Credit".
        api.submitTransaction(new Models.SubmitTransactionRequest(
                dateStr,
                amount,
                isDebit ? "Debit" : "Credit",
                project.id,
                category != null ? category.id : null,
                description.isEmpty() ? null : description
        )).enqueue(new Callback<Models.SubmitTransactionResponse>() {
            @Override
            public void onResponse(Call<Models.SubmitTransactionResponse> call, Response<Models.SubmitTransactionResponse> response) {
                btnSubmit.setVisibility(View.VISIBLE);
                submitProgress.setVisibility(View.GONE);

                // Three outcomes: success reports RESULT_OK to the caller and closes the form. A
                // body with success false shows the server message and keeps the form filled for
                // correction. A non-2xx or empty response shows a generic message.
                if (response.isSuccessful() && response.body() != null) {
                    Models.SubmitTransactionResponse res = response.body();
                    if (res.success) {
                        Toast.makeText(RecordDebitActivity.this, res.message != null ? res.message : "Transaction logged!", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish(); // Close view
                    } else {
                        Toast.makeText(RecordDebitActivity.this, res.message != null ? res.message : "Failed to log transaction", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(RecordDebitActivity.this, "Unauthorized or server validation failed", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Models.SubmitTransactionResponse> call, Throwable t) {
                btnSubmit.setVisibility(View.VISIBLE);
                submitProgress.setVisibility(View.GONE);
                Toast.makeText(RecordDebitActivity.this, "Network error submitting: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and closes the form, discarding any
        // entered values.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
