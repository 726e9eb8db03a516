/*
 * Loads every Debit ledger entry for one category, for the selected project or for all projects,
 * then shows the totals and the entries in a list. onCreate checks permissions, reads the category
 * from the intent, wires up the toolbar, list and swipe-to-refresh, and calls load. load clears
 * the shared entries list and starts loadPage at page 1. Each successful page appends to entries
 * and requests the next, and only the final page calls bind, which computes the totals and fills
 * the adapter. Adapter edits, deletes and the print menu all work from this same state.
 */
package com.rk.rkenterprises;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.IconCatalog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows every Debit transaction in one category, for the selected project or for all projects.
 * Loads the ledger page by page and sums the totals once all pages are in.
 */
public class CategoryDetailActivity extends AppCompatActivity {
    /**
     * Keys for the intent extras read in onCreate: a missing id falls back to 0, and a missing
     * name leaves the title as "Category".
     */
    public static final String EXTRA_ID = "extra_category_id";
    public static final String EXTRA_NAME = "extra_category_name";
    public static final String EXTRA_ICON = "extra_category_icon";

    private int categoryId;
    private String categoryName = "Category";
    private PreferencesManager prefs;
    private TextView tvSpent, tvCount, tvSuppliers, tvEmpty;
    private SwipeRefreshLayout swipe;
    private LedgerAdapter adapter;
    /**
     * Collects entries across the pages of one load. load clears it, and bind reads it only after
     * the last page has arrived.
     */
    private final List<Models.TransactionDto> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_detail);
        prefs = new PreferencesManager(this);
        // Either view permission is enough to open this screen.
        if (!prefs.canViewCategories() && !prefs.canViewDebit()) {
            Toast.makeText(this, "You don't have permission to open categories.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Fixed for the life of the activity and sent with every page request.
        categoryId = getIntent().getIntExtra(EXTRA_ID, 0);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        if (name != null) categoryName = name;
        String icon = IconCatalog.emojiFor(getIntent().getStringExtra(EXTRA_ICON));

        Toolbar tb = findViewById(R.id.toolbar_category_detail);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The emoji and two spaces are added only when emojiFor returns non-null. The subtitle
            // is set once here and does not change on later reloads.
            getSupportActionBar().setTitle((icon != null ? icon + "  " : "") + (name != null ? name : "Category"));
            getSupportActionBar().setSubtitle(prefs.getSelectedProjectId() > 0
                    ? prefs.getSelectedProjectName() : "All projects");
        }
        tb.setNavigationOnClickListener(v -> finish());

        tvSpent = findViewById(R.id.tv_cd_spent);
        tvCount = findViewById(R.id.tv_cd_count);
        tvSuppliers = findViewById(R.id.tv_cd_suppliers);
        tvEmpty = findViewById(R.id.tv_cd_empty);
        swipe = findViewById(R.id.swipe_category_detail);

        RecyclerView rv = findViewById(R.id.rv_category_entries);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LedgerAdapter();
        adapter.setActionListener(new LedgerAdapter.OnTransactionActionListener() {
            // Any update or delete reloads every page, so the totals match the list again.
            @Override public void onTransactionUpdated() { load(); }
            @Override public void onTransactionDeleted() { load(); }
        });
        rv.setAdapter(adapter);
        swipe.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        swipe.setRefreshing(true);
        entries.clear();
        loadPage(1);
    }

    private void loadPage(int page) {
        // A selected id of 0 or less sends a null project, which pairs with the "All projects"
        // subtitle and print scope.
        Integer projectId = prefs.getSelectedProjectId() > 0 ? prefs.getSelectedProjectId() : null;
        RetrofitClient.getApiService(prefs)
            .getLedger(projectId, "Debit", categoryId, page)
            .enqueue(new Callback<Models.LedgerResponse>() {
                @Override public void onResponse(Call<Models.LedgerResponse> call,
                                                 Response<Models.LedgerResponse> response) {
                    // The response can arrive after the activity has started finishing, and
                    // returning here keeps it from touching views that are going away.
                    if (isFinishing()) return;
                    // On a failed or empty response, the pages already gathered stay unbound, so
                    // the list and totals from the previous bind remain on screen.
                    if (!response.isSuccessful() || response.body() == null || response.body().data == null) {
                        swipe.setRefreshing(false);
                        Toast.makeText(CategoryDetailActivity.this,
                            ClientPaymentsActivity.errorMessage(response, "Could not load entries."),
                            Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Models.PaginatedTransactions pg = response.body().data;
                    if (pg.data != null) entries.addAll(pg.data);
                    // Follow remaining pages so totals/counts are right (cap 20 pages as guard).
                    if (pg.currentPage < pg.lastPage && page < 20) {
                        loadPage(page + 1);
                        return;
                    }
                    swipe.setRefreshing(false);
                    bind();
                }
                // As with an error response, the partial entries are not bound and the previous
                // display stays.
                @Override public void onFailure(Call<Models.LedgerResponse> call, Throwable t) {
                    swipe.setRefreshing(false);
                    Toast.makeText(CategoryDetailActivity.this,
                        "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
    }

    private void bind() {
        double total = 0;
        // Relation ids are turned into strings in a set, so repeated suppliers are counted once.
        // For example, vendor ids 4, 4 and 7 give 2.
        java.util.Set<String> vendors = new java.util.HashSet<>();
        for (Models.TransactionDto t : entries) {
            total += t.amount;
            // Only entries whose relatedType ends in "Vendor" and that have a relatedId count as
            // suppliers.
            if (t.relatedType != null && t.relatedType.endsWith("Vendor") && t.relatedId != null) {
                vendors.add(String.valueOf(t.relatedId));
            }
        }
        // Locale.US with %,.0f gives comma grouping and no decimals, so 12345.6 shows as "PKR
        // 12,346".
        tvSpent.setText("PKR " + String.format(java.util.Locale.US, "%,.0f", total));
        tvCount.setText(String.valueOf(entries.size()));
        tvSuppliers.setText(vendors.isEmpty() ? "—" : String.valueOf(vendors.size()));
        // A copy is passed, so clearing entries at the next load does not change the list the
        // adapter holds.
        adapter.setList(new ArrayList<>(entries));
        tvEmpty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Item id 1 is the value onOptionsItemSelected checks for.
        android.view.MenuItem print = menu.add(0, 1, 0, "Print");
        print.setIcon(R.drawable.ic_action_print);
        if (print.getIcon() != null) print.getIcon().setTint(getColor(R.color.white));
        print.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == 1) {
            // Prints the list the adapter currently shows. The last argument is true when no
            // project is selected.
            com.rk.rkenterprises.util.ListPrints.categoryEntries(this, categoryName,
                new ArrayList<>(adapter.getList()), printScope(), prefs.getSelectedProjectId() <= 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Project name, or "All projects" when no project is selected. */
    private String printScope() {
        return prefs.getSelectedProjectId() > 0 ? prefs.getSelectedProjectName() : "All projects";
    }
}
