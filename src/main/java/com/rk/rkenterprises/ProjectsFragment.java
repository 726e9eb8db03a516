/*
 * Shows the user's projects as a list fetched from the server, and falls back to a JSON copy
 * cached in preferences when the fetch fails or is rejected. Each load that yields data replaces
 * allProjects and runs applyFilter, which keeps the projects matching the chosen status group and
 * Company/Contracted type, sorts them, and updates the filter button, the clear strip and the
 * empty message. The filter sheet edits temporary copies of the two selections, redrawing its
 * option grids and match count on every pick. It writes them to statusFilter and typeFilter only
 * when Show is pressed. A project tap opens its details, and setting focus goes through
 * MainActivity or through preferences plus focusListener.
 */
package com.rk.rkenterprises;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.FormDialog;
import com.rk.rkenterprises.util.ProjectStatus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter calls back into onProjectClick and onSetFocus through the listener interface
 * implemented here.
 */
public class ProjectsFragment extends Fragment implements ProjectsAdapter.OnProjectClickListener {
    private RecyclerView rvProjects;
    private TextView tvEmpty;
    private SwipeRefreshLayout swipeRefresh;
    private ProjectsAdapter adapter;
    private PreferencesManager prefs;
    /**
     * Holds the unfiltered list from the last load. The server's data field can replace it with
     * null, which is why applyFilter and showFilterSheet fall back to an empty list.
     */
    private List<Models.Project> allProjects = new ArrayList<>();

    // Status groups in display order; filtering compares against ProjectStatus.group.
    private static final String[] STATUS_GROUPS = {
            "Active Site", "Planning", "On hold", "Completed", "Cancelled"};
    /**
     * Type labels are matched against isCompanyProject(), so every project falls into exactly one
     * of these two.
     */
    private static final String TYPE_COMPANY = "Company";
    private static final String TYPE_CONTRACTED = "Contracted";

    /**
     * Holds the committed filters, where null means Any. Only the sheet's Show button and the
     * clear strip change them.
     */
    private String statusFilter = null;
    private String typeFilter = null;

    private MaterialButton btnFilter;
    private TextView tvFilter;

    /**
     * Used only by onSetFocus, and only when the hosting activity is not MainActivity.
     */
    private OnProjectFocusChanged focusListener;

    public void setFocusListener(OnProjectFocusChanged listener) {
        this.focusListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_projects, container, false);
        // prefs and the views bound below must exist before loadProjects runs. onResume, which
        // comes after onCreateView, is what first triggers loading.
        prefs = new PreferencesManager(requireContext());

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        rvProjects = view.findViewById(R.id.rv_projects);
        tvEmpty = view.findViewById(R.id.tv_empty);
        FloatingActionButton fabAdd = view.findViewById(R.id.fab_add_project);

        // Restrict the "+" quick entry button based on role permissions
        if (!prefs.canManageProjects()) {
            // Hiding the button removes the only entry point to ProjectCreateActivity in this
            // screen.
            fabAdd.setVisibility(View.GONE);
        }

        rvProjects.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new ProjectsAdapter(this);
        rvProjects.setAdapter(adapter);

        btnFilter = view.findViewById(R.id.btn_filter_projects);
        tvFilter = view.findViewById(R.id.tv_projects_filter);
        btnFilter.setOnClickListener(v -> showFilterSheet());
        // Tapping the strip clears both facets at once and refilters the already loaded list
        // without a network call.
        tvFilter.setOnClickListener(v -> {
            statusFilter = null;
            typeFilter = null;
            applyFilter();
        });

        swipeRefresh.setOnRefreshListener(this::loadProjects);

