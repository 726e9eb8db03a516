/*
 * Shows the vendor list for the currently selected project site and lets users with the right
 * permissions add, edit, pay or delete vendors. Each action goes through the shared API client
 * built from the preferences manager and, when it succeeds, calls loadVendors to refresh the list.
 * A good vendor list is cached in preferences under a key for the project filter, and that cache
 * is shown whenever the server call fails or reports failure. The project list is fetched once per
 * view creation and is only used to fill the project picker in the payment dialog. A fragment
 * argument decides whether tapping a vendor opens its statement or goes straight to the payment
 * form.
 */
package com.rk.rkenterprises;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.util.FormDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the adapter's click listener, so taps and long presses on rows come back into this
 * fragment.
 */
public class VendorsFragment extends Fragment implements VendorsAdapter.OnVendorClickListener {

    /**
     * Hidden while the list is empty, with tvEmpty shown in its place.
     */
    private RecyclerView rvVendors;
    private VendorsAdapter adapter;
    private android.widget.TextView tvEmpty;
    /**
     * Created in onCreateView, and every API call and permission check goes through it, so no
     * network method may run before the view exists.
     */
    private PreferencesManager prefs;

    /**
     * Holds the last list the server returned. Cached lists shown offline are passed to the
     * adapter without being stored here.
     */
    private List<Models.Vendor> vendorsList = new ArrayList<>();
    /**
     * Starts empty and is replaced only when loadProjects succeeds. Until then the payment
     * dialog's project picker has nothing to offer.
     */
    private List<Models.Project> projectsList = new ArrayList<>();

    /**
     * Pay mode is stored in the arguments bundle rather than a field, so it survives the fragment
     * being recreated by the system.
     */
    public static VendorsFragment newInstance(boolean payMode) {
        VendorsFragment f = new VendorsFragment();
        Bundle args = new Bundle();
        args.putBoolean("pay_mode", payMode);
        f.setArguments(args);
        return f;
    }

    /**
     * Returns false when the fragment was made without newInstance and has no arguments.
     */
    private boolean payMode() {
        return getArguments() != null && getArguments().getBoolean("pay_mode", false);
    }

