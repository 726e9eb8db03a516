/*
 * Shows one project's financial summary. onCreate checks the view-projects permission and finishes
 * without it, reads id, name, budget, received amount and status from the launching intent, and
 * seeds the header with them; loadMetrics then fetches dashboard metrics for that id and fills
 * spent, plot and construction cost, remaining budget, the percent bar and the investor list. The
 * buttons either return to MainActivity to switch the focused project or open the ledger tab, or
 * start the lifecycle and agreement screens with the same project id. The fields hold the intent
 * values so click listeners and the network callback share them.
 */
package com.rk.rkenterprises;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.ProjectStatus;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProjectDetailsActivity extends AppCompatActivity {

    private PreferencesManager prefs;
    private TextView tvName, tvStatus, tvBudgetPercent, tvBudget, tvSpent, tvReceived, tvRemaining;
    private TextView tvPlotCost, tvConstructionCost;
    private TextView tvEquitySummary, tvNoInvestors;
    private RecyclerView rvInvestors;
    private ProgressBar pbBudget;
    private MaterialButton btnSetFocus, btnViewLedger;

    private InvestorProjectsAdapter investorsAdapter;

    /**
     * Stays 0 when the intent has no id extra; loadMetrics then sends no request.
     */
    private int projectId;
    private String projectName, status;
    private double totalBudget, receivedAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_details);

        prefs = new PreferencesManager(this);
        // Returning right after finish keeps the rest of onCreate from reading extras and binding
        // views for a screen that is closing.
        if (!prefs.canViewProjects()) {
            Toast.makeText(this, "You don't have permission to view project details.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Read intent parameters
        projectId = getIntent().getIntExtra("extra_project_id", 0);
        projectName = getIntent().getStringExtra("extra_project_name");
        totalBudget = getIntent().getDoubleExtra("extra_project_budget", 0.0);
        receivedAmount = getIntent().getDoubleExtra("extra_project_received", 0.0);
        status = getIntent().getStringExtra("extra_project_status");

        Toolbar toolbar = findViewById(R.id.toolbar_project_details);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(projectName != null ? projectName : "Project Details");
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // Bind Views
        tvName = findViewById(R.id.tv_pd_name);
        tvStatus = findViewById(R.id.tv_pd_status);
        tvBudgetPercent = findViewById(R.id.tv_pd_budget_percent);
        tvBudget = findViewById(R.id.tv_pd_budget);
        tvSpent = findViewById(R.id.tv_pd_spent);
        tvReceived = findViewById(R.id.tv_pd_received);
        tvRemaining = findViewById(R.id.tv_pd_remaining);
        tvPlotCost = findViewById(R.id.tv_pd_plot_cost);
        tvConstructionCost = findViewById(R.id.tv_pd_construction_cost);
        tvEquitySummary = findViewById(R.id.tv_pd_equity_summary);
        tvNoInvestors = findViewById(R.id.tv_pd_no_investors);
        rvInvestors = findViewById(R.id.rv_pd_investors);
        pbBudget = findViewById(R.id.pb_pd_budget);
        btnSetFocus = findViewById(R.id.btn_pd_set_focus);
        btnViewLedger = findViewById(R.id.btn_pd_view_ledger);

        rvInvestors.setLayoutManager(new LinearLayoutManager(this));
        investorsAdapter = new InvestorProjectsAdapter(this);
        rvInvestors.setAdapter(investorsAdapter);

        // Seed header
        tvName.setText(projectName != null ? projectName : "Project Site");
        // Uppercasing with Locale.US keeps the letters the same under locales with their own case
        // rules, such as Turkish.
        tvStatus.setText(ProjectStatus.label(status).toUpperCase(Locale.US));
        // "%,.0f" with Locale.US gives grouped whole numbers, so a budget of 1234567.8 shows as
        // "PKR 1,234,568".
        tvBudget.setText("PKR " + String.format(Locale.US, "%,.0f", totalBudget));
        tvReceived.setText("PKR " + String.format(Locale.US, "%,.0f", receivedAmount));

        // Focus check
        boolean isFocused = (prefs.getSelectedProjectId() == projectId);
        ProjectsAdapter.styleFocusButton(btnSetFocus, isFocused);

        // This button does not store the selection itself; it passes id and name to MainActivity
        // as extras, and CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the stack
        // instead of stacking a new one.
        btnSetFocus.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(MainActivity.EXTRA_SWITCH_PROJECT_ID, projectId);
            intent.putExtra(MainActivity.EXTRA_SWITCH_PROJECT_NAME, projectName);
            startActivity(intent);
            finish();
        });

        btnViewLedger.setOnClickListener(v -> {
            // Unlike the focus button, the ledger button stores the selection here before asking
            // MainActivity to open the ledger tab.
            prefs.saveSelectedProject(projectId, projectName);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("extra_open_tab", "ledger");
            startActivity(intent);
            finish();
        });

        com.google.android.material.button.MaterialButton btnLifecycle = findViewById(R.id.btn_pd_lifecycle);
        btnLifecycle.setOnClickListener(v -> {
            Intent i = new Intent(this, ProjectLifecycleActivity.class);
            i.putExtra("extra_project_id", projectId);
            startActivity(i);
        });

        com.google.android.material.button.MaterialButton btnAgreement = findViewById(R.id.btn_pd_agreement);
        btnAgreement.setOnClickListener(v -> {
            Intent i = new Intent(this, AgreementActivity.class);
            i.putExtra("extra_project_id", projectId);
            i.putExtra("extra_project_name", projectName);
            startActivity(i);
        });

        // Load details
        loadMetrics();
    }

    private void loadMetrics() {
        // With no valid id, the header keeps its intent values and the metric views keep their
        // layout defaults.
        if (projectId <= 0) return;

        RetrofitClient.getApiService(prefs).getDashboardMetrics(projectId, null).enqueue(new Callback<Models.DashboardMetricsResponse>() {
            @Override
            public void onResponse(Call<Models.DashboardMetricsResponse> call, Response<Models.DashboardMetricsResponse> response) {
                // A non-2xx status, empty body or missing data leaves the screen unchanged.
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    Models.DashboardData data = response.body().data;

                    // When capitalExecuted is not positive, spent is rebuilt from debits plus land
                    // cost; with 0, 400000 and 600000 it shows "PKR 1,000,000".
                    double expensesVal = data.capitalExecuted > 0 ? data.capitalExecuted : (data.totalDebits + data.totalLandCost);
                    tvSpent.setText("PKR " + String.format(Locale.US, "%,.0f", expensesVal));
                    // These two views are null-checked, so the layout may leave them out.
                    if (tvPlotCost != null) tvPlotCost.setText("PKR " + String.format(Locale.US, "%,.0f", data.totalLandCost));
                    if (tvConstructionCost != null) {
                        // Construction cost falls back to total debits when the server sends no
                        // positive value.
                        double constructionCostVal = data.constructionCost > 0 ? data.constructionCost : data.totalDebits;
                        tvConstructionCost.setText("PKR " + String.format(Locale.US, "%,.0f", constructionCostVal));
                    }
                    tvRemaining.setText("PKR " + String.format(Locale.US, "%,.0f", data.remainingBudget));
                    tvBudgetPercent.setText(String.format(Locale.US, "%.1f%%", data.budgetUsedPercent));

                    // Update progress bar, clamped to 0..100
                    int pctInt = (int) Math.min(100, Math.max(0, Math.round(data.budgetUsedPercent)));
                    pbBudget.setProgress(pctInt);

                    // Check investors
                    if (data.investors != null && !data.investors.isEmpty()) {
                        double totalInvestorPercent = 0;
                        for (Models.ProjectInvestorShare share : data.investors) {
                            totalInvestorPercent += share.sharePercentage;
                        }
                        // The company share is what the investors leave, floored at zero: shares
                        // of 30 and 25 give "55.0% Investors • 45.0% Company", while shares
                        // totalling 110 show 110.0% and 0.0%.
                        double companyPercent = Math.max(0, 100.0 - totalInvestorPercent);
                        tvEquitySummary.setText(String.format(Locale.US, "%.1f%% Investors • %.1f%% Company", totalInvestorPercent, companyPercent));
                        investorsAdapter.setProjectShares(data.investors);
                        rvInvestors.setVisibility(View.VISIBLE);
                        tvNoInvestors.setVisibility(View.GONE);
                    } else {
                        // A missing or empty investor list hides the recycler and shows the
                        // empty-state text instead.
                        tvEquitySummary.setText("100% Company Retained");
                        investorsAdapter.setProjectShares(null);
                        rvInvestors.setVisibility(View.GONE);
                        tvNoInvestors.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<Models.DashboardMetricsResponse> call, Throwable t) {
                // Failures are ignored; the header keeps its seeded values.
            }
        });
    }
}
