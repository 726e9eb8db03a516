/*
 * Shows a searchable, pull-to-refresh list of users and a form dialog for creating or editing one.
 * Row taps and row buttons come back from the adapter through the OnUserActionListener methods.
 * Each toggle, delete or save sends one request and, on success, calls loadUsers again, so the
 * list always shows the server's state after a change. Non-admins are turned away in onCreate
 * before any view is wired. The search text is held in searchQuery, and prefs supplies both the
 * API client and the signed-in user id.
 */
package com.rk.rkenterprises;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Administrator-only user management:
 * list users, searchable, add / edit, activate-deactivate, delete.
 */
public class UsersActivity extends AppCompatActivity implements UsersAdapter.OnUserActionListener {

    /**
     * The order here is the spinner order. roleIndex falls back to index 0 ("admin") for a null or
     * unknown role, so editing a user with an unrecognised role preselects admin.
     */
    private static final List<String> ROLES = Arrays.asList("admin", "manager", "accountant", "viewer");
    /**
     * Index 0 ("active") is the default; showUserDialog selects index 1 only when the existing
     * status equals "inactive", ignoring case.
     */
    private static final List<String> STATUSES = Arrays.asList("active", "inactive");

    private PreferencesManager prefs;
    private UsersAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvEmpty, tvSummary;
    private EditText etSearch;
    /**
     * Holds the trimmed search text, where empty means no filter; loadUsers captures it when it
     * sends a request and compares it again when the reply arrives.
     */
    private String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        prefs = new PreferencesManager(this);
        // The return after finish() matters because finish() does not stop onCreate; without it,
        // views would be wired and a user request sent for a non-admin.
        if (!prefs.isAdmin()) {
            Toast.makeText(this, "You don't have permission to open this module.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar_users);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        tvSummary = findViewById(R.id.tv_users_summary);
        tvEmpty = findViewById(R.id.tv_empty_users);
        etSearch = findViewById(R.id.et_user_search);
        swipeRefresh = findViewById(R.id.swipe_users);
        RecyclerView rv = findViewById(R.id.rv_users);
        ExtendedFloatingActionButton fab = findViewById(R.id.fab_add_user);

        // Passing the signed-in user's id lets the adapter disable toggle and delete on that
        // user's own row.
        adapter = new UsersAdapter(this, this, prefs.getUserId());
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::loadUsers);
        fab.setOnClickListener(v -> showUserDialog(null));

        // Every text change sends a request, including clearing the field; typing "ann" sends
        // three, and only the reply whose query still matches the field is shown.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s.toString().trim();
                loadUsers();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // The first load runs with an empty query, so the request carries null and is unfiltered.
        loadUsers();
    }

    /**
     * A client is fetched from RetrofitClient on each call, always built with the same prefs.
     */
    private ApiService api() {
        return RetrofitClient.getApiService(prefs);
    }

    /**
     * Shows the refresh spinner and sends the current search, or null when it is empty. On success
     * it fills the adapter, the empty label and the summary line.
     */
    private void loadUsers() {
        swipeRefresh.setRefreshing(true);
        // This local copy is what lets the callback tell which search a reply belongs to.
        String query = searchQuery;
        api().getUsers(query.isEmpty() ? null : query).enqueue(new Callback<Models.UsersResponse>() {
            @Override
            public void onResponse(Call<Models.UsersResponse> call, Response<Models.UsersResponse> response) {
                // A reply to an older search is dropped; the newest search's reply fills the list.
                if (!query.equals(searchQuery)) return;
                swipeRefresh.setRefreshing(false);
                Models.UsersResponse body = response.body();
                // On a failed or unsuccessful reply the adapter keeps its previous rows while the
                // empty label is made visible.
                if (body == null || !body.success || body.data == null) {
                    toast(ClientPaymentsActivity.errorMessage(response, "Admin access required."));
                    tvEmpty.setVisibility(View.VISIBLE);
                    return;
                }
                // A missing users page or data list becomes an empty list, so the adapter and
                // empty label still update.
                List<Models.UserItem> items = (body.data.users != null && body.data.users.data != null)
                        ? body.data.users.data : new ArrayList<>();
                adapter.setList(items);
                tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                // The counts come from the server's totals, not the shown list; a search matching
                // 2 users can still read "10 users · 8 active · 1 admins".
                tvSummary.setText(body.data.totalUsers + " users · " + body.data.activeCount
                        + " active · " + body.data.adminCount + " admins");
            }

            @Override
            public void onFailure(Call<Models.UsersResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                toast("Network error: " + t.getMessage());
            }
        });
    }

    @Override
    public void onEditUser(Models.UserItem user) {
        showUserDialog(user);
    }

    @Override
    public void onToggleUser(Models.UserItem user) {
        // The server flips the status; the row's label and button text change only after the
        // reload that follows success.
        api().toggleUser(user.id).enqueue(new Callback<Models.CommonResponse>() {
            @Override
            public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                Models.CommonResponse body = response.body();
                if (body == null || !body.success) {
                    toast(ClientPaymentsActivity.errorMessage(response, "Could not toggle status."));
                    return;
                }
                toast(body.message != null ? body.message : "Status updated.");
                loadUsers();
            }

            @Override
            public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    @Override
    public void onDeleteUser(Models.UserItem user) {
        // The prompt names the user by name, or by email when the name is null. The delete request
        // is sent only from the confirm action.
        FormDialog.confirm(this, "Delete User",
                "Remove '" + (user.name != null ? user.name : user.email)
                        + "' from the system? This cannot be undone.",
                "Delete",
                () -> api().deleteUser(user.id).enqueue(new Callback<Models.CommonResponse>() {
                    @Override
                    public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                        Models.CommonResponse body = response.body();
                        if (body == null || !body.success) {
                            toast(ClientPaymentsActivity.errorMessage(response, "Could not delete user."));
                            return;
                        }
                        toast(body.message != null ? body.message : "User removed.");
                        loadUsers();
                    }

                    @Override
                    public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                        toast("Network error: " + t.getMessage());
                    }
                }));
    }

