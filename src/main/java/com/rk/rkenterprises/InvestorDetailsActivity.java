/*
 * Shows one investor's account, fetched by the id passed in the launching intent, and lets
 * permitted users change it through dialogs. onCreate checks the view permission, wires the views
 * and hides the manage buttons for users without that right. Then load fetches the investor, and
 * bind fills the header, balances, project rows and step rows from the response kept in data.
 * Every dialog reads data, so each one returns early, and the print toasts, until the first load
 * succeeds. Each change goes through call, which toasts the server's message and then reloads, or
 * closes the page after the investor itself is deleted.
 */
package com.rk.rkenterprises;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.CsvExportHelper;
import com.rk.rkenterprises.util.FormDialog;
import com.rk.rkenterprises.util.PrintPage;
import com.rk.rkenterprises.util.Vouchers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
 * The investor journey page: the profile, the money balances, the projects they are
 * assigned to, and the statement of every step of their account. Actions cover
 * receiving money, investing it, taking capital back, paying the investor, setting equity,
 * and (where allowed) deleting an account entry.
 */
public class InvestorDetailsActivity extends AppCompatActivity {

    /**
     * Labels for the Method spinner on receive and pay-out; the chosen label is read back with
     * FormDialog.spinnerValue into the request's paymentMethod.
     */
    private static final List<String> METHODS =
            Arrays.asList("Cash", "Bank Transfer", "Cheque", "Other");
    /**
     * Read from the extra_investor_id extra and 0 when that extra is missing; every API call here
     * uses it as given.
     */
    private int investorId;
    /**
     * Null until the first successful load, replaced by each later successful load; a failed
     * reload leaves the previous response in place.
     */
    private Models.InvestorShowResponse data;
    private ProgressBar pbLoading;

