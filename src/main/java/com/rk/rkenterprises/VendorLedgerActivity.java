/*
 * Shows one vendor's statement: a header with name, category/phone and outstanding balance, and a
 * list of ledger transactions fetched by the vendor id that arrives in the intent extras. onCreate
 * checks the view permission and fills the header from the extras. It then starts two independent
 * async loads: projects, which feed the pay and bill forms, and the ledger, which also refreshes
 * the balance and the rows that printing reads. A successful payment or bill reloads the ledger,
 * while a successful edit only patches the header locally; the swipe-refresh spinner doubles as
 * the busy indicator.
 */
package com.rk.rkenterprises;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.FormDialog;
import com.rk.rkenterprises.util.PrintHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VendorLedgerActivity extends AppCompatActivity {

    /**
     * Both the permission checks and every API client call use this one instance, created in
     * onCreate before anything else.
     */
    private PreferencesManager prefs;
    /**
     * These start from the intent extras in onCreate. vendorBalance is overwritten by each
     * successful ledger load, and vendorName, vendorPhone and vendorCategory by a successful edit,
     * so dialogs opened later show the latest values.
     */
    private int vendorId;
    private String vendorName;
    private String vendorCategory;
    private String vendorPhone;
    private double vendorBalance;

    private TextView tvName, tvCategory, tvBalance, tvEmpty;
    private MaterialButton btnPay;
    private MaterialButton btnPrint;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvLedger;
    private LedgerAdapter adapter;

    /**
     * Starts empty and is replaced as a whole when the project request succeeds; until then the
     * pay spinner has no entries and the bill dialog refuses to open.
     */
    private List<Models.Project> projectsList = new ArrayList<>();
    /**
     * Holds the rows from the last successful ledger load; the print button reads it and stops
     * with a toast while it is empty.
     */
    private List<Models.TransactionDto> currentTransactions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendor_ledger);

        // The permission check runs before any extra is read or view is bound; finish() plus
        // return ends onCreate, so no request is sent for a user without view rights.
        prefs = new PreferencesManager(this);
        if (!prefs.canViewVendors()) {
            Toast.makeText(this, "You don't have permission to open this module.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A missing vendor id defaults to 0, which loadVendorLedger treats as no vendor and skips;
        // a missing balance shows as PKR 0 until a ledger load replaces it.
        vendorId = getIntent().getIntExtra("extra_vendor_id", 0);
        vendorName = getIntent().getStringExtra("extra_vendor_name");
        vendorCategory = getIntent().getStringExtra("extra_vendor_category");
        vendorPhone = getIntent().getStringExtra("extra_vendor_phone");
        vendorBalance = getIntent().getDoubleExtra("extra_vendor_balance", 0);

        Toolbar toolbar = findViewById(R.id.toolbar_vendor_ledger);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(vendorName != null ? vendorName : "Vendor Statement");
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        tvName = findViewById(R.id.tv_vl_name);
        tvCategory = findViewById(R.id.tv_vl_category);
        tvBalance = findViewById(R.id.tv_vl_balance);
        tvEmpty = findViewById(R.id.tv_vl_empty);
        btnPay = findViewById(R.id.btn_vl_pay);
        btnPrint = findViewById(R.id.btn_vl_print);
        swipeRefresh = findViewById(R.id.swipe_refresh_vl);
        rvLedger = findViewById(R.id.rv_vendor_ledger);

        tvName.setText(vendorName != null ? vendorName : "Vendor");
        // Falls back to General for a null or empty category and drops the bullet part when there
        // is no phone, so category Electrical with no phone gives just Electrical.
        String catPhone = (vendorCategory != null && !vendorCategory.isEmpty() ? vendorCategory : "General")
                + (vendorPhone != null && !vendorPhone.isEmpty() ? " \u2022 " + vendorPhone : "");
        tvCategory.setText(catPhone);

        // Locale.US with %,.0f gives comma grouping and no decimals, so 125000.6 shows as PKR
        // 125,001; every ledger load reuses this format.
        tvBalance.setText("PKR " + String.format(Locale.US, "%,.0f", vendorBalance));

        rvLedger.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LedgerAdapter();
        rvLedger.setAdapter(adapter);

        // Pulling to refresh reruns the same ledger load that onCreate starts.
        swipeRefresh.setOnRefreshListener(this::loadVendorLedger);
        btnPay.setOnClickListener(v -> showPayDialog());
        btnPrint.setOnClickListener(v -> {
            if (currentTransactions.isEmpty()) {
                Toast.makeText(this, "No transactions to print", Toast.LENGTH_SHORT).show();
                return;
            }
            PrintHelper.printProjectLedger(this, "Vendor Statement - " + vendorName, currentTransactions);
        });

        // Pay, bill and edit actions are shown only to users who can manage vendors.
        findViewById(R.id.btn_vl_bill).setOnClickListener(v -> showBillDialog());
        findViewById(R.id.btn_vl_edit).setOnClickListener(v -> showEditVendorDialog());
        // The click listeners are attached regardless of rights; setting the three buttons to GONE
        // is what keeps users without manage rights from reaching these dialogs.
        boolean canEdit = prefs.canManageVendors();
        btnPay.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_vl_bill).setVisibility(canEdit ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_vl_edit).setVisibility(canEdit ? View.VISIBLE : View.GONE);

        // The two loads run in parallel with no ordering between them; the project list is only
        // read once the user opens the pay or bill form.
        loadProjects();
        loadVendorLedger();
    }

    /**
     * On success the response list replaces projectsList. An unsuccessful response or a network
     * failure keeps the previous list, which is empty on first load, and shows a toast.
     */
    private void loadProjects() {
        RetrofitClient.getApiService(prefs).getProjects().enqueue(new Callback<Models.ProjectResponse>() {
            @Override
            public void onResponse(Call<Models.ProjectResponse> call, Response<Models.ProjectResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    projectsList = response.body().data;
                } else {
                    Toast.makeText(VendorLedgerActivity.this, "Failed to load projects", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<Models.ProjectResponse> call, Throwable t) {
                Toast.makeText(VendorLedgerActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The spinner is turned on here and turned off in both callbacks, which is why callers that
     * chain into this method after a save can leave it spinning.
     */
    private void loadVendorLedger() {
        // Zero or negative ids send no request and never start the spinner.
        if (vendorId <= 0) return;
        swipeRefresh.setRefreshing(true);
        RetrofitClient.getApiService(prefs).getVendorLedger(vendorId).enqueue(new Callback<Models.VendorLedgerResponse>() {
            @Override
            public void onResponse(Call<Models.VendorLedgerResponse> call, Response<Models.VendorLedgerResponse> response) {
                swipeRefresh.setRefreshing(false);
                // Both HTTP success and the body's own success flag must hold; otherwise the old
                // header and list stay as they were.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Models.VendorLedgerResponse body = response.body();
                    
                    // Update header balance
                    if (body.vendor != null) {
                        vendorBalance = body.vendor.balance;
                        tvBalance.setText("PKR " + String.format(Locale.US, "%,.0f", vendorBalance));
                    }

                    // A successful body without ledger data leaves the current rows and
                    // empty-state view unchanged; a present list, even an empty one, replaces
                    // them.
                    if (body.ledger != null && body.ledger.data != null) {
                        currentTransactions = body.ledger.data;
                        adapter.setList(currentTransactions);
                        // After each load, exactly one of the list and the empty-state text is
                        // visible.
                        if (currentTransactions.isEmpty()) {
                            rvLedger.setVisibility(View.GONE);
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            rvLedger.setVisibility(View.VISIBLE);
                            tvEmpty.setVisibility(View.GONE);
                        }
                    }
                } else {
                    Toast.makeText(VendorLedgerActivity.this, "Failed to load vendor ledger", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<Models.VendorLedgerResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(VendorLedgerActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the payment form in code. The positive button validates the input, dates the payment
     * today and posts it for this vendor, reloading the ledger on success.
     */
    private void showPayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pay " + vendorName);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(FormDialog.dp(layout.getContext(), 24), FormDialog.dp(layout.getContext(), 8),
                FormDialog.dp(layout.getContext(), 24), FormDialog.dp(layout.getContext(), 8));

        TextView tvInfo = new TextView(this);
        // Shows the balance from the last ledger load, formatted like the header.
        tvInfo.setText("Current Outstanding: PKR " + String.format(Locale.US, "%,.0f", vendorBalance));
        tvInfo.setTextColor(getResources().getColor(R.color.accent_gold));
        tvInfo.setTextSize(13);
        layout.addView(tvInfo);

        Spinner spinnerProject = new Spinner(this);
        // The spinner is backed by projectsList as it stood when the dialog opened; ArrayAdapter
        // labels each entry with the project's toString().
        ArrayAdapter<Models.Project> projAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, projectsList);
        spinnerProject.setAdapter(projAdapter);
        FormDialog.styleSpinner(spinnerProject);
        LinearLayout.LayoutParams lpSpinner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSpinner.topMargin = FormDialog.dp(layout.getContext(), 10);
        layout.addView(spinnerProject, lpSpinner);

        EditText etAmount = new EditText(this);
        etAmount.setHint("Payment Amount (PKR)");
        // The decimal flag allows values like 1500.50; the text is still parsed and checked in the
        // click handler.
        etAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        FormDialog.styleInput(etAmount);
        LinearLayout.LayoutParams lpAmount = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpAmount.topMargin = FormDialog.dp(layout.getContext(), 10);
        layout.addView(etAmount, lpAmount);

        EditText etDesc = new EditText(this);
        etDesc.setHint("Remarks (e.g. Cheque #1234 or Bank Transfer)");
        FormDialog.styleInput(etDesc);
        LinearLayout.LayoutParams lpDesc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpDesc.topMargin = FormDialog.dp(layout.getContext(), 10);
        layout.addView(etDesc, lpDesc);

        builder.setView(layout);
        builder.setPositiveButton("Record Payment", (dialog, which) -> {
            // The checks run in order: a blank amount, an amount that does not parse (such as a
            // lone dot), then no selected project, which an empty project list yields. Each stops
            // with a toast and sends nothing.
            String amtStr = etAmount.getText().toString().trim();
            if (amtStr.isEmpty()) {
                Toast.makeText(this, "Enter amount", Toast.LENGTH_SHORT).show();
                return;
            }
            double amount;
            try {
                amount = Double.parseDouble(amtStr);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Enter amount", Toast.LENGTH_SHORT).show();
                return;
            }
            Models.Project selectedProject = (Models.Project) spinnerProject.getSelectedItem();
            if (selectedProject == null) {
                Toast.makeText(this, "Please select a project site", Toast.LENGTH_SHORT).show();
                return;
            }
            int projectId = selectedProject.id;
            // The payment date is always today in the device's time zone as yyyy-MM-dd; Locale.US
            // keeps the digits ASCII whatever the device language.
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            String desc = etDesc.getText().toString().trim();

            Models.VendorPaymentRequest paymentRequest = new Models.VendorPaymentRequest(amount, date, projectId, desc);
            // On success the spinner is left on because loadVendorLedger turns it off when the
            // reload finishes; both failure paths turn it off themselves.
            swipeRefresh.setRefreshing(true);
            RetrofitClient.getApiService(prefs).submitVendorPayment(vendorId, paymentRequest).enqueue(new Callback<Models.CommonResponse>() {
                @Override
                public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        Toast.makeText(VendorLedgerActivity.this, "Payment recorded successfully!", Toast.LENGTH_SHORT).show();
                        loadVendorLedger();
                    } else {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(VendorLedgerActivity.this, "Failed to record payment", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(VendorLedgerActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    // ── Record bill (lookup meta then form) ──────────────────────────────

    private void showBillDialog() {
        // Bills need a project, so the form is refused while projectsList is empty, including
        // while the project request is still pending. Otherwise inventory categories and units are
        // fetched first, because the form's spinners are built from them; a missing or empty list
        // of either stops with a toast.
        if (projectsList.isEmpty()) {
            Toast.makeText(this, "No projects available — create a project first.", Toast.LENGTH_SHORT).show();
            return;
        }
        swipeRefresh.setRefreshing(true);
        RetrofitClient.getApiService(prefs).getInventoryMeta().enqueue(new Callback<Models.InventoryMetaResponse>() {
            @Override
            public void onResponse(Call<Models.InventoryMetaResponse> call, Response<Models.InventoryMetaResponse> response) {
                swipeRefresh.setRefreshing(false);
                Models.InventoryMetaResponse body = response.body();
                if (body == null || body.data == null || body.data.categories == null
                        || body.data.units == null || body.data.categories.isEmpty() || body.data.units.isEmpty()) {
                    Toast.makeText(VendorLedgerActivity.this, "Inventory categories/units missing — add them in Categories first.", Toast.LENGTH_SHORT).show();
                    return;
                }
                showBillForm(body.data);
            }
            @Override
            public void onFailure(Call<Models.InventoryMetaResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(VendorLedgerActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each spinner is filled from its list in order, so a selected position indexes straight back
     * into projectsList, meta.categories or meta.units for the id. Every spinner starts at
     * position 0, which is valid because the caller rejects empty lists.
     */
    private void showBillForm(Models.InventoryMetaData meta) {
        LinearLayout form = FormDialog.form(this);
        List<String> projectLabels = new ArrayList<>();
        // Labels combine id and name; project 7 named Tower A shows as #7 · Tower A.
        for (Models.Project p : projectsList) projectLabels.add("#" + p.id + " · " + p.name);
        Spinner spProject = FormDialog.field(form, "Project Site", projectLabels, 0);

        List<String> categoryLabels = new ArrayList<>();
        for (Models.SimpleItem c : meta.categories) categoryLabels.add(c.name);
        Spinner spCategory = FormDialog.field(form, "Material Category", categoryLabels, 0);

        List<String> unitLabels = new ArrayList<>();
        for (Models.SimpleItem u : meta.units) unitLabels.add(u.name);
        Spinner spUnit = FormDialog.field(form, "Unit", unitLabels, 0);

        EditText etQty = FormDialog.numberField(form, "Quantity", "e.g. 50", "");
        EditText etUnitPrice = FormDialog.numberField(form, "Unit Price (PKR)", "e.g. 1200", "");
        EditText etCarriage = FormDialog.numberField(form, "Carriage / Fare (optional, PKR)", "0", "");

        // Unlike the pay dialog, the date defaults to today but stays editable.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        EditText etDate = FormDialog.field(form, "Date", "YYYY-MM-DD", today);
        EditText etRemarks = FormDialog.multilineField(form, "Remarks (optional)", "Invoice / challan remarks", "");

        FormDialog.show(this, "Record Bill · " + vendorName, form, "Record Bill", () -> {
            // Quantity and unit price must both parse and be above zero; carriage is optional and
            // counts as 0.0 when blank.
            Double qty = FormDialog.numberOrNull(etQty);
            Double unitPrice = FormDialog.numberOrNull(etUnitPrice);
            if (qty == null || qty <= 0 || unitPrice == null || unitPrice <= 0) {
                Toast.makeText(this, "Enter quantity and unit price greater than zero.", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (FormDialog.isEmpty(etDate)) {
                Toast.makeText(this, "Date is required.", Toast.LENGTH_SHORT).show();
                return false;
            }
            Models.Project project = projectsList.get(spProject.getSelectedItemPosition());
            Models.VendorLedgerRequest req = new Models.VendorLedgerRequest();
            req.date = FormDialog.text(etDate);
            req.quantity = qty;
            req.unitPrice = unitPrice;
            req.carriage = FormDialog.numberOr(etCarriage, 0.0);
            // The amount sent is the line total plus carriage: 50 units at 1200 with 500 carriage
            // gives 50 × 1200 + 500 = 60500.
            req.amount = qty * unitPrice + req.carriage;
            // Bills go out as Credit entries through the ledger endpoint, while payments use the
            // separate payment endpoint.
            req.type = "Credit";
            req.projectId = project.id;
            req.description = FormDialog.optional(etRemarks);
            req.categoryId = meta.categories.get(spCategory.getSelectedItemPosition()).id;
            req.unitId = meta.units.get(spUnit.getSelectedItemPosition()).id;

            swipeRefresh.setRefreshing(true);
            RetrofitClient.getApiService(prefs).submitVendorLedger(vendorId, req).enqueue(new Callback<Models.CommonResponse>() {
                @Override
                public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                    // Here the spinner is stopped first, and loadVendorLedger restarts it on
                    // success. A rejected bill shows the server's message when the body carries
                    // one.
                    swipeRefresh.setRefreshing(false);
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        Toast.makeText(VendorLedgerActivity.this, "Bill recorded!", Toast.LENGTH_SHORT).show();
                        loadVendorLedger();
                    } else {
                        String msg = response.body() != null && response.body().message != null ? response.body().message : "Failed to record bill";
                        Toast.makeText(VendorLedgerActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(VendorLedgerActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            // True is returned right after enqueueing, without waiting for the response; the false
            // returns above all happen before any request is made.
            return true;
        });
    }

    // ── Edit vendor ──────────────────────────────────────────────────────

    private void showEditVendorDialog() {
        // Name, phone and category are pre-filled from the current fields. Contact person starts
        // blank because this screen never receives it, and opening balance starts blank too.
        LinearLayout form = FormDialog.form(this);
        EditText etName = FormDialog.field(form, "Vendor Name *", "Vendor / supplier name", vendorName);
        EditText etContact = FormDialog.field(form, "Contact Person (optional)", "Name", null);
        EditText etPhone = FormDialog.field(form, "Phone (optional)", "+92 300 0000000", vendorPhone);
        EditText etCategory = FormDialog.field(form, "Category (optional)", "e.g. Electrical", vendorCategory);
        EditText etOpening = FormDialog.numberField(form, "Opening Balance (optional, PKR)", "Leave blank to keep current", "");

        FormDialog.show(this, "Edit Vendor", form, "Save", () -> {
            if (FormDialog.isEmpty(etName)) {
                Toast.makeText(this, "Vendor name is required.", Toast.LENGTH_SHORT).show();
                return false;
            }
            Models.UpdateVendorRequest req = new Models.UpdateVendorRequest(
                    FormDialog.text(etName),
                    FormDialog.optional(etContact),
                    FormDialog.optional(etPhone),
                    FormDialog.optional(etCategory),
                    FormDialog.numberOrNull(etOpening));
            // No spinner is shown for this request, and a successful save does not reload the
            // ledger, so a changed opening balance reaches the header only after the next refresh.
            RetrofitClient.getApiService(prefs).updateVendor(vendorId, req).enqueue(new Callback<Models.CommonResponse>() {
                @Override
                public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        // Only on success are the local fields and header updated from the form's
                        // inputs; the subtitle is rebuilt with the same fallbacks as in onCreate.
                        vendorName = FormDialog.text(etName);
                        tvName.setText(vendorName);
                        // A blank phone or category is not sent, so the server keeps it and so does the header.
                        if (FormDialog.optional(etPhone) != null) vendorPhone = FormDialog.optional(etPhone);
                        if (FormDialog.optional(etCategory) != null) vendorCategory = FormDialog.optional(etCategory);
                        tvCategory.setText((vendorCategory != null && !vendorCategory.isEmpty() ? vendorCategory : "General")
                                + (vendorPhone != null && !vendorPhone.isEmpty() ? " \u2022 " + vendorPhone : ""));
                        Toast.makeText(VendorLedgerActivity.this, "Vendor updated!", Toast.LENGTH_SHORT).show();
                    } else {
                        String msg = response.body() != null && response.body().message != null ? response.body().message : "Failed to update vendor";
                        Toast.makeText(VendorLedgerActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                    Toast.makeText(VendorLedgerActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            return true;
        });
    }
}