    /**
     * A null existing means create; otherwise the fields are prefilled from existing, except
     * password and phone.
     */
    private void showUserDialog(Models.UserItem existing) {
        boolean isNew = existing == null;
        LinearLayout form = FormDialog.form(this);
        EditText etName = FormDialog.field(form, "Full Name", "e.g. Jane Doe",
                existing != null ? existing.name : "");
        EditText etEmail = FormDialog.field(form, "Email", "user@company.example",
                existing != null ? existing.email : "");
        // The password is never prefilled; on edit, leaving it blank keeps the current one.
        EditText etPassword = FormDialog.field(form, isNew ? "Password (min 8 chars)" : "New Password (leave blank to keep)",
                "••••••••", "");
        EditText etPhone = FormDialog.field(form, "Phone (optional)", "+92 300 0000000", "");
        Spinner spRole = FormDialog.field(form, "Role", ROLES,
                roleIndex(existing != null ? existing.role : null));
        Spinner spStatus = FormDialog.field(form, "Status", STATUSES,
                existing != null && "inactive".equalsIgnoreCase(existing.status) ? 1 : 0);

        // The action returns false when validation fails and true once a request has been
        // enqueued.
        FormDialog.show(this, isNew ? "Create User" : "Edit User", form, isNew ? "Create" : "Save", () -> {
            if (FormDialog.isEmpty(etName) || FormDialog.isEmpty(etEmail)) {
                toast("Name and email are required.");
                return false;
            }
            // New users must give at least 8 characters; for example "abc1234" (7) is rejected.
            if (isNew && FormDialog.text(etPassword).length() < 8) {
                toast("Password must be at least 8 characters.");
                return false;
            }
            String password = FormDialog.optional(etPassword);
            // For edits the 8-character rule applies only when optional() returns a value for the
            // password field.
            if (!isNew && password != null && password.length() < 8) {
                toast("Password must be at least 8 characters.");
                return false;
            }

            Models.UserRequest req = new Models.UserRequest();
            req.name = FormDialog.text(etName);
            req.email = FormDialog.text(etEmail);
            req.password = password;
            req.phone = FormDialog.optional(etPhone);
            req.role = FormDialog.spinnerValue(spRole);
            req.status = FormDialog.spinnerValue(spStatus);
            // Permission flags and the project list are rebuilt from the role when a user is
            // created or changes role; an edit that keeps the role sends neither, so the user's
            // own flags and project list stay.
            if (isNew || !req.role.equals(existing.role)) applyRoleDefaults(req);
            else req.allowedProjects = null;

            // One callback serves both create and update, so both show the same messages and both
            // reload the list on success.
            Callback<Models.CommonResponse> callback = new Callback<Models.CommonResponse>() {
                @Override
                public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                    Models.CommonResponse body = response.body();
                    if (body == null || !body.success) {
                        toast(ClientPaymentsActivity.errorMessage(response, "Could not save user."));
                        return;
                    }
                    toast(body.message != null ? body.message : "Saved.");
                    loadUsers();
                }

                @Override
                public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                    toast("Network error: " + t.getMessage());
                }
            };

            if (isNew) {
                api().createUser(req).enqueue(callback);
            } else {
                api().updateUser(existing.id, req).enqueue(callback);
            }
            // This returns before the server answers, so save errors arrive later as toasts.
            return true;
        });
    }

    /**
     * Fills the permission flags from the selected role: every role gets
     * dashboard, projects and categories view; the manage rights depend on the role.
     */
    private void applyRoleDefaults(Models.UserRequest req) {
        // The allowed project list is reset to empty whenever the role defaults are applied.
        req.allowedProjects = new ArrayList<>();
        req.permDashboardView = true;
        req.permProjectsView = true;
        req.permCategoriesView = true;

        // For example, "admin" gets every flag; "manager" gets all but investors manage;
        // "accountant" gets all but projects manage; "viewer" gets only the view flags for
        // dashboard, projects, categories, debit and credit.
        boolean admin = "admin".equals(req.role);
        boolean manager = "manager".equals(req.role);
        boolean accountant = "accountant".equals(req.role);

        req.permProjectsManage = admin || manager;
        req.permDebitView = admin || manager || accountant || "viewer".equals(req.role);
        req.permDebitManage = admin || manager || accountant;
        req.permCreditView = admin || manager || accountant || "viewer".equals(req.role);
        req.permCreditManage = admin || manager || accountant;
        req.permInvestorsView = admin || manager || accountant;
        req.permInvestorsManage = admin || accountant;
    }

    /**
     * Math.max turns the -1 that indexOf returns for an unknown role into 0.
     */
    private int roleIndex(String role) {
        if (role == null) return 0;
        return Math.max(0, ROLES.indexOf(role));
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