    private TextView tvAvatar, tvName, tvPhone, tvStatus, tvCnic, tvEmail, tvAddress;
    private TextView tvTotal, tvNetProfit, tvWaiting, tvInProjects, tvNoProjects, tvNoSteps;
    /**
     * Both lists use the same row adapter; each Row carries its source object in tag, which the
     * click and long-press handlers cast back.
     */
    private RowsAdapter projectsAdapter, stepsAdapter;
    /**
     * Also feeds api(), which builds the service from these preferences on every request.
     */
    private PreferencesManager prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_investor_details);

        prefs = new PreferencesManager(this);
        // Checked before anything else is wired; on refusal the activity finishes and returns, so
        // no views, adapters or requests are set up.
        if (!prefs.canViewInvestors()) {
            Toast.makeText(this, "You don't have permission to view investors.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        investorId = getIntent().getIntExtra("extra_investor_id", 0);

        Toolbar toolbar = findViewById(R.id.toolbar_investor_details);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // This title is shown only until bind replaces it with the loaded name.
            String name = getIntent().getStringExtra("extra_investor_name");
            getSupportActionBar().setTitle(name != null ? name : "Investor journey");
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        tvAvatar = findViewById(R.id.tv_det_avatar);
        tvName = findViewById(R.id.tv_det_name);
        tvPhone = findViewById(R.id.tv_det_phone);
        tvStatus = findViewById(R.id.tv_det_status);
        tvCnic = findViewById(R.id.tv_det_cnic);
        tvEmail = findViewById(R.id.tv_det_email);
        tvAddress = findViewById(R.id.tv_det_address);
        tvTotal = findViewById(R.id.tv_det_total_invested);
        tvNetProfit = findViewById(R.id.tv_det_projected_profit);
        tvWaiting = findViewById(R.id.tv_det_total_credited);
        tvInProjects = findViewById(R.id.tv_det_active_projects);
        tvNoProjects = findViewById(R.id.tv_no_projects);
        tvNoSteps = findViewById(R.id.tv_no_transactions);
        pbLoading = findViewById(R.id.pb_investor_details);
        // The payouts list is not used in the journey view.
        findViewById(R.id.rv_investor_payouts).setVisibility(View.GONE);
        findViewById(R.id.tv_no_payouts).setVisibility(View.GONE);

        RecyclerView rvProjects = findViewById(R.id.rv_investor_projects);
        rvProjects.setLayoutManager(new LinearLayoutManager(this));
        projectsAdapter = new RowsAdapter(this);
        rvProjects.setAdapter(projectsAdapter);

        RecyclerView rvSteps = findViewById(R.id.rv_investor_transactions);
        rvSteps.setLayoutManager(new LinearLayoutManager(this));
        stepsAdapter = new RowsAdapter(this);
        rvSteps.setAdapter(stepsAdapter);
        // A long press may offer to delete the entry behind a step; a tap prints its voucher when
        // the step carries an id and does nothing otherwise.
        stepsAdapter.setOnRowLongPress(this::onStepLongPress);
        stepsAdapter.setOnRowClick(row -> {
            Models.InvestorStep step = (Models.InvestorStep) row.tag;
            if (step.id != null) Vouchers.print(this, "investor", step.id);
        });

        findViewById(R.id.btn_share_whatsapp).setOnClickListener(v -> shareViaWhatsapp());
        findViewById(R.id.btn_print_statement).setOnClickListener(v -> printStatement());

        View btnDeposit = findViewById(R.id.btn_capital_deposit);
        View btnWithdraw = findViewById(R.id.btn_capital_withdraw);
        View btnMoveMoney = findViewById(R.id.btn_capital_payout);
        View btnAssign = findViewById(R.id.btn_assign_project);
        // The withdraw button opens the PAY_OUT move, which pays the investor from money waiting
        // with the company.
        btnDeposit.setOnClickListener(v -> showMoneyDialog(Move.RECEIVE));
        btnWithdraw.setOnClickListener(v -> showMoneyDialog(Move.PAY_OUT));
        // The chooser maps item 0 to INVEST and item 1 to TAKE_BACK.
        btnMoveMoney.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Move money")
                .setItems(new String[]{"Invest in a project", "Take capital back from a project"},
                        (dlg, which) -> showMoneyDialog(which == 0 ? Move.INVEST : Move.TAKE_BACK))
                .show());
        btnAssign.setOnClickListener(v -> showEquityDialog());
        // The four money and equity buttons share one visibility, so users without the manage
        // right see the balances but none of these actions.
        int manage = prefs.canManageInvestors() ? View.VISIBLE : View.GONE;
        btnDeposit.setVisibility(manage);
        btnWithdraw.setVisibility(manage);
        btnMoveMoney.setVisibility(manage);
        btnAssign.setVisibility(manage);

        load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_investor_details, menu);
        // Edit needs the manage right; delete is shown only to admins.
        menu.findItem(R.id.action_edit_investor).setVisible(prefs.canManageInvestors());
        menu.findItem(R.id.action_delete_investor).setVisible(prefs.isAdmin());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_export_statement) {
            // The export request is handed to CsvExportHelper unsent, with investor_statement as
            // the file name base.
            CsvExportHelper.exportCsv(api().exportInvestorStatement(investorId),
                    this, "investor_statement", null);
            return true;
        }
        if (id == R.id.action_edit_investor) {
            showEditDialog();
            return true;
        }
        if (id == R.id.action_delete_investor) {
            // On confirm the delete goes through call, which closes this page only when the
            // request is a DELETE on an investors path ending in a number.
            FormDialog.confirm(this, "Delete investor", "Delete this investor? An investor with "
                            + "account history cannot be deleted; mark them Inactive instead.",
                    "Delete", () -> call(api().deleteInvestor(investorId), true));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the service anew on each use from prefs.
     */
    private ApiService api() {
        return RetrofitClient.getApiService(prefs);
    }

    // ------------------------------------------------------------------
    // Load
    // ------------------------------------------------------------------
    private void load() {
        // The progress bar stays up until one of the two callbacks hides it.
        pbLoading.setVisibility(View.VISIBLE);
        api().getInvestor(investorId).enqueue(new Callback<Models.InvestorShowResponse>() {
            @Override
            public void onResponse(Call<Models.InvestorShowResponse> call,
                                   Response<Models.InvestorShowResponse> response) {
                pbLoading.setVisibility(View.GONE);
                // A 2xx reply still counts as a failure when the body is missing or its success
                // flag is false; the message comes from ClientPaymentsActivity.errorMessage with a
                // fallback text.
                if (!response.isSuccessful() || response.body() == null || !response.body().success) {
                    toast(ClientPaymentsActivity.errorMessage(response, "Could not load the investor."));
                    return;
                }
                data = response.body();
                bind();
            }

            @Override
            public void onFailure(Call<Models.InvestorShowResponse> call, Throwable t) {
                // Only the progress bar is reset; any earlier data stays on screen.
                pbLoading.setVisibility(View.GONE);
                toast("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Expects data.investor and data.summary to be present. Redraws everything from data on each
     * load, giving the adapters fresh row lists each time.
     */
    private void bind() {
        Models.InvestorDto inv = data.investor;
        Models.InvestorSummary s = data.summary;
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(inv.name);

        // The avatar is the first letter upper-cased, e.g. "amina" gives "A", and "?" for a null
        // or empty name.
        tvAvatar.setText(inv.name != null && !inv.name.isEmpty()
                ? inv.name.substring(0, 1).toUpperCase(Locale.US) : "?");
        tvName.setText(inv.name);
        tvPhone.setText(inv.phone != null ? inv.phone : "No phone");
        tvStatus.setText(inv.status != null ? inv.status.toUpperCase(Locale.US) : "");
        setOptional(tvCnic, inv.cnic != null ? "CNIC: " + inv.cnic : null);
        setOptional(tvEmail, inv.email);
        // Address and the since-line go through join, so with no address the line shows only the
        // since-text, and with neither setOptional hides the view.
        String since = s.since != null
                ? "With the company since " + s.since + " (" + s.years + " years)" : null;
        setOptional(tvAddress, join(" · ", inv.address, since));

        // --- balances ------------------------------------------------------
        tvTotal.setText(rs(s.total));
        tvNetProfit.setText(rs(s.netProfit) +
                (s.returnPct != null ? "  (" + s.returnPct + "%)" : ""));
        // Zero counts as profit and is shown green.
        tvNetProfit.setTextColor(getColor(s.netProfit >= 0 ? R.color.inflow_green : R.color.outflow_red));
        tvWaiting.setText(rs(s.available));
        tvInProjects.setText(rs(s.invested));

        // --- projects ------------------------------------------------------
        List<RowsAdapter.Row> projectRows = new ArrayList<>();
        if (data.projects != null) {
            for (Models.InvestorJourneyRow p : data.projects) {
                // A missing start prints as a dash and a missing end as "now"; months always print
                // with one decimal, e.g. 6.0 gives "6.0 months".
                String period = (p.start != null ? p.start : "—") + " → "
                        + (p.end != null ? p.end : "now") + " · "
                        + String.format(Locale.US, "%.1f", p.months) + " months";
                String title = p.project + "  ·  " + pct(p.share);
                String detail = "Capital " + rs(p.capital) + "\n" + period;
                // The profit figure shows only for a settled project with a known profit;
                // otherwise "At sale" appears in the secondary colour. A loss of -25000 shows as
                // "− Rs 25,000" in red, the sign carried by the prefix because rs gets the
                // absolute value.
                String amount = p.settled && p.profit != null
                        ? (p.profit >= 0 ? "+ " : "− ") + rs(Math.abs(p.profit)) : "At sale";
                int amountColor = p.settled && p.profit != null
                        ? (p.profit >= 0 ? R.color.inflow_green : R.color.outflow_red)
                        : R.color.text_secondary;
                // A settled project with no returned figure shows "back Rs 0".
                String sub = p.settled
                        ? "Settled · back " + rs(p.returned != null ? p.returned : 0) : "Running";
                projectRows.add(new RowsAdapter.Row(title, detail, amount, amountColor, sub, p));
            }
        }
        projectsAdapter.setRows(projectRows);
        tvNoProjects.setVisibility(projectRows.isEmpty() ? View.VISIBLE : View.GONE);

        // --- the step-by-step account statement -----------------------------
        List<RowsAdapter.Row> stepRows = new ArrayList<>();
        // Newest step first.
        if (data.steps != null) {
            // The server list is read backwards so the newest step is first on screen; the printed
            // statement keeps the server order.
            for (int i = data.steps.size() - 1; i >= 0; i--) {
                Models.InvestorStep st = data.steps.get(i);
                // The share in brackets appears only when the step also names a project.
                String title = st.step + (st.project != null ? " — " + st.project : "")
                        + (st.share != null && st.project != null ? " (" + pct(st.share) + ")" : "");
                String detail = join("\n",
                        st.date + (TextUtils.isEmpty(st.details) ? "" : " · " + st.details),
                        "With company " + rs(st.withCompany) + " · In projects " + rs(st.inProjects));
                String amount;
                int color;
                // Money in wins when both in and out are positive; a step with neither is shown as
                // a move between the company balance and projects.
                if (st.moneyIn > 0) { amount = "+ " + rs(st.moneyIn); color = R.color.inflow_green; }
                else if (st.moneyOut > 0) { amount = "− " + rs(st.moneyOut); color = R.color.outflow_red; }
                else { amount = "↔ moved"; color = R.color.text_secondary; }
                // The running total after the step goes into the sub-line.
                stepRows.add(new RowsAdapter.Row(title, detail, amount, color,
                        "Total " + rs(st.total), st));
            }
        }
        stepsAdapter.setRows(stepRows);
        tvNoSteps.setVisibility(stepRows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Long press on a step: offers to delete its entry where the server allows it. */
    private void onStepLongPress(RowsAdapter.Row row) {
        Models.InvestorStep st = (Models.InvestorStep) row.tag;
        // When deletion is not allowed or the step has no entry id, only a settlement step
        // explains why; any other step ignores the long press silently.
        if (data == null || !data.canDeleteEntries || st.entryId == null) {
            if (st.settlement) toast("Entries of a project settlement cannot be deleted.");
            return;
        }
        // row.value is the amount text built in bind, so the prompt names both the step and its
        // amount.
        FormDialog.confirm(this, "Delete entry",
                "Delete \"" + st.step + "\" of " + row.value + "? Use this only to undo a "
                        + "mistake. Entries made together from one credit are removed together.",
                "Delete", () -> call(api().deleteInvestorEntry(st.entryId), true));
    }

    // ------------------------------------------------------------------
    // Move money: take it from the investor, invest it, take capital back, pay the investor
    // ------------------------------------------------------------------
    enum Move { RECEIVE, INVEST, TAKE_BACK, PAY_OUT }

    /**
     * Builds one form for all four moves and picks the fields per move. TAKE_BACK lists running
     * projects where this investor still has capital, RECEIVE and INVEST list data.openProjects,
     * and PAY_OUT lists none, so it gets no project spinner.
     */
    private void showMoneyDialog(final Move move) {
        if (data == null) return;
        LinearLayout form = FormDialog.form(this);

        List<Models.Project> projectChoices = new ArrayList<>();
        List<String> projectLabels = new ArrayList<>();
        if (move == Move.TAKE_BACK) {
            // Only projects where this investor still has capital standing.
            if (data.projects != null) for (Models.InvestorJourneyRow p : data.projects) {
                if (!p.settled && p.projectId != null && p.capital > 0) {
                    Models.Project row = new Models.Project();
                    row.id = p.projectId;
                    row.name = p.project;
                    projectChoices.add(row);
                    projectLabels.add(p.project + " · " + rs(p.capital));
                }
            }
        } else if (move != Move.PAY_OUT && data.openProjects != null) {
            projectChoices.addAll(data.openProjects);
            for (Models.Project p : projectChoices) projectLabels.add(p.name);
        }
        // Putting the company entry at position 0 shifts every project label one place against
        // projectChoices, which companyOffset undoes.
        if (move == Move.RECEIVE) projectLabels.add(0, "Keep with the company (waiting in their account)");
        // RECEIVE never stops here because it always has the company entry; INVEST and TAKE_BACK
        // cannot go on without a project.
        if ((move == Move.INVEST || move == Move.TAKE_BACK) && projectChoices.isEmpty()) {
            toast(move == Move.INVEST ? "No open company project to invest in."
                    : "This investor has no money in a running project.");
            return;
        }

        // True for the two moves that buy a share in a project; these get the share field and the
        // byCost flag.
        final boolean assigning = move == Move.RECEIVE || move == Move.INVEST;
        // On receive, the first spinner entry means: keep with the company.
        final int companyOffset = move == Move.RECEIVE ? 1 : 0;
        // Null exactly when there are no labels, which happens only on PAY_OUT; later code checks
        // for null before reading it.
        Spinner spProject = projectLabels.isEmpty() ? null
                : FormDialog.field(form,
                move == Move.RECEIVE ? "Put it into (optional)" : "Project", projectLabels, 0);
        EditText etAmount = FormDialog.numberField(form, "Amount (PKR)",
                move == Move.PAY_OUT || move == Move.INVEST
                        ? "Waiting with company: " + rs(data.summary.available) : "0", "");
        if (move == Move.PAY_OUT || move == Move.INVEST) {
            // Shortcut that fills in everything waiting with the company.
            MaterialButton payAll = new MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            payAll.setText((move == Move.PAY_OUT ? "Pay full amount · "
                    : "Invest all waiting · ") + rs(data.summary.available));
            payAll.setAllCaps(false);
            // Floors the waiting balance so the filled amount never exceeds it, e.g. 15000.75
            // gives "15000".
            payAll.setOnClickListener(v -> etAmount.setText(String.format(Locale.US, "%.0f",
                    Math.floor(data.summary.available))));
            form.addView(payAll);
        }
        // Buying by share % is an investment decision; giving money back is always a PKR amount.
        EditText etShare = assigning
                ? FormDialog.numberField(form, "Or the share % to buy", "Works out the amount", "") : null;
        // Breakdown for the picked project: the owners now and what the amount buys.
        android.widget.TextView tvCalc = new android.widget.TextView(this);
        tvCalc.setTextSize(12.5f);
        tvCalc.setLineSpacing(0, 1.25f);
        tvCalc.setTextColor(getColor(R.color.text_primary));
        tvCalc.setBackgroundResource(R.drawable.bg_section_soft);
        int calcPad = FormDialog.dp(this, 12);
        tvCalc.setPadding(calcPad, calcPad, calcPad, calcPad);
        tvCalc.setVisibility(View.GONE);
        android.widget.LinearLayout.LayoutParams calcLp =
                new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        calcLp.topMargin = FormDialog.dp(this, 10);
        form.addView(tvCalc, calcLp);
        EditText etDate = FormDialog.dateField(form, "Date", today());
        Spinner spMethod = move == Move.RECEIVE || move == Move.PAY_OUT
                ? FormDialog.field(form, "Method", METHODS, 0) : null;
        EditText etRef = move == Move.RECEIVE || move == Move.PAY_OUT
                ? FormDialog.field(form, "Reference (optional)", "Cheque / transfer no.", "") : null;
        EditText etNotes = FormDialog.multilineField(form, "Notes (optional)", "", "");

        // A single-element array so the lambdas can change it. It is set while the share watcher
        // writes the amount, so refresh does not overwrite the share being typed.
        final boolean[] syncing = {false};
        // Runs on every amount change, on project change and once at start. It shows the share
        // field, and the view just before it in the form, only once a project is picked. It draws
        // the breakdown only when that project has a cost and, unless the share field has focus,
        // writes back the share the amount buys.
        final Runnable refresh = () -> {
            Models.Project pick = assigning && spProject != null
                    ? pick(projectChoices, spProject.getSelectedItemPosition() - companyOffset) : null;
            if (etShare != null) {
                // The share box and its label only show once a project is picked.
                View lbl = form.indexOfChild(etShare) > 0
                        ? form.getChildAt(form.indexOfChild(etShare) - 1) : null;
                etShare.setVisibility(pick != null ? View.VISIBLE : View.GONE);
                if (lbl != null) lbl.setVisibility(pick != null ? View.VISIBLE : View.GONE);
            }
            if (pick == null || pick.cost == null) {
                tvCalc.setVisibility(View.GONE);
                return;
            }
            tvCalc.setVisibility(View.VISIBLE);
            double amount = FormDialog.numberOr(etAmount, 0);
            // Only an investment is capped by the money waiting with the company.
            boolean capped = move == Move.INVEST;
            tvCalc.setText(calcText(pick, amount, capped));
            if (etShare != null && !syncing[0] && !etShare.hasFocus()) {
                double share = 0;
                // Example: amount 150000, maxAmount 500000, unpaid 50000 and cost 1000000 give
                // eligible 100000 and a share of 10.00%; the share stays 0 when cost is zero.
                if (pick.cost > 0) {
                    // What is left after paying for the share already held buys the new share.
                    double eligible = Math.min(amount, nz(pick.maxAmount)) - nz(pick.unpaid);
                    share = Math.max(0, eligible) / pick.cost * 100.0;
                }
                // An amount of zero clears the share field instead of showing 0.00.
                etShare.setText(amount > 0 ? String.format(Locale.US, "%.2f", share) : "");
            }
        };
        etAmount.addTextChangedListener(new SimpleWatcher(refresh));
        if (etShare != null) {
            // Acts only while the share field has focus, so text written into it by refresh does
            // not loop back into the amount.
            etShare.addTextChangedListener(new SimpleWatcher(() -> {
                if (!etShare.hasFocus()) return;
                Models.Project pick = spProject == null ? null
                        : pick(projectChoices, spProject.getSelectedItemPosition() - companyOffset);
                if (pick == null || pick.cost == null || pick.cost <= 0) return;
                double share = FormDialog.numberOr(etShare, 0);
                syncing[0] = true;
                // The inverse of refresh: amount = cost × share / 100 + unpaid, in whole rupees.
                // With cost 1000000, share 10 and unpaid 50000 this writes 150000, which refresh
                // turns back into 10.00%.
                etAmount.setText(share > 0 ? String.format(Locale.US, "%.0f",
                        pick.cost * share / 100.0 + nz(pick.unpaid)) : "");
                syncing[0] = false;
            }));
        }
        if (spProject != null) spProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { refresh.run(); }
            public void onNothingSelected(AdapterView<?> p) { }
        });
        // The first run sets the share field's visibility and the breakdown for the first spinner
        // position before the dialog is shown.
        refresh.run();

        String title = move == Move.RECEIVE ? "Receive money"
                : move == Move.INVEST ? "Invest in a project"
                : move == Move.TAKE_BACK ? "Take capital back" : "Pay the investor";
        // Returns false after a validation toast and true once the request is sent; the result
        // arrives later through call.
        FormDialog.show(this, title, form, "Save", () -> {
            double amount = FormDialog.numberOr(etAmount, 0);
            // Anything below 1 rupee, including the 0 default of numberOr, is refused.
            if (amount < 1) { toast("Enter an amount."); return false; }
            if (move == Move.PAY_OUT || move == Move.INVEST) {
                // Allows half a rupee over the waiting balance, e.g. 10000 is accepted when 9999.6
                // is waiting.
                if (amount > data.summary.available + 0.5) {
                    toast("Only " + rs(data.summary.available) + " is waiting with the company.");
                    return false;
                }
            }
            Models.InvestorMoneyRequest req = new Models.InvestorMoneyRequest();
            req.amount = amount;
            req.date = FormDialog.text(etDate);
            req.notes = FormDialog.optional(etNotes);
            if (spMethod != null) req.paymentMethod = FormDialog.spinnerValue(spMethod);
            if (etRef != null) req.referenceNo = FormDialog.optional(etRef);
            if (spProject != null) {
                Models.Project pick = pick(projectChoices, spProject.getSelectedItemPosition() - companyOffset);
                // On RECEIVE with the company entry selected, pick is null and projectId stays
                // unset.
                if (pick != null) req.projectId = pick.id;
            }
            // byCost is set only when a share-buying move names a project.
            if (assigning && req.projectId != null) {
                // The share is worked out from the project's cost.
                req.byCost = true;
            }
            switch (move) {
                case RECEIVE: call(api().investorReceive(investorId, req), true); break;
                case INVEST: call(api().investorInvest(investorId, req), true); break;
                case TAKE_BACK: call(api().investorTakeBack(investorId, req), true); break;
                case PAY_OUT: call(api().investorPayOut(investorId, req), true); break;
            }
            return true;
        });
    }

    /** Live breakdown while money moves: what pays for what already held, and the owners now. */
    private String calcText(Models.Project p, double amount, boolean capped) {
        StringBuilder b = new StringBuilder();
        b.append("Project cost: ").append(rs(nz(p.cost))).append("\nOwners now:");
        if (p.owners == null || p.owners.isEmpty()) b.append(" no investors yet");
        else for (Models.RoomOwner o : p.owners)
            b.append("\n  • ").append(o.name).append(o.me ? " (this investor)" : "")
                    .append(" — ").append(pct(o.share));
        b.append("\n  • Company (open to buy) — ").append(pct(nz(p.free)));
        if (nz(p.cost) <= 0) {
            b.append("\n\nThis project has no budget yet, so a share cannot be worked out.");
            return b.toString();
        }
        if (nz(p.maxAmount) < 1) {
            b.append("\n\nNo share left to buy: the investors already own ")
                    .append(pct(nz(p.others) + nz(p.mine))).append(".");
            return b.toString();
        }
        if (nz(p.unpaid) > 0)
            b.append("\n\nStill to pay for the ").append(pct(nz(p.mine)))
                    .append(" already held: ").append(rs(nz(p.unpaid)));
        b.append("\nMost that can go in: ").append(rs(nz(p.maxAmount)));
        if (amount > 0) {
            // Example: cost 1000000, maxAmount 300000, unpaid 50000 and amount 400000 give
            // accepted 300000. Of that, 50000 pays for the share held and 250000 buys 25%, and the
            // other 100000 is reported as staying with the company.
            double accepted = Math.min(amount, nz(p.maxAmount));
            double newShare = Math.max(0, accepted - nz(p.unpaid)) / p.cost * 100.0;
            b.append("\n\nGoes into the project: ").append(rs(accepted));
            if (nz(p.unpaid) > 0)
                b.append("\nPays for the share already held: ").append(rs(Math.min(accepted, nz(p.unpaid))));
            b.append("\nNew share bought: + ").append(pct(newShare));
            if (nz(p.mine) > 0) b.append("\nShare already held: ").append(pct(nz(p.mine)));
            b.append("\nShare after this: ").append(pct(nz(p.mine) + newShare));
            if (amount > accepted)
                b.append("\n\n").append(rs(amount - accepted))
                        .append(" is more than the company's part; it stays waiting with the company.");
            // Only for INVEST: a warning in the breakdown that matches the check made on save.
            if (capped && amount > data.summary.available + 0.5)
                b.append("\n\nOnly ").append(rs(data.summary.available))
                        .append(" is waiting with the company.");
        }
        return b.toString();
    }

    /**
     * Any index outside the list, including -1 from the company entry, yields null.
     */
    private static Models.Project pick(List<Models.Project> choices, int index) {
        return index >= 0 && index < choices.size() ? choices.get(index) : null;
    }

    /**
     * Treats a missing server number as zero.
     */
    private static double nz(Double v) { return v == null ? 0 : v; }

    /**
     * The names list is built in the order of data.openProjects, so the spinner position indexes
     * that list directly on save.
     */
    private void showEquityDialog() {
        if (data == null || data.openProjects == null || data.openProjects.isEmpty()) {
            toast("No open company project.");
            return;
        }
        LinearLayout form = FormDialog.form(this);
        List<String> names = new ArrayList<>();
        for (Models.Project p : data.openProjects) names.add(p.name);
        Spinner spProject = FormDialog.field(form, "Company project", names, 0);
        EditText etEquity = FormDialog.numberField(form, "Equity %", "e.g. 25", "");

        FormDialog.show(this, "Set equity", form, "Save", () -> {
            Double equity = FormDialog.numberOrNull(etEquity);
            // Accepts 0 to 100 inclusive; a null from numberOrNull is refused too.
            if (equity == null || equity < 0 || equity > 100) {
                toast("Enter a share between 0 and 100.");
                return false;
            }
            Models.Project picked = data.openProjects.get(spProject.getSelectedItemPosition());
            call(api().investorSetEquity(investorId,
                    new Models.AssignEquityRequest(picked.id, equity)), true);
            return true;
        });
    }

    // ------------------------------------------------------------------
    // Investor edit / delete
    // ------------------------------------------------------------------
    private void showEditDialog() {
        // Prefills every field from the loaded investor; notes cannot be edited here and are sent
        // back unchanged.
        if (data == null) return;
        Models.InvestorDto inv = data.investor;
        LinearLayout form = FormDialog.form(this);
        EditText etName = FormDialog.field(form, "Name", "", inv.name);
        EditText etPhone = FormDialog.field(form, "Phone", "", inv.phone);
        EditText etCnic = FormDialog.field(form, "CNIC", "", inv.cnic);
        EditText etEmail = FormDialog.field(form, "Email", "", inv.email);
        EditText etAddress = FormDialog.multilineField(form, "Address", "", inv.address);
        // Any status other than exactly "Inactive", null included, preselects Active.
        Spinner spStatus = FormDialog.field(form, "Status", Arrays.asList("Active", "Inactive"),
                "Inactive".equals(inv.status) ? 1 : 0);

        FormDialog.show(this, "Edit investor", form, "Save", () -> {
            if (FormDialog.isEmpty(etName)) {
                toast("Name is required.");
                return false;
            }
            Models.UpdateInvestorRequest req = new Models.UpdateInvestorRequest(
                    FormDialog.text(etName), FormDialog.optional(etPhone), FormDialog.optional(etCnic),
                    FormDialog.optional(etEmail), FormDialog.optional(etAddress), inv.notes,
                    FormDialog.spinnerValue(spStatus));
            call(api().updateInvestor(investorId, req), true);
            return true;
        });
    }

    /**
     * Shared by every change request; a null body or a false success flag counts as a failure. On
     * success it toasts the server message or "Saved.", then either closes the page or reloads
     * when asked. Every caller here passes true for reload.
     */
    private void call(Call<Models.CommonResponse> call, boolean reload) {
        call.enqueue(new Callback<Models.CommonResponse>() {
            @Override
            public void onResponse(Call<Models.CommonResponse> call,
                                   Response<Models.CommonResponse> response) {
                Models.CommonResponse body = response.body();
                if (body == null || !body.success) {
                    toast(ClientPaymentsActivity.errorMessage(response, "Request failed."));
                    return;
                }
                toast(body.message != null ? body.message : "Saved.");
                // Deleting the investor itself is recognised from the request: a DELETE whose path
                // ends in /investors/ followed by digits. The page then closes, since there is
                // nothing left to load.
                if (response.raw().request().method().equals("DELETE")
                        && response.raw().request().url().encodedPath().matches(".*/investors/\\d+$")) {
                    finish();
                    return;
                }
                if (reload) load();
            }

            @Override
            public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    // ------------------------------------------------------------------
    // WhatsApp
    // ------------------------------------------------------------------
    private void shareViaWhatsapp() {
        // Builds a message with WhatsApp's *bold* markers from the loaded summary and project
        // list.
        if (data == null) return;
        Models.InvestorSummary s = data.summary;
        StringBuilder b = new StringBuilder();
        b.append("*").append(data.investor.name).append(" — Investment account*\n");
        b.append("Total with the company: ").append(rs(s.total)).append("\n");
        b.append("In projects: ").append(rs(s.invested)).append("\n");
        b.append("Waiting with company: ").append(rs(s.available)).append("\n");
        b.append("Net profit: ").append(rs(s.netProfit))
                .append(s.returnPct != null ? " (" + s.returnPct + "%)" : "").append("\n");
        if (data.projects != null && !data.projects.isEmpty()) {
            b.append("\n*Projects*\n");
            for (Models.InvestorJourneyRow p : data.projects) {
                b.append("• ").append(p.project).append(" — ").append(pct(p.share))
                        .append(", capital ").append(rs(p.capital))
                        .append(p.settled && p.profit != null ? ", profit " + rs(p.profit) : ", running")
                        .append("\n");
            }
        }
        b.append("\nR & K Enterprises");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Keeps only the digits and turns a leading 0 into the 92 country code, e.g. "012-345"
            // becomes "012345" and then "9212345"; with no phone the link carries no number.
            String digits = data.investor.phone != null
                    ? data.investor.phone.replaceAll("[^0-9]", "") : "";
            if (digits.startsWith("0")) digits = "92" + digits.substring(1);
            // The message is URL-encoded as UTF-8 into the text parameter of the wa.me link.
            intent.setData(Uri.parse("https://wa.me/" + digits + "?text="
                    + URLEncoder.encode(b.toString(), StandardCharsets.UTF_8.name())));
            startActivity(intent);
        } catch (Exception e) {
            toast("WhatsApp is not available.");
        }
    }

    // ------------------------------------------------------------------
    // Print
    // ------------------------------------------------------------------
    private void printStatement() {
        // Builds the whole statement as one HTML string between PrintPage.open and
        // PrintPage.close, then hands it to PrintPage.print.
        if (data == null) { toast("Still loading."); return; }
        Models.InvestorDto inv = data.investor;
        Models.InvestorSummary s = data.summary;

        // Null or empty parts drop out of join; when all three are missing, subtitle is null and
        // esc turns it into an empty string.
        String subtitle = join(" · ", inv.phone, inv.cnic != null ? "CNIC " + inv.cnic : null, inv.address);
        String trust = s.since != null
                ? "With the company since " + s.since + " (" + s.years + " years)" : null;
        StringBuilder h = new StringBuilder(PrintPage.open(this, "Investor statement",
                inv.name + " — Investment Journey", new String[]{esc(subtitle), trust}));
        h.append("<div class='boxes'>")
                .append(box("Total with company", rs(s.total)))
                .append(box("In projects", rs(s.invested)))
                .append(box("Waiting with company", rs(s.available)))
                .append(box("Net profit", rs(s.netProfit) + (s.returnPct != null ? " (" + s.returnPct + "%)" : "")))
                .append("</div><div class='boxes'>")
                .append(box("Capital given", rs(s.deposited)))
                .append(box("Paid back", rs(s.withdrawn)))
                .append(box("Projects", s.projects + " (" + s.settledProjects + " settled)"))
                .append(box("Profit / loss", "+" + rs(s.profit) + " / −" + rs(s.loss)))
                .append("</div>");

        h.append("<div class='eyebrow' style='margin:10px 0 4px'>Projects</div>");
        h.append("<table><tr><th>Project</th><th class='num'>Equity</th><th class='num'>Capital</th>"
                + "<th>Period</th><th class='num'>Profit / loss</th><th class='num'>Returned</th></tr>");
        // Unlike the screen, a project with no end prints "running", and profit and returned print
        // only for a settled project.
        if (data.projects != null) for (Models.InvestorJourneyRow p : data.projects)
            h.append("<tr><td><b>").append(esc(p.project)).append("</b></td>")
                    .append("<td class='num'>").append(pct(p.share)).append("</td>")
                    .append("<td class='num'>").append(rs(p.capital)).append("</td>")
                    .append("<td>").append(p.start != null ? p.start : "—")
                    .append(" → ").append(p.end != null ? p.end : "running").append("</td>")
                    .append("<td class='num'>").append(p.settled && p.profit != null ? rs(p.profit) : "—").append("</td>")
                    .append("<td class='num'>").append(p.settled && p.returned != null ? rs(p.returned) : "—").append("</td></tr>");
        h.append("</table>");

        h.append("<div class='eyebrow' style='margin:10px 0 4px'>Account statement — every step</div>");
        h.append("<table><tr><th>#</th><th>Date</th><th>Step</th><th>Project</th>"
                + "<th class='num'>Money in (+)</th><th class='num'>Money out (−)</th>"
                + "<th class='num'>With company</th><th class='num'>In projects</th><th class='num'>Total</th></tr>");
        // Steps print oldest first, numbered from 1.
        int n = 1;
        if (data.steps != null) for (Models.InvestorStep st : data.steps)
            h.append("<tr><td class='muted'>").append(n++).append("</td>")
                    .append("<td>").append(st.date).append("</td>")
                    .append("<td><b>").append(esc(st.step)).append("</b>")
                    .append(TextUtils.isEmpty(st.details) ? "" : "<div class='muted'>" + esc(st.details) + "</div>").append("</td>")
                    .append("<td>").append(st.project != null ? esc(st.project) : "—").append("</td>")
                    .append("<td class='num pos'>").append(st.moneyIn > 0 ? "+ " + rs(st.moneyIn)
                            : st.moved ? "↔ moved" : "—").append("</td>")
                    .append("<td class='num neg'>").append(st.moneyOut > 0 ? "− " + rs(st.moneyOut) : "—").append("</td>")
                    .append("<td class='num'>").append(rs(st.withCompany)).append("</td>")
                    .append("<td class='num'>").append(rs(st.inProjects)).append("</td>")
                    .append("<td class='num'><b>").append(rs(st.total)).append("</b></td></tr>");
        h.append("</table>");

        h.append(PrintPage.close(this, "Investor", "Statement of " + inv.name));
        PrintPage.print(this, "Investor_Statement_" + inv.id, h.toString());
    }

    /**
     * Label and value go in as given; the callers pass fixed labels and formatted numbers.
     */
    private static String box(String label, String value) {
        return "<div class='box'><span class='muted'>" + label + "</span><b>" + value + "</b></div>";
    }

    /**
     * Encodes HTML special characters in free text; null becomes an empty string.
     */
    private static String esc(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    // ------------------------------------------------------------------
    // Formatting helpers
    // ------------------------------------------------------------------
    private static String rs(double v) {
        // Whole rupees with thousands separators, with the sign in front of "Rs", e.g. -1234.6
        // gives "-Rs 1,235".
        return (v < 0 ? "-" : "") + "Rs " + String.format(Locale.US, "%,.0f", Math.abs(v));
    }

    private static String pct(double v) {
        // Whole numbers print with no decimals and others with two, e.g. 25.0 gives "25%" and 12.5
        // gives "12.50%".
        return (v == Math.rint(v) ? String.format(Locale.US, "%.0f", v) : String.format(Locale.US, "%.2f", v)) + "%";
    }

    /**
     * Skips null and empty parts and puts sep only between the parts kept. It returns null, not an
     * empty string, when nothing is kept, and setOptional treats that as hidden.
     */
    private static String join(String sep, String... parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts)
            if (p != null && !p.isEmpty()) {
                if (b.length() > 0) b.append(sep);
                b.append(p);
            }
        return b.length() == 0 ? null : b.toString();
    }

    /**
     * Hides the view when the text is null or empty.
     */
    private static void setOptional(TextView tv, String value) {
        tv.setText(value != null ? value : "");
        tv.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private String today() {
        // Today's date in the device's time zone, in the yyyy-MM-dd form the date field starts
        // with.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Runs a callback after every text change. */
    private static final class SimpleWatcher implements TextWatcher {
        /**
         * Runs after every change, programmatic setText included, which is why the amount and
         * share handlers check focus and the syncing flag.
         */
        private final Runnable onChange;
        SimpleWatcher(Runnable onChange) { this.onChange = onChange; }
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
        @Override public void afterTextChanged(Editable e) { onChange.run(); }
    }

}