    /**
     * Shared busy indicator: the list load, create and edit calls turn it on and off, and pulling
     * down calls loadVendors.
     */
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vendors, container, false);
        // Must come before anything below that checks permissions or builds an API client.
        prefs = new PreferencesManager(requireContext());

        swipeRefresh = view.findViewById(R.id.swipe_refresh);

        rvVendors = view.findViewById(R.id.rv_vendors);
        tvEmpty = view.findViewById(R.id.tv_empty);

        rvVendors.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new VendorsAdapter(this);
        rvVendors.setAdapter(adapter);

        View fab = view.findViewById(R.id.fab_add_vendor);
        // The layout may not contain the button, so it is looked up defensively. Users who cannot
        // manage vendors never see it.
        if (fab != null) {
            fab.setVisibility(prefs.canManageVendors()
                    ? View.VISIBLE : View.GONE);
            fab.setOnClickListener(v -> showAddVendorDialog());
        }

        swipeRefresh.setOnRefreshListener(this::loadVendors);

        // Projects load once here, but vendors load in onResume. That way they refresh each time
        // the screen returns, including after the ledger activity closes.
        loadProjects();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadVendors();
    }

    /**
     * On failure, or on a reply without success, projectsList keeps its previous value and no
     * message is shown.
     */
    private void loadProjects() {
        com.rk.rkenterprises.data.RetrofitClient.getApiService(prefs).getProjects().enqueue(new Callback<Models.ProjectResponse>() {
            @Override
            public void onResponse(Call<Models.ProjectResponse> call, Response<Models.ProjectResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    projectsList = response.body().data;
                }
            }

            @Override
            public void onFailure(Call<Models.ProjectResponse> call, Throwable t) {}
        });
    }

    /**
     * The isAdded guard stops a swipe or a callback from touching prefs or views after the
     * fragment has left its activity.
     */
    public void loadVendors() {
        if (!isAdded()) return;
        swipeRefresh.setRefreshing(true);
        int globalSiteId = prefs.getSelectedProjectId();
        // A selected project id of zero or less means no site is chosen, so the filter is sent as
        // null and all vendors are requested.
        final Integer projectIdQuery = globalSiteId > 0 ? globalSiteId : null;

        com.rk.rkenterprises.data.RetrofitClient.getApiService(prefs).getVendors(projectIdQuery).enqueue(new Callback<Models.VendorsResponse>() {
            @Override
            public void onResponse(Call<Models.VendorsResponse> call, Response<Models.VendorsResponse> response) {
                // The reply can come back after the fragment is detached, when its views may no
                // longer be shown.
                if (!isAdded()) return;
                swipeRefresh.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    vendorsList = response.body().data;
                    adapter.setList(vendorsList);
                    // The cache key follows the same filter as the request. For example, project 7
                    // gives "vendors_7" and no project gives "vendors_all", so an offline fallback
                    // only shows vendors from the same filter.
                    prefs.saveCachedData("vendors_" + (projectIdQuery == null ? "all" : projectIdQuery), new com.google.gson.Gson().toJson(vendorsList));
                    // An empty list from the server is a valid result: it shows the empty-state
                    // text and still overwrites the cache.
                    boolean isEmpty = vendorsList == null || vendorsList.isEmpty();
                    rvVendors.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                    tvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                } else {
                    // A non-2xx status, an empty body or success=false all fall back to the cache,
                    // the same as a network failure.
                    loadCachedVendors(projectIdQuery);
                }
            }

            @Override
            public void onFailure(Call<Models.VendorsResponse> call, Throwable t) {
                if (!isAdded()) return;
                swipeRefresh.setRefreshing(false);
                loadCachedVendors(projectIdQuery);
            }
        });
    }

    /**
     * Deserialises with a TypeToken because Gson cannot recover the List element type from a raw
     * class.
     */
    private void loadCachedVendors(Integer projectIdQuery) {
        String cached = prefs.getCachedData("vendors_" + (projectIdQuery == null ? "all" : projectIdQuery));
        if (cached != null) {
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<Models.Vendor>>(){}.getType();
            List<Models.Vendor> cachedVendors = new com.google.gson.Gson().fromJson(cached, type);
            // A missing cache and a cached empty list end the same way, in the "Unable to load
            // vendors" toast. The list and empty-state views then keep whatever they showed
            // before.
            if (cachedVendors != null && !cachedVendors.isEmpty()) {
                adapter.setList(cachedVendors);
                rvVendors.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Showing offline cached vendors data", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(getContext(), "Unable to load vendors", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onVendorClick(Models.Vendor vendor) {
        // Pay mode alone is not enough: without the manage permission a tap opens the statement as
        // it normally would.
        if (payMode() && prefs.canManageVendors()) {
            onPayVendor(vendor);
            return;
        }
        // Passes the vendor's fields as extras so the ledger screen can show its header from the
        // data already loaded here.
        Intent intent = new Intent(requireContext(), VendorLedgerActivity.class);
        intent.putExtra("extra_vendor_id", vendor.id);
        intent.putExtra("extra_vendor_name", vendor.name);
        intent.putExtra("extra_vendor_category", vendor.category);
        intent.putExtra("extra_vendor_phone", vendor.phone);
        intent.putExtra("extra_vendor_balance", vendor.balance);
        startActivity(intent);
    }


    /**
     * The form comes from a layout file, while the edit dialog builds its fields through
     * FormDialog.
     */
    private void showAddVendorDialog() {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_add_vendor, null);
        EditText etName = dialogView.findViewById(R.id.et_vendor_name);
        EditText etContact = dialogView.findViewById(R.id.et_vendor_contact);
        EditText etPhone = dialogView.findViewById(R.id.et_vendor_phone);
        EditText etCategory = dialogView.findViewById(R.id.et_vendor_category);
        EditText etBalance = dialogView.findViewById(R.id.et_vendor_opening_balance);

        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Add New Vendor / Supplier")
                .setView(dialogView)
                .setPositiveButton("Create Vendor", (dialog, which) -> {
                    String name = etName.getText().toString().trim();
                    String contact = etContact.getText().toString().trim();
                    String phone = etPhone.getText().toString().trim();
                    String category = etCategory.getText().toString().trim();
                    String balanceStr = etBalance.getText().toString().trim();

                    // The standard AlertDialog button closes the dialog on press, so an early
                    // return here drops what was typed.
                    if (name.isEmpty()) {
                        Toast.makeText(getContext(), "Vendor name is required", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    double openingBal;
                    try {
                        // A blank balance means 0. A value such as "1,500" cannot be parsed and
                        // ends in the "Invalid opening balance" toast.
                        openingBal = balanceStr.isEmpty() ? 0.0 : Double.parseDouble(balanceStr);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), "Invalid opening balance", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A blank category is sent as "General". Contact and phone are sent as typed,
                    // which may be empty strings.
                    Models.CreateVendorRequest request = new Models.CreateVendorRequest(name, contact, phone, category.isEmpty() ? "General" : category, openingBal);
                    swipeRefresh.setRefreshing(true);
                    com.rk.rkenterprises.data.RetrofitClient.getApiService(prefs).createVendor(request).enqueue(new Callback<Models.CommonResponse>() {
                        @Override
                        public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                            // The reply can arrive after the fragment is detached, with no context for a toast.
                            if (!isAdded()) return;
                            swipeRefresh.setRefreshing(false);
                            if (response.isSuccessful() && response.body() != null && response.body().success) {
                                Toast.makeText(getContext(), "Vendor created successfully!", Toast.LENGTH_SHORT).show();
                                // Reloads the list so the new vendor appears with the balance the
                                // server has stored.
                                loadVendors();
                            } else {
                                // Prefers the server's message, which an error status usually does
                                // not carry because the body is then null.
                                String msg = response.body() != null && response.body().message != null ? response.body().message : "Failed to create vendor";
                                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                            if (!isAdded()) return;
                            swipeRefresh.setRefreshing(false);
                            Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Also called from the long-press menu, so it does not check pay mode, only what the callers
     * already checked.
     */
    @Override
    public void onPayVendor(Models.Vendor vendor) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Pay " + vendor.name);

        android.widget.LinearLayout layout = new android.widget.LinearLayout(requireContext());
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(com.rk.rkenterprises.util.FormDialog.dp(layout.getContext(), 24), com.rk.rkenterprises.util.FormDialog.dp(layout.getContext(), 8), com.rk.rkenterprises.util.FormDialog.dp(layout.getContext(), 24), com.rk.rkenterprises.util.FormDialog.dp(layout.getContext(), 8));

        android.widget.TextView tvOutstanding = new android.widget.TextView(requireContext());
        // The "%,.0f" format uses the default locale's grouping and rounds away decimals. For
        // example, 125000.6 is shown as "125,001".
        tvOutstanding.setText("Current Outstanding: PKR " + String.format("%,.0f", vendor.balance));
        tvOutstanding.setTextColor(getResources().getColor(R.color.accent_gold));
        tvOutstanding.setTextSize(13);
        layout.addView(tvOutstanding);

        android.widget.Spinner spProject = new android.widget.Spinner(requireContext());
        // The adapter is bound to the list projectsList points at when the dialog opens. Projects
        // that arrive later are not shown until the dialog is opened again.
        android.widget.ArrayAdapter<Models.Project> projAdapter = new android.widget.ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, projectsList);
        spProject.setAdapter(projAdapter);
        com.rk.rkenterprises.util.FormDialog.styleSpinner(spProject);
        LinearLayout.LayoutParams spLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        spLP.topMargin = com.rk.rkenterprises.util.FormDialog.dp(layout.getContext(), 10);
        layout.addView(spProject, spLP);

        final android.widget.EditText etAmount = new android.widget.EditText(requireContext());
        etAmount.setHint("Payment Amount (PKR)");
        // Combining the two flags allows a decimal point but not a minus sign on keyboards that
        // honour the input type.
        etAmount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etAmount.setTextColor(getResources().getColor(R.color.text_light));
        etAmount.setHintTextColor(getResources().getColor(R.color.text_sub));
        com.rk.rkenterprises.util.FormDialog.styleInput(etAmount);
        LinearLayout.LayoutParams amtLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        amtLP.topMargin = com.rk.rkenterprises.util.FormDialog.dp(layout.getContext(), 10);
        layout.addView(etAmount, amtLP);

        final EditText etRemarks = new EditText(requireContext());
        etRemarks.setHint("Remarks (e.g. Cheque #1234 or Bank)");
        etRemarks.setTextColor(getResources().getColor(R.color.text_light));
        etRemarks.setHintTextColor(getResources().getColor(R.color.text_sub));
        FormDialog.styleInput(etRemarks);
        LinearLayout.LayoutParams remLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        remLP.topMargin = FormDialog.dp(layout.getContext(), 10);
        layout.addView(etRemarks, remLP);

        builder.setView(layout);
        builder.setPositiveButton("Record Payment", (dialog, which) -> {
            String amtStr = etAmount.getText().toString().trim();
            if (amtStr.isEmpty()) {
                Toast.makeText(getContext(), "Enter amount", Toast.LENGTH_SHORT).show();
                return;
            }
            double amt;
            try {
                // Parsing can still fail even with the numeric keyboard, for example with only "."
                // entered, so the error is caught.
                amt = Double.parseDouble(amtStr);
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Enter amount", Toast.LENGTH_SHORT).show();
                return;
            }
            Models.Project selectedProj = (Models.Project) spProject.getSelectedItem();
            // With no project loaded there is none to book the payment against.
            if (selectedProj == null) {
                Toast.makeText(getContext(), "Please select a project site", Toast.LENGTH_SHORT).show();
                return;
            }
            int projId = selectedProj.id;
            // Locale.US keeps the date digits ASCII in yyyy-MM-dd form whatever the device
            // language, e.g. "2024-03-05".
            String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());

            String remarks = etRemarks.getText().toString().trim();
            // The payment is booked against the project chosen in the picker, which may differ
            // from the project that filters the list.
            Models.VendorPaymentRequest req = new Models.VendorPaymentRequest(amt, today, projId, remarks);
            com.rk.rkenterprises.data.RetrofitClient.getApiService(prefs).submitVendorPayment(vendor.id, req).enqueue(new Callback<Models.CommonResponse>() {
                @Override
                public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                    // The reply can arrive after the fragment is detached, with no context for a toast.
                    if (!isAdded()) return;
                    // Unlike the other network actions, this one does not drive the refresh
                    // spinner. It only reports the result and reloads on success.
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        Toast.makeText(getContext(), "Payment recorded successfully!", Toast.LENGTH_SHORT).show();
                        loadVendors();
                    } else {
                        Toast.makeText(getContext(), "Failed: " + (response.body() != null ? response.body().message : "Error"), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    @Override
    public void onVendorLongPress(Models.Vendor vendor) {
        // Builds between one and four labels by permission: statement for everyone, payment and
        // edit for vendor managers, delete for admins.
        java.util.List<String> opts = new java.util.ArrayList<>();
        opts.add("Open Statement");
        if (prefs.canManageVendors()) { opts.add("Record Payment"); opts.add("Edit Vendor"); }
        if (prefs.isAdmin()) opts.add("Delete Vendor");

        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(vendor.name)
                .setItems(opts.toArray(new String[0]), (dialog, which) -> {
                    // which indexes the same list the dialog was built from, so the label picked
                    // matches the option shown. Actions are then matched by the label's first
                    // word.
                    String pick = opts.get(which);
                    if (pick.startsWith("Open")) onVendorClick(vendor);
                    else if (pick.startsWith("Record")) onPayVendor(vendor);
                    else if (pick.startsWith("Edit")) showEditVendorDialog(vendor);
                    else confirmDeleteVendor(vendor);
                })
                .show();
    }

    /**
     * Each field is filled with the vendor's current value, except the opening balance, which
     * starts blank.
     */
    private void showEditVendorDialog(Models.Vendor vendor) {
        android.widget.LinearLayout form = com.rk.rkenterprises.util.FormDialog.form(requireContext());
        EditText name = com.rk.rkenterprises.util.FormDialog.field(form, "Vendor Name *", "e.g. Steel & Cement Co", vendor.name);
        EditText contact = com.rk.rkenterprises.util.FormDialog.field(form, "Contact Person (optional)", "Name", vendor.contactPerson);
        EditText phone = com.rk.rkenterprises.util.FormDialog.field(form, "Phone (optional)", "+92 300 0000000", vendor.phone);
        EditText category = com.rk.rkenterprises.util.FormDialog.field(form, "Category (optional)", "e.g. Electrical", vendor.category);
        EditText opening = com.rk.rkenterprises.util.FormDialog.numberField(form, "Opening Balance (optional, PKR)", "Leave blank to keep current", "");

        // The callback returns false when the name is missing and true once the update request has
        // been sent.
        com.rk.rkenterprises.util.FormDialog.show(requireContext(), "Edit Vendor", form, "Save", () -> {
            if (com.rk.rkenterprises.util.FormDialog.isEmpty(name)) { Toast.makeText(getContext(), "Vendor name is required", Toast.LENGTH_SHORT).show(); return false; }
            // Optional fields and the balance go through FormDialog converters, so blank inputs
            // are turned into whatever those helpers return rather than raw text.
            Models.UpdateVendorRequest body = new Models.UpdateVendorRequest(com.rk.rkenterprises.util.FormDialog.text(name), com.rk.rkenterprises.util.FormDialog.optional(contact), com.rk.rkenterprises.util.FormDialog.optional(phone), com.rk.rkenterprises.util.FormDialog.optional(category), com.rk.rkenterprises.util.FormDialog.numberOrNull(opening));
            swipeRefresh.setRefreshing(true);
            com.rk.rkenterprises.data.RetrofitClient.getApiService(prefs).updateVendor(vendor.id, body).enqueue(new Callback<Models.CommonResponse>() {
                @Override public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                    if (!isAdded()) return;
                    swipeRefresh.setRefreshing(false);
                    // On success the list is reloaded so the new name, phone and category show in
                    // the rows.
                    if (response.isSuccessful() && response.body() != null && response.body().success) { Toast.makeText(getContext(), "Vendor updated!", Toast.LENGTH_SHORT).show(); loadVendors(); }
                    else { String m = response.body() != null && response.body().message != null ? response.body().message : "Failed to update vendor"; Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show(); }
                }
                @Override public void onFailure(Call<Models.CommonResponse> call, Throwable t) { if (!isAdded()) return; swipeRefresh.setRefreshing(false); Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show(); }
            });
            return true;
        });
    }

    /**
     * The delete request is only sent from the confirm callback, so cancelling the confirmation
     * sends nothing.
     */
    private void confirmDeleteVendor(Models.Vendor vendor) {
        com.rk.rkenterprises.util.FormDialog.confirm(requireContext(), "Delete Vendor",
                "Delete '" + vendor.name + "'? Its statement will no longer be editable.", "Delete", () ->
                        com.rk.rkenterprises.data.RetrofitClient.getApiService(prefs).deleteVendor(vendor.id).enqueue(new Callback<Models.CommonResponse>() {
                            @Override public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                                if (!isAdded()) return;
                                // A deleted vendor drops out of the list once it reloads. As with
                                // payments, the refresh spinner is not used here.
                                if (response.isSuccessful() && response.body() != null && response.body().success) { Toast.makeText(getContext(), "Vendor deleted", Toast.LENGTH_SHORT).show(); loadVendors(); }
                                else { String m = response.body() != null && response.body().message != null ? response.body().message : "Failed to delete vendor"; Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show(); }
                            }
                            @Override public void onFailure(Call<Models.CommonResponse> call, Throwable t) { if (!isAdded()) return; Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show(); }
                        }));
    }
}
