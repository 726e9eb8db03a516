/*
 * Shows daily labour logs for the selected project, or for all projects, in a list fetched from
 * the server. When the fetch fails it falls back to a JSON copy kept in preferences. onCreate
 * checks permission, wires the toolbar, list and add button, then calls loadWorkforce; that same
 * method also runs on swipe-to-refresh and after a successful save. The add dialog gathers the
 * entry, previews count times wage and posts a request, using the labour types that the last list
 * response stored in labourHeads. A Print menu item hands the list the adapter currently shows to
 * ListPrints.
 */
package com.rk.rkenterprises;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.FormDialog;
import com.rk.rkenterprises.util.ListPrints;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorkforceActivity extends AppCompatActivity {
    private PreferencesManager prefs;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvWorkforce;
    private TextView tvEmpty;
    private WorkforceAdapter adapter;
    /**
     * Starts empty, so until a list response carries labour heads the add dialog has no labour
     * type field; indices here line up with that field's spinner positions.
     */
    private List<Models.SimpleItem> labourHeads = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workforce);

        prefs = new PreferencesManager(this);
        // The return after finish() matters: without it the rest of onCreate would still bind
        // views and start a network request for a user who may not view this module.
        if (!prefs.canViewWorkforce()) {
            Toast.makeText(this, "You don't have permission to open this module.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        swipeRefresh = findViewById(R.id.swipe_refresh);
        rvWorkforce = findViewById(R.id.rv_workforce);
        tvEmpty = findViewById(R.id.tv_empty);

        rvWorkforce.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WorkforceAdapter();
        rvWorkforce.setAdapter(adapter);

        ExtendedFloatingActionButton fab = findViewById(R.id.fab_add_workforce);
        if (fab != null) {
            // The click listener is set either way, but users without manage permission never see
            // the button, so they cannot open the add dialog from here.
            fab.setVisibility(prefs.canManageWorkforce() ? View.VISIBLE : View.GONE);
            fab.setOnClickListener(v -> showAddWorkforceDialog());
        }

        swipeRefresh.setOnRefreshListener(this::loadWorkforce);
        loadWorkforce();
    }

    private void loadWorkforce() {
        swipeRefresh.setRefreshing(true);
        int projectId = prefs.getSelectedProjectId();
        // Any id of zero or below means no project is selected and the request goes unfiltered;
        // for example, id 7 filters to that project, while 0 sends null.
        Integer filterProjectId = (projectId > 0) ? projectId : null;

        RetrofitClient.getApiService(prefs).getWorkforce(filterProjectId).enqueue(new Callback<Models.WorkforceResponse>() {
            @Override
            public void onResponse(Call<Models.WorkforceResponse> call, Response<Models.WorkforceResponse> response) {
                swipeRefresh.setRefreshing(false);
                // A response only counts when HTTP succeeded, the body parsed and its success flag
                // is set; anything else is treated like a network failure and falls back to the
                // cache.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    // A missing data wrapper or inner list becomes an empty list, so the adapter
                    // never receives null from this path.
                    List<Models.LaborLogItem> logs = response.body().data != null && response.body().data.data != null ? response.body().data.data : new ArrayList<>();
                    if (response.body().labourHeads != null) {
                        // Only replaced when the server sends heads, so a response without them
                        // keeps the previously loaded labour types for the dialog.
                        labourHeads = response.body().labourHeads;
                    }
                    adapter.setList(logs);
                    
                    // Cache
                    prefs.saveCachedData("workforce_" + (filterProjectId == null ? "all" : filterProjectId),
                            new Gson().toJson(logs));

                    if (logs == null || logs.isEmpty()) {
                        rvWorkforce.setVisibility(View.GONE);
                        tvEmpty.setVisibility(View.VISIBLE);
                    } else {
                        rvWorkforce.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);
                    }
                } else {
                    loadCachedWorkforce(filterProjectId);
                }
            }

            @Override
            public void onFailure(Call<Models.WorkforceResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                loadCachedWorkforce(filterProjectId);
            }
        });
    }

    private void loadCachedWorkforce(Integer projectIdFilter) {
        // Same key scheme as the save in loadWorkforce; changing one without the other would make
        // the cache never hit.
        String cacheKey = "workforce_" + (projectIdFilter == null ? "all" : projectIdFilter);
        String cached = prefs.getCachedData(cacheKey);
        if (cached != null) {
            // The anonymous TypeToken subclass keeps the element type that erasure would drop, so
            // Gson builds LaborLogItem objects instead of generic maps.
            Type type = new TypeToken<List<Models.LaborLogItem>>() {
            }.getType();
            List<Models.LaborLogItem> logs = new Gson().fromJson(cached, type);
            // An empty cached list is treated as no cache: the error toast shows and whatever the
            // adapter already held, with its current visibility, stays on screen.
            if (logs != null && !logs.isEmpty()) {
                adapter.setList(logs);
                rvWorkforce.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.GONE);
                Toast.makeText(this, "Showing offline cached workforce logs", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(this, "Unable to load workforce logs", Toast.LENGTH_SHORT).show();
    }

    private void showAddWorkforceDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_workforce, null);
        // Relies on the inflated root's first child being a LinearLayout; the optional labour type
        // field is added into it.
        LinearLayout formContainer = (LinearLayout) ((ViewGroup) dialogView).getChildAt(0);
        Spinner spLabourHead = null;
        if (!labourHeads.isEmpty()) {
            List<String> labourHeadNames = new ArrayList<>();
            // Names are added in the same order as labourHeads, so the spinner position chosen
            // later indexes straight back into labourHeads for the id.
            for (Models.SimpleItem item : labourHeads) {
                labourHeadNames.add(item.name);
            }
            spLabourHead = FormDialog.field(formContainer, "Labour type", labourHeadNames, 0);
        }
        final Spinner spLabourHeadFinal = spLabourHead;

        Spinner spProjectDialog = dialogView.findViewById(R.id.spinner_wf_project);
        EditText etSupervisor = dialogView.findViewById(R.id.et_wf_supervisor);
        EditText etWorkerCount = dialogView.findViewById(R.id.et_wf_count);
        EditText etDailyWage = dialogView.findViewById(R.id.et_wf_wage);
        TextView tvTotalCalc = dialogView.findViewById(R.id.tv_wf_total_calc);
        EditText etDate = dialogView.findViewById(R.id.et_wf_date);
        EditText etDesc = dialogView.findViewById(R.id.et_wf_desc);

        // Default the date to today
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        etDate.setText(sdf.format(new Date()));

        etDate.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();
            // The picker always opens on today, not on the date already in the field.
            DatePickerDialog picker = new DatePickerDialog(this,
                    (view, year, monthOfYear, dayOfMonth) -> {
                        // The picker's month is zero-based, hence the +1; a month index of 2
                        // becomes "03".
                        String formatted = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1,
                                dayOfMonth);
                        etDate.setText(formatted);
                    },
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            picker.show();
        });

        // Auto-calculate total wages
        TextWatcher wageWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String countStr = etWorkerCount.getText().toString().trim();
                    String wageStr = etDailyWage.getText().toString().trim();
                    if (!countStr.isEmpty() && !wageStr.isEmpty()) {
                        int workerCount = Integer.parseInt(countStr);
                        double dailyWage = Double.parseDouble(wageStr);
                        double total = workerCount * dailyWage;
                        tvTotalCalc.setText("Calculated Total: PKR " + String.format(Locale.US, "%,.0f", total));
                    } else {
                        tvTotalCalc.setText("Calculated Total: PKR 0");
                    }
                } catch (Exception e) {
                    tvTotalCalc.setText("Calculated Total: PKR 0");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        etWorkerCount.addTextChangedListener(wageWatcher);
        etDailyWage.addTextChangedListener(wageWatcher);

        ApiService api = RetrofitClient.getApiService(prefs);
        // Runs asynchronously while the dialog is already on screen, so the project spinner stays
        // empty until this returns, and stays empty if it fails.
        api.getProjects().enqueue(new Callback<Models.ProjectResponse>() {
            @Override
            public void onResponse(Call<Models.ProjectResponse> call, Response<Models.ProjectResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    List<Models.Project> projects = response.body().data;
                    ArrayAdapter<Models.Project> adapterProj = new ArrayAdapter<>(WorkforceActivity.this,
                            android.R.layout.simple_spinner_dropdown_item, projects);
                    spProjectDialog.setAdapter(adapterProj);

                    int selectedProjectId = prefs.getSelectedProjectId();
                    // Preselects the project that filters the list, matched by id; if it is not in
                    // the returned list the spinner keeps its first entry.
                    if (selectedProjectId > 0) {
                        for (int i = 0; i < projects.size(); i++) {
                            if (projects.get(i).id == selectedProjectId) {
                                spProjectDialog.setSelection(i);
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Models.ProjectResponse> call, Throwable t) {
            }
        });

        new AlertDialog.Builder(this)
                .setTitle("Log Daily Workforce")
                .setView(dialogView)
                .setPositiveButton("Save Entry", (dialog, which) -> {
                    String sup = etSupervisor.getText().toString().trim();
                    String countStr = etWorkerCount.getText().toString().trim();
                    String wageStr = etDailyWage.getText().toString().trim();
                    String date = etDate.getText().toString().trim();
                    String desc = etDesc.getText().toString().trim();

                    if (sup.isEmpty() || countStr.isEmpty() || wageStr.isEmpty()) {
                        Toast.makeText(this, "Supervisor name, worker count, and wage are required",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Null while the project request is still pending or has failed, because the
                    // spinner then has no adapter or items.
                    Models.Project selectedProject = (Models.Project) spProjectDialog.getSelectedItem();
                    if (selectedProject == null) {
                        Toast.makeText(this, "Please select a project", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Models.WorkforceRequest req = new Models.WorkforceRequest();
                    req.projectId = selectedProject.id;
                    req.supervisorName = sup;
                    // Parsed again here rather than reusing the preview, because the preview
                    // swallows bad input and shows 0.
                    try {
                        req.workerCount = Integer.parseInt(countStr);
                        req.dailyWagePerHead = Double.parseDouble(wageStr);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Enter a valid worker count and wage", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    req.date = date;
                    // An empty description is sent as null rather than an empty string.
                    req.description = desc.isEmpty() ? null : desc;
                    if (spLabourHeadFinal != null) {
                        // Only set when the labour type field exists; otherwise expenseHeadId
                        // keeps whatever default WorkforceRequest gives it.
                        req.expenseHeadId = labourHeads.get(spLabourHeadFinal.getSelectedItemPosition()).id;
                    }

                    // Reuses the list's refresh spinner as the busy indicator for the save.
                    swipeRefresh.setRefreshing(true);
                    api.submitWorkforce(req).enqueue(new Callback<Models.CommonResponse>() {
                        @Override
                        public void onResponse(Call<Models.CommonResponse> call,
                                Response<Models.CommonResponse> response) {
                            swipeRefresh.setRefreshing(false);
                            if (response.isSuccessful() && response.body() != null && response.body().success) {
                                Toast.makeText(WorkforceActivity.this, "Workforce entry logged!", Toast.LENGTH_SHORT)
                                        .show();
                                // Reloading after a save refreshes both the list and its cached
                                // copy for the current filter.
                                loadWorkforce();
                            } else {
                                // Prefers the server's own message, when the body parsed and has
                                // one, over the generic text.
                                String msg = (response.body() != null && response.body().message != null)
                                        ? response.body().message
                                        : "Failed to log workforce";
                                Toast.makeText(WorkforceActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                            swipeRefresh.setRefreshing(false);
                            Toast.makeText(WorkforceActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the value onOptionsItemSelected checks for; the two must stay in step.
        MenuItem item = menu.add(0, 1, 0, "Print");
        item.setIcon(R.drawable.ic_action_print);
        if (item.getIcon() != null)
            item.getIcon().setTint(getColor(R.color.white));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // Passes a copy of the adapter's current list, whether it came from the server or the
            // cache. The final argument is true when no project filter is active.
            ListPrints.workforce(this, new ArrayList<>(adapter.list), printScope(), prefs.getSelectedProjectId() <= 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String printScope() {
        // Names the filter shown in the printout, matching the projectId > 0 rule used by
        // loadWorkforce.
        return prefs.getSelectedProjectId() > 0 ? prefs.getSelectedProjectName() : "All projects";
    }

    /**
     * Static, so it holds no reference to the activity. It only displays whatever list the
     * activity hands it.
     */
    static class WorkforceAdapter extends RecyclerView.Adapter<WorkforceAdapter.WfViewHolder> {
        private List<Models.LaborLogItem> list = new ArrayList<>();

        public void setList(List<Models.LaborLogItem> newList) {
            // Keeps the given list object itself rather than a copy, and redraws every row because
            // it does not compute which rows changed.
            this.list = newList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public WfViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_workforce, parent, false);
            return new WfViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WfViewHolder holder, int position) {
            Models.LaborLogItem item = list.get(position);
            // Missing supervisor names show as "N/A" rather than the text "null".
            holder.tvSupervisor.setText("Supervisor: " + (item.supervisorName != null ? item.supervisorName : "N/A"));
            holder.tvDate.setText(item.date);
            holder.tvWorkerCount.setText(item.workerCount + " Workers");
            // Uses the device's default locale here, unlike the dialog preview; with grouping as
            // in the US locale, 10200.0 shows as "PKR 10,200 Wage".
            holder.tvTotalWage.setText("PKR " + String.format("%,.0f", item.totalDailyAmount) + " Wage");
            holder.tvDesc.setText(
                    item.description != null && !item.description.isEmpty() ? item.description : "Daily wage log");
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        static class WfViewHolder extends RecyclerView.ViewHolder {
            /**
             * Looked up once per inflated row so binding does not repeat findViewById on every
             * scroll.
             */
            TextView tvSupervisor, tvDate, tvWorkerCount, tvTotalWage, tvDesc;

            public WfViewHolder(@NonNull View itemView) {
                super(itemView);
                tvSupervisor = itemView.findViewById(R.id.tv_supervisor);
                tvDate = itemView.findViewById(R.id.tv_date);
                tvWorkerCount = itemView.findViewById(R.id.tv_worker_count);
                tvTotalWage = itemView.findViewById(R.id.tv_total_wage);
                tvDesc = itemView.findViewById(R.id.tv_desc);
            }
        }
    }
}
