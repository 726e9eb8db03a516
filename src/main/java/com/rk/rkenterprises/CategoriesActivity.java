/*
 * Shows the expense heads (categories) for the selected project, or for all projects when none is
 * selected, with search, used/unused totals, create, edit, delete and print. onCreate wires the
 * views and starts loadCategories. A good response fills the adapter, is cached as JSON under a
 * key tied to the current scope, and goes through showSummary, which also keeps the rows used for
 * printing. A failed request falls back to that cache. Create, update and delete each show the
 * refresh spinner, call the server and reload the list on success. Row taps arrive through the
 * CategoriesAdapter listener callbacks.
 */
package com.rk.rkenterprises;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.FormDialog;
import com.rk.rkenterprises.util.IconCatalog;
import com.rk.rkenterprises.util.ListPrints;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoriesActivity extends AppCompatActivity implements CategoriesAdapter.OnCategoryActionListener {

    private PreferencesManager prefs;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvCategories;
    private EditText etSearch;
    private TextView tvCount;
    private TextView tvTotalSpent;
    private TextView tvEmpty;
    private ExtendedFloatingActionButton fabAddCategory;

    private CategoriesAdapter adapter;

    /**
     * Turns the stored selection into a nullable id: any value of zero or below becomes null.
     * loadCategories passes the result as is to getExpenseHeadsFor.
     */
    private Integer focusId() {
        int sid = prefs.getSelectedProjectId();
        return sid > 0 ? sid : null;
    }

    /**
     * Keeps a separate offline cache per scope: project 7 gives "categories_7" and no selection
     * gives "categories_all". The key is read again each time it is used, so it follows the
     * selection current at that moment.
     */
    private String cacheKey() {
        return "categories_" + (focusId() != null ? focusId() : "all");
    }

    /** Rows backing the current print; updated with every successful load. */
    private List<Models.ExpenseHead> printHeads = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        // Must be created before anything calls focusId, cacheKey or canManage, since all of them
        // read it.
        prefs = new PreferencesManager(this);

        Toolbar toolbar = findViewById(R.id.toolbar_categories);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The toolbar's up arrow just closes this screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        if (getSupportActionBar() != null) {
            // The subtitle names the project only when the list is scoped to one.
            if (focusId() != null) {
                getSupportActionBar().setSubtitle(prefs.getSelectedProjectName());
            }
        }

        swipeRefresh = findViewById(R.id.swipe_refresh_categories);
        rvCategories = findViewById(R.id.rv_categories);
        etSearch = findViewById(R.id.et_category_search);
        tvCount = findViewById(R.id.tv_total_categories_count);
        tvTotalSpent = findViewById(R.id.tv_total_categories_spent);
        tvEmpty = findViewById(R.id.tv_categories_empty);
        fabAddCategory = findViewById(R.id.fab_add_category);
        // The add button is hidden for users without manage rights on "categories", which leaves
        // creation unreachable from this screen for them.
        fabAddCategory.setVisibility(prefs.canManage("categories") ? View.VISIBLE : View.GONE);

        rvCategories.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CategoriesAdapter(this);
        // The same permission hides the delete button on each row and turns off long-press
        // editing.
        adapter.setCanManage(prefs.canManage("categories"));
        rvCategories.setAdapter(adapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-filters the adapter. The empty label then follows the number
                // of matching category rows, not counting the unused-section toggle row.
                adapter.filter(s.toString());
                tvEmpty.setVisibility(adapter.getFilteredCount() == 0 ? View.VISIBLE : View.GONE);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Pull-to-refresh runs the same fetch as the first load.
        swipeRefresh.setOnRefreshListener(this::loadCategories);

        if (fabAddCategory != null) {
            fabAddCategory.setOnClickListener(v -> showAddCategoryDialog());
        }

        // First load. It is async, so the adapter is still empty when onResume runs just after
        // this.
        loadCategories();
    }

    private void loadCategories() {
        // The spinner stays on until one of the callbacks below clears it.
        swipeRefresh.setRefreshing(true);
        ApiService api = RetrofitClient.getApiService(prefs);
        api.getExpenseHeadsFor(focusId()).enqueue(new Callback<Models.ExpenseHeadResponse>() {
            @Override
            public void onResponse(@NonNull Call<Models.ExpenseHeadResponse> call, @NonNull Response<Models.ExpenseHeadResponse> response) {
                swipeRefresh.setRefreshing(false);
                // Success needs all three: an HTTP 2xx status, a parsed body, and the body's own
                // success flag. Anything else is handled like a network failure.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    List<Models.ExpenseHead> list = response.body().data;
                    adapter.setList(list);
                    // The last good list replaces the cached copy, so an offline load shows
                    // exactly what was shown last.
                    prefs.saveCachedData(cacheKey(), new Gson().toJson(list));
                    showSummary(list);
                } else {
                    // Server-side errors also fall back to the cache instead of showing the error
                    // message.
                    loadCachedCategories();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Models.ExpenseHeadResponse> call, @NonNull Throwable t) {
                swipeRefresh.setRefreshing(false);
                loadCachedCategories();
            }
        });
    }

    /**
     * Restores the last saved list for the current scope. A missing cache and a cached empty list
     * both end in the failure toast, and the adapter then keeps whatever rows it already had.
     */
    private void loadCachedCategories() {
        String cached = prefs.getCachedData(cacheKey());
        if (cached != null) {
            // A TypeToken is needed because erasure leaves List.class with no element type for
            // Gson to build ExpenseHead objects from.
            Type listType = new TypeToken<List<Models.ExpenseHead>>(){}.getType();
            List<Models.ExpenseHead> list = new Gson().fromJson(cached, listType);
            if (list != null && !list.isEmpty()) {
                adapter.setList(list);
                showSummary(list);
                Toast.makeText(this, "Showing offline cached categories", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(this, "Failed to load categories", Toast.LENGTH_SHORT).show();
    }

    private void showSummary(List<Models.ExpenseHead> list) {
        // Takes a copy of the full loaded list, not the search-filtered rows, so printing always
        // covers every loaded category.
        printHeads = list != null ? new ArrayList<>(list) : new ArrayList<>();
        double total = 0;
        int used = 0;
        if (list != null) {
            for (Models.ExpenseHead h : list) {
                total += h.totalSpent;
                // A head counts as in use once it has at least one transaction, the same test the
                // adapter uses to split its sections.
                if (h.transactionCount > 0) used++;
            }
        }
        int n = list != null ? list.size() : 0;
        // With 5 heads, 3 of which have transactions, this reads "3 in use · 2 unused".
        tvCount.setText(used + " in use · " + (n - used) + " unused");
        // Locale.US fixes the grouping separator, and %,.0f rounds to whole units: 1234567.4
        // becomes "PKR 1,234,567".
        tvTotalSpent.setText("PKR " + String.format(Locale.US, "%,.0f", total));
        // The search listener also toggles this label, so it reflects whichever ran last.
        tvEmpty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
    }

    private void showAddCategoryDialog() {
        // A null head makes the shared form run in create mode.
        showCategoryForm(null);
    }

    /** Create (existing == null) or edit (existing != null) a category, with
     *  name + symbol — one form for both, so the symbol can always be changed. */
    private void showCategoryForm(Models.ExpenseHead existing) {
        // The form is filled with existing values when editing and with blanks or defaults when
        // creating.
        LinearLayout form = FormDialog.form(this);
        EditText etName = FormDialog.field(form, "Category name *",
                "e.g. Concrete, Site Electricity, Sanitary",
                existing != null ? existing.name : "");
        TextView tvHint = new TextView(this);
        tvHint.setText("Shown in project ledgers, supplier bills and reports.");
        tvHint.setTextSize(11.5f);
        tvHint.setTextColor(getColor(R.color.text_secondary));
        form.addView(tvHint);

        // Mark / unmark a stock material.
        CheckBox cbMaterial = new CheckBox(this);
        cbMaterial.setText("This is a stock material\n"
                + "e.g. Cement, Bricks, Sand. Purchases are then logged from Inventory → Log Material instead of a debit entry.");
        cbMaterial.setTextSize(12.5f);
        // A new category starts unchecked, and an edit starts from the stored flag.
        cbMaterial.setChecked(existing != null && existing.isMaterial);
        int pad = FormDialog.dp(this, 10);
        // pad is 10dp in pixels. The checkbox gets half of it on the left, all of it above and
        // below, and none on the right.
        cbMaterial.setPadding(pad / 2, pad, 0, pad);
        form.addView(cbMaterial);

        List<String> labels = new ArrayList<>();
        // Labels are added in ICONS order, so a spinner position is also an index into ICONS,
        // which the save step relies on.
        for (IconCatalog.Icon ic : IconCatalog.ICONS) labels.add(ic.toString());
        Spinner iconSpinner = FormDialog.field(form, "Symbol", labels,
                IconCatalog.indexOf(existing != null ? existing.icon : "construction"));

        FormDialog.show(this,
                existing == null ? "New Category" : "Edit Category",
                form,
                existing == null ? "Create Category" : "Save",
                () -> {
                    String name = FormDialog.text(etName);
                    // TextUtils.isEmpty treats null and "" alike.
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(this, "Category name cannot be empty", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // The selected position maps back to the catalog entry, and its name is what
                    // gets stored as the icon id.
                    String iconId = IconCatalog.ICONS.get(iconSpinner.getSelectedItemPosition()).name;
                    if (existing == null) {
                        createCategoryOnServer(name, iconId, cbMaterial.isChecked());
                    } else {
                        updateCategoryOnServer(existing.id, name, iconId, cbMaterial.isChecked());
                    }
                    return true;
                });
    }

    private void createCategoryOnServer(String name, String icon, boolean isMaterial) {
        swipeRefresh.setRefreshing(true);
        ApiService api = RetrofitClient.getApiService(prefs);
        Models.CreateExpenseHeadRequest request = new Models.CreateExpenseHeadRequest(name, icon);
        // isMaterial is set after construction because the constructor takes only the name and the
        // icon.
        request.isMaterial = isMaterial;
        api.createExpenseHead(request)
                .enqueue(new Callback<Models.GenericResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<Models.GenericResponse> call, @NonNull Response<Models.GenericResponse> response) {
                        swipeRefresh.setRefreshing(false);
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            Toast.makeText(CategoriesActivity.this, "Category created", Toast.LENGTH_SHORT).show();
                            // Reloading refreshes the rows, the summary, the print snapshot and
                            // the cache together.
                            loadCategories();
                        } else {
                            // Failure text comes from ClientPaymentsActivity.errorMessage, with
                            // the fixed fallback passed in.
                            Toast.makeText(CategoriesActivity.this, ClientPaymentsActivity.errorMessage(response, "Failed to create category"), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Models.GenericResponse> call, @NonNull Throwable t) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(CategoriesActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onDeleteCategory(Models.ExpenseHead head) {
        // The adapter already hides delete without the permission. This check refuses the callback
        // anyway and tells the user why.
        if (!prefs.canManage("categories")) {
            Toast.makeText(this, "You don't have permission to change categories.", Toast.LENGTH_SHORT).show();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("Delete Category?")
                .setMessage("Are you sure you want to delete \"" + head.name + "\"?\n\nAny existing transactions under this head will remain safe, but unlinked.")
                .setPositiveButton("Delete", (dialog, which) -> deleteCategoryOnServer(head))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void deleteCategoryOnServer(Models.ExpenseHead head) {
        swipeRefresh.setRefreshing(true);
        ApiService api = RetrofitClient.getApiService(prefs);
        api.deleteExpenseHead(head.id)
                .enqueue(new Callback<Models.GenericResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<Models.GenericResponse> call, @NonNull Response<Models.GenericResponse> response) {
                        swipeRefresh.setRefreshing(false);
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            Toast.makeText(CategoriesActivity.this, "Category deleted successfully", Toast.LENGTH_SHORT).show();
                            loadCategories();
                        } else {
                            // The server's own message is shown when the body carries one;
                            // otherwise a fixed fallback is shown.
                            String msg = (response.body() != null && response.body().message != null) ? response.body().message : "Failed to delete category";
                            Toast.makeText(CategoriesActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Models.GenericResponse> call, @NonNull Throwable t) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(CategoriesActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onCategoryClick(Models.ExpenseHead head) {
        // The detail screen receives the id, name and icon as extras, so it can show its header
        // from them.
        Intent intent = new Intent(CategoriesActivity.this, CategoryDetailActivity.class);
        intent.putExtra(CategoryDetailActivity.EXTRA_ID, head.id);
        intent.putExtra(CategoryDetailActivity.EXTRA_NAME, head.name);
        intent.putExtra(CategoryDetailActivity.EXTRA_ICON, head.icon);
        startActivity(intent);
    }

    @Override
    public void onEditCategory(Models.ExpenseHead head) {
        // Without the permission this returns silently, while delete shows a toast instead.
        if (!prefs.canManage("categories")) return;
        showCategoryForm(head);
    }

    /**
     * Mirrors createCategoryOnServer but targets an existing id. On failure it shows the body's
     * message, like delete does.
     */
    private void updateCategoryOnServer(int categoryId, String name, String icon, boolean isMaterial) {
        swipeRefresh.setRefreshing(true);
        ApiService api = RetrofitClient.getApiService(prefs);
        Models.UpdateExpenseHeadRequest request = new Models.UpdateExpenseHeadRequest(name, icon);
        request.isMaterial = isMaterial;
        api.updateExpenseHead(categoryId, request)
                .enqueue(new Callback<Models.GenericResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<Models.GenericResponse> call, @NonNull Response<Models.GenericResponse> response) {
                        swipeRefresh.setRefreshing(false);
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            Toast.makeText(CategoriesActivity.this, "Category updated successfully", Toast.LENGTH_SHORT).show();
                            loadCategories();
                        } else {
                            String msg = (response.body() != null && response.body().message != null) ? response.body().message : "Failed to update category";
                            Toast.makeText(CategoriesActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Models.GenericResponse> call, @NonNull Throwable t) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(CategoriesActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when rows are already showing. Right after onCreate the first async load
        // has not finished, so no second fetch starts. Coming back from another screen refreshes
        // the list, unless it was empty.
        if (adapter != null && adapter.getItemCount() > 0) {
            loadCategories();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // "Print" action for the loaded category list.
        MenuItem print = menu.add(0, 1, 0, "Print");
        print.setIcon(R.drawable.ic_action_print);
        // The icon is tinted white, and only when the drawable resolved.
        if (print.getIcon() != null) print.getIcon().setTint(getColor(R.color.white));
        print.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // Prints the snapshot kept by showSummary, with a header label naming the project or
            // "All projects".
            ListPrints.categories(this, printHeads, printScope());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Scope label for print headers — the selected project, else all. */
    private String printScope() {
        // Uses the same greater-than-zero test as focusId, so the label agrees with the scope of
        // the loaded rows.
        return prefs.getSelectedProjectId() > 0
                ? prefs.getSelectedProjectName() : "All projects";
    }
}