        // After creation, returning to this fragment fires onResume, which reloads the list so the
        // new project appears.
        fabAdd.setOnClickListener(v -> startActivity(new Intent(requireContext(), ProjectCreateActivity.class)));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, so edits made in the details or create screens
        // show up here.
        loadProjects();
    }

    public void loadProjects() {
        // Guards against being called after the fragment has detached, when requireContext would
        // throw.
        if (!isAdded()) return;
        swipeRefresh.setRefreshing(true);

        // The call runs asynchronously, and the spinner stays on until one of the callbacks below
        // clears it.
        RetrofitClient.getApiService(prefs).getProjects().enqueue(new Callback<Models.ProjectResponse>() {
            @Override
            public void onResponse(@NonNull Call<Models.ProjectResponse> call, @NonNull Response<Models.ProjectResponse> response) {
                // A response can arrive after the user leaves, so the callback checks again before
                // touching views or context.
                if (!isAdded()) return;
                swipeRefresh.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    allProjects = response.body().data;
                    // The list is shown before it is cached. The key "projects_all" must match the
                    // one read in loadCachedProjects.
                    applyFilter();

                    // Offline Caching
                    prefs.saveCachedData("projects_all", new Gson().toJson(allProjects));
                } else {
                    // An HTTP error, an empty body, or success=false all take the same cache
                    // fallback as a network failure.
                    loadCachedProjects();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Models.ProjectResponse> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                swipeRefresh.setRefreshing(false);
                loadCachedProjects();
            }
        });
    }

    /**
     * Falls back to the cached list. When the cache is missing or holds an empty list, allProjects
     * and the screen are left as they were and only a failure toast is shown.
     */
    private void loadCachedProjects() {
        String cachedJson = prefs.getCachedData("projects_all");
        if (cachedJson != null) {
            Type listType = new TypeToken<List<Models.Project>>() {}.getType();
            // The TypeToken supplies the generic List type that Gson cannot read from the erased
            // class at runtime.
            List<Models.Project> cachedList = new Gson().fromJson(cachedJson, listType);
            if (cachedList != null && !cachedList.isEmpty()) {
                allProjects = cachedList;
                applyFilter();
                Toast.makeText(getContext(), "Showing offline cached projects", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(getContext(), "Failed to load projects", Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes the identity and money fields as extras, so the details screen receives them with the
     * intent.
     */
    @Override
    public void onProjectClick(Models.Project project) {
        Intent intent = new Intent(requireContext(), ProjectDetailsActivity.class);
        intent.putExtra("extra_project_id", project.id);
        intent.putExtra("extra_project_name", project.name);
        intent.putExtra("extra_project_budget", project.totalBudget);
        intent.putExtra("extra_project_received", project.totalReceivedAmount);
        intent.putExtra("extra_project_status", project.status);
        startActivity(intent);
    }

    @Override
    public void onSetFocus(Models.Project project) {
        // Inside MainActivity the activity handles the switch itself. Any other host gets the
        // selection saved to preferences and then the optional listener notified.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchProject(project.id, project.name);
        } else {
            prefs.saveSelectedProject(project.id, project.name);
            if (focusListener != null) {
                focusListener.onFocusChanged(project);
            }
        }
    }

    /** A project matches a status group and/or a Company/Contracted type (nulls = Any). */
    private boolean matches(Models.Project p, String status, String type) {
        // The raw status is mapped through ProjectStatus.group before comparing. For example,
        // status "Planning" with type null accepts every project whose grouped status is Planning,
        // whatever its type.
        if (status != null && !status.equals(ProjectStatus.group(p.status))) return false;
        if (type != null && !type.equals(p.isCompanyProject() ? TYPE_COMPANY : TYPE_CONTRACTED)) return false;
        return true;
    }

    private void applyFilter() {
        if (!isAdded() || adapter == null) return;
        // Substitutes an empty list when the server returned null data, so the loop and the counts
        // below still work.
        List<Models.Project> source = allProjects != null ? allProjects : new ArrayList<>();
        List<Models.Project> filtered = new ArrayList<>();
        for (Models.Project p : source) {
            if (matches(p, statusFilter, typeFilter)) filtered.add(p);
        }

        // Group by status (canonical order), then name.
        final List<String> order = Arrays.asList(STATUS_GROUPS);
        // Groups missing from STATUS_GROUPS give indexOf -1 and so sort ahead of "Active Site"
        // (0). Names go through String.valueOf, so a null name sorts as the text "null" without
        // throwing.
        Collections.sort(filtered, (a, b) -> {
            int ga = order.indexOf(ProjectStatus.group(a.status));
            int gb = order.indexOf(ProjectStatus.group(b.status));
            if (ga != gb) return Integer.compare(ga, gb);
            return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
        });

        adapter.setList(filtered);

        // Active-filter strip + button count.
        boolean hasFilter = statusFilter != null || typeFilter != null;
        if (btnFilter != null) {
            // Counts active facets, so with both set the button reads "Filter · 2".
            int n = (statusFilter != null ? 1 : 0) + (typeFilter != null ? 1 : 0);
            btnFilter.setText(hasFilter ? "Filter · " + n : "Filter");
        }
        if (tvFilter != null) {
            tvFilter.setVisibility(hasFilter ? View.VISIBLE : View.GONE);
            // With statusFilter "Planning", no type, and 3 of 10 matching, this builds "Planning —
            // 3 of 10   ✕ Clear".
            StringBuilder sb = new StringBuilder();
            sb.append(statusFilter != null ? statusFilter : "");
            if (statusFilter != null && typeFilter != null) sb.append(" · ");
            sb.append(typeFilter != null ? typeFilter : "");
            sb.append(" — ").append(filtered.size()).append(" of ").append(source.size()).append("   ✕ Clear");
            tvFilter.setText(sb.toString());
        }

        // Toggles between the list and the empty message so exactly one of them is visible.
        if (filtered.isEmpty()) {
            rvProjects.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            rvProjects.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }
        // The filter-specific message is used only when projects exist but none pass the filter.
        // An empty source always gets the generic message.
        tvEmpty.setText(hasFilter && !source.isEmpty()
                ? "No project matches this filter." : "No projects assigned or found.");
    }

    /** Two-facet filter sheet — Status + Project Type — with a live,
     *  count-aware "Show N projects" button. */
    private void showFilterSheet() {
        BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
        View root = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_project_filter, null);

        // Captures the current list reference, so counts in the sheet stay tied to the data
        // present when it opened.
        final List<Models.Project> source = allProjects != null ? allProjects : new ArrayList<>();
        // One-element arrays let the click lambdas and the render Runnable change the pending
        // choice. Closing the sheet without Show discards it.
        final String[] tempStatus = {statusFilter};
        final String[] tempType = {typeFilter};
        final LinearLayout gridStatus = root.findViewById(R.id.pf_status);
        final LinearLayout gridType = root.findViewById(R.id.pf_type);
        final TextView tvSub = root.findViewById(R.id.pf_sub);
        final MaterialButton btnShow = root.findViewById(R.id.pf_show);

        // Only statuses that exist in the loaded project data (+ Any).
        final List<String> statusOptions = new ArrayList<>();
        // The null entry is the Any option and always comes first.
        statusOptions.add(null); // Any status
        // Looping over STATUS_GROUPS on the outside keeps the canonical order, and the break adds
        // each group at most once. If the projects are only Completed and Planning, the options
        // become [Any, Planning, Completed].
        for (String g : STATUS_GROUPS) {
            for (Models.Project p : source) {
                if (g.equals(ProjectStatus.group(p.status))) { statusOptions.add(g); break; }
            }
        }
        // Type options are fixed at three even when one type has no projects.
        final List<String> typeOptions = Arrays.asList(null, TYPE_COMPANY, TYPE_CONTRACTED);

        // render passes itself as onPick, so every option tap rebuilds both grids with the new
        // selection highlighted and recounts.
        final Runnable render = new Runnable() {
            @Override
            public void run() {
                fillOptions(gridStatus, statusOptions, tempStatus, source, true, this);
                fillOptions(gridType, typeOptions, tempType, source, false, this);
                int n = 0;
                // The button count combines both pending facets. A count of 0 disables Show, so an
                // empty result can't be applied.
                for (Models.Project p : source) if (matches(p, tempStatus[0], tempType[0])) n++;
                btnShow.setText(n == 0 ? "No project matches" : "Show " + n + (n == 1 ? " project" : " projects"));
                btnShow.setEnabled(n > 0);
                tvSub.setText(source.size() + " projects · choose status and type");
            }
        };
        // Draws the initial state before the sheet is shown.
        render.run();

        // Reset clears only the pending selection. The committed filters stay until Show is
        // pressed.
        root.findViewById(R.id.pf_reset).setOnClickListener(v -> { tempStatus[0] = null; tempType[0] = null; render.run(); });
        btnShow.setOnClickListener(v -> {
            statusFilter = tempStatus[0];
            typeFilter = tempType[0];
            applyFilter();
            sheet.dismiss();
        });

        sheet.setContentView(root);
        // The container exists only after setContentView. Clearing its color lets the inflated
        // layout's own background show.
        View parent = (View) root.getParent();
        if (parent != null) parent.setBackgroundColor(Color.TRANSPARENT);
        // Forces the sheet fully open once shown, so both option grids are visible without
        // dragging.
        sheet.setOnShowListener(d -> {
            View bs = sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bs != null) BottomSheetBehavior.from(bs).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        sheet.show();
    }

    /** Render a two-column grid of filter rows into {@code grid}, each showing
     *  its match count; picking a row stores it in {@code sel} and calls
     *  {@code onPick}. A final odd row gets a spacer so a single leftover
     *  option keeps its column width instead of stretching across the sheet. */
    private void fillOptions(LinearLayout grid, List<String> options, String[] sel,
                             List<Models.Project> source, boolean statusMode, Runnable onPick) {
        // The grid is rebuilt from scratch on every render, so old rows and click handlers never
        // pile up.
        grid.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < options.size(); i++) {
            // Even indexes start a new horizontal row, so five options give rows of 2, 2 and 1
            // with a spacer in the last row.
            if (i % 2 == 0) {
                row = new LinearLayout(requireContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            final String opt = options.get(i);
            int n = 0;
            for (Models.Project p : source) {
                // Each option's count applies only its own facet and ignores the other pending
                // choice. The numbers therefore stay the same when the other facet changes.
                if (statusMode ? matches(p, opt, null) : matches(p, null, opt)) n++;
            }
            // The null option counts as selected when nothing is chosen, so "All statuses" or "All
            // types" is checked by default.
            boolean selected = opt == null ? sel[0] == null : opt.equals(sel[0]);
            View item = LayoutInflater.from(requireContext()).inflate(R.layout.item_filter_option, row, false);
            ((TextView) item.findViewById(R.id.fo_label)).setText(
                    opt != null ? opt : (statusMode ? "All statuses" : "All types"));
            ((TextView) item.findViewById(R.id.fo_count)).setText(String.valueOf(n));
            item.findViewById(R.id.fo_dot).setBackgroundTintList(
                    ColorStateList.valueOf(optionColor(opt, statusMode)));
            item.findViewById(R.id.fo_check).setVisibility(selected ? View.VISIBLE : View.GONE);
            item.setBackgroundResource(selected ? R.drawable.bg_ps_row_selected : R.drawable.bg_ps_row);
            // Stores this option as the pending choice and re-renders through the Runnable passed
            // in.
            item.setOnClickListener(v -> { sel[0] = opt; onPick.run(); });
            row.addView(item);
        }
        if (row != null && options.size() % 2 == 1) {
            row.addView(new View(requireContext()),
                    new LinearLayout.LayoutParams(0, 1, 1f));
        }
    }

    /**
     * Picks the dot color for an option. The Any option uses the brand resource, and type options
     * choose by whether the label is Company.
     */
    private int optionColor(String opt, boolean statusMode) {
        if (opt == null) return ContextCompat.getColor(requireContext(), R.color.brand_blue);
        if (!statusMode) return Color.parseColor(TYPE_COMPANY.equals(opt) ? "#1A2766" : "#D97706");
        switch (opt) {
            case "Active Site": return Color.parseColor("#10B981");
            case "Completed":   return Color.parseColor("#64748B");
            case "On hold":     return Color.parseColor("#F97316");
            case "Cancelled":   return Color.parseColor("#EF4444");
            // The default branch also catches any status group not listed above, not only
            // Planning.
            default:            return Color.parseColor("#F59E0B"); // Planning
        }
    }

    /**
     * Redraws every bound row from the adapter's current list without reloading or refiltering.
     */
    public void refreshFocusState() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Builds a two-field form in code and posts a new project whose status starts as "Planning".
     */
    private void showCreateProjectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Create New Project");
        
        LayoutInflater.from(requireContext()).inflate(R.layout.dialog_server_settings, null);
        final EditText etName = new EditText(requireContext());
        etName.setHint("Project Name (e.g. Plot 78 Street 111)");
        etName.setTextColor(getResources().getColor(R.color.text_light));
        etName.setHintTextColor(getResources().getColor(R.color.text_sub));
        
        final EditText etBudget = new EditText(requireContext());
        etBudget.setHint("Total Budget (PKR)");
        etBudget.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etBudget.setTextColor(getResources().getColor(R.color.text_light));
        etBudget.setHintTextColor(getResources().getColor(R.color.text_sub));
        
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(FormDialog.dp(requireContext(), 24), FormDialog.dp(requireContext(), 8), FormDialog.dp(requireContext(), 24), FormDialog.dp(requireContext(), 8));
        FormDialog.styleInput(etName);
        FormDialog.styleInput(etBudget);
        layout.addView(etName);

        LinearLayout.LayoutParams budgetLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        budgetLp.topMargin = FormDialog.dp(requireContext(), 12);
        layout.addView(etBudget, budgetLp);

        builder.setView(layout);

        builder.setPositiveButton("Create", (dialog, which) -> {
            String name = etName.getText().toString().trim();
            String budgetStr = etBudget.getText().toString().trim();
            // Both fields must be non-blank. A budget that Double.parseDouble rejects stops with a
            // toast before any request is sent.
            if (!name.isEmpty() && !budgetStr.isEmpty()) {
                double budget;
                try {
                    budget = Double.parseDouble(budgetStr);
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "Invalid budget", Toast.LENGTH_SHORT).show();
                    return;
                }
                Models.CreateProjectRequest request = new Models.CreateProjectRequest(name, "", budget, "Planning");
                
                RetrofitClient.getApiService(prefs).createProject(request).enqueue(new Callback<Models.CreateProjectResponse>() {
                    @Override
                    public void onResponse(Call<Models.CreateProjectResponse> call, Response<Models.CreateProjectResponse> response) {
                        if (!isAdded()) return;
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            Toast.makeText(getContext(), "Project created successfully!", Toast.LENGTH_SHORT).show();
                            // Reloading goes through loadProjects, so the new project is filtered
                            // and sorted like the rest.
                            loadProjects(); // Refresh the list
                        } else {
                            // For a non-2xx response Retrofit leaves body() null, so the toast
                            // falls back to "Error".
                            Toast.makeText(getContext(), "Failed: " + (response.body() != null ? response.body().message : "Error"), Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<Models.CreateProjectResponse> call, Throwable t) {
                        if (!isAdded()) return;
                        Toast.makeText(getContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Toast.makeText(getContext(), "Please fill in all fields", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Lets a non-MainActivity host react after onSetFocus has saved the chosen project to
     * preferences.
     */
    public interface OnProjectFocusChanged {
        void onFocusChanged(Models.Project project);
    }
}
