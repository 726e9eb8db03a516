/*
 * Lists client payment receipts (credits) for the selected project, or for all projects, and lets
 * users record, edit, delete, export and print them. onCreate checks view permission, wires the
 * views and starts two independent loads: projects for the form, and receipts for the list.
 * Successful create, update and delete calls reload the list. Printing pages through the API on
 * its own and renders an HTML statement with a running balance. The project focus comes from prefs
 * through focusId, so the list, the CSV export, the print and the form preselection all use the
 * same scope.
 */
package com.rk.rkenterprises;

import android.os.Bundle;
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
import com.rk.rkenterprises.util.PrintPage;
import com.rk.rkenterprises.util.Vouchers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter reports taps through onPaymentClick and long presses through onPaymentLongClick, so
 * this activity is both the screen and the row listener.
 */
public class ClientPaymentsActivity extends AppCompatActivity implements ClientPaymentsAdapter.OnPaymentClickListener {

    private RecyclerView rvPayments;
    private ClientPaymentsAdapter adapter;
    /**
     * Cleared and refilled on each successful loadPayments; printing does not read it and fetches
     * its own pages instead.
     */
    private List<Models.ClientPayment> paymentsList = new ArrayList<>();
    /**
     * Empty until loadProjects succeeds, and showPaymentDialog refuses to open while it is empty.
     */
    private List<Models.Project> projectsList = new ArrayList<>();
    private PreferencesManager prefs;

    private TextView tvTotalReceived, tvPaymentsCount, tvEmpty;
    private SwipeRefreshLayout swipeRefresh;
    private ExtendedFloatingActionButton fabAdd;

