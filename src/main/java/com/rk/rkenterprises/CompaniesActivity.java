/*
 * Shows the companies returned by the API in a pull-to-refresh list and opens a read-only detail
 * dialog when one is tapped. onCreate checks the stored view permission first, then wires toolbar,
 * adapter and refresh gesture before the first loadCompanies call. Every later refresh goes
 * through that same method, which swaps the adapter's list and toggles the empty-state text.
 * showCompanyDialog collects a name and optional contact fields, sends them with createCompany and
 * reloads the list once the server reports success.
 */
package com.rk.rkenterprises;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.FormDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Register/list companies.
 */
public class CompaniesActivity extends AppCompatActivity implements CompaniesAdapter.OnCompanyClickListener {

    /**
     * Read both for the permission check and as the input RetrofitClient uses to build the API
     * service.
     */
    private PreferencesManager prefs;
    private RecyclerView rvCompanies;
    private TextView tvEmpty;
    private SwipeRefreshLayout swipeRefresh;
    private CompaniesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_companies);

        prefs = new PreferencesManager(this);
        // The gate runs before any view lookup; finish plus return stops onCreate there, so a user
        // without this right never triggers a request.
        if (!prefs.canViewProjects()) {
            Toast.makeText(this, "You don't have permission to open this module.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar_companies);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        tvEmpty = findViewById(R.id.tv_empty_companies);
        swipeRefresh = findViewById(R.id.swipe_companies);
        rvCompanies = findViewById(R.id.rv_companies);
        ExtendedFloatingActionButton fab = findViewById(R.id.fab_add_company);

        adapter = new CompaniesAdapter(this, this);
        rvCompanies.setLayoutManager(new LinearLayoutManager(this));
        rvCompanies.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(this::loadCompanies);

        fab.setVisibility(View.GONE);

        loadCompanies();
    }

    /**
     * Builds the service on each call from the current preferences, so every request uses whatever
     * RetrofitClient derives from them at that moment.
     */
    private ApiService api() {
        return RetrofitClient.getApiService(prefs);
    }

    private void loadCompanies() {
        // The spinner is switched on here and switched off first thing in both callbacks, so it
        // stops on success, server error and network failure alike.
        swipeRefresh.setRefreshing(true);
        api().getCompanies().enqueue(new Callback<Models.CompaniesResponse>() {
            @Override
            public void onResponse(Call<Models.CompaniesResponse> call, Response<Models.CompaniesResponse> response) {
                swipeRefresh.setRefreshing(false);
                Models.CompaniesResponse body = response.body();
                // Retrofit leaves body null for non-2xx responses, and a body with success false
                // is handled the same way; the current list stays on screen and the toast text
                // comes from ClientPaymentsActivity.errorMessage with this fallback.
                if (body == null || !body.success) {
                    toast(ClientPaymentsActivity.errorMessage(response, "Could not load companies."));
                    return;
                }
                // A missing data field counts as an empty result, which shows the empty-state
                // text.
                List<Models.Company> list = body.data != null ? body.data : new ArrayList<>();
                adapter.setList(list);
                tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<Models.CompaniesResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                toast("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Builds one required name field and three optional ones, then hands validation and submission
     * to FormDialog.show as a callback.
     */
    private void showCompanyDialog() {
        LinearLayout form = FormDialog.form(this);
        EditText etName = FormDialog.field(form, "Company Name", "Registered entity name", "");
        EditText etEmail = FormDialog.field(form, "Email (optional)", "info@company.com", "");
        EditText etPhone = FormDialog.field(form, "Phone (optional)", "+92 300 0000000", "");
        EditText etAddress = FormDialog.multilineField(form, "Address (optional)", "Registered address", "");

        FormDialog.show(this, "Register Company", form, "Register", () -> {
            // The callback returns false after a toast when the name is blank, and returns true as
            // soon as the request is enqueued, before the server answers.
            if (FormDialog.isEmpty(etName)) {
                toast("Company name is required.");
                return false;
            }
            api().createCompany(new Models.CompanyRequest(
                    FormDialog.text(etName), FormDialog.optional(etEmail),
                    FormDialog.optional(etPhone), FormDialog.optional(etAddress)))
                    .enqueue(new Callback<Models.CommonResponse>() {
                        @Override
                        public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                            Models.CommonResponse body = response.body();
                            if (body == null || !body.success) {
                                toast(ClientPaymentsActivity.errorMessage(response, "Could not register company."));
                                return;
                            }
                            toast(body.message != null ? body.message : "Company registered.");
                            // Fetching again after success makes the list reflect the new entry as
                            // the server stores it.
                            loadCompanies();
                        }

                        @Override
                        public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                            toast("Network error: " + t.getMessage());
                        }
                    });
            return true;
        });
    }

    @Override
    public void onCompanyClick(Models.Company company) {
        // Adds only contact fields that are non-null and non-empty, each on its own line, and
        // always ends with the project count; a company with only a phone yields name, blank line,
        // "Phone: …", blank line, "Linked projects: 2".
        StringBuilder detail = new StringBuilder();
        detail.append(company.name).append("\n\n");
        if (company.email != null && !company.email.isEmpty()) {
            detail.append("Email: ").append(company.email).append("\n");
        }
        if (company.phone != null && !company.phone.isEmpty()) {
            detail.append("Phone: ").append(company.phone).append("\n");
        }
        if (company.address != null && !company.address.isEmpty()) {
            detail.append("Address: ").append(company.address).append("\n");
        }
        detail.append("\nLinked projects: ").append(company.projectsCount);

        new AlertDialog.Builder(this)
                .setTitle(company.name)
                .setMessage(detail.toString())
                .setPositiveButton("Close", null)
                .show();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
