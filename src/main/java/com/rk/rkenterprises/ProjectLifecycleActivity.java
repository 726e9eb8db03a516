/*
 * Shows the lifecycle page for one project and lets the user manage it. The page loads the project
 * by the id passed in the intent, fills a header, builds money cards, and builds nine record
 * sections, all as views created in code. Each add, update, removal, certification, activation,
 * transition and sale settlement goes through callSimple, which reloads the detail on success so
 * the page matches the server after every change. Section key strings link the adapter's row
 * callbacks and each section's add button to the switch statements that pick a dialog. Moving an
 * unsettled internal-asset project to Completed or Closed goes through a sale preview and
 * settlement flow instead of a plain status change.
 */
package com.rk.rkenterprises;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.FormDialog;
import com.rk.rkenterprises.util.ProjectStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the adapter's row listener, so row taps and row action buttons from every section
 * reach onRowClick and onRowAction together with the key of the section they belong to.
 */
public class ProjectLifecycleActivity extends AppCompatActivity implements LifecycleAdapter.OnRowActionListener {

    /**
     * Status choices for the transition dialog. If the project's current status is not in this
     * list, showTransitionDialog adds it to the front of a copy, so the list need not cover every
     * status the server can return.
     */
    private static final List<String> PROJECT_STATUSES = Arrays.asList(
        "Planning", "Ready to Mobilize", "Active Site", "On Hold", "Finishing",
        "Substantially Complete", "Snagging", "Handover", "Defects Liability",
        "Completed", "Closed", "Cancelled");
    /**
     * Statuses in which bindHeader shows the Activate button. A null project status is shown as
     * "Draft", which is in this list, so a project without a status can still be activated.
     */
    private static final List<String> PRE_ACTIVATION_STATUSES = Arrays.asList(
        "Draft", "Planning", "Contract Review", "Agreement Pending",
        "Agreement Approved", "Ready to Mobilize", "On Hold");
    /**
     * Party types for the stakeholder dialog; the spinner preselects index 0, "Client".
     */
    private static final List<String> PARTY_TYPES = Arrays.asList(
        "Client", "Contractor", "Architect", "Engineer", "Consultant", "Project Manager", "Other");
    /**
     * Severity choices for new snags; showSnagDialog preselects index 1, which is "Medium".
     */
    private static final List<String> SEVERITIES = Arrays.asList("Low", "Medium", "High", "Critical");
    /**
     * Change-order decision statuses. showStatusDialog always preselects index 0, so "Approved" is
     * shown first whatever the row's current status is.
     */
    private static final List<String> CO_STATUSES =
        Arrays.asList("Approved", "Rejected", "Under Review", "Client Approval", "Cancelled");
    /**
     * Substitution decision statuses; they share showStatusDialog, so "Approved" is likewise
     * preselected.
     */
    private static final List<String> SUB_STATUSES = Arrays.asList("Approved", "Rejected", "Cancelled");
    /**
     * Snag statuses. Unlike the two lists above, the snag dialog preselects the row's current
     * status when it appears here and falls back to index 0, "Open", when it does not.
     */
    private static final List<String> SNAG_STATUSES =
        Arrays.asList("Open", "Assigned", "In Progress", "Resolved", "Verified", "Rejected");

    private PreferencesManager prefs;
    /**
     * Read from the intent extra in onCreate; a missing extra gives -1, and any value of 0 or
     * below closes the screen before a request is made.
     */
    private int projectId;

    /**
     * Project from the last successful load. It stays null until the first response arrives, which
     * is why showTransitionDialog returns early and the delete message falls back to an empty
     * name.
     */
    private Models.ProjectDetail detail;
    /**
     * Whole detail payload. addMoneyCards reads the ownership and contract JSON from it, and the
     * transition dialog reads it to check whether a sale was already settled.
     */
    private Models.ProjectDetailData detailData;

