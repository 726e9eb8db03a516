/*
 * Runs the dashboard screen. onCreateView binds the views and wires taps either to bottom-nav tabs
 * or to activity launches, most of them permission-checked, then starts a background fetch of the
 * project list. onResume and most user actions call loadDashboardMetrics, which fetches figures
 * for the focused project or for the whole organisation. A successful response is cached per
 * project in PreferencesManager and drawn by populateDashboardData, which also fills the chart,
 * the capital bars, widget visibility, top categories and recent activity. A failed response falls
 * back to that cache. The shared live flag, availableProjects and lastData tie the status pill,
 * the network callback, the project switcher, the investors action and the period picker together.
 */
package com.rk.rkenterprises;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.ui.CashFlowChartView;
import com.rk.rkenterprises.util.ProjectStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DashboardFragment extends Fragment {

    /**
     * Three badge states for the status pill. setConnection maps each one to a drawable, colour
     * and label, and only LIVE makes the live flag true.
     */
    private enum Connection { CONNECTING, LIVE, OFFLINE }

    /**
     * Preference key under which the chosen cash-flow period is stored as a string through
     * saveCachedData. cashFlowDuration reads it and showPeriodPicker writes it.
     */
    private static final String KEY_CASHFLOW_DURATION = "dash_cashflow_duration";
    /**
     * Used when no valid period is saved. periodLabel treats negative durations as days, so this
     * default reads "Last 15 days" unless the backend's options carry their own label for -15.
     */
    private static final int DEFAULT_CASHFLOW_DURATION = -15;

    private TextView tvHeroGreeting, tvHeroDate, tvContextProject, tvLiveStatus;
    private TextView tvCashInHand, tvCapitalExecuted, tvPlotCost, tvConstructionCost, tvTotalCredits, tvTotalDebits;
    private TextView tvActiveSites, tvVendorDue, tvRecentEmpty;
    private TextView tvBudgetPercent, tvExpectedBudget, tvRemainingBudget;
    private ImageButton btnHeroRefresh;
    private View btnSwitchProjectFocus, qaInvestors;

    private ProgressBar progressBudgetUtilized;
    private CashFlowChartView chartCashflow;
    private LinearLayout layoutTopCategories;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvRecent;
    private LedgerAdapter ledgerAdapter;
    private PreferencesManager prefs;

    /**
     * Replaced as a whole by either project fetch. It starts empty, so until the first response
     * the switcher shows its loading message, focusedStatus returns its default, and
     * updateInvestorsAction finds no client project.
     */
    private List<Models.Project> availableProjects = new ArrayList<>();
    /**
     * The last data drawn by populateDashboardData, whether fresh or cached. showPeriodPicker
     * needs it for the period options, and fetchProjectsList checks it before touching the sites
     * tile.
     */
    private Models.DashboardData lastData;

    /**
     * Mirrors whether the last setConnection call was LIVE. The status pill and the network
     * onAvailable callback both reload only while this is false, so a live dashboard is not
     * refetched on every tap or network event.
     */
    private boolean live = false;
    /**
     * Non-null only between a successful registration in onStart and the unregistration in onStop.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Set by the host through setNavListener. While it is unset, navigateToTab quietly does
     * nothing.
     */
    private OnNavigateToTab navListener;

    /**
     * Implemented by the host activity to select a bottom-nav item by its menu id, such as
     * R.id.nav_ledger.
     */
    public interface OnNavigateToTab {
        void onNavigate(int menuItemId);
    }

    public void setNavListener(OnNavigateToTab listener) {
        this.navListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment manager attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // Created first because almost every later step reads permissions, the user name or the
        // selected project from it.
        prefs = new PreferencesManager(requireContext());

        tvHeroGreeting = view.findViewById(R.id.tv_hero_greeting);
        tvHeroDate = view.findViewById(R.id.tv_hero_date);
        tvContextProject = view.findViewById(R.id.tv_context_project);
        btnHeroRefresh = view.findViewById(R.id.btn_hero_refresh);
        btnSwitchProjectFocus = view.findViewById(R.id.btn_switch_project_focus);

        tvCashInHand = view.findViewById(R.id.tv_cash_in_hand);
        tvCapitalExecuted = view.findViewById(R.id.tv_capital_executed);
        tvPlotCost = view.findViewById(R.id.tv_plot_cost);
        tvConstructionCost = view.findViewById(R.id.tv_construction_cost);
        tvBudgetPercent = view.findViewById(R.id.tv_budget_percent);
        progressBudgetUtilized = view.findViewById(R.id.progress_budget_utilized);
        tvExpectedBudget = view.findViewById(R.id.tv_expected_budget);
        tvRemainingBudget = view.findViewById(R.id.tv_remaining_budget);

        tvTotalCredits = view.findViewById(R.id.tv_total_credits);
        tvTotalDebits = view.findViewById(R.id.tv_total_debits);
        tvActiveSites = view.findViewById(R.id.tv_active_sites);
        tvVendorDue = view.findViewById(R.id.tv_vendor_due);
        tvRecentEmpty = view.findViewById(R.id.tv_recent_empty);

        chartCashflow = view.findViewById(R.id.chart_monthly_cashflow);
        layoutTopCategories = view.findViewById(R.id.layout_top_categories_container);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        rvRecent = view.findViewById(R.id.rv_recent_activities);

        String userName = prefs.getUserName();
        // An empty stored name falls back to a fixed title, so the greeting is never blank.
        if (userName.isEmpty()) userName = "Executive Admin";
        tvHeroGreeting.setText(userName);

        // Locale.US keeps the weekday and month names in English whatever the device language,
        // giving for example a line of the form "Monday, 03 March …".
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.US);
        String currentDate = sdf.format(new Date());
        tvHeroDate.setText(currentDate);

        // The refresh button always refetches, unlike the status pill below, which refetches only
        // while not live.
        btnHeroRefresh.setOnClickListener(v -> loadDashboardMetrics());
        btnSwitchProjectFocus.setOnClickListener(v -> showProjectSwitcherDialog());

        // "Live"/"Offline" pill doubles as a manual refresh / retry affordance.
        tvLiveStatus = view.findViewById(R.id.tv_live_status);
        // While live, a tap on the pill does nothing. While connecting or offline, it retries the
        // fetch.
        tvLiveStatus.setOnClickListener(v -> {
            if (!live) loadDashboardMetrics();
        });

        TextView btnAllCategoriesLink = view.findViewById(R.id.btn_all_categories_link);
        btnAllCategoriesLink.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), CategoriesActivity.class);
            startActivity(intent);
        });
        
        // Ledger View Link -> bottom-nav tabs (not global actions)
        TextView btnViewAllLedger = view.findViewById(R.id.btn_view_all_ledger);
        btnViewAllLedger.setOnClickListener(v -> navigateToTab(R.id.nav_ledger));

        // KPI cards: tapping one opens the place it summarizes.
        View cardCashInHand = view.findViewById(R.id.card_cash_in_hand);
        // Each KPI card is looked up optionally. A layout without one of them gets no listener
        // instead of a crash.
        if (cardCashInHand != null) cardCashInHand.setOnClickListener(v -> navigateToTab(R.id.nav_ledger));
        View cardCapitalExecuted = view.findViewById(R.id.card_capital_executed);
        if (cardCapitalExecuted != null) cardCapitalExecuted.setOnClickListener(v -> navigateToTab(R.id.nav_projects));
        View cardInflow = view.findViewById(R.id.card_inflow);
        if (cardInflow != null) cardInflow.setOnClickListener(v -> navigateToTab(R.id.nav_ledger));
        View cardOutflow = view.findViewById(R.id.card_outflow);
        if (cardOutflow != null) cardOutflow.setOnClickListener(v -> navigateToTab(R.id.nav_ledger));

        // "Top categories" opens the categories screen when permitted.
        View cardTopCategories = view.findViewById(R.id.card_top_categories);
        if (cardTopCategories != null) {
            cardTopCategories.setOnClickListener(v -> {
                Intent intent = new Intent(requireContext(), CategoriesActivity.class);
                openModule(intent, prefs.canViewCategories());
            });
        }
        // Active sites opens the Projects tab.
        tvActiveSites.setOnClickListener(v -> navigateToTab(R.id.nav_projects));

        // Vendor dues open the vendors screen when permitted.
        tvVendorDue.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), VendorsActivity.class);
            openModule(intent, prefs.canViewVendors());
        });

        // Besides setting visibility, this stores qaInvestors, which updateInvestorsAction needs
        // before it can change that action after a project list arrives.
        setupQuickActions(view);

        TextView btnCashflowPeriod = view.findViewById(R.id.btn_cashflow_period);
        btnCashflowPeriod.setOnClickListener(v -> showPeriodPicker());

        rvRecent.setLayoutManager(new LinearLayoutManager(requireContext()));
        ledgerAdapter = new LedgerAdapter();
        rvRecent.setAdapter(ledgerAdapter);

        // Pull-to-refresh takes the same path as the button. loadDashboardMetrics turns the
        // spinner on, and both callbacks turn it off.
        swipeRefresh.setOnRefreshListener(this::loadDashboardMetrics);

        // Fetch the project list for the focus switcher and the investors action
        fetchProjectsList();
        // Metrics are not fetched here. onResume runs after this and does the first load.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from any launched screen, such as a record-debit
        // form, refetches the totals.
        loadDashboardMetrics();
    }

    /** Asks the host activity to move to the named bottom-nav tab. */
    private void navigateToTab(int menuItemId) {
        // A tab switch is the host's job; this fragment only reports which menu item to select.
        if (navListener != null) navListener.onNavigate(menuItemId);
    }

    /**
     * Opens a module screen only when the caller holds the matching permission.
     */
    private void openModule(Intent intent, boolean allowed) {
        // The permission flag is read at tap time by each caller, so a right that changed since
        // creation still applies.
        if (allowed) {
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), "You don't have permission to open this module.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Visibility here reflects the permissions at creation. applyWidgetVisibility later overrides
     * qa_new_project once a project is focused, and updateInvestorsAction overrides qaInvestors.
     */
    private void setupQuickActions(View view) {
        View qaNewProject = view.findViewById(R.id.qa_new_project);
        View qaRecordDebit = view.findViewById(R.id.qa_record_debit);
        View qaRecordCredit = view.findViewById(R.id.qa_record_credit);
        qaInvestors = view.findViewById(R.id.qa_investors);
        View qaClientPayments = view.findViewById(R.id.qa_client_payments);
        View qaCategories = view.findViewById(R.id.qa_categories);

        qaNewProject.setVisibility(prefs.canManageProjects() ? View.VISIBLE : View.GONE);
        qaRecordDebit.setVisibility(prefs.canManageDebit() ? View.VISIBLE : View.GONE);
        qaRecordCredit.setVisibility(prefs.canManageCredit() ? View.VISIBLE : View.GONE);
        qaInvestors.setVisibility(prefs.canViewInvestors() ? View.VISIBLE : View.GONE);
        qaClientPayments.setVisibility(prefs.canViewCredit() ? View.VISIBLE : View.GONE);
        qaCategories.setVisibility(prefs.canViewCategories() ? View.VISIBLE : View.GONE);

        View qaVendorPayment = view.findViewById(R.id.qa_vendor_payment);
        View qaSiteInventory = view.findViewById(R.id.qa_site_inventory);
        View qaWorkforce = view.findViewById(R.id.qa_workforce);
        qaVendorPayment.setVisibility(prefs.canManageVendors() ? View.VISIBLE : View.GONE);
        qaSiteInventory.setVisibility(prefs.canViewInventory() ? View.VISIBLE : View.GONE);
        qaWorkforce.setVisibility(prefs.canViewWorkforce() ? View.VISIBLE : View.GONE);

        // Module shortcuts check the permission again when tapped, not merely by visibility.
        qaVendorPayment.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), VendorsActivity.class);
            intent.putExtra(VendorsActivity.EXTRA_PAY_MODE, true); // goes straight to the payable list
            openModule(intent, prefs.canManageVendors());
        });
        qaSiteInventory.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), InventoryActivity.class);
            openModule(intent, prefs.canViewInventory());
        });
        qaWorkforce.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), WorkforceActivity.class);
            openModule(intent, prefs.canViewWorkforce());
        });

        // These three shortcuts start their screens directly without openModule. Only their
        // visibility above depends on the permission flags.
        qaNewProject.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), ProjectCreateActivity.class);
            startActivity(intent);
        });

        qaRecordDebit.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), RecordDebitActivity.class);
            startActivity(intent);
        });

        qaRecordCredit.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), RecordCreditActivity.class);
            startActivity(intent);
        });

        qaInvestors.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), InvestorsActivity.class);
            openModule(intent, prefs.canViewInvestors());
        });

        qaClientPayments.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), ClientPaymentsActivity.class);
            openModule(intent, prefs.canViewCredit());
        });

        qaCategories.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), CategoriesActivity.class);
            openModule(intent, prefs.canViewCategories());
        });
    }

    private void fetchProjectsList() {
        // Runs once per view creation. The switcher sheet has its own fetch for the case where
        // this one has not filled the list yet.
        ApiService api = RetrofitClient.getApiService(prefs);
        api.getProjects().enqueue(new Callback<Models.ProjectResponse>() {
            @Override
            public void onResponse(Call<Models.ProjectResponse> call, Response<Models.ProjectResponse> response) {
                // Requires the body's success flag as well as an HTTP success. A null data list
                // becomes an empty list, so later loops never see null.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    availableProjects = response.body().data != null ? response.body().data : new ArrayList<>();
                    // Investors visibility and a focused project's status depend on the project
                    // list, so both are recomputed whenever the list is replaced.
                    updateInvestorsAction();
                    // Only when a dashboard has already been drawn and a project is focused.
                    // Otherwise the tile holds the global "Active Sites" count, which must not be
                    // overwritten with a status.
                    if (lastData != null && prefs.getSelectedProjectId() > 0) tvActiveSites.setText(focusedStatus());
                }
            }

            @Override
            public void onFailure(Call<Models.ProjectResponse> call, Throwable t) {}
        });
    }

    private void showProjectSwitcherDialog() {
        // A login locked to one project has nothing to switch between.
        Integer locked = prefs.getLockedProjectId();
        if (locked != null) {
            Toast.makeText(getContext(), "Your account is limited to this project.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        // Inflated with no parent because the dialog's container becomes the parent when the
        // content view is set.
        View sheet = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_project_switcher, null);
        dialog.setContentView(sheet);

        // Clear the container background so the sheet's own rounded drawable shows.
        View sheetParent = (View) sheet.getParent();
        // The parent exists only after setContentView has run, which is why this follows it.
        if (sheetParent != null) sheetParent.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        // Zero or below means no project is focused, which is the global overview. That is why the
        // global row is marked selected when activeId <= 0.
        int activeId = prefs.getSelectedProjectId();

        // Global overview is always available, even if we have never loaded a project list.
        FrameLayout globalSlot = sheet.findViewById(R.id.ps_global_slot);
        // A null nameForInitial tells switcherRow to draw the globe instead of a letter tile.
        View globalRow = switcherRow(globalSlot, null, "Global overview", "All projects together",
                activeId <= 0);
        globalSlot.addView(globalRow);
        globalRow.setOnClickListener(v -> {
            dialog.dismiss();
            // Project id 0 with no name means global. switchTo turns that into clearing the
            // selection.
            switchTo(0, null);
        });

        LinearLayout list = sheet.findViewById(R.id.ps_list);
        TextView empty = sheet.findViewById(R.id.ps_empty);
        View searchWrap = sheet.findViewById(R.id.ps_search_layout);
        EditText search = sheet.findViewById(R.id.ps_search);

        // Rebuilds every project row from scratch. It reads the availableProjects field each time
        // it runs, so it picks up the list that the fetch below may assign later.
        Runnable render = () -> {
            // The query is matched case-insensitively as a substring. For example "tow" keeps a
            // project named "Green Towers". Projects with a null name are hidden whenever the
            // query is not empty.
            String query = search.getText() == null
                    ? "" : search.getText().toString().trim().toLowerCase(Locale.US);
            list.removeAllViews();
            int shown = 0;

            for (Models.Project project : availableProjects) {
                if (!query.isEmpty()
                        && (project.name == null
                            || !project.name.toLowerCase(Locale.US).contains(query))) {
                    continue;
                }
                // The subtitle combines the project kind and its status label, for example "Client
                // project · " followed by ProjectStatus.label of the status.
                String subtitle = (project.isCompanyProject() ? "Company project" : "Client project")
                        + " · " + ProjectStatus.label(project.status);
                View row = switcherRow(list, project.name, project.name, subtitle,
                        project.id == activeId);
                // Each row's lambda captures its own loop variable, so a tap switches to that
                // row's project.
                row.setOnClickListener(v -> {
                    dialog.dismiss();
                    switchTo(project.id, project.name);
                });
                list.addView(row);
                shown++;
            }

            // The same view serves two cases. It shows "Loading projects…" while nothing has
            // loaded. With projects loaded but query "xyz" matching none, it shows No project
            // matches “xyz”.
            empty.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
            empty.setText(availableProjects.isEmpty()
                    ? "Loading projects…" : "No project matches “" + query + "”.");
            // Search only shows once there are more than six projects.
            searchWrap.setVisibility(availableProjects.size() > 6 ? View.VISIBLE : View.GONE);
        };

        // Re-renders on every change of text, so the filter follows each keystroke.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* unused */ }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                render.run();
            }
            @Override public void afterTextChanged(Editable s) { /* unused */ }
        });

        // First render with whatever list is already loaded. An empty list shows the loading
        // message until the fetch below answers.
        render.run();

        // Fetch fresh if we haven't loaded the directory yet
        if (availableProjects.isEmpty()) {
            // Fetched only when the list is empty. It accepts any successful body whose data is
            // non-null, and it does not recompute the investors action as fetchProjectsList does.
            ApiService apiService = RetrofitClient.getApiService(prefs);
            apiService.getProjects().enqueue(new Callback<Models.ProjectResponse>() {
                @Override
                public void onResponse(Call<Models.ProjectResponse> call, Response<Models.ProjectResponse> response) {
                    // The sheet may outlive the fragment's attachment, so the views are not
                    // touched once the fragment is detached.
                    if (!isAdded()) return;
                    if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                        availableProjects = response.body().data;
                    }
                    // An empty result replaces the loading text with a final message. A filled
                    // result re-runs render, which also reveals the search box when more than six
                    // projects arrived.
                    if (availableProjects.isEmpty()) {
                        empty.setText("No projects available.");
                    } else {
                        render.run();
                    }
                }
                @Override
                public void onFailure(Call<Models.ProjectResponse> call, Throwable t) {
                    if (isAdded()) empty.setText("Could not load projects. Check the connection.");
                }
            });
        }

        // Open fully expanded, skipping the collapsed state.
        dialog.setOnShowListener(d -> {
            // design_bottom_sheet is the Material container that holds the content. The behaviour
            // is attached to it, so it can be looked up only after the dialog is shown.
            View design = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (design != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(design);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.show();
    }

    /** Builds one row of the switcher sheet from {@code item_project_switch}. */
    private View switcherRow(ViewGroup parent, String nameForInitial, String title, String meta,
                             boolean selected) {
        // Rows are inflated against their parent for layout parameters but not attached. Each
        // caller adds the row itself.
        View row = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_project_switch, parent, false);

        TextView initial = row.findViewById(R.id.ps_initial);
        ImageView globe = row.findViewById(R.id.ps_tile_icon);
        ImageView trailing = row.findViewById(R.id.ps_trailing);

        ((TextView) row.findViewById(R.id.ps_name)).setText(title);
        ((TextView) row.findViewById(R.id.ps_meta)).setText(meta);

        // A null name marks the global row: the letter tile is hidden and the globe icon is shown
        // instead.
        if (nameForInitial == null) {
            // Global overview stands apart: a globe instead of an initial.
            initial.setVisibility(View.GONE);
            globe.setVisibility(View.VISIBLE);
            globe.setImageResource(R.drawable.ic_public);
        } else {
            // The tile shows the first character of the trimmed name in upper case, so " alpha"
            // gives "A". A blank name gives "#".
            String trimmed = nameForInitial.trim();
            initial.setText(trimmed.isEmpty()
                    ? "#" : trimmed.substring(0, 1).toUpperCase(Locale.US));
        }

        // Only the selected row gets the highlight and the tinted check mark. The others keep the
        // defaults of a freshly inflated row.
        if (selected) {
            row.setBackgroundResource(R.drawable.bg_ps_row_selected);
            trailing.setImageResource(R.drawable.ic_action_check);
            trailing.setImageTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(),
                            R.color.brand_blue)));
        }
        return row;
    }

    private void switchTo(int projectId, String projectName) {
        android.app.Activity activity = getActivity();
        // Inside MainActivity, the host applies the switch, because it owns state beyond this
        // fragment.
        if (activity instanceof MainActivity) {
            // The host activity applies the switch.
            ((MainActivity) activity).switchProject(projectId, projectName);
        } else {
            // Outside MainActivity, apply the switch here.
            if (projectId > 0) {
                // A positive id is saved as the focus. Any other id clears it, which returns to
                // the global overview.
                prefs.saveSelectedProject(projectId, projectName);
            } else {
                prefs.clearSelectedProject();
            }
            // Investors visibility depends on the selected project, so it is recomputed before the
            // reload.
            updateInvestorsAction();
            loadDashboardMetrics();
        }
    }

    /**
     * Public so the host can trigger a reload, for example after it has applied a project switch.
     */
    public void loadDashboardMetrics() {
        // May be reached from the network callback or from a dialog after detachment. Without this
        // guard, swipeRefresh and prefs would be used on a dead fragment.
        if (!isAdded()) return;
        swipeRefresh.setRefreshing(true);
        // The pill shows Connecting for the whole request. Until a callback answers, live is
        // false, so a pill tap during that time starts another fetch.
        setConnection(Connection.CONNECTING);

        int activeProjectId = prefs.getSelectedProjectId();
        String activeProjectName = prefs.getSelectedProjectName();

        if (activeProjectId > 0) {
            tvContextProject.setText("Active Focus: " + activeProjectName);
        } else {
            tvContextProject.setText("Global Organization Overview");
        }

        ApiService api = RetrofitClient.getApiService(prefs);
        // A null pid asks for all projects. The same pid picks the cache key, so project 7 uses
        // "dashboard_7" and the global view uses "dashboard_all".
        Integer pid = activeProjectId > 0 ? activeProjectId : null;

        // The saved cash-flow period goes with every request, so the chart's range follows the
        // last choice in the period picker.
        api.getDashboardMetrics(pid, cashFlowDuration()).enqueue(new Callback<Models.DashboardMetricsResponse>() {
            @Override
            public void onResponse(Call<Models.DashboardMetricsResponse> call, Response<Models.DashboardMetricsResponse> response) {
                // The request can finish after the fragment has left, so the views are only
                // touched while it is added.
                if (!isAdded()) return;
                swipeRefresh.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    setConnection(Connection.LIVE);
                    Models.DashboardData data = response.body().data;
                    // The cache is written only after a successful response. It is stored as Gson
                    // JSON, so loadCachedDashboard can read the same DashboardData shape back.
                    prefs.saveCachedData("dashboard_" + (pid == null ? "all" : pid), new Gson().toJson(data));
                    populateDashboardData(data);
                } else {
                    setConnection(Connection.OFFLINE);
                    // An HTTP error or a body without the success flag is treated like a network
                    // failure: the pill shows Offline and cached figures are used.
                    loadCachedDashboard(pid);
                }
            }

            @Override
            public void onFailure(Call<Models.DashboardMetricsResponse> call, Throwable t) {
                if (!isAdded()) return;
                swipeRefresh.setRefreshing(false);
                setConnection(Connection.OFFLINE);
                loadCachedDashboard(pid);
            }
        });
    }

    private void setConnection(Connection state) {
        // live is updated before the view check, so the flag stays right even when the pill is
        // missing.
        live = state == Connection.LIVE;
        if (tvLiveStatus == null) return;

        int bg;
        int color;
        String label;
        if (state == Connection.LIVE) {
            bg = R.drawable.bg_badge_green;
            color = 0xFFA7F3D0;
            label = "Live";
        } else if (state == Connection.OFFLINE) {
            bg = R.drawable.bg_badge_red;
            color = 0xFFFECACA;
            label = "Offline";
        } else {
            bg = R.drawable.bg_badge_amber;
            color = 0xFFFDE68A;
            label = "Connecting";
        }

        tvLiveStatus.setText(label);
        tvLiveStatus.setTextColor(color);
        tvLiveStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(bg, 0, 0, 0);
        // Screen readers hear the plain label, except in the offline state, which also explains
        // the tap-to-retry action.
        tvLiveStatus.setContentDescription(
                state == Connection.OFFLINE
                        ? "Offline, showing saved figures. Tap to try again."
                        : label);
    }

    @Override
    public void onStart() {
        super.onStart();
        ConnectivityManager cm = (ConnectivityManager)
                requireContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager no callback is registered, and onStop then has nothing to
        // remove.
        if (cm == null) return;

        // Connectivity callbacks do not arrive on the main thread, so both handlers post their
        // view work with runOnUiThread.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Network returned — re-check the dashboard if we were offline.
                if (!live && getActivity() != null) {
                    // Reloads only while not live. Regaining a network while already showing fresh
                    // figures causes no extra request.
                    getActivity().runOnUiThread(DashboardFragment.this::loadDashboardMetrics);
                }
            }

            @Override
            public void onLost(Network network) {
                // After detachment there is no activity to post to, so the event is dropped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    // Another network may still be up (wifi <-> mobile handoff); only
                    // mark offline if no network with internet capability remains.
                    NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    // The active network is checked again after losing one, so a switch between
                    // Wi-Fi and mobile data with internet still present leaves the pill unchanged.
                    if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return;
                    setConnection(Connection.OFFLINE);
                });
            }
        };
        // If registration throws, the field is cleared so onStop does not try to unregister a
        // callback that was never added.
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            // Registration failed — carry on without the callback.
            networkCallback = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ConnectivityManager cm = (ConnectivityManager)
                requireContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (cm != null && networkCallback != null) {
            // An unregistration error is ignored, since the callback is dropped below either way.
            try { cm.unregisterNetworkCallback(networkCallback); }
            catch (Exception ignored) { /* already gone */ }
        }
        // Cleared every time, so the next onStart always registers a fresh callback.
        networkCallback = null;
    }

    private void loadCachedDashboard(Integer pid) {
        // Same key scheme as the write in loadDashboardMetrics, so each project and the global
        // view have separate caches.
        String stored = prefs.getCachedData("dashboard_" + (pid == null ? "all" : pid));
        if (stored != null) {
            // Cached JSON is parsed back into DashboardData. A null result is treated like a
            // missing cache.
            Models.DashboardData cached = new Gson().fromJson(stored, Models.DashboardData.class);
            if (cached != null) {
                populateDashboardData(cached);
                Toast.makeText(getContext(), "Showing offline cached dashboard", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Reached when there is no cache for this key or it parsed to null. The screen keeps
        // whatever it showed before.
        Toast.makeText(getContext(), "Failed to load dashboard metrics", Toast.LENGTH_SHORT).show();
    }

    /**
     * Scrolls the dashboard back to the top if it is scrolled down.
     *
     * @return true if this call scrolled
     */
    public boolean scrollToTopIfNeeded() {
        // Without a view there is nothing to scroll, so false tells the caller that nothing
        // happened.
        if (getView() == null) return false;
        NestedScrollView scroll =
                getView().findViewById(R.id.scroll_dashboard);
        if (scroll != null && scroll.getScrollY() > 0) {
            scroll.smoothScrollTo(0, 0);
            return true;
        }
        return false;
    }

    /**
     * The saved cash-flow duration, or the default when none is saved or it is invalid.
     */
    private int cashFlowDuration() {
        // The period is kept in the same cached-data store as dashboards, under its own key, as a
        // decimal string.
        String saved = prefs.getCachedData(KEY_CASHFLOW_DURATION);
        if (saved != null) {
            try {
                return Integer.parseInt(saved);
            } catch (NumberFormatException ignored) {
                // Corrupt prefs value — fall back to the default rather than crash.
            }
        }
        return DEFAULT_CASHFLOW_DURATION;
    }

    private String periodLabel(Models.DashboardData data, int duration) {
        // A label sent by the backend wins. For example, an option with value -15 shows its own
        // label.
        if (data != null && data.cashFlow != null && data.cashFlow.options != null) {
            for (Models.DurationOption option : data.cashFlow.options) {
                if (option.value == duration) return option.label;
            }
        }
        // Fallback wording when no option matches: -30 gives "Last 30 days", 0 gives "Lifetime"
        // and 6 gives "Last 6 months".
        if (duration < 0) return "Last " + Math.abs(duration) + " days";
        if (duration == 0) return "Lifetime";
        return "Last " + duration + " months";
    }

    private void showPeriodPicker() {
        // Does nothing until some dashboard carrying period options has been drawn, whether fresh
        // or cached.
        if (lastData == null || lastData.cashFlow == null || lastData.cashFlow.options == null) return;
        List<Models.DurationOption> options = lastData.cashFlow.options;
        String[] labels = new String[options.size()];
        int checked = 0;
        for (int i = 0; i < options.size(); i++) {
            labels[i] = options.get(i).label;
            // The saved period's option is pre-checked. If none matches, the first option stays
            // checked.
            if (options.get(i).value == cashFlowDuration()) checked = i;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("Cash flow period")
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // The value is saved before the reload, so the new request already carries the
                    // chosen period.
                    prefs.saveCachedData(KEY_CASHFLOW_DURATION, String.valueOf(options.get(which).value));
                    dialog.dismiss();
                    loadDashboardMetrics();
                })
                .show();
    }

    /**
     * Money working inside each running project. Each bar is measured against the
     * largest, so the widest holding reaches the full width of the rail.
     */
    private void bindCapitalByProject(Models.DashboardData data) {
        View view = getView();
        if (view == null) return;
        LinearLayout holder = view.findViewById(R.id.layout_capital_by_project);
        TextView total = view.findViewById(R.id.tv_capital_by_project_total);
        // Old rows are removed before the empty check, so an empty response leaves no stale bars.
        holder.removeAllViews();

        if (data.capitalByProject == null
                || data.capitalByProject.projects == null
                || data.capitalByProject.projects.isEmpty()) {
            total.setText("No money in a running project right now");
            return;
        }

        // The total is shown with thousands separators and no decimals, for example 1234567.8
        // gives "PKR 1,234,568".
        total.setText("Money working in running projects now · PKR "
                + String.format(Locale.US, "%,.0f", data.capitalByProject.total));

        // Starting at 1 keeps the divisor positive. With amounts 200000 and 50000 the largest is
        // 200000, and the bars fill 100 and 25.
        double largest = 1; // a whole unit rather than a divide-by-zero when only zeros arrive
        for (Models.CapitalProject project : data.capitalByProject.projects) {
            largest = Math.max(largest, project.amount);
        }

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (Models.CapitalProject project : data.capitalByProject.projects) {
            // Reuses the top-category row layout, so these bars look like the expense-head bars.
            View row = inflater.inflate(R.layout.item_top_category_progress, holder, false);
            ((TextView) row.findViewById(R.id.tv_top_category_name)).setText(project.name);
            ((TextView) row.findViewById(R.id.tv_top_category_amount))
                    .setText("PKR " + String.format(Locale.US, "%,.0f", project.amount));
            ((ProgressBar) row.findViewById(R.id.progress_top_category))
                    .setProgress((int) Math.round(project.amount / largest * 100));
            holder.addView(row);
        }
    }

    /**
     * Draws only the widgets the viewer may see: the funds cards follow `canSeeFunds`,
     * and the rest follow the widget list the backend sent for this user.
     */
    private void applyWidgetVisibility(Models.DashboardData data) {
        View view = getView();
        if (view == null) return;

        // Funds are hidden only when the backend says so explicitly.
        boolean canSeeFunds = data.canSeeFunds == null || data.canSeeFunds;

        // Capital executed is shown even without funds access.
        setShown(view, R.id.card_cash_in_hand, canSeeFunds && data.showsWidget("kpis"));
        setShown(view, R.id.card_inflow, canSeeFunds && data.showsWidget("kpis"));
        setShown(view, R.id.card_outflow, canSeeFunds && data.showsWidget("kpis"));
        setShown(view, R.id.card_capital_executed, data.showsWidget("kpis"));

        // Every widget key is checked through showsWidget on the data, so the backend decides
        // which cards this user gets.
        setShown(view, R.id.card_cashflow, data.showsWidget("cashflow"));

        // "By project" is a breakdown across the whole company, so it hides once a
        // single project is focused.
        boolean projectFocused = prefs.getSelectedProjectId() > 0;
        setShown(view, R.id.card_capital_by_project,
                !projectFocused && data.showsWidget("expenses"));

        // "New project" is offered only in the global overview.
        setShown(view, R.id.qa_new_project, !projectFocused && prefs.canManageProjects());

        setShown(view, R.id.card_top_categories, data.showsWidget("expense_heads"));

        boolean showRecent = data.showsWidget("recent");
        setShown(view, R.id.header_recent, showRecent);
        // The widget showing and the list having rows are not the same question.
        if (!showRecent) {
            rvRecent.setVisibility(View.GONE);
            tvRecentEmpty.setVisibility(View.GONE);
        }

        // The vendor-due card is the grandparent of its amount text, when there is one.
        View vendorCard = tvVendorDue.getParent() instanceof View
                && ((View) tvVendorDue.getParent()).getParent() instanceof View
                ? (View) ((View) tvVendorDue.getParent()).getParent() : tvVendorDue;
        vendorCard.setVisibility(data.showsWidget("payables") ? View.VISIBLE : View.GONE);
    }

    private static void setShown(View root, int id, boolean shown) {
        // Ids missing from the layout are ignored, so layouts without a card still draw.
        View target = root.findViewById(id);
        if (target != null) target.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void updateInvestorsAction() {
        // Called from project callbacks that can run before setupQuickActions has stored the view,
        // so it does nothing in that case.
        if (qaInvestors == null) return;

        // Decided against the loaded project list: the action hides while a client
        // project is focused.
        int selectedId = prefs.getSelectedProjectId();
        boolean onClientProject = false;
        // Without a loaded list, or with the global view selected, no project matches and the
        // action follows the permission alone.
        for (Models.Project project : availableProjects) {
            if (project.id == selectedId && !project.isCompanyProject()) onClientProject = true;
        }

        // Hide the action on a client project or when the user lacks the right.
        qaInvestors.setVisibility(
                prefs.canViewInvestors() && !onClientProject ? View.VISIBLE : View.GONE);
    }

    /** The focused project's lifecycle status, for the sites tile while it shows one project. */
    private String focusedStatus() {
        // Looks up the focused project in availableProjects. Only a non-empty status is turned
        // into a label.
        int selectedId = prefs.getSelectedProjectId();
        for (Models.Project project : availableProjects) {
            if (project.id == selectedId && project.status != null && !project.status.isEmpty()) {
                return ProjectStatus.label(project.status);
            }
        }
        // No status known for the focused project (e.g. list still loading).
        return "In focus";
    }

    private void populateDashboardData(Models.DashboardData data) {
        // A null payload leaves every view as it was, including lastData.
        if (data == null) return;

        // 1. Funds KPIs
        tvCashInHand.setText("PKR " + String.format(Locale.US, "%,.0f", data.cashInHand));
        
        // Capital Executed (backend value, or local fallback: total debits + land cost)
        double capitalVal = data.capitalExecuted > 0 ? data.capitalExecuted : (data.totalDebits + data.totalLandCost);
        // When the backend sends 0 capital executed, the local sum is shown instead. For example
        // 3,000,000 of debits plus 2,000,000 of land cost shows PKR 5,000,000.
        tvCapitalExecuted.setText("PKR " + String.format(Locale.US, "%,.0f", capitalVal));

        if (tvPlotCost != null) {
            tvPlotCost.setText("PKR " + String.format(Locale.US, "%,.0f", data.totalLandCost));
        }

        if (tvConstructionCost != null) {
            // A construction cost of zero or less falls back to total debits.
            double constructionVal = data.constructionCost > 0 ? data.constructionCost : data.totalDebits;
            tvConstructionCost.setText("PKR " + String.format(Locale.US, "%,.0f", constructionVal));
        }

        tvTotalCredits.setText("PKR " + String.format(Locale.US, "%,.0f", data.totalCredits));
        tvTotalDebits.setText("PKR " + String.format(Locale.US, "%,.0f", data.totalDebits));

        View view = getView();
        // Null only if the view is gone, in which case the label text stays as it was.
        TextView lblActive = view != null ? view.findViewById(R.id.tv_active_sites_label) : null;
        
        // With a project focused, the tile shows its status from the project list instead of a
        // count, and the label changes to match.
        if (prefs.getSelectedProjectId() > 0) {
            if (lblActive != null) lblActive.setText("Project status");
            tvActiveSites.setText(focusedStatus());
        } else {
            if (lblActive != null) lblActive.setText("Active sites");
            tvActiveSites.setText(data.activeProjectsCount + " Active Sites");
        }

        tvVendorDue.setText("PKR " + String.format(Locale.US, "%,.0f", data.vendorDueTotal));

        // 2. Project Budget Mapping
        tvExpectedBudget.setText("PKR " + String.format(Locale.US, "%,.0f", data.expectedBudget));
        tvRemainingBudget.setText("PKR " + String.format(Locale.US, "%,.0f", data.remainingBudget));
        // One decimal place with a literal percent sign: 45.67 gives "45.7% Utilized".
        tvBudgetPercent.setText(String.format(Locale.US, "%.1f%% Utilized", data.budgetUsedPercent));
        
        // Clamp progress loading between 0 and 100 for ProgressBar
        int pct = (int) Math.min(100, Math.max(0, Math.round(data.budgetUsedPercent)));
        // The clamp keeps the bar in range while the text above shows the real figure: 130.4 fills
        // 100 and -3 fills 0.
        progressBudgetUtilized.setProgress(pct);

        // Saved before the charts are drawn, so the period picker has options even if a later step
        // returns early.
        lastData = data;

        // 3. Cash-flow chart — money in vs money out per bucket.
        if (data.cashFlow != null && data.cashFlow.points != null) {
            // Each point's money in and money out become the credits and debits that
            // CashFlowChartView draws.
            List<Models.ChartItem> adapted = new ArrayList<>();
            for (Models.CashFlowPoint p : data.cashFlow.points) {
                Models.ChartItem item = new Models.ChartItem();
                item.month = p.month;
                item.credits = p.moneyIn;
                item.debits = p.moneyOut;
                adapted.add(item);
            }
            chartCashflow.setChartData(adapted);

            View v = getView();
            TextView btnPeriod = v != null ? v.findViewById(R.id.btn_cashflow_period) : null;
            // Labelled with the duration the backend reports, not the saved one, so the button
            // names the period actually shown.
            if (btnPeriod != null) btnPeriod.setText(periodLabel(data, data.cashFlow.duration) + " ▾");
            // Any per value other than "day" is captioned as per month.
            TextView cfCaption = v != null ? v.findViewById(R.id.tv_cashflow_caption) : null;
            if (cfCaption != null) cfCaption.setText("Receipts vs expenses · per "
                    + ("day".equals(data.cashFlow.per) ? "day" : "month"));
        } else if (data.monthlyChart != null) {
            // Used only when no cash-flow block arrived; then the payload's monthly chart is
            // passed through unchanged.
            chartCashflow.setChartData(data.monthlyChart);
        }

        // 4. Money in running projects — the company's working capital, by project
        bindCapitalByProject(data);

        // 5. Show only the widgets this viewer is allowed to see.
        applyWidgetVisibility(data);

        // 6. Construct top heads dynamic progress bars
        layoutTopCategories.removeAllViews();
        // An empty or missing list leaves the container cleared above, so no bars remain.
        if (data.topCategories != null && !data.topCategories.isEmpty()) {
            // Same floor of 1 as the capital bars, keeping the divisor positive when every amount
            // is zero or below.
            double maxCatAmount = 1.0;
            for (Models.TopCategoryItem cat : data.topCategories) {
                if (cat.amount > maxCatAmount) maxCatAmount = cat.amount;
            }

            LayoutInflater inflater = LayoutInflater.from(requireContext());
            for (Models.TopCategoryItem cat : data.topCategories) {
                View catRow = inflater.inflate(R.layout.item_top_category_progress, layoutTopCategories, false);
                TextView tvCatName = catRow.findViewById(R.id.tv_top_category_name);
                TextView tvCatAmount = catRow.findViewById(R.id.tv_top_category_amount);
                ProgressBar pb = catRow.findViewById(R.id.progress_top_category);

                tvCatName.setText(cat.name);
                tvCatAmount.setText("PKR " + String.format(Locale.US, "%,.0f", cat.amount));
                // Each bar is scaled against the largest head: with 80,000 and 20,000, the bars
                // fill 100 and 25.
                int catProgress = (int) Math.round((cat.amount / maxCatAmount) * 100.0);
                pb.setProgress(catProgress);

                layoutTopCategories.addView(catRow);
            }
        }

        // 7. Recent activities
        if (!data.showsWidget("recent")) return;

        // Reached only while the recent widget is shown. Rows fill the adapter, and an empty list
        // shows the empty text.
        if (data.recentActivities != null && !data.recentActivities.isEmpty()) {
            rvRecent.setVisibility(View.VISIBLE);
            tvRecentEmpty.setVisibility(View.GONE);
            ledgerAdapter.setList(data.recentActivities);
        } else {
            rvRecent.setVisibility(View.GONE);
            tvRecentEmpty.setVisibility(View.VISIBLE);
        }
    }
}
