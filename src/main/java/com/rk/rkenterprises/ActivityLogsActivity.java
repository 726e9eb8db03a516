/*
 * Shows a filterable list of activity log entries to users whose stored permissions allow it.
 * onCreate checks the permission, wires the toolbar, list and filter controls, then calls
 * loadLogs. The swipe gesture, the apply button and the search field's editor action also call
 * loadLogs. Each load reads the two filter fields, fetches logs through the Retrofit service,
 * hands the rows to ActivityLogsAdapter and toggles the empty-state label from the result.
 */
package com.rk.rkenterprises;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityLogsActivity extends AppCompatActivity {

    private PreferencesManager prefs;
    private EditText etSearch;
    private EditText etDate;
    private TextView tvEmpty;
    private SwipeRefreshLayout swipeRefresh;
    private ActivityLogsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_logs);

        prefs = new PreferencesManager(this);
        // Without the permission the activity closes before any view is wired or request made; the
        // return keeps the rest of onCreate from running on a finishing activity.
        if (!prefs.canViewActivityLogs()) {
            Toast.makeText(this, "You don't have permission to open this module.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar_activity_logs);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        etSearch = findViewById(R.id.et_log_search);
        etDate = findViewById(R.id.et_log_date);
        tvEmpty = findViewById(R.id.tv_empty_logs);
        swipeRefresh = findViewById(R.id.swipe_activity_logs);
        RecyclerView rv = findViewById(R.id.rv_activity_logs);
        MaterialButton btnApply = findViewById(R.id.btn_apply_log_filters);

        adapter = new ActivityLogsAdapter(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::loadLogs);
        btnApply.setOnClickListener(v -> loadLogs());
        // Any editor action on the search field triggers a reload, not just one particular IME
        // action, and returning true consumes it.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            loadLogs();
            return true;
        });

        loadLogs();
    }

    private ApiService api() {
        return RetrofitClient.getApiService(prefs);
    }

    private void loadLogs() {
        // The refresh indicator is turned on here and turned off in both callbacks, so it covers
        // one request cycle whichever trigger started it.
        swipeRefresh.setRefreshing(true);
        String term = etSearch.getText() == null ? "" : etSearch.getText().toString().trim();
        String date = etDate.getText() == null ? "" : etDate.getText().toString().trim();
        // Blank filters are sent as null rather than as empty strings; for example a search of "
        // pump " with an empty date becomes term "pump" and date null.
        api().getActivityLogs(term.isEmpty() ? null : term, date.isEmpty() ? null : date).enqueue(new Callback<Models.ActivityLogsResponse>() {
            @Override
            public void onResponse(Call<Models.ActivityLogsResponse> call, Response<Models.ActivityLogsResponse> response) {
                swipeRefresh.setRefreshing(false);
                Models.ActivityLogsResponse body = response.body();
                // A missing body, a false success flag and missing data are all treated as
                // failure; the adapter keeps its previous rows and the empty label is shown over
                // them.
                if (body == null || !body.success || body.data == null) {
                    toast(ClientPaymentsActivity.errorMessage(response, "Admin access required."));
                    tvEmpty.setVisibility(View.VISIBLE);
                    return;
                }
                // Logs sit inside a nested paged wrapper; a missing wrapper or page list becomes
                // an empty list, so the adapter and the empty check always get a non-null list.
                List<Models.ActivityLogItem> logs = body.data.logs != null && body.data.logs.data != null
                        ? body.data.logs.data
                        : new ArrayList<>();
                adapter.setList(logs);
                tvEmpty.setVisibility(logs.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<Models.ActivityLogsResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                // On a transport failure only the refresh indicator and a toast change; the list
                // and empty label keep their previous state.
                toast("Network error: " + t.getMessage());
            }
        });
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
