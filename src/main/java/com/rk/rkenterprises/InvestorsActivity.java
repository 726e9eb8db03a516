/*
 * Screen listing all investors with a search box, the total capital raised and a partner count,
 * plus a dialog to register a new investor. onCreate checks the view permission first and closes
 * the screen without it, then wires views, the adapter, pull-to-refresh and search. loadInvestors
 * fetches the list on every resume and refresh, pushes it into InvestorsAdapter and reapplies the
 * current search text. The add dialog posts a create request and reloads on success. The add
 * button shows only when the manage permission holds.
 */
package com.rk.rkenterprises;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InvestorsActivity extends AppCompatActivity {

    private PreferencesManager prefs;
    private TextView tvTotalRaised, tvInvestorsCount, tvEmpty;
    private EditText etSearch;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvInvestors;
    private ExtendedFloatingActionButton fabAdd;
    private InvestorsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_investors);
        prefs = new PreferencesManager(this);
        // Checked before any view lookup; the return after finish stops the rest of setup, so no
        // adapter or listeners are attached for a user without access.
        if (!prefs.canViewInvestors()) {
            Toast.makeText(this, "You don't have permission to open this module.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar_investors);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        tvTotalRaised = findViewById(R.id.tv_investors_total_raised);
        tvInvestorsCount = findViewById(R.id.tv_investors_count);
        tvEmpty = findViewById(R.id.tv_investors_empty);
        etSearch = findViewById(R.id.et_search_investor);
        swipeRefresh = findViewById(R.id.swipe_refresh_investors);
        rvInvestors = findViewById(R.id.rv_investors);
        fabAdd = findViewById(R.id.fab_add_investor);

        // The adapter must exist before any load or keystroke, because loadInvestors and the
        // search watcher both call into it.
        rvInvestors.setLayoutManager(new LinearLayoutManager(this));
        adapter = new InvestorsAdapter(this);
        rvInvestors.setAdapter(adapter);

        // Pull-to-refresh reruns the same request used on resume.
        swipeRefresh.setOnRefreshListener(this::loadInvestors);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke against the list already loaded; no request is made.
                adapter.filter(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        fabAdd.setOnClickListener(v -> showAddInvestorDialog());
        // Visibility depends only on the manage permission; the click listener set above cannot be
        // reached while the button is hidden.
        fabAdd.setVisibility(prefs.canManageInvestors() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the foreground, so data changed while another
        // screen was on top is fetched again.
        loadInvestors();
    }

    private void loadInvestors() {
        // The spinner is turned off in both callbacks, so it stops whether the call succeeds, is
        // rejected or fails on the network.
        swipeRefresh.setRefreshing(true);
        RetrofitClient.getApiService(prefs).getInvestors().enqueue(new Callback<Models.InvestorListResponse>() {
            @Override
            public void onResponse(Call<Models.InvestorListResponse> call, Response<Models.InvestorListResponse> response) {
                swipeRefresh.setRefreshing(false);
                // The body's own success flag must also be true; a successful HTTP status with
                // success false falls to the toast and leaves the current rows in place.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    List<Models.InvestorDto> list = response.body().data;
                    adapter.setInvestors(list);
                    // setInvestors resets the visible rows to the full list, so the current search
                    // text must be applied again right after.
                    adapter.filter(etSearch.getText().toString());

                    Models.InvestorTotals totals = response.body().totals;
                    // Missing totals show as "PKR 0".
                    double totalInvested = totals != null ? totals.invested : 0;
                    tvTotalRaised.setText("PKR " + String.format(Locale.US, "%,.0f", totalInvested));

                    int count = list != null ? list.size() : 0;
                    // Counts the unfiltered list, e.g. 1 gives "1 Partner" and 3 gives "3
                    // Partners".
                    tvInvestorsCount.setText(count + (count == 1 ? " Partner" : " Partners"));
                    
                    // The empty label follows the unfiltered count, so a search with no hits shows
                    // an empty list without this label.
                    tvEmpty.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
                } else {
                    Toast.makeText(InvestorsActivity.this, "Failed to load investors", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Models.InvestorListResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(InvestorsActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showAddInvestorDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_investor, null);
        EditText etName = view.findViewById(R.id.et_dialog_investor_name);
        EditText etPhone = view.findViewById(R.id.et_dialog_investor_phone);
        EditText etCnic = view.findViewById(R.id.et_dialog_investor_cnic);
        EditText etEmail = view.findViewById(R.id.et_dialog_investor_email);
        EditText etNotes = view.findViewById(R.id.et_dialog_investor_notes);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Register New Investor")
                .setView(view)
                .setPositiveButton("Save Partner", null)
                .setNegativeButton("Cancel", null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            // getButton returns the button only once the dialog is shown, which is why the handler
            // is attached inside the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String name = etName.getText().toString().trim();
                String phone = etPhone.getText().toString().trim();
                String cnic = etCnic.getText().toString().trim();
                String email = etEmail.getText().toString().trim();
                String notes = etNotes.getText().toString().trim();

                // Name is the only required field; phone, CNIC, email and notes may be sent empty.
                if (name.isEmpty()) {
                    etName.setError("Name is required");
                    etName.requestFocus();
                    return;
                }

                // The fifth constructor argument is always null from this dialog.
                Models.CreateInvestorRequest req = new Models.CreateInvestorRequest(name, phone, cnic, email, null, notes);
                RetrofitClient.getApiService(prefs).createInvestor(req).enqueue(new Callback<Models.CommonResponse>() {
                    @Override
                    public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            Toast.makeText(InvestorsActivity.this, "Investor registered successfully!", Toast.LENGTH_LONG).show();
                            // The dialog closes and the list reloads only on success; on any error
                            // it stays open with the entered values so the user can retry.
                            dialog.dismiss();
                            loadInvestors();
                        } else {
                            // Prefers the server's message when a body carries one; Retrofit gives
                            // a null body for a failed HTTP status, which falls to the generic
                            // text.
                            String errorMsg = (response.body() != null && response.body().message != null) ? response.body().message : "Failed to register investor";
                            Toast.makeText(InvestorsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                        Toast.makeText(InvestorsActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });
        dialog.show();
    }
}
