/*
 * Shows a paged list of transactions for the selected project, or for every project, filtered by
 * type and optionally by one expense head. loadLedger fetches page 1, replaces the adapter's rows
 * and caches them in preferences under a key built from the project and filters. Scrolling near
 * the end calls loadMoreLedger, which appends later pages. When a first-page load fails, the
 * cached rows for the same key are shown instead. isLoading, the page counters and loadCount are
 * shared by both loaders, so only one page is fetched at a time and stale next-page replies are
 * dropped.
 */
package com.rk.rkenterprises;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.CsvExportHelper;
import com.rk.rkenterprises.util.PrintHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LedgerFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvLedger;
    private TextView tvSubtitle, tvEmpty;
    private MaterialButton btnAll, btnCredits, btnDebits, btnPrint;
    private TextView btnExportCsv;
    private LinearLayout layoutCategoryFilterPill;
    private TextView tvCategoryFilterLabel, btnClearCategoryFilter;
    private LedgerAdapter adapter;
    private PreferencesManager prefs;

    /**
     * Null means all types; otherwise "Credit" or "Debit" from the buttons. It is sent to the API
     * as is and is part of the cache key.
     */
    private String currentTypeFilter = null;
    /**
     * Null means no expense head filter. It is set by filterByExpenseHead and cleared by the
     * pill's close button. The name beside it is used only for the label and the statement title.
     */
    private Integer currentExpenseHeadId = null;
    private String currentExpenseHeadName = null;

    /**
     * Both counters come from the server's paging data. A next page is requested only while
     * currentPage < lastPage.
     */
    private int currentPage = 1;
    private int lastPage = 1;
    /** Counts first-page loads, so a next page asked for before the latest one is dropped. */
    private int loadCount = 0;
    /**
     * True while any page request is in flight. It stops the scroll listener from starting another
     * request and makes printCurrentStatement defer.
     */
    private boolean isLoading = false;
    /**
     * Set when a print is asked for before the rows are in (the drawer's "Print reports" switches
     * to this tab, which commits later): the print then runs once the first page has loaded.
     */
    private boolean printWhenLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ledger, container, false);
        prefs = new PreferencesManager(requireContext());

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        rvLedger = view.findViewById(R.id.rv_ledger);
        tvSubtitle = view.findViewById(R.id.tv_ledger_subtitle);
        tvEmpty = view.findViewById(R.id.tv_empty);
        btnAll = view.findViewById(R.id.btn_filter_all);
        btnCredits = view.findViewById(R.id.btn_filter_credits);
        btnDebits = view.findViewById(R.id.btn_filter_debits);
        btnPrint = view.findViewById(R.id.btn_print_ledger);
        btnExportCsv = view.findViewById(R.id.btn_export_ledger);
        layoutCategoryFilterPill = view.findViewById(R.id.layout_category_filter_pill);
        tvCategoryFilterLabel = view.findViewById(R.id.tv_category_filter_label);
        btnClearCategoryFilter = view.findViewById(R.id.btn_clear_category_filter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        rvLedger.setLayoutManager(layoutManager);
        adapter = new LedgerAdapter();
        // An edit or delete in the adapter reloads from page 1, which drops any later pages
        // already appended.
        adapter.setActionListener(new LedgerAdapter.OnTransactionActionListener() {
            @Override
            public void onTransactionUpdated() {
                loadLedger();
            }

            @Override
            public void onTransactionDeleted() {
                loadLedger();
            }
        });
        rvLedger.setAdapter(adapter);

        // Load the next page once the user scrolls within four items of the end
        rvLedger.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy > 0 limits this to downward scrolls.
                if (dy > 0 && !isLoading && currentPage < lastPage) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Example: with 20 rows loaded, first visible position 10 and 6 rows on
                    // screen, 6 + 10 >= 16, so page currentPage + 1 is requested.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 4) {
                        loadMoreLedger(currentPage + 1);
                    }
                }
            }
        });

        // A new view starts with the layout's default colours; show the filter the list keeps.
        updateButtonStyles();
        btnAll.setOnClickListener(v -> setFilter(null));
        btnCredits.setOnClickListener(v -> setFilter("Credit"));
        btnDebits.setOnClickListener(v -> setFilter("Debit"));

        btnPrint.setOnClickListener(v -> printCurrentStatement());
        btnExportCsv.setOnClickListener(v -> exportLedgerCsv());

        // Both id and name are reset before reloading, so the request and the cache key no longer
        // include the head.
        btnClearCategoryFilter.setOnClickListener(v -> {
            currentExpenseHeadId = null;
            currentExpenseHeadName = null;
            layoutCategoryFilterPill.setVisibility(View.GONE);
            loadLedger();
        });

        // The filter fields outlive the view, so a recreated view restores the pill from them.
        if (currentExpenseHeadId != null) {
            layoutCategoryFilterPill.setVisibility(View.VISIBLE);
            tvCategoryFilterLabel.setText("Filter: " + currentExpenseHeadName);
        } else {
            layoutCategoryFilterPill.setVisibility(View.GONE);
        }

        swipeRefresh.setOnRefreshListener(this::loadLedger);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads page 1 and reads the selected project from preferences afresh.
        loadLedger();
    }

    /**
     * This can be called before the view exists. The null check then skips the pill, loadLedger
     * returns early while the fragment is not added, and the stored filter is applied on the next
     * load.
     */
    public void filterByExpenseHead(int headId, String headName) {
        this.currentExpenseHeadId = headId;
        this.currentExpenseHeadName = headName;
        if (layoutCategoryFilterPill != null) {
            layoutCategoryFilterPill.setVisibility(View.VISIBLE);
            tvCategoryFilterLabel.setText("Filter: " + headName);
        }
        loadLedger();
    }

    /**
     * While the fragment is detached or a page is loading, this only sets printWhenLoaded, and
     * printIfAsked retries once a loader finishes. Only rows already in the adapter are printed,
     * so pages not yet scrolled to are left out.
     */
    public void printCurrentStatement() {
        if (!isAdded() || isLoading) {
            printWhenLoaded = true;
            return;
        }

        List<Models.TransactionDto> txns = adapter != null ? adapter.getList() : new ArrayList<>();
        if (txns.isEmpty()) {
            Toast.makeText(requireContext(), "No transactions to print or share", Toast.LENGTH_SHORT).show();
            return;
        }

        // A project id above zero selects the project name. A head filter appends " - " and the
        // head name.
        String projName = prefs.getSelectedProjectId() > 0 ? prefs.getSelectedProjectName() : "Global Organization";
        String statementTitle = projName;
        if (currentExpenseHeadName != null) {
            statementTitle = projName + " - " + currentExpenseHeadName;
        }

        // Effectively final copy so the dialog lambda can capture it.
        String finalStatementTitle = statementTitle;
        
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Export / Share Statement")
                .setItems(new String[]{"Print Official Statement (PDF)", "Share Summary via WhatsApp"}, (dialog, which) -> {
                    // which is the index into the two items: 0 prints the PDF, and 1 shares the
                    // summary.
                    if (which == 0) {
                        PrintHelper.printProjectLedger(requireContext(), finalStatementTitle, txns);
                    } else {
                        PrintHelper.shareLedgerSummary(requireContext(), finalStatementTitle, txns);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The export asks the server for rows matching the current project, type and head filters, not
     * the rows loaded in the adapter.
     */
    private void exportLedgerCsv() {
        if (!isAdded()) return;
        int pId = prefs.getSelectedProjectId();
        Integer projectId = pId > 0 ? Integer.valueOf(pId) : null;
        CsvExportHelper.exportCsv(
                RetrofitClient.getApiService(prefs).exportTransactions(projectId, currentTypeFilter, currentExpenseHeadId, null),
                requireContext(),
                "transactions",
                null
        );
    }

    /**
     * Restyles the buttons first, then reloads from page 1 with the new type.
     */
    private void setFilter(String type) {
        this.currentTypeFilter = type;
        updateButtonStyles();
        loadLedger();
    }

    /**
     * Colour lookup needs a context, so this returns when the fragment is not attached. Exactly
     * one of the three buttons gets the navy background and white text, matching
     * currentTypeFilter.
     */
    private void updateButtonStyles() {
        if (!isAdded()) return;
        int primary = ContextCompat.getColor(requireContext(), R.color.brand_navy);
        int white = ContextCompat.getColor(requireContext(), R.color.bg_card);
        int textWhite = ContextCompat.getColor(requireContext(), R.color.white);
        int textDark = ContextCompat.getColor(requireContext(), R.color.text_secondary);

        btnAll.setBackgroundColor(currentTypeFilter == null ? primary : white);
        btnAll.setTextColor(currentTypeFilter == null ? textWhite : textDark);

        btnCredits.setBackgroundColor("Credit".equals(currentTypeFilter) ? primary : white);
        btnCredits.setTextColor("Credit".equals(currentTypeFilter) ? textWhite : textDark);

        btnDebits.setBackgroundColor("Debit".equals(currentTypeFilter) ? primary : white);
        btnDebits.setTextColor("Debit".equals(currentTypeFilter) ? textWhite : textDark);
    }

    /**
     * Resetting currentPage and bumping loadCount makes any next-page reply still in flight be
     * ignored. isLoading stays true until this reply arrives.
     */
    public void loadLedger() {
        if (!isAdded()) return;
        swipeRefresh.setRefreshing(true);
        currentPage = 1;
        isLoading = true;
        loadCount++;

        int pId = prefs.getSelectedProjectId();
        String pName = prefs.getSelectedProjectName();

        if (pId > 0) {
            tvSubtitle.setText("Focus: " + pName);
        } else {
            tvSubtitle.setText("Global Ledger (All Sites)");
        }

        if (currentExpenseHeadId != null && layoutCategoryFilterPill != null) {
            layoutCategoryFilterPill.setVisibility(View.VISIBLE);
            tvCategoryFilterLabel.setText("Filter: " + (currentExpenseHeadName != null ? currentExpenseHeadName : "Category"));
        }

        ApiService api = RetrofitClient.getApiService(prefs);
        // An id of 0 or below is sent as null, which requests every project.
        Integer queryPId = pId > 0 ? pId : null;

        api.getLedger(queryPId, currentTypeFilter, currentExpenseHeadId, 1).enqueue(new Callback<Models.LedgerResponse>() {
            @Override
            public void onResponse(Call<Models.LedgerResponse> call, Response<Models.LedgerResponse> response) {
                // Views are not touched if the fragment was detached before the reply arrived.
                if (!LedgerFragment.this.isAdded()) return;
                swipeRefresh.setRefreshing(false);
                isLoading = false;

                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Models.PaginatedTransactions ledgerData = response.body().data;
                    List<Models.TransactionDto> transactions = ledgerData != null ? ledgerData.data : new ArrayList<>();
                    // Missing paging data leaves both counters at 1, which stops further paging.
                    currentPage = ledgerData != null ? ledgerData.currentPage : 1;
                    lastPage = ledgerData != null ? ledgerData.lastPage : 1;

                    // This replaces the whole list, discarding any pages appended earlier.
                    adapter.setList(transactions);

                    // Key is e.g. "ledger_12_Credit_null", or "ledger_all_null_null" with no project
                    // or filter. Each successful first-page load overwrites it.
                    String cacheKey = "ledger_" + (queryPId != null ? queryPId : "all") + "_" + currentTypeFilter + "_" + currentExpenseHeadId;
                    prefs.saveCachedData(cacheKey, new Gson().toJson(transactions));

                    // transactions is null when the page object has no data list. That case also
                    // shows the empty message.
                    if (transactions == null || transactions.isEmpty()) {
                        rvLedger.setVisibility(View.GONE);
                        tvEmpty.setVisibility(View.VISIBLE);
                    } else {
                        rvLedger.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);
                    }
                } else {
                    // A non-2xx status, an empty body or success == false falls back to the cache,
                    // just like a network failure.
                    loadCachedLedger(queryPId);
                }
                // A deferred print runs after either outcome, using whatever rows are now shown.
                printIfAsked();
            }

            @Override
            public void onFailure(Call<Models.LedgerResponse> call, Throwable t) {
                if (!LedgerFragment.this.isAdded()) return;
                swipeRefresh.setRefreshing(false);
                isLoading = false;
                loadCachedLedger(queryPId);
                printIfAsked();
            }
        });
    }

    /**
     * The flag is cleared before the call, so a print that defers again re-arms it rather than
     * looping.
     */
    private void printIfAsked() {
        if (!printWhenLoaded) return;
        printWhenLoaded = false;
        printCurrentStatement();
    }

    /**
     * Setting isLoading first keeps the scroll listener from asking for the same page twice. The
     * captured loadCount ties this request to the first-page load it continues.
     */
    private void loadMoreLedger(int page) {
        isLoading = true;
        int pId = prefs.getSelectedProjectId();
        Integer queryPId = pId > 0 ? pId : null;
        int load = loadCount;

        RetrofitClient.getApiService(prefs).getLedger(queryPId, currentTypeFilter, currentExpenseHeadId, page).enqueue(new Callback<Models.LedgerResponse>() {
            @Override
            public void onResponse(Call<Models.LedgerResponse> call, Response<Models.LedgerResponse> response) {
                // Example: page 2 is requested while loadCount is 3. The user then changes the
                // filter, so loadCount becomes 4, and this reply is dropped instead of appending
                // rows for the old filter.
                if (load != loadCount) return;
                isLoading = false;
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Models.PaginatedTransactions ledgerData = response.body().data;
                    // When the reply has no data, or on failure, the counters stay unchanged, so
                    // the next downward scroll retries the same page.
                    if (ledgerData != null && ledgerData.data != null) {
                        currentPage = ledgerData.currentPage;
                        lastPage = ledgerData.lastPage;
                        adapter.addList(ledgerData.data);
                    }
                }
                printIfAsked();
            }

            @Override
            public void onFailure(Call<Models.LedgerResponse> call, Throwable t) {
                if (load != loadCount) return;
                isLoading = false;
                printIfAsked();
            }
        });
    }

    // Falls back to the last successfully loaded first page for this project and filter
    private void loadCachedLedger(Integer queryPId) {
        // The key must be built exactly like the one saved in loadLedger. It uses the filters
        // current when the failure arrives.
        String cacheKey = "ledger_" + (queryPId != null ? queryPId : "all") + "_" + currentTypeFilter + "_" + currentExpenseHeadId;
        String cached = prefs.getCachedData(cacheKey);
        if (cached != null) {
            Type type = new TypeToken<List<Models.TransactionDto>>(){}.getType();
            List<Models.TransactionDto> cachedList = new Gson().fromJson(cached, type);
            // An empty cached list counts as no cache. In that case the failure toast shows and
            // the list and its visibility are left as they were.
            if (cachedList != null && !cachedList.isEmpty()) {
                adapter.setList(cachedList);
                rvLedger.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Showing offline cached ledger", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(getContext(), "Failed to load transactions", Toast.LENGTH_SHORT).show();
    }
}