    /**
     * The order is the spinner order, and methodIndex maps a stored method back to its position,
     * so reordering changes which entry a saved receipt preselects.
     */
    private static final List<String> PAYMENT_METHODS = Arrays.asList(
            "Cash", "Bank Transfer", "Cheque", "Online Wallet", "Other");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_payments);
        prefs = new PreferencesManager(this);

        // Returning right after finish keeps the rest of onCreate from wiring views and firing API
        // calls for a screen that is closing.
        if (!prefs.canViewCredit()) {
            toast("No permission to view client payments.");
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar_client_payments);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
        // Uses the same focus test as statementHtml's scope line, so the subtitle and the printed
        // scope agree.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(focusId() != null
                    ? prefs.getSelectedProjectName() : "All projects");
        }

        tvTotalReceived = findViewById(R.id.tv_total_received);
        tvPaymentsCount = findViewById(R.id.tv_payments_count);
        tvEmpty = findViewById(R.id.tv_empty_payments);
        swipeRefresh = findViewById(R.id.swipe_client_payments);
        rvPayments = findViewById(R.id.rv_client_payments);
        fabAdd = findViewById(R.id.fab_add_payment);

        adapter = new ClientPaymentsAdapter(this, this);
        rvPayments.setLayoutManager(new LinearLayoutManager(this));
        rvPayments.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::loadPayments);
        fabAdd.setOnClickListener(v -> showPaymentDialog(null));
        // Hiding the button is only the first gate; onPaymentClick and onPaymentLongClick re-check
        // permission through editable.
        fabAdd.setVisibility(prefs.canManageCredit() ? View.VISIBLE : View.GONE);

        // Exports with the current focus, where null means every project, matching what the list
        // shows.
        findViewById(R.id.btn_export_payments_csv).setOnClickListener(v ->
                com.rk.rkenterprises.util.CsvExportHelper.exportCsv(
                        api().exportClientPayments(focusId()), this, "client_payments", null));

        // The two loads run concurrently and neither waits for the other; tapping Add before
        // projects arrive gets the "No projects available" toast.
        loadProjects();
        loadPayments();
    }

    /** Active project focus, or null for all. */
    private Integer focusId() {
        // A stored id of zero or below means no focus, e.g. 0 returns null and 7 returns 7.
        int pid = prefs.getSelectedProjectId();
        return pid > 0 ? pid : null;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Item id 1 is the id that onOptionsItemSelected checks, so the two must change together.
        android.view.MenuItem it = menu.add(0, 1, 0, "Print statement");
        it.setIcon(R.drawable.ic_action_print);
        if (it.getIcon() != null) it.getIcon().setTint(getColor(R.color.white));
        it.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == 1) {
            printStatement();
            return true;
        }
        // Any other item, such as the toolbar home button, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Prints the credit statement: totals, by-source parts, then every receipt
     * with its running balance in a table.
     */
    private void printStatement() {
        toast("Preparing the statement…");
        // Starts at page 1 with a fresh accumulator that the chained callbacks share and fill.
        fetchForPrint(1, new java.util.ArrayList<>());
    }

    /** Walk the pages (up to 40) for the print, not just the screenful loaded. */
    private void fetchForPrint(int page, List<Models.ClientPayment> acc) {
        // Each page is requested only after the previous one answers, so pages are appended in
        // order; a failure on any page stops the print and drops the pages gathered so far.
        api().getClientPaymentsPage(focusId(), page).enqueue(new Callback<Models.ClientPaymentsResponse>() {
            @Override public void onResponse(Call<Models.ClientPaymentsResponse> call, Response<Models.ClientPaymentsResponse> response) {
                Models.ClientPaymentsResponse body = response.body();
                if (body == null || !body.success || body.data == null) {
                    toast(errorMessage(response, "Could not load the credits to print."));
                    return;
                }
                if (body.data.data != null) acc.addAll(body.data.data);
                // Stops at the last page or at page 40, whichever comes first; e.g. with lastPage
                // 55, pages 1 to 40 are printed and the rest are left out.
                if (body.data.currentPage < body.data.lastPage && page < 40) {
                    fetchForPrint(page + 1, acc);
                } else {
                    // Reverse the fetched order so the running balance reads like a book.
                    java.util.Collections.reverse(acc);
                    PrintPage.print(ClientPaymentsActivity.this, "Credit_Statement",
                            statementHtml(acc));
                }
            }
            @Override public void onFailure(Call<Models.ClientPaymentsResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * The receipts book: opening marker, dated rows with a running balance,
     * credit and minus totals, by-source totals, and one closing total at the end.
     */
    private String statementHtml(List<Models.ClientPayment> all) {
        // Decides both whether each row shows its project name and which headings are used.
        boolean allProjects = focusId() == null;
        // Over the loop, running is the signed sum, totalCredit sums non-negative amounts and
        // returned sums the size of negative ones; e.g. 500, -200, 300 gives running 600,
        // totalCredit 800, returned 200, so closing always equals credit minus returned.
        double running = 0;
        double totalCredit = 0;
        double returned = 0;
        int n = 1;

        // Source breakdown for the parts line.
        java.util.Map<String, Double> bySource = new java.util.LinkedHashMap<>();
        StringBuilder rows = new StringBuilder();
        // The period comes from the first and last list positions, not from a min or max of dates,
        // so it relies on the list order set before the call.
        String periodFrom = all.isEmpty() ? null : all.get(0).paymentDate;
        String periodTo = all.isEmpty() ? null : all.get(all.size() - 1).paymentDate;

        // The opening row appears only when entries exist, and it shows Rs 0 because running
        // starts at zero.
        if (!all.isEmpty()) {
            rows.append("<tr><td></td><td style='white-space:nowrap'>").append(periodFrom)
                    .append("</td><td colspan='3'><b>Opening balance</b> <span class='small'>· start of the record</span></td>")
                    .append("<td class='num'><b>Rs 0</b></td></tr>");
        }

        for (Models.ClientPayment p : all) {
            // A zero amount counts toward totalCredit, not returned.
            running += p.amount;
            if (p.amount >= 0) totalCredit += p.amount;
            else returned += -p.amount;
            // Receipts without a source label are grouped and shown under "Credit".
            String src = p.sourceLabel != null ? p.sourceLabel : "Credit";
            // Sums signed amounts per source, so a credit of 500 followed by a return of -200
            // under the same source nets to 300.
            bySource.put(src, (bySource.containsKey(src) ? bySource.get(src) : 0.0) + p.amount);

            rows.append("<tr><td class='muted'>").append(n++).append("</td>")
                .append("<td style='white-space:nowrap'>").append(p.paymentDate).append("</td><td>")
                .append(allProjects && p.project != null ? "<b>" + PrintPage.esc(p.project.name) + "</b><br>" : "")
                .append("<b>").append(PrintPage.esc(src)).append("</b>")
                .append(p.investor != null && p.investor.name != null ? " — " + PrintPage.esc(p.investor.name) : "")
                .append(p.description != null && !p.description.isEmpty()
                        ? "<div class='small'>" + PrintPage.esc(p.description) + "</div>" : "")
                .append("</td><td>").append(PrintPage.esc(p.paymentMethod)).append("</td>")
                .append("<td class='num'>").append(PrintPage.signed(p.amount)).append("</td>")
                .append("<td class='num'><b>").append(PrintPage.rs(running)).append("</b></td></tr>");
        }

        // Recomputes the same scope text as the toolbar subtitle for the header and footer.
        String scope = focusId() != null ? prefs.getSelectedProjectName() : "All projects";
        // Passing null for the period line when there are no entries lets PrintPage.open leave it
        // out.
        StringBuilder h = new StringBuilder(PrintPage.open(this, "Credit statement",
                allProjects ? "All Projects Credit History" : "Project Credit History",
                "<b>" + PrintPage.esc(scope) + "</b>",
                periodFrom != null ? "Period: " + periodFrom + " – " + periodTo : null));

        // The "neg" style on the returned box is applied only when something was actually
        // returned.
        h.append("<div class='boxes'>")
                .append(PrintPage.box("Closing balance", PrintPage.rs(running), null))
                .append(PrintPage.box("Total credit (+)", PrintPage.rs(totalCredit), "pos"))
                .append(PrintPage.box("Returned / minus (−)", PrintPage.rs(returned), returned > 0 ? "neg" : null))
                .append(PrintPage.box("Entries", String.valueOf(all.size()), null))
                .append("</div>");

        // Source breakdown parts only matter when more than one source exists.
        if (bySource.size() > 1) {
            h.append("<div class='parts'>");
            for (java.util.Map.Entry<String, Double> e : bySource.entrySet()) {
                h.append("<span>").append(PrintPage.esc(e.getKey())).append(": <b class='")
                        .append(e.getValue() < 0 ? "neg" : "").append("'>")
                        .append(e.getValue() < 0 ? "− " : "").append(PrintPage.rs(e.getValue())).append("</b></span>");
            }
            h.append("</div>");
        }

        h.append("<table><thead><tr><th style='width:22px'>#</th><th style='width:64px'>Date</th>")
                .append("<th>").append(allProjects ? "Project / source / details" : "Source / details").append("</th>")
                .append("<th style='width:74px'>Method</th><th class='num'>Credit</th>")
                .append("<th class='num'>Running balance</th></tr></thead><tbody>")
                .append(rows);
        // The closing row repeats the final running balance in both numeric columns; an empty list
        // instead gets one placeholder row spanning all six header columns.
        if (!all.isEmpty()) {
            h.append("<tr class='total'><td></td><td></td><td colspan='2'>Closing balance · ")
                    .append(all.size()).append(" entries</td>")
                    .append("<td class='num ").append(running < 0 ? "neg" : "pos").append("'>")
                    .append(running < 0 ? "− " : "").append(PrintPage.rs(running)).append("</td>")
                    .append("<td class='num'>").append(PrintPage.rs(running)).append("</td></tr>");
        } else {
            h.append("<tr><td colspan='6' class='muted' style='text-align:center;padding:16px'>No credit entries recorded.</td></tr>");
        }
        h.append("</tbody></table>");
        // The footer names the signed-in user from prefs alongside the scope.
        h.append(PrintPage.close(this, "Prepared by — " + prefs.getUserName(),
                "Credit statement · " + scope));
        return h.toString();
    }

    /**
     * Builds the service from prefs on every call, so each request uses whatever RetrofitClient
     * derives from the current preferences.
     */
    private ApiService api() {
        return RetrofitClient.getApiService(prefs);
    }

    private void loadProjects() {
        api().getProjects().enqueue(new Callback<Models.ProjectResponse>() {
            @Override
            public void onResponse(Call<Models.ProjectResponse> call, Response<Models.ProjectResponse> response) {
                // projectsList is replaced only when data is present; otherwise the previous list
                // stays, which on the first load is empty.
                if (response.body() != null && response.body().data != null) {
                    projectsList = response.body().data;
                } else {
                    toast(errorMessage(response, "Could not load projects."));
                }
            }
            @Override
            public void onFailure(Call<Models.ProjectResponse> call, Throwable t) { toast("Network error: " + t.getMessage()); }
        });
    }

    private void loadPayments() {
        // The refresh indicator is switched off in both callbacks, so it never stays spinning
        // after a reply or a network error.
        swipeRefresh.setRefreshing(true);
        api().getClientPayments(focusId()).enqueue(new Callback<Models.ClientPaymentsResponse>() {
            @Override
            public void onResponse(Call<Models.ClientPaymentsResponse> call, Response<Models.ClientPaymentsResponse> response) {
                swipeRefresh.setRefreshing(false);
                Models.ClientPaymentsResponse body = response.body();
                // On a failed reply the previously shown list and totals stay on screen unchanged.
                if (body == null || !body.success) {
                    toast(errorMessage(response, "Could not load client payments."));
                    return;
                }
                paymentsList.clear();
                if (body.data != null && body.data.data != null) paymentsList.addAll(body.data.data);
                adapter.setList(paymentsList);
                // The total comes from the server, not from summing the loaded rows; "%,.0f"
                // rounds and groups, e.g. 125000.4 becomes "PKR 125,000".
                tvTotalReceived.setText("PKR " + String.format(Locale.US, "%,.0f", body.totalReceived));
                // When the response is paged, its total counts every matching receipt, which can
                // exceed the rows actually loaded.
                int shown = body.data != null ? body.data.total : paymentsList.size();
                tvPaymentsCount.setText(shown + " receipts recorded");
                tvEmpty.setVisibility(paymentsList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<Models.ClientPaymentsResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                toast("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Needs manage permission, and the receipt's own canEdit must not be false; a missing canEdit
     * counts as allowed.
     */
    private boolean editable(Models.ClientPayment p) {
        return prefs.canManageCredit() && (p.canEdit == null || p.canEdit);
    }

    @Override
    public void onPaymentClick(Models.ClientPayment payment) {
        // Actions are matched later by label prefix, so a renamed label must keep its "Print" or
        // "Edit" start; anything else falls through to delete.
        java.util.List<String> ops = new java.util.ArrayList<>();
        ops.add("Print voucher");
        if (editable(payment)) { ops.add("Edit receipt"); ops.add("Delete receipt"); }
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Receipt — PKR " + String.format(java.util.Locale.US, "%,.0f", payment.amount))
                .setItems(ops.toArray(new String[0]), (d, which) -> {
                    String op = ops.get(which);
                    if (op.startsWith("Print")) {
                        Vouchers.print(this, "credit", payment.id);
                    } else if (op.startsWith("Edit")) {
                        showPaymentDialog(payment);
                    } else {
                        // Delete goes through onPaymentLongClick so that its permission check and
                        // confirmation are reused.
                        onPaymentLongClick(payment);
                    }
                }).show();
        // For a locked receipt the reason is toasted while the print-only menu is shown.
        if (!editable(payment) && payment.lockedReason != null) toast(payment.lockedReason);
    }

    @Override
    public void onPaymentLongClick(Models.ClientPayment payment) {
        if (!editable(payment)) {
            toast(payment.lockedReason != null ? payment.lockedReason
                    : "You don't have permission to delete credits.");
            return;
        }
        // The delete request is sent only after confirmation; simpleCallback reloads the list when
        // it succeeds.
        FormDialog.confirm(this, "Delete Payment",
                "Delete receipt of PKR " + String.format(Locale.US, "%,.0f", payment.amount) + "? "
                        + "The mirrored Credit transaction will be removed too.", "Delete", () ->
                api().deleteClientPayment(payment.id).enqueue(simpleCallback("Payment deleted.")));
    }

    private void showPaymentDialog(Models.ClientPayment payment) {
        if (projectsList.isEmpty()) { toast("No projects available — create a project first."); return; }
        LinearLayout f = FormDialog.form(this);

        // Closed (completed) projects are excluded from new receipts — their
        // books are closed — but an existing receipt may still save against
        // its own project.
        List<Models.Project> eligible = new ArrayList<>();
        for (Models.Project p : projectsList) {
            // Closed projects are skipped unless they are the project of the receipt being edited;
            // e.g. editing a receipt on closed project 4 still lists project 4, but a new receipt
            // does not.
            if (p.booksClosed && (payment == null || payment.projectId != p.id)) continue;
            eligible.add(p);
        }
        if (eligible.isEmpty()) { toast("Every project is completed — its books are closed."); return; }

        List<String> projLabels = new ArrayList<>();
        int projSel = 0;
        // Editing preselects the receipt's project, and a new receipt preselects the focused
        // project; -1 matches no id, so the first eligible project stays selected.
        int preselect = payment != null ? payment.projectId
                : (focusId() != null ? focusId() : -1);
        for (int i = 0; i < eligible.size(); i++) {
            Models.Project p = eligible.get(i);
            projLabels.add("#" + p.id + " · " + p.name);
            if (p.id == preselect) projSel = i;
        }
        Spinner sProject = FormDialog.field(f, "Project", projLabels, projSel);
        // Shows the magnitude with two decimals, e.g. -1500 becomes "1500.00"; the save check
        // later rejects anything not above zero.
        EditText etAmount = FormDialog.numberField(f, "Amount (PKR)", "0",
                payment != null ? String.format(Locale.US, "%.2f", Math.abs(payment.amount)) : "");
        EditText etDate = FormDialog.field(f, "Payment Date", "YYYY-MM-DD",
                payment != null ? payment.paymentDate : today());
        // A null or unrecognised stored method preselects the first entry.
        Spinner sMethod = FormDialog.field(f, "Payment Method", PAYMENT_METHODS,
                methodIndex(payment != null ? payment.paymentMethod : null));
        EditText etDesc = FormDialog.multilineField(f, "Description (optional)", "Receipt remarks",
                payment != null ? payment.description : "");

        FormDialog.show(this, payment == null ? "Record Client Payment" : "Edit Client Payment", f,
                payment == null ? "Record" : "Save", () -> {
                    // Guards against a spinner position that falls outside the eligible list
                    // before indexing into it.
                    if (sProject.getSelectedItemPosition() >= eligible.size()) {
                        toast("Pick a project."); return false; }
                    // Rejects an empty, non-numeric, zero or negative amount; returning false
                    // means no request was sent.
                    if (FormDialog.isEmpty(etAmount) || FormDialog.numberOrNull(etAmount) == null
                            || FormDialog.numberOr(etAmount, 0) <= 0) {
                        toast("Enter a valid amount."); return false; }
                    if (FormDialog.isEmpty(etDate)) { toast("Payment date is required."); return false; }
                    // The investor id is carried over only when editing, so new receipts are sent
                    // with none.
                    Models.ClientPaymentRequest req = new Models.ClientPaymentRequest(
                            eligible.get(sProject.getSelectedItemPosition()).id,
                            payment != null ? payment.investorId : null,
                            FormDialog.numberOr(etAmount, 0), FormDialog.text(etDate),
                            FormDialog.spinnerValue(sMethod), FormDialog.optional(etDesc));
                    // On success this shows the server's message when it sends one, then reloads
                    // the list so totals and rows reflect the save.
                    Callback<Models.CommonResponse> cb = new Callback<Models.CommonResponse>() {
                        @Override
                        public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                            Models.CommonResponse body = response.body();
                            if (body != null && body.success) {
                                toast(body.message != null ? body.message : "Saved.");
                                loadPayments();
                            } else {
                                toast(errorMessage(response, "Could not save payment."));
                            }
                        }
                        @Override
                        public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                            toast("Network error: " + t.getMessage());
                        }
                    };
                    // A null payment means create; otherwise the same request updates that receipt
                    // by id.
                    if (payment == null) api().createClientPayment(req).enqueue(cb);
                    else api().updateClientPayment(payment.id, req).enqueue(cb);
                    return true;
                });
    }

    /**
     * Used by delete, and reloads the list after any success so removed rows disappear.
     */
    private Callback<Models.CommonResponse> simpleCallback(String successMessage) {
        return new Callback<Models.CommonResponse>() {
            @Override
            public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                Models.CommonResponse body = response.body();
                if (body != null && body.success) {
                    toast(successMessage);
                    loadPayments();
                } else {
                    toast(errorMessage(response, "Request failed."));
                }
            }
            @Override
            public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        };
    }

    private int methodIndex(String method) {
        if (method == null) return 0;
        // indexOf returns -1 for an unknown method, which the max turns into 0.
        return Math.max(0, PAYMENT_METHODS.indexOf(method));
    }

    private String today() {
        // Locale.US keeps the digits in the same yyyy-MM-dd form as the date field's hint.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Server's error message when present, else the fallback with the HTTP code. */
    public static String errorMessage(Response<?> response, String fallback) {
        try {
            if (response.errorBody() != null) {
                Models.GenericResponse e = new com.google.gson.Gson()
                        .fromJson(response.errorBody().string(), Models.GenericResponse.class);
                if (e != null && e.message != null && !e.message.isEmpty()) return e.message;
            }
        } catch (Exception ignored) { }
        // Covers replies that succeed at the HTTP level but carry success false, where the message
        // sits in the normal body.
        if (response.body() instanceof Models.CommonResponse && ((Models.CommonResponse) response.body()).message != null) {
            return ((Models.CommonResponse) response.body()).message;
        }
        return fallback + " (HTTP " + response.code() + ")";
    }
}