    private TextView tvName, tvStatus, tvProgress;
    private MaterialButton btnActivate;
    private LinearLayout sectionsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content view is set first so the permission toast and finish happen on a created
        // activity. The return stops the rest of setup for users without view rights.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_lifecycle);
        prefs = new PreferencesManager(this);
        if (!prefs.canViewProjects()) {
            Toast.makeText(this, "You don't have permission to open this module.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // -1 when the extra is missing; the check further down turns that into a "not specified"
        // toast and finish.
        projectId = getIntent().getIntExtra("extra_project_id", -1);

        Toolbar toolbar = findViewById(R.id.toolbar_lifecycle);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // The toolbar's up arrow closes this screen rather than navigating to a declared parent.
        toolbar.setNavigationOnClickListener(v -> finish());

        tvName = findViewById(R.id.tv_lc_name);
        tvStatus = findViewById(R.id.tv_lc_status);
        tvProgress = findViewById(R.id.tv_lc_progress);
        btnActivate = findViewById(R.id.btn_lc_activate);
        MaterialButton btnTransition = findViewById(R.id.btn_lc_transition);
        MaterialButton btnEdit = findViewById(R.id.btn_lc_edit);
        MaterialButton btnDelete = findViewById(R.id.btn_lc_delete);
        sectionsContainer = findViewById(R.id.sections_container);

        // Listeners are attached before the data loads. Only the transition handler checks whether
        // detail is null; the others open forms or confirmations that do not need loaded data.
        btnActivate.setOnClickListener(v -> showActivateDialog());
        btnTransition.setOnClickListener(v -> showTransitionDialog());
        btnEdit.setOnClickListener(v -> showEditDialog());
        btnDelete.setOnClickListener(v -> confirmDeleteProject());

        // Activate, transition and edit need manage rights, and delete needs admin rights.
        // bindHeader recomputes Activate's visibility from the project status once the detail
        // arrives, so the value set here is temporary.
        boolean canManage = prefs.canManageProjects();
        int changeVisibility = canManage ? View.VISIBLE : View.GONE;
        btnActivate.setVisibility(changeVisibility);
        btnTransition.setVisibility(changeVisibility);
        btnEdit.setVisibility(changeVisibility);
        btnDelete.setVisibility(prefs.isAdmin() ? View.VISIBLE : View.GONE);

        // Checked after the views are wired, so a bad id exits without sending any request.
        if (projectId <= 0) {
            toast("Project not specified.");
            finish();
            return;
        }
        loadDetail();
    }

    /**
     * Builds the API service from the stored preferences on each call. Every request on this
     * screen goes through this method.
     */
    private ApiService api() {
        return RetrofitClient.getApiService(prefs);
    }

    // region load & bind header

    private void loadDetail() {
        // Runs on create, after a successful edit, and after each successful callSimple. A
        // rejected or failed response only shows a toast and keeps the previous detail and views
        // in place.
        api().getProjectDetail(projectId).enqueue(new Callback<Models.ProjectDetailResponse>() {
            @Override
            public void onResponse(Call<Models.ProjectDetailResponse> call, Response<Models.ProjectDetailResponse> response) {
                Models.ProjectDetailResponse body = response.body();
                // Requires a body, a success flag, a data block and a project before anything is
                // replaced. Any one of these missing leaves the screen unchanged.
                if (body == null || !body.success || body.data == null || body.data.project == null) {
                    toast(ClientPaymentsActivity.errorMessage(response, "Could not load project."));
                    return;
                }
                // Both fields are set before bindHeader and buildSections run, because
                // buildSections reads detail and its first step, addMoneyCards, reads detailData.
                detail = body.data.project;
                detailData = body.data;
                bindHeader(body.data.summary);
                buildSections();
            }

            @Override
            public void onFailure(Call<Models.ProjectDetailResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    private void bindHeader(Models.ProjectSummary summary) {
        // The name falls back to "Project #" plus the id, and a null status is shown as "DRAFT".
        tvName.setText(detail.name != null ? detail.name : "Project #" + detail.id);
        String status = detail.status != null ? detail.status : "Draft";
        tvStatus.setText(status.toUpperCase(Locale.US));
        StringBuilder progress = new StringBuilder();
        // Example: progress 42.5, budget 1500000 and spent 600000 give "Progress 42.5% · Budget
        // PKR 1,500,000 · Spent PKR 600,000". Without a summary only the progress part is shown,
        // even though the budget comes from detail.
        progress.append("Progress ").append(String.format(Locale.US, "%.1f%%", detail.currentProgressPct));
        if (summary != null) {
            progress.append(" · Budget PKR ").append(String.format(Locale.US, "%,.0f", detail.totalBudget));
            progress.append(" · Spent PKR ").append(String.format(Locale.US, "%,.0f", summary.totalSpent));
        }
        tvProgress.setText(progress.toString());
        // Uses the status after the "Draft" fallback. "On Hold" shows the button for a manager,
        // while "Active Site" or "Completed" hide it.
        btnActivate.setVisibility(prefs.canManageProjects() && PRE_ACTIVATION_STATUSES.contains(status)
            ? View.VISIBLE : View.GONE);
    }

    // endregion

    // region section scaffolding

    /** View bundle for one lifecycle section card. */
    private static class SectionViews {
        /**
         * Receives the section's rows in finishSection. It was created with the section key, so
         * the key comes back with every row event.
         */
        LifecycleAdapter adapter;
        /**
         * Placeholder that finishSection shows only when the section has no rows.
         */
        TextView empty;
    }

    /** Creates a titled section card with an optional "add" button; returns its views. */
    private SectionViews addSection(String key, String title, String addLabel, String rowActionLabel) {
        // Card styling matches moneyCard, so money cards and section cards look alike in the same
        // container.
        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = dp(14);
        card.setLayoutParams(cardLp);
        card.setCardBackgroundColor(getColor(R.color.bg_card));
        card.setCardElevation(0f);
        card.setRadius(dp(20));
        card.setStrokeColor(getColor(R.color.border_subtle));
        card.setStrokeWidth(dp(1));

        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        inner.setPadding(pad, pad, pad, pad);

        // Header row: title + optional add button.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView tvTitle = new TextView(this);
        tvTitle.setText(title);
        tvTitle.setTextColor(getColor(R.color.text_primary));
        tvTitle.setTextSize(16f);
        tvTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Weight 1 with zero width lets the title take the remaining space and keeps the add
        // button at the right edge.
        header.addView(tvTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        SectionViews views = new SectionViews();
        // The key passed here and captured by the add button must match the case labels in
        // onAddClicked and onRowAction; a key that matches no case makes taps do nothing.
        views.adapter = new LifecycleAdapter(key, rowActionLabel, this);
        // A null add label means no add button. Milestones are the only section built this way,
        // and onAddClicked has no case for them.
        if (addLabel != null) {
            MaterialButton btnAdd = new MaterialButton(this);
            btnAdd.setText("+ " + addLabel);
            btnAdd.setTextSize(12f);
            btnAdd.setAllCaps(false);
            btnAdd.setCornerRadius(dp(12));
            btnAdd.setMinHeight(dp(38));
            btnAdd.setMinimumHeight(dp(38));
            btnAdd.setPadding(dp(12), dp(6), dp(12), dp(6));
            btnAdd.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.brand_navy_soft)));
            btnAdd.setTextColor(getColor(R.color.brand_navy));
            btnAdd.setOnClickListener(v -> onAddClicked(key));
            header.addView(btnAdd);
        }
        inner.addView(header, matchWrap());

        // Rows.
        RecyclerView recycler = new RecyclerView(this);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setNestedScrollingEnabled(false);
        recycler.setAdapter(views.adapter);
        // Each section holds its own RecyclerView inside the card, so every section scrolls with
        // the page as one block.
        inner.addView(recycler, matchWrap());

        // Empty text.
        views.empty = new TextView(this);
        // Generic placeholder; finishSection replaces it with the section's own empty message.
        views.empty.setText("No records yet.");
        views.empty.setTextColor(getColor(R.color.text_muted));
        views.empty.setTextSize(13f);
        views.empty.setGravity(Gravity.CENTER);
        views.empty.setPadding(0, dp(8), 0, dp(8));
        inner.addView(views.empty, matchWrap());

        card.addView(inner);
        // Appended in call order, so cards appear on the page in the order buildSections creates
        // them.
        sectionsContainer.addView(card);
        return views;
    }

    private void buildSections() {
        // Removing the old views first makes a reload replace every card rather than adding to
        // them. Money cards are added before the sections, so they sit at the top.
        sectionsContainer.removeAllViews();
        addMoneyCards();

        // Parties
        SectionViews parties = addSection("parties", "Stakeholders (Parties)", "Add", "Remove");
        List<LifecycleAdapter.LifecycleRow> partyRows = new ArrayList<>();
        if (detail.parties != null) {
            for (Models.ProjectParty p : detail.parties) {
                // Role, phone and email are added only when they are non-blank and are stored
                // trimmed. Example: a role of "Site Engineer" and a phone give "Site Engineer ·
                // <phone>", and a party with neither gets an empty meta line.
                List<String> extras = new ArrayList<>();
                addIfPresent(extras, p.roleTitle);
                addIfPresent(extras, p.phone);
                addIfPresent(extras, p.email);
                // Party rows carry no status. The subtitle is type · company, for example "Client
                // · Firm", or just the part that is present.
                partyRows.add(new LifecycleAdapter.LifecycleRow(
                    p.id,
                    p.name != null ? p.name : "Party #" + p.id,
                    join(p.partyType, p.companyName),
                    joinAll(extras, " · "),
                    null));
            }
        }
        finishSection(parties, partyRows, "No stakeholders registered.");

        // Documents
        SectionViews docs = addSection("documents", "Document Register", "Add", "Remove");
        List<LifecycleAdapter.LifecycleRow> docRows = new ArrayList<>();
        if (detail.documents != null) {
            for (Models.ProjectDocument d : detail.documents) {
                List<String> meta = new ArrayList<>();
                // The issue date gets an "Issued" prefix and comes before the description, so the
                // meta line reads "Issued <date> · <description>".
                if (d.issueDate != null) meta.add("Issued " + d.issueDate);
                addIfPresent(meta, d.description);
                docRows.add(new LifecycleAdapter.LifecycleRow(
                    d.id,
                    d.title != null ? d.title : "Document #" + d.id,
                    join(d.documentType, d.documentNumber),
                    joinAll(meta, " · "),
                    d.status));
            }
        }
        finishSection(docs, docRows, "Document register is empty.");

        // BOQ
        SectionViews boq = addSection("boq", "Bill of Quantities", "Add", "Remove");
        List<LifecycleAdapter.LifecycleRow> boqRows = new ArrayList<>();
        if (detail.boqItems != null) {
            for (Models.BoqItem b : detail.boqItems) {
                // Example: number "1.2", section "Earthwork", quantity 120.0 and unit "SqFt" give
                // "1.2 · Earthwork · Qty 120 SqFt". trim drops ".0" from whole numbers, and a null
                // unit leaves a trailing space.
                String main = join(b.boqNumber, b.section) + " · Qty "
                    + trim(b.quantity) + " " + (b.unit != null ? b.unit : "");
                // Amounts are shown with thousands separators and no decimals. A margin of 12.5 is
                // shown as "Margin 12.50%", and a margin of 15 as "Margin 15%".
                String meta = "Client PKR " + String.format(Locale.US, "%,.0f", b.amount)
                    + " · Cost PKR " + String.format(Locale.US, "%,.0f", b.contractorCostTotal)
                    + " · Margin " + trim(b.marginPercentage) + "%";
                boqRows.add(new LifecycleAdapter.LifecycleRow(
                    b.id, b.description != null ? b.description : "BOQ item", main, meta, null));
            }
        }
        finishSection(boq, boqRows, "No BOQ items yet.");

        // Milestones (certify, no delete)
        SectionViews milestones = addSection("milestones", "Milestones & Certification", null, "Certify");
        List<LifecycleAdapter.LifecycleRow> msRows = new ArrayList<>();
        if (detail.milestones != null) {
            for (Models.Milestone m : detail.milestones) {
                // Example: percentage 25 and amount 500000 give "25% · PKR 500,000". A null due
                // date leaves meta empty.
                String main = trim(m.percentage) + "% · PKR "
                    + String.format(Locale.US, "%,.0f", m.amount);
                String meta = m.dueDate != null ? "Due " + m.dueDate : "";
                msRows.add(new LifecycleAdapter.LifecycleRow(
                    m.id, m.name != null ? m.name : "Milestone #" + m.id, main, meta, m.status));
            }
        }
        finishSection(milestones, msRows, "No milestones defined yet.");

        // Change orders
        SectionViews cos = addSection("change_orders", "Change Orders", "Add", "Update");
        List<LifecycleAdapter.LifecycleRow> coRows = new ArrayList<>();
        if (detail.changeOrders != null) {
            for (Models.ChangeOrder c : detail.changeOrders) {
                // The change-order number, when present, prefixes the title. Example: "CO-3 ·
                // Extra tiling", or "Change order" when both parts are null.
                String title = (c.changeOrderNumber != null ? c.changeOrderNumber + " · " : "")
                    + (c.title != null ? c.title : "Change order");
                // If the category is blank, join returns only the cost and time part. Example:
                // "PKR 150,000 · 7d".
                String main = join(c.category,
                    "PKR " + String.format(Locale.US, "%,.0f", c.costImpact) + " · "
                        + c.timeImpactDays + "d");
                String meta = join(c.description,
                    c.requestDate != null ? "Requested " + c.requestDate : null);
                coRows.add(new LifecycleAdapter.LifecycleRow(c.id, title, main, meta, c.status));
            }
        }
        finishSection(cos, coRows, "No change orders raised.");

        // Substitutions
        SectionViews subs = addSection("substitutions", "Material Substitutions", "Add", "Update");
        List<LifecycleAdapter.LifecycleRow> subRows = new ArrayList<>();
        if (detail.materialSubstitutions != null) {
            for (Models.MaterialSubstitution s : detail.materialSubstitutions) {
                String title = s.proposedBrand != null ? s.proposedBrand : "Substitution #" + s.id;
                String main = s.originalSpecSummary != null ? s.originalSpecSummary : "";
                // The reason part is dropped when null, so meta can be just "Impact PKR 0 · 0d".
                String meta = join(s.reason != null ? "Reason: " + s.reason : null,
                    "Impact PKR " + String.format(Locale.US, "%,.0f", s.costImpact)
                        + " · " + s.timeImpactDays + "d");
                subRows.add(new LifecycleAdapter.LifecycleRow(s.id, title, main, meta, s.status));
            }
        }
        finishSection(subs, subRows, "No substitution requests.");

        // Progress logs
        SectionViews logs = addSection("progress_logs", "Site Progress Logs", "Add", null);
        List<LifecycleAdapter.LifecycleRow> logRows = new ArrayList<>();
        if (detail.progressLogs != null) {
            for (Models.ProgressLog l : detail.progressLogs) {
                // Shows the three stored percentages as received. Example: 45, 50 and -5 give
                // "Actual 45% · Planned 50% · Var -5%".
                String main = "Actual " + trim(l.overallProgressPct) + "% · Planned "
                    + trim(l.plannedProgressPct) + "% · Var " + trim(l.variancePct) + "%";
                String meta = join(l.workPackageSummary, l.notes);
                logRows.add(new LifecycleAdapter.LifecycleRow(
                    l.id, l.logDate != null ? l.logDate : "Progress log", main, meta, null));
            }
        }
        finishSection(logs, logRows, "No progress logs yet.");

        // Snags
        SectionViews snags = addSection("snags", "Snag List (Defects)", "Add", "Update");
        List<LifecycleAdapter.LifecycleRow> snagRows = new ArrayList<>();
        if (detail.snags != null) {
            for (Models.Snag s : detail.snags) {
                // The title can be an empty string when both the snag number and the location are
                // null.
                String title = (s.snagNumber != null ? s.snagNumber + " · " : "")
                    + (s.location != null ? s.location : "");
                String main = join(s.category, "Severity: " + (s.severity != null ? s.severity : "—"));
                List<String> meta = new ArrayList<>();
                addIfPresent(meta, s.description);
                if (s.dueDate != null) meta.add("Due " + s.dueDate);
                // Passing null when nobody is assigned lets addIfPresent skip the entry, which
                // keeps stray separators out of joinAll's output.
                addIfPresent(meta, s.assignedTo != null ? "Assigned: " + s.assignedTo : null);
                snagRows.add(new LifecycleAdapter.LifecycleRow(
                    s.id, title, main, joinAll(meta, " · "), s.status));
            }
        }
        finishSection(snags, snagRows, "No snags recorded.");

        // Handovers (add only)
        SectionViews ho = addSection("handovers", "Handover & DLP", "Record", null);
        List<LifecycleAdapter.LifecycleRow> hoRows = new ArrayList<>();
        if (detail.handovers != null) {
            for (Models.Handover h : detail.handovers) {
                // join puts the date first and the certificate number second. If the date is
                // blank, only the certificate number shows.
                String main = join(h.handoverDate, h.certificateNumber);
                List<String> meta = new ArrayList<>();
                addIfPresent(meta, h.clientRepresentative != null ? "Client: " + h.clientRepresentative : null);
                addIfPresent(meta, h.contractorRepresentative != null ? "Contractor: " + h.contractorRepresentative : null);
                if (h.dlpEndDate != null) meta.add("DLP till " + h.dlpEndDate);
                addIfPresent(meta, h.handoverNotes);
                hoRows.add(new LifecycleAdapter.LifecycleRow(
                    h.id, "Handover " + (h.handoverDate != null ? h.handoverDate : ""),
                    main, joinAll(meta, " · "), h.status));
            }
        }
        finishSection(ho, hoRows, "Handover not executed yet.");
    }

    /**
     * Every section ends here, so an empty list always shows its own message and a non-empty list
     * hides the placeholder.
     */
    private void finishSection(SectionViews views, List<LifecycleAdapter.LifecycleRow> rows, String emptyText) {
        views.adapter.setRows(rows);
        views.empty.setText(emptyText);
        views.empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // endregion

    // region row actions (parties / boq / milestones / change orders / snags / substitutions / documents)

    @Override
    public void onRowClick(String sectionKey, LifecycleAdapter.LifecycleRow row) {
        // Builds the message from the non-empty row parts. Example: subtitle "Client · Firm", meta
        // "a · b" and status "Open" give "Client · Firm\n\na · b\n\nStatus: Open".
        new AlertDialog.Builder(this)
            .setTitle(row.title)
            .setMessage((row.subtitle != null && !row.subtitle.isEmpty() ? row.subtitle + "\n" : "")
                + (row.meta != null && !row.meta.isEmpty() ? "\n" + row.meta : "")
                + (row.status != null && !row.status.isEmpty() ? "\n\nStatus: " + row.status : ""))
            .setPositiveButton("Close", null)
            .show();
    }

    @Override
    public void onRowAction(String sectionKey, LifecycleAdapter.LifecycleRow row) {
        // Row actions depend on the section key given to addSection. "progress_logs", "handovers"
        // and any unknown key fall through without doing anything.
        switch (sectionKey) {
            case "parties":
                // Each removal asks for confirmation first. The delete runs only when the user
                // confirms, and on success callSimple reloads the page without the row.
                FormDialog.confirm(this, "Remove Stakeholder",
                    "Remove '" + row.title + "' from this project?", "Remove",
                    () -> callSimple(api().deleteProjectParty(projectId, row.id)));
                break;
            case "documents":
                FormDialog.confirm(this, "Remove Document",
                    "Delete document '" + row.title + "' from the register?", "Delete",
                    () -> callSimple(api().deleteProjectDocument(projectId, row.id)));
                break;
            case "boq":
                FormDialog.confirm(this, "Remove BOQ Item",
                    "Delete BOQ item '" + row.title + "'?", "Delete",
                    () -> callSimple(api().deleteBoqItem(projectId, row.id)));
                break;
            case "milestones":
                showCertifyDialog(row);
                break;
            case "change_orders":
                showStatusDialog(sectionKey, row, "Change Order Status", CO_STATUSES);
                break;
            case "substitutions":
                showStatusDialog(sectionKey, row, "Substitution Status", SUB_STATUSES);
                break;
            case "snags":
                showSnagStatusDialog(row);
                break;
        }
    }

    /** Generic status-update dialog used by change orders and substitutions. */
    private void showStatusDialog(String sectionKey, LifecycleAdapter.LifecycleRow row,
                                  String title, List<String> statuses) {
        // Preselects the first status in the list, so the user has to pick the intended decision.
        LinearLayout form = FormDialog.form(this);
        Spinner sStatus = FormDialog.field(form, "New Status", statuses, 0);
        EditText etNotes = FormDialog.multilineField(form, "Notes (optional)", "Decision remarks", "");
        FormDialog.show(this, title + " · " + row.title, form, "Update", () -> {
            String status = FormDialog.spinnerValue(sStatus);
            String notes = FormDialog.optional(etNotes);
            // Only "substitutions" uses the substitution endpoint; any other key, in practice
            // "change_orders", posts to the change-order endpoint. Both send the same
            // status-and-notes request.
            if ("substitutions".equals(sectionKey)) {
                callSimple(api().updateSubstitutionStatus(projectId, row.id,
                    new Models.StatusUpdateRequest(status, notes)));
            } else {
                callSimple(api().updateChangeOrderStatus(projectId, row.id,
                    new Models.StatusUpdateRequest(status, notes)));
            }
            // Returns true as soon as the request is queued. Whether it worked is reported later
            // by callSimple's toast.
            return true;
        });
    }

    private void showSnagStatusDialog(LifecycleAdapter.LifecycleRow row) {
        LinearLayout form = FormDialog.form(this);
        // indexOf returns -1 when the row's status is not in the list, and Math.max turns that
        // into index 0.
        Spinner sStatus = FormDialog.field(form, "New Status", SNAG_STATUSES,
            Math.max(0, SNAG_STATUSES.indexOf(row.status)));
        EditText etNotes = FormDialog.multilineField(form, "Resolution notes (optional)", "What was done?", "");
        FormDialog.show(this, "Snag Status · " + row.title, form, "Update", () -> {
            callSimple(api().updateSnagStatus(projectId, row.id,
                new Models.StatusUpdateRequest(FormDialog.spinnerValue(sStatus),
                    FormDialog.optional(etNotes))));
            return true;
        });
    }

    private void showCertifyDialog(LifecycleAdapter.LifecycleRow row) {
        // Find the milestone's current percentage to seed the field.
        Models.Milestone target = null;
        if (detail.milestones != null) {
            for (Models.Milestone m : detail.milestones) {
                if (m.id == row.id) { target = m; break; }
            }
        }
        LinearLayout form = FormDialog.form(this);
        EditText etPct = FormDialog.numberField(form, "Percentage Certified (0.01 – 100)", "e.g. 25",
            target != null ? trim(target.percentage) : "100");
        EditText etNotes = FormDialog.multilineField(form, "Notes (optional)", "Certification remarks", "");
        FormDialog.show(this, "Certify · " + row.title, form, "Certify", () -> {
            // An empty or unreadable field becomes 0 and is rejected. Accepted values lie above 0
            // and up to 100, so 0.01 and 100 pass and 100.5 fails.
            double pct = FormDialog.numberOr(etPct, 0);
            if (pct <= 0 || pct > 100) {
                toast("Percentage must be between 0.01 and 100.");
                return false;
            }
            callSimple(api().certifyMilestone(projectId, row.id,
                new Models.CertifyMilestoneRequest(pct, FormDialog.optional(etNotes))));
            return true;
        });
    }

    // endregion

    // region add dialogs

    private void onAddClicked(String sectionKey) {
        // Called by the add buttons that addSection creates. Milestones have no case here because
        // their section is built without an add button.
        switch (sectionKey) {
            case "parties": showPartyDialog(); break;
            case "documents": showDocumentDialog(); break;
            case "boq": showBoqDialog(); break;
            case "change_orders": showChangeOrderDialog(); break;
            case "substitutions": showSubstitutionDialog(); break;
            case "progress_logs": showProgressLogDialog(); break;
            case "snags": showSnagDialog(); break;
            case "handovers": showHandoverDialog(); break;
        }
    }

    private void showPartyDialog() {
        LinearLayout form = FormDialog.form(this);
        Spinner sType = FormDialog.field(form, "Party Type", PARTY_TYPES, 0);
        EditText etName = FormDialog.field(form, "Name", "Person or entity", "");
        EditText etCompany = FormDialog.field(form, "Company (optional)", "Firm name", "");
        EditText etRole = FormDialog.field(form, "Role / Title (optional)", "e.g. Site Engineer", "");
        EditText etPhone = FormDialog.field(form, "Phone (optional)", "+92 300 0000000", "");
        EditText etEmail = FormDialog.field(form, "Email (optional)", "name@mail.com", "");
        FormDialog.show(this, "Add Stakeholder", form, "Add", () -> {
            // Only the name is required. The other text fields go through FormDialog.optional, and
            // the type comes from the spinner.
            if (FormDialog.isEmpty(etName)) { toast("Name is required."); return false; }
            callSimple(api().addProjectParty(projectId, new Models.PartyRequest(
                FormDialog.spinnerValue(sType), FormDialog.text(etName),
                FormDialog.optional(etCompany), FormDialog.optional(etRole),
                FormDialog.optional(etPhone), FormDialog.optional(etEmail))));
            return true;
        });
    }

    private void showDocumentDialog() {
        LinearLayout form = FormDialog.form(this);
        EditText etTitle = FormDialog.field(form, "Document Title", "e.g. Site Survey Report", "");
        EditText etType = FormDialog.field(form, "Document Type", "e.g. Drawing / Agreement / NOC", "");
        EditText etDesc = FormDialog.multilineField(form, "Description (optional)", "Details", "");
        FormDialog.show(this, "Register Document", form, "Register", () -> {
            // Title and type are both required; the description is optional.
            if (FormDialog.isEmpty(etTitle) || FormDialog.isEmpty(etType)) {
                toast("Title and type are required.");
                return false;
            }
            callSimple(api().addProjectDocument(projectId, new Models.DocumentRequest(
                FormDialog.text(etTitle), FormDialog.text(etType), FormDialog.optional(etDesc))));
            return true;
        });
    }

    private void showBoqDialog() {
        LinearLayout form = FormDialog.form(this);
        // The section field is prefilled with "General Works" and is sent through optional, so the
        // user can clear it.
        EditText etSection = FormDialog.field(form, "Section (optional)", "e.g. Earthwork", "General Works");
        EditText etDesc = FormDialog.multilineField(form, "Description", "Item of work", "");
        EditText etQty = FormDialog.numberField(form, "Quantity", "e.g. 120", "");
        EditText etUnit = FormDialog.field(form, "Unit", "e.g. SqFt, Cft, Nos", "");
        EditText etRate = FormDialog.numberField(form, "Client Rate (PKR)", "e.g. 85", "");
        EditText etCostRate = FormDialog.numberField(form, "Contractor Cost Rate (optional)", "e.g. 60", "");
        FormDialog.show(this, "Add BOQ Item", form, "Add", () -> {
            if (FormDialog.isEmpty(etDesc) || FormDialog.isEmpty(etUnit)) {
                toast("Description and unit are required.");
                return false;
            }
            // numberOrNull is checked first to catch blank or unreadable input, then the value
            // must be above 0. Example: "0" is rejected and "120" is accepted.
            if (FormDialog.numberOrNull(etQty) == null || FormDialog.numberOr(etQty, 0) <= 0) {
                toast("Enter a valid quantity.");
                return false;
            }
            // The client rate must be present but may be 0. The contractor cost rate is sent as
            // null when left blank, so no cost rate is invented.
            if (FormDialog.numberOrNull(etRate) == null) {
                toast("Client rate is required.");
                return false;
            }
            callSimple(api().addBoqItem(projectId, new Models.BoqRequest(
                FormDialog.optional(etSection), FormDialog.text(etDesc),
                FormDialog.numberOr(etQty, 0), FormDialog.text(etUnit),
                FormDialog.numberOr(etRate, 0), FormDialog.numberOrNull(etCostRate))));
            return true;
        });
    }

    private void showChangeOrderDialog() {
        LinearLayout form = FormDialog.form(this);
        EditText etTitle = FormDialog.field(form, "Title", "e.g. Upgrade flooring finish", "");
        EditText etCategory = FormDialog.field(form, "Category", "e.g. Variation / Scope Creep", "");
        EditText etDesc = FormDialog.multilineField(form, "Description", "What changed and why", "");
        EditText etReason = FormDialog.field(form, "Reason (optional)", "Client request, site condition…", "");
        EditText etCost = FormDialog.numberField(form, "Cost Impact (PKR, +/-)", "e.g. 150000", "");
        EditText etTime = FormDialog.numberField(form, "Time Impact (days, +/-)", "e.g. 7", "");
        FormDialog.show(this, "Raise Change Order", form, "Create", () -> {
            if (FormDialog.isEmpty(etTitle) || FormDialog.isEmpty(etCategory) || FormDialog.isEmpty(etDesc)) {
                toast("Title, category and description are required.");
                return false;
            }
            // The cost impact is required so that a deliberate 0 is told apart from a blank field.
            // Negative values are accepted as reductions.
            if (FormDialog.numberOrNull(etCost) == null) {
                toast("Cost impact is required (use 0 if none).");
                return false;
            }
            Double days = FormDialog.numberOrNull(etTime);
            // Days are rounded to whole numbers, and a blank field stays null. Example: 7.6 gives
            // 8, and -2.5 gives -2 because Math.round rounds halves upward.
            Integer timeImpactDays = days == null ? null : (int) Math.round(days);
            callSimple(api().addChangeOrder(projectId, new Models.ChangeOrderRequest(
                FormDialog.text(etTitle), FormDialog.text(etCategory), FormDialog.text(etDesc),
                FormDialog.optional(etReason), FormDialog.numberOr(etCost, 0), timeImpactDays, "Draft")));
            return true;
        });
    }

    private void showSubstitutionDialog() {
        // The spec list is captured when the dialog opens. If the project has no specifications,
        // no form is shown.
        List<Models.MaterialSpec> specs = detail.materialSpecifications;
        if (specs == null || specs.isEmpty()) {
            toast("No material specifications defined on this project yet.");
            return;
        }
        LinearLayout form = FormDialog.form(this);
        List<String> specLabels = new ArrayList<>();
        // Labels are built in the same order as specs, so the spinner position read at submit
        // indexes specs directly.
        for (Models.MaterialSpec s : specs) specLabels.add(s.toString());
        Spinner sSpec = FormDialog.field(form, "Original Material Spec", specLabels, 0);
        EditText etBrand = FormDialog.field(form, "Proposed Alternative Brand", "e.g. Master Cast Concrete", "");
        EditText etReason = FormDialog.multilineField(form, "Reason", "Why substitute?", "");
        EditText etCost = FormDialog.numberField(form, "Cost Impact (optional, PKR)", "+/- amount", "");
        EditText etTime = FormDialog.numberField(form, "Time Impact (optional, days)", "+/- days", "");
        FormDialog.show(this, "Request Substitution", form, "Submit", () -> {
            if (FormDialog.isEmpty(etBrand) || FormDialog.isEmpty(etReason)) {
                toast("Alternative brand and reason are required.");
                return false;
            }
            Models.MaterialSpec spec = specs.get(sSpec.getSelectedItemPosition());
            Double cost = FormDialog.numberOrNull(etCost);
            Double days = FormDialog.numberOrNull(etTime);
            callSimple(api().addSubstitution(projectId, new Models.SubstitutionRequest(
                spec.id, FormDialog.text(etBrand), FormDialog.text(etReason), cost,
                days == null ? null : (int) Math.round(days))));
            return true;
        });
    }

    private void showProgressLogDialog() {
        LinearLayout form = FormDialog.form(this);
        // The date is prefilled with today's date in the yyyy-MM-dd format that the field's hint
        // shows.
        EditText etDate = FormDialog.field(form, "Log Date", "YYYY-MM-DD", today());
        EditText etProgress = FormDialog.numberField(form, "Actual Progress % (0–100)", "e.g. 45", "");
        EditText etPlanned = FormDialog.numberField(form, "Planned Progress % (0–100)", "e.g. 50", "");
        EditText etSummary = FormDialog.multilineField(form, "Work Package Summary (optional)",
            "e.g. Block A slab casting done", "");
        EditText etNotes = FormDialog.multilineField(form, "Notes (optional)", "Remarks", "");
        FormDialog.show(this, "Log Site Progress", form, "Log Progress", () -> {
            // Blank or unreadable fields become -1, which fails the range check. Example: actual
            // 45 and planned 50 pass, a blank planned value fails, and 0 is allowed.
            double pct = FormDialog.numberOr(etProgress, -1);
            double planned = FormDialog.numberOr(etPlanned, -1);
            if (FormDialog.isEmpty(etDate) || pct < 0 || pct > 100 || planned < 0 || planned > 100) {
                toast("Enter a date and progress values between 0 and 100.");
                return false;
            }
            callSimple(api().addProgressLog(projectId, new Models.ProgressLogRequest(
                FormDialog.text(etDate), pct, planned, FormDialog.optional(etSummary),
                FormDialog.optional(etNotes))));
            return true;
        });
    }

    private void showSnagDialog() {
        LinearLayout form = FormDialog.form(this);
        EditText etLocation = FormDialog.field(form, "Location", "e.g. Flat 301 – Kitchen", "");
        EditText etCategory = FormDialog.field(form, "Category", "e.g. Paint / Plumbing / Electrical", "");
        EditText etDesc = FormDialog.multilineField(form, "Description", "Defect details", "");
        Spinner sSeverity = FormDialog.field(form, "Severity", SEVERITIES, 1);
        EditText etAssigned = FormDialog.field(form, "Assigned To (optional)", "Team / person", "");
        EditText etDue = FormDialog.field(form, "Due Date (optional)", "YYYY-MM-DD", "");
        FormDialog.show(this, "Record Snag", form, "Record", () -> {
            if (FormDialog.isEmpty(etLocation) || FormDialog.isEmpty(etCategory) || FormDialog.isEmpty(etDesc)) {
                toast("Location, category and description are required.");
                return false;
            }
            callSimple(api().addSnag(projectId, new Models.SnagRequest(
                FormDialog.text(etLocation), FormDialog.text(etCategory), FormDialog.text(etDesc),
                FormDialog.spinnerValue(sSeverity), FormDialog.optional(etAssigned),
                FormDialog.optional(etDue))));
            return true;
        });
    }

    private void showHandoverDialog() {
        LinearLayout form = FormDialog.form(this);
        EditText etDate = FormDialog.field(form, "Handover Date", "YYYY-MM-DD", today());
        // These hints say the server fills in the representatives when the fields are left blank;
        // the fields are sent as optional values.
        EditText etClientRep = FormDialog.field(form, "Client Representative (optional)", "Defaults to project client", "");
        EditText etContractorRep = FormDialog.field(form, "Contractor Representative (optional)", "Defaults to you", "");
        EditText etNotes = FormDialog.multilineField(form, "Handover Notes (optional)", "Remarks", "");
        EditText etOutstanding = FormDialog.multilineField(form, "Outstanding Items (optional)", "Punch list carried forward", "");
        FormDialog.show(this, "Record Handover", form, "Execute", () -> {
            if (FormDialog.isEmpty(etDate)) { toast("Handover date is required."); return false; }
            // Adds a second confirmation because executing changes the project status. The outer
            // form returns true right after opening it, so the request is sent only if the user
            // confirms.
            FormDialog.confirm(this, "Confirm Handover",
                "Executing handover moves the project to 'Handover' status and issues the Defects Liability Period certificate. Continue?",
                "Execute",
                () -> callSimple(api().addHandover(projectId, new Models.HandoverRequest(
                    FormDialog.text(etDate), FormDialog.optional(etClientRep),
                    FormDialog.optional(etContractorRep), FormDialog.optional(etNotes),
                    FormDialog.optional(etOutstanding)))));
            return true;
        });
    }

    // endregion

    // region lifecycle controls

    private void showActivateDialog() {
        LinearLayout form = FormDialog.form(this);
        // The start date is prefilled with today and is the only required field.
        EditText etStart = FormDialog.field(form, "Actual Start Date *", "YYYY-MM-DD", today());
        EditText etManager = FormDialog.field(form, "Project Manager (optional)", "Name", "");
        EditText etSupervisor = FormDialog.field(form, "Site Supervisor (optional)", "Name", "");
        EditText etNotes = FormDialog.multilineField(form, "Activation Notes (optional)", "Remarks", "");
        FormDialog.show(this, "Activate Project", form, "Activate", () -> {
            if (FormDialog.isEmpty(etStart)) { toast("Actual start date is required."); return false; }
            callSimple(api().activateProject(projectId, new Models.ActivateProjectRequest(
                FormDialog.text(etStart), FormDialog.optional(etManager),
                FormDialog.optional(etSupervisor), FormDialog.optional(etNotes))));
            return true;
        });
    }

    private void showTransitionDialog() {
        // Nothing to change before the project has loaded.
        if (detail == null) return;
        // The current status is compared with the spinner choice at submit. Because it is added to
        // the list when missing, the spinner can always preselect it.
        String current = ProjectStatus.label(detail.status);
        // Copies into a new ArrayList because the list from Arrays.asList is fixed-size and would
        // throw on add.
        List<String> statuses = new ArrayList<>(PROJECT_STATUSES);
        // Keep the current status selectable even if it isn't in the canonical list.
        if (!statuses.contains(current)) statuses.add(0, current);

        LinearLayout form = FormDialog.form(this);
        Spinner sStatus = FormDialog.field(form, "New Status", statuses,
            Math.max(0, statuses.indexOf(current)));
        EditText etNotes = FormDialog.multilineField(form, "Transition Notes (optional)", "Reason / remarks", "");
        FormDialog.show(this, "Change Project Status", form, "Transition", () -> {
            String newStatus = FormDialog.spinnerValue(sStatus);
            // Choosing the status the project already has is rejected with a toast, and no request
            // is sent.
            if (newStatus.equals(current)) {
                toast("Project is already in '" + newStatus + "'.");
                return false;
            }
            Models.ProjectDetailData data = detailData;
            // A project counts as settled when the ownership JSON has a non-null "settlement"
            // entry. Without detailData it counts as not settled.
            JsonObject ownership = data != null ? obj(data.ownership) : null;
            boolean alreadySettled = ownership != null && ownership.has("settlement")
                && !ownership.get("settlement").isJsonNull();
            // Completing or closing an unsettled internal asset goes through the sale wizard
            // instead of a plain status transition.
            if ("Internal Asset".equals(detail.projectType)
                && ("Completed".equals(newStatus) || "Closed".equals(newStatus))
                && !alreadySettled) {
                // Returning true after opening the wizard means no transition request is sent from
                // here. Completion then happens only through the settlement call in
                // showSaleSummary.
                showSaleWizard();
                return true;
            }
            callSimple(api().transitionProjectStatus(projectId,
                new Models.TransitionStatusRequest(newStatus, FormDialog.optional(etNotes))));
            return true;
        });
    }

    // endregion

    // region money: ownership & contract

    /** Adds the money cards to the top of the page: ownership or sale settlement, and contract money. */
    private void addMoneyCards() {
        // Returns without adding cards before detailData is loaded. Either card is skipped when
        // its JSON is missing or is not an object.
        Models.ProjectDetailData data = detailData;
        if (data == null) return;
        JsonObject ownership = obj(data.ownership);
        JsonObject contract = obj(data.contract);

        // Ownership: before a sale it shows the plot and the money left; once
        // settled it shows how the money was split.
        if (ownership != null) {
            // A non-null settlement switches the card from the plot-and-owners view to the sale
            // split, and changes the card title to match.
            JsonObject settlement = ownership.has("settlement")
                && !ownership.get("settlement").isJsonNull()
                ? ownership.getAsJsonObject("settlement") : null;

            LinearLayout card = moneyCard(settlement != null ? "Sale settlement" : "Ownership & plot");
            if (settlement != null) {
                // Sale costs are added in brackets only when positive. Example: "Rs 5,000,000
                // (sale costs Rs 50,000)".
                moneyLine(card, "Sold for",
                    formatRupees(getNumber(settlement, "sale_amount"))
                        + (getNumber(settlement, "sale_costs") > 0
                        ? "  (sale costs " + formatRupees(getNumber(settlement, "sale_costs")) + ")" : ""),
                    R.color.text_primary);
                moneyLine(card, "Total cost", formatRupees(getNumber(settlement, "total_cost")),
                    R.color.text_primary);
                double profit = getNumber(settlement, "profit");
                // The label and colour follow the sign of the profit. Example: profit 500000 on a
                // total cost of 2000000 gives "Rs 500,000  (25.0% on the cost)". The percentage is
                // left out when the total cost is 0 or below, which avoids dividing by zero.
                moneyLine(card, profit >= 0 ? "Profit" : "Loss",
                    formatRupees(profit)
                        + (getNumber(settlement, "total_cost") > 0
                        ? String.format(Locale.US, "  (%.1f%% on the cost)",
                            profit / getNumber(settlement, "total_cost") * 100) : ""),
                    profit >= 0 ? R.color.inflow_green : R.color.outflow_red);
                // One line per investor, showing the share, the capital and the total return from
                // the settlement lines.
                for (JsonElement le : settlement.getAsJsonArray("lines")) {
                    JsonObject l = le.getAsJsonObject();
                    moneyLine(card,
                        getString(l, "name") + " · " + pct(getNumber(l, "share")),
                        "capital " + formatRupees(getNumber(l, "capital"))
                            + " → gets " + formatRupees(getNumber(l, "total_return")),
                        R.color.text_secondary);
                }
                // The company's own return is shown last, in the accent colour, apart from the
                // investor lines.
                moneyLine(card, "Acme Builders (company) → company account",
                    formatRupees(getNumber(settlement, "company_return")), R.color.accent_ink);
                // getString returns "" for a missing or null note, so the note line appears only
                // when there is text.
                if (!getString(settlement, "notes").isEmpty()) {
                    moneyLine(card, "Note", getString(settlement, "notes"), R.color.text_secondary);
                }
            } else {
                moneyLine(card, "Plot",
                    formatRupees(getNumber(ownership, "land_total"))
                        + " — " + getString(ownership, "land_source_label"),
                    R.color.text_primary);
                moneyLine(card, "Cost so far",
                    formatRupees(getNumber(ownership, "cost_so_far"))
                        + " of budget " + formatRupees(getNumber(ownership, "cost_base")),
                    R.color.text_primary);
                // Negative money left is shown in red and zero or positive in green. formatRupees
                // puts a minus sign before "Rs" for negatives.
                moneyLine(card, "Money left in the project",
                    formatRupees(getNumber(ownership, "money_left")),
                    getNumber(ownership, "money_left") < 0 ? R.color.outflow_red : R.color.inflow_green);
                for (JsonElement oe : ownership.getAsJsonArray("owners")) {
                    JsonObject o = oe.getAsJsonObject();
                    moneyLine(card,
                        getString(o, "name") + " · " + pct(getNumber(o, "share")),
                        "capital " + formatRupees(getNumber(o, "capital")),
                        R.color.text_secondary);
                }
                moneyLine(card,
                    "Acme Builders (company) · " + pct(getNumber(ownership, "company_share")),
                    "capital " + formatRupees(getNumber(ownership, "company_capital")),
                    R.color.accent_ink);
                // Hint that the sale is entered by moving the project to Completed.
                moneyLine(card, "Sold?", "Change project status → Completed and enter the sale",
                    R.color.text_muted);
            }
        }

        // Client contract: contract value, what has been received and what is still owed.
        if (contract != null) {
            LinearLayout card = moneyCard("Contract money");
            moneyLine(card, "Contract value", formatRupees(getNumber(contract, "contract_value")),
                R.color.text_primary);
            // The approved variations line appears only when the value is non-zero. The revised
            // value is always shown.
            if (getNumber(contract, "approved_variations") != 0) {
                moneyLine(card, "Approved variations",
                    formatRupees(getNumber(contract, "approved_variations")), R.color.text_primary);
            }
            moneyLine(card, "Revised contract value",
                formatRupees(getNumber(contract, "revised_value")), R.color.text_primary);
            moneyLine(card, "Received from the client",
                formatRupees(getNumber(contract, "received")), R.color.inflow_green);
            // Any value of 0 or below shows "Fully cleared" in green, including a negative
            // receivable.
            double receivable = getNumber(contract, "receivable");
            moneyLine(card, "Still owed by the client",
                receivable > 0 ? formatRupees(receivable) : "Fully cleared",
                receivable > 0 ? R.color.outflow_red : R.color.inflow_green);
        }
    }

    /**
     * Adds the card to the container right away and returns its inner layout, so later moneyLine
     * calls append rows below the header in call order.
     */
    private LinearLayout moneyCard(String title) {
        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(14);
        card.setLayoutParams(lp);
        card.setCardBackgroundColor(getColor(R.color.bg_card));
        card.setCardElevation(0f);
        card.setRadius(dp(20));
        card.setStrokeColor(getColor(R.color.border_subtle));
        card.setStrokeWidth(dp(1));

        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(16), dp(14), dp(16), dp(10));
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextSize(15f);
        header.setTypeface(header.getTypeface(), Typeface.BOLD);
        header.setTextColor(getColor(R.color.text_primary));
        inner.addView(header);
        card.addView(inner);
        sectionsContainer.addView(card);
        return inner;
    }

    /**
     * Each line is a small label above a bold value. Only the value takes the colour passed in,
     * which is a colour resource id.
     */
    private void moneyLine(LinearLayout card, String label, String value, int color) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(8), 0, 0);
        TextView l = new TextView(this);
        l.setText(label);
        l.setTextSize(12f);
        l.setTextColor(getColor(R.color.text_secondary));
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(14f);
        v.setTypeface(v.getTypeface(), Typeface.BOLD);
        v.setTextColor(getColor(color));
        row.addView(l);
        row.addView(v);
        card.addView(row);
    }

    // endregion

    // region selling a company project

    /** Asks whether the project has been sold before it can be completed. */
    private void showSaleWizard() {
        // "Not yet" only shows a toast; the project keeps its status because no transition request
        // was sent.
        new MaterialAlertDialogBuilder(this)
            .setTitle("Has the project been sold?")
            .setMessage("A company project is completed when it is sold, so its "
                + "investors and the company can be paid their share.")
            .setPositiveButton("Yes, it is sold", (d, w) -> showSaleForm())
            .setNegativeButton("Not yet", (d, w) ->
                toast("It stays open until it is sold."))
            .show();
    }

    /** Collects the sale amount, date, costs and note, then fetches the settlement preview. */
    private void showSaleForm() {
        LinearLayout form = FormDialog.form(this);
        // The sale amount is required. The sale costs default to 0 when blank.
        EditText etSold = FormDialog.numberField(form, "Sold for (Rs) *", "0", "");
        EditText etDate = FormDialog.dateField(form, "Sale date *", null);
        EditText etCosts = FormDialog.numberField(form,
            "Sale costs (Rs, optional)", "Transfer fee, commission…", "");
        EditText etNote = FormDialog.field(form, "Note (optional)", "Buyer, deed number…", "");

        FormDialog.show(this, "Sale", form, "Next: see the summary", () -> {
            double sold = FormDialog.numberOr(etSold, 0);
            // Amounts below 1, including a blank or unreadable field, are rejected.
            if (sold < 1) { toast("Enter the sale amount."); return false; }
            double costs = FormDialog.numberOr(etCosts, 0);
            // Show the preview before anything is settled.
            api().settlePreview(projectId, sold, costs).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                    if (r.body() == null || !r.body().has("preview")) {
                        toast(ClientPaymentsActivity.errorMessage(r, "Could not work out the summary."));
                        return;
                    }
                    // The date and note are read from the form's fields when the response arrives,
                    // not when the user submitted the form.
                    showSaleSummary(r.body().getAsJsonObject("preview"),
                        sold, costs, FormDialog.text(etDate), FormDialog.optional(etNote));
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    toast("Network error: " + t.getMessage());
                }
            });
            return true;
        });
    }

    /**
     * Shows the settlement preview: the cost, the profit, and what each investor
     * and the company will get; saving settles the project.
     */
    private void showSaleSummary(JsonObject p, double sold, double costs,
                                 String date, String note) {
        StringBuilder msg = new StringBuilder();
        // Example: sold 5000000 with costs 50000 gives "Sold for Rs 5,000,000 (sale costs Rs
        // 50,000)", followed by the total cost split into plot and construction.
        msg.append("Sold for ").append(formatRupees(sold))
            .append(costs > 0 ? " (sale costs " + formatRupees(costs) + ")" : "")
            .append("\nTotal cost ").append(formatRupees(getNumber(p, "total_cost")))
            .append("\n  plot ").append(formatRupees(getNumber(p, "land_cost")))
            .append(" + construction ").append(formatRupees(getNumber(p, "construction_cost")));
        double profit = getNumber(p, "profit");
        msg.append("\n").append(profit >= 0 ? "Profit " : "Loss ").append(formatRupees(profit));
        // profit_pct is added to the text as the server sent it, without rounding, and only when
        // it is present and not null.
        if (p.has("profit_pct") && !p.get("profit_pct").isJsonNull()) {
            msg.append(" (").append(p.get("profit_pct").getAsString()).append("% on the cost)");
        }
        msg.append("\n\nWho gets what:");
        for (JsonElement le : p.getAsJsonArray("lines")) {
            JsonObject l = le.getAsJsonObject();
            // Each investor line shows capital plus or minus the absolute profit share equal to
            // the total return. Example: "capital Rs 1,000,000 + Rs 250,000 = Rs 1,250,000".
            msg.append("\n• ").append(getString(l, "investor"))
                .append(" — ").append(pct(getNumber(l, "share")))
                .append("\n   capital ").append(formatRupees(getNumber(l, "capital")))
                .append(getNumber(l, "profit_share") >= 0 ? " + " : " − ")
                .append(formatRupees(Math.abs(getNumber(l, "profit_share"))))
                .append(" = ").append(formatRupees(getNumber(l, "total_return")));
        }
        JsonObject c = p.getAsJsonObject("company");
        // The company block appears only when the preview has a "company" object.
        if (c != null) {
            msg.append("\n• Company → company account — ").append(pct(getNumber(c, "share")))
                .append("\n   capital ").append(formatRupees(getNumber(c, "capital")))
                .append(" → ").append(formatRupees(getNumber(c, "total_return")));
        }
        msg.append("\n\nSaving completes the project: each investor's return goes to their "
            + "account and the company's to the company account. This cannot be edited "
            + "afterwards.");

        // "Save & complete" sends the settlement. "Back" calls showSaleForm again, which builds a
        // fresh form, so the amounts and note the user typed are not carried back.
        new MaterialAlertDialogBuilder(this)
            .setTitle("Summary")
            .setMessage(msg.toString())
            .setPositiveButton("Save & complete", (d, w) -> {
                // The note is included only when it is non-null. The confirm flag is always 1 for
                // a settlement sent from this summary.
                Map<String, Object> body = new HashMap<>();
                body.put("sale_amount", sold);
                body.put("sale_costs", costs);
                body.put("settled_on", date);
                if (note != null) body.put("notes", note);
                body.put("confirm", 1);
                callSimple(api().settleProject(projectId, body));
            })
            .setNegativeButton("Back", (d, w) -> showSaleForm())
            .show();
    }

    private static JsonObject obj(JsonElement e) {
        // Returns null for a missing, null or non-object element, so callers only need a null
        // check.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static double getNumber(JsonObject o, String key) {
        // A missing key or a JSON null reads as 0, so absent amounts are shown as "Rs 0" rather
        // than failing.
        return o != null && o.has(key) && !o.get(key).isJsonNull()
            ? o.get(key).getAsDouble() : 0;
    }

    private static String getString(JsonObject o, String key) {
        // A missing key or a JSON null reads as "", which is what the empty-note check in
        // addMoneyCards relies on.
        return o != null && o.has(key) && !o.get(key).isJsonNull()
            ? o.get(key).getAsString() : "";
    }

    private static String formatRupees(double v) {
        // Whole rupees with grouping, and the minus sign placed before "Rs". Example: -1500.4
        // gives "−Rs 1,500".
        return (v < 0 ? "−" : "") + "Rs " + String.format(Locale.US, "%,.0f", Math.abs(v));
    }

    private static String pct(double v) {
        // Whole values drop the decimals and others keep two. Example: 25.0 gives "25%", and
        // 33.333 gives "33.33%".
        return (v == Math.rint(v) ? String.format(Locale.US, "%.0f", v)
            : String.format(Locale.US, "%.2f", v)) + "%";
    }

    // endregion

    // region edit / delete project

    private void showEditDialog() {
        Intent intent = new Intent(this, ProjectCreateActivity.class);
        intent.putExtra("extra_project_id", projectId);
        // Request code 42 is the value that onActivityResult checks before reloading.
        startActivityForResult(intent, 42);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the edit screen returns RESULT_OK, so a cancelled edit leaves the page
        // as it was.
        if (requestCode == 42 && resultCode == RESULT_OK) loadDetail();
    }

    private void confirmDeleteProject() {
        // Uses its own callback instead of callSimple because a successful delete must close the
        // screen rather than reload a project that no longer exists.
        FormDialog.confirm(this, "Delete Project",
            "Delete '" + (detail != null ? detail.name : "") + "' along with all of its transactions, inventory logs and payments? This cannot be undone.",
            "Delete", () -> {
                api().deleteProject(projectId).enqueue(new Callback<Models.CommonResponse>() {
                    @Override
                    public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                        Models.CommonResponse body = response.body();
                        if (body != null && body.success) {
                            toast(body.message != null ? body.message : "Project deleted.");
                            finish();
                        } else {
                            toast(ClientPaymentsActivity.errorMessage(response, "Could not delete project."));
                        }
                    }
                    @Override
                    public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                        toast("Network error: " + t.getMessage());
                    }
                });
            });
    }

    // endregion

    private void callSimple(Call<Models.CommonResponse> call) {
        // Shared path for every change on this screen. On success it shows the server's message or
        // "Saved." and calls loadDetail, which rebuilds all cards. On failure nothing is reloaded.
        call.enqueue(new Callback<Models.CommonResponse>() {
            @Override
            public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                Models.CommonResponse body = response.body();
                if (body != null && body.success) {
                    toast(body.message != null ? body.message : "Saved.");
                    loadDetail();
                } else {
                    toast(ClientPaymentsActivity.errorMessage(response, "Request failed."));
                }
            }
            @Override
            public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    private String today() {
        // Formats in Locale.US so the digits always match the yyyy-MM-dd hint, whatever the device
        // locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private int dp(float dp) {
        // Converts density-independent pixels to pixels through FormDialog's helper for all sizes
        // built in code.
        return FormDialog.dp(this, dp);
    }

    private LinearLayout.LayoutParams matchWrap() {
        // Returns a new LayoutParams object on each call, so no two views share one instance.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private static void addIfPresent(List<String> list, String value) {
        // Skips null and blank values and stores the rest trimmed. Example: "  Site Engineer " is
        // stored as "Site Engineer", and "   " is skipped.
        if (value != null && !value.trim().isEmpty()) list.add(value.trim());
    }

    private static String join(String a, String b) {
        // Joins two optional parts with " · ". Example: ("Client", "Firm") gives "Client · Firm",
        // (null, "Firm") gives "Firm", ("Client", null) gives "Client", and (null, null) gives "".
        boolean hasA = a != null && !a.trim().isEmpty();
        boolean hasB = b != null && !b.trim().isEmpty();
        if (hasA && hasB) return a.trim() + " · " + b.trim();
        if (hasA) return a.trim();
        return b == null ? "" : b.trim();
    }

    private static String joinAll(List<String> parts, String sep) {
        // Puts the separator only between parts, so an empty list gives "" and a single part gives
        // itself.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append(sep);
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    private static String trim(double value) {
        // Whole finite values print without decimals and all others with two. Example: 120.0 gives
        // "120", and 12.5 gives "12.50".
        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.2f", value);
    }
}
