/*
 * Robolectric tests of the project lifecycle screen, whose sections are cards built at runtime
 * inside one container and filled from the project detail. Small helpers find a card by its title
 * text, click its add button or a row's action button, and capture the dialog that click opens.
 * Tests then type into the dialog by field order and wait for the card's text to change once the
 * server answers. Projects come either from a plain seeded row or from the wizard with the
 * grey-structure template, which supplies milestones and material specifications. The tests trace
 * the money figures, status transitions, each section's add and remove flow, and the refusals for
 * viewers, unknown ids and funded projects.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProjectLifecycleActivityTest extends ProjectsTestBase {

    /**
     * Waits for the first section card, since the container is filled only after the detail loads;
     * tests that expect the load to fail build the activity directly instead.
     */
    private ProjectLifecycleActivity open(int pid) {
        Intent i = new Intent().putExtra("extra_project_id", pid);
        ProjectLifecycleActivity a = Robolectric.buildActivity(ProjectLifecycleActivity.class, i).setup().get();
        waitUntil("sections", () -> ((LinearLayout) a.findViewById(R.id.sections_container)).getChildCount() > 0);
        return a;
    }

    /** The inner layout of the card titled so (a section or a money card). */
    private static LinearLayout card(Activity a, String title) {
        // Lays the activity out first, so the RecyclerViews inside the cards have created their
        // rows before any text is read.
        layout(a);
        LinearLayout c = a.findViewById(R.id.sections_container);
        for (int i = 0; i < c.getChildCount(); i++) {
            // Each card's first child is the inner LinearLayout. Its header is either a bare title
            // TextView or a row whose first child is the title.
            LinearLayout inner = (LinearLayout) ((MaterialCardView) c.getChildAt(i)).getChildAt(0);
            View h = inner.getChildAt(0);
            TextView t = (TextView) (h instanceof TextView ? h : ((LinearLayout) h).getChildAt(0));
            if (title.equals(t.getText().toString())) return inner;
        }
        throw new AssertionError("No card " + title);
    }

    private static Dialog add(Activity a, String section) {
        // The add button is the second child of the header row, so this only works for cards whose
        // header is a row.
        return opens(() -> ((LinearLayout) card(a, section).getChildAt(0)).getChildAt(1).performClick());
    }

    private static Dialog rowAction(Activity a, String section, String rowTitle) {
        // A section's rows live in the RecyclerView at child 1 of the card; the row is found by
        // its title, and its action button is clicked.
        return opens(() -> rowTitled((RecyclerView) card(a, section).getChildAt(1), R.id.tv_row_title, rowTitle)
                .findViewById(R.id.btn_row_action).performClick());
    }

    private static Dialog click(Activity a, int id) {
        return opens(() -> a.findViewById(id).performClick());
    }

    private static void waitForText(Activity a, String section, String text) {
        waitUntil("\"" + text + "\" in " + section, () -> text(card(a, section)).contains(text));
    }

    /**
     * A contracted project of 2,000,000 built by the wizard with the grey-structure template, so
     * milestones and material specifications exist and a client name is set for the handover
     * record.
     */
    private int templateProject() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("name", "Garden Villas");
        body.put("project_type", "Contracted");
        body.put("total_budget", 2_000_000.0);
        body.put("package_template", "grey_structure");
        body.put("client_name", "Nadia Aslam");
        return api().createProjectWizard(body).execute().body().data.id;
    }

    @Test
    public void headerSectionsAndContractMoneyComeFromTheDetail() throws Exception {
        signInAdmin();
        int pid = templateProject();
        // Worked money: one client payment of 500,000 leaves 2,000,000 − 500,000 = 1,500,000 still
        // owed. The pending 90,000 debit is left out, so spent is 300,000 rather than 390,000.
        insert("client_payments", "project_id", pid, "amount", 500_000);
        tx(pid, "Credit", 500_000, "2025-01-10", null);
        tx(pid, "Debit", 300_000, "2025-01-10", null);
        tx(pid, "Debit", 90_000, "2025-01-10", null).addProperty("status", "pending");
        ProjectLifecycleActivity a = open(pid);

        assertEquals("Garden Villas", text(a, R.id.tv_lc_name));
        assertEquals("PLANNING", text(a, R.id.tv_lc_status));
        assertEquals("Progress 0.0% · Budget PKR 2,000,000 · Spent PKR 300,000", text(a, R.id.tv_lc_progress));
        String money = text(card(a, "Contract money"));
        assertTrue(money, money.contains("Contract value\nRs 2,000,000\nRevised contract value\nRs 2,000,000"
                + "\nReceived from the client\nRs 500,000\nStill owed by the client\nRs 1,500,000"));
        // card() throws when a title is missing, so this loop asserts that every listed section is
        // present.
        for (String s : new String[]{"Stakeholders (Parties)", "Document Register", "Bill of Quantities",
                "Milestones & Certification", "Change Orders", "Material Substitutions", "Site Progress Logs",
                "Snag List (Defects)", "Handover & DLP"}) card(a, s);
        // The package template's milestones, priced on the budget.
        String ms = text(card(a, "Milestones & Certification"));
        // Foundation is 30% of the budget: 0.3 × 2,000,000 = 600,000.
        assertTrue(ms, ms.contains("Foundation\nPENDING\n30% · PKR 600,000"));

        // A row opens its details.
        rowTitled((RecyclerView) card(a, "Milestones & Certification").getChildAt(1), R.id.tv_row_title, "Foundation")
                .performClick();
        assertEquals("30% · PKR 600,000\n\n\nStatus: Pending", message(dialog()));
    }

    @Test
    public void activateThenChangeStatus() throws Exception {
        signInAdmin();
        // A project that did not load has no status to change.
        Activity failed = Robolectric.buildActivity(ProjectLifecycleActivity.class, new Intent().putExtra("extra_project_id", 999)).setup().get();
        waitUntil("load failed", () -> toast() != null);
        failed.findViewById(R.id.btn_lc_transition).performClick();

        int pid = project("Canal View", "Contracted", "Planning", 1_000_000);
        ProjectLifecycleActivity a = open(pid);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_lc_activate).getVisibility());

        Dialog d = click(a, R.id.btn_lc_activate);
        // Saving the activate dialog moves the status to Active Site and hides the Activate
        // button.
        submit(d, "2025-03-01", "Imran", "Bilal", "Ground broken");
        waitForToast("Project activated.");
        waitUntil("active", () -> "ACTIVE SITE".equals(text(a, R.id.tv_lc_status)));
        assertEquals(View.GONE, a.findViewById(R.id.btn_lc_activate).getVisibility());

        d = click(a, R.id.btn_lc_transition);
        ok(d); // the current status is preselected
        // Resubmitting the current status is refused with a toast and the dialog stays open, so
        // the same dialog can be changed and sent again.
        assertEquals("Project is already in 'Active Site'.", toast());
        assertTrue(d.isShowing());
        select(spinner(d, 0), "On Hold");
        submit(d, "Monsoon");
        waitForToast("Status changed to On Hold.");
        waitUntil("on hold", () -> "ON HOLD".equals(text(a, R.id.tv_lc_status)));
        // On Hold brings the Activate button back, so the button shows for more statuses than
        // Planning.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_lc_activate).getVisibility());
    }

    @Test
    public void stakeholdersDocumentsAndBoqAreAddedAndRemoved() throws Exception {
        signInAdmin();
        int pid = project("Canal View", "Contracted", "Active Site", 1_000_000);
        ProjectLifecycleActivity a = open(pid);

        Dialog d = add(a, "Stakeholders (Parties)");
        select(spinner(d, 0), "Architect");
        submit(d, "Sana Mir", "Mir Designs", "Lead", "0300", "sana@mail.test");
        // The row joins the role with the organisation, and the remaining contact fields with
        // middots.
        waitForText(a, "Stakeholders (Parties)", "Sana Mir\nArchitect · Mir Designs\nLead · 0300 · sana@mail.test");

        submit(add(a, "Document Register"), "Site survey", "Drawing", "");
        // An empty number gets a generated code: DOC-001 for the first document.
        waitForText(a, "Document Register", "Site survey\nREGISTERED\nDrawing · DOC-001");

        submit(add(a, "Bill of Quantities"), "Earthwork", "Excavation", "120", "Cft", "85", "60");
        // A null entry leaves that field untouched, so the category falls back to General Works;
        // the empty cost rate means no cost and no margin.
        submit(add(a, "Bill of Quantities"), null, "Survey", "1", "Job", "5000", "");
        // Amount = qty x client rate; margin from the contractor's cost, none without a cost rate.
        waitForText(a, "Bill of Quantities", "Excavation\nBOQ-001 · Earthwork · Qty 120 Cft\n"
                + "Client PKR 10,200 · Cost PKR 7,200 · Margin 29.41%");
        waitForText(a, "Bill of Quantities", "Survey\nBOQ-002 · General Works · Qty 1 Job\n"
                + "Client PKR 5,000 · Cost PKR 0 · Margin 0%");

        // Each removal asks for confirmation; ok() accepts it, and the toast names the kind of row
        // removed.
        for (String[] r : new String[][]{{"Stakeholders (Parties)", "Sana Mir", "Stakeholder removed."},
                {"Document Register", "Site survey", "Document removed."}, {"Bill of Quantities", "Survey", "BOQ item removed."}}) {
            ok(rowAction(a, r[0], r[1]));
            waitForToast(r[2]);
        }
        // The card refreshes after the toast, so the removal is awaited before the empty-state
        // texts are checked.
        waitUntil("Survey removed", () -> !text(card(a, "Bill of Quantities")).contains("Survey"));
        assertTrue(text(card(a, "Stakeholders (Parties)")).contains("No stakeholders registered."));
        assertTrue(text(card(a, "Document Register")).contains("Document register is empty."));
    }

    @Test
    public void milestonesAreCertifiedUpToTheirShare() throws Exception {
        signInAdmin();
        int pid = templateProject();
        ProjectLifecycleActivity a = open(pid);

        Dialog d = rowAction(a, "Milestones & Certification", "Foundation");
        // The certify dialog is prefilled with the milestone's full 30% share.
        assertEquals("30", fields(d).get(0).getText().toString());
        submit(d, "20", "Footings poured");
        waitForText(a, "Milestones & Certification", "Foundation\nPARTIALLY CERTIFIED");
        JsonObject cert = server.store.table("project_certifications").get(0);
        // Certifying 20% of 2,000,000 gives 400,000. Holding back 5% retention (20,000) leaves a
        // net of 380,000, and the milestone shows as only partly certified.
        assertEquals(400_000, cert.get("amount_certified").getAsDouble(), 0.001);
        assertEquals(380_000, cert.get("net_certified_amount").getAsDouble(), 0.001); // 5% retention

        // 30% is refused because only 30 − 20 = 10% remains; certifying exactly that remainder
        // then marks the milestone fully certified.
        submit(rowAction(a, "Milestones & Certification", "Foundation"), "30");
        waitForToast("Only 10% of this milestone is left to certify.");
        submit(rowAction(a, "Milestones & Certification", "Foundation"), "10");
        waitForText(a, "Milestones & Certification", "Foundation\nCERTIFIED");
    }

    @Test
    public void changeOrdersAndSubstitutionsTakeSavings() throws Exception {
        signInAdmin();
        int pid = templateProject();
        ProjectLifecycleActivity a = open(pid);

        Dialog d = add(a, "Change Orders");
        // Field 4 is the signed cost impact, the one that must accept a typed minus.
        EditText cost = fields(d).get(4);
        // The "+/-" field takes a minus typed on the keypad.
        cost.onKeyDown(KeyEvent.KEYCODE_MINUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
        cost.onKeyDown(KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        assertEquals("-5", cost.getText().toString());
        // The negative cost and day impacts are kept as negatives, shown as PKR -20,000 and -3d;
        // the empty fourth field is left blank.
        submit(d, "Cheaper tiles", "Variation", "Client picked local tiles", "", "-20000", "-3");
        waitForText(a, "Change Orders", "CO-001 · Cheaper tiles\nDRAFT\nVariation · PKR -20,000 · -3d");

        d = rowAction(a, "Change Orders", "CO-001 · Cheaper tiles");
        ok(d); // Approved is preselected
        waitForText(a, "Change Orders", "CO-001 · Cheaper tiles\nAPPROVED");
        String money = text(card(a, "Contract money"));
        // Approving a saving lowers the revised contract value: 2,000,000 − 20,000 = 1,980,000,
        // with a true minus sign before the variation.
        assertTrue(money, money.contains("Approved variations\n−Rs 20,000\nRevised contract value\nRs 1,980,000"));
        d = rowAction(a, "Change Orders", "CO-001 · Cheaper tiles");
        // An approved change order cannot move to Rejected; the refusal names its current state.
        select(spinner(d, 0), "Rejected");
        ok(d);
        waitForToast("Change order is already Approved.");

        d = add(a, "Material Substitutions");
        // The spinner lists the template's material specifications, and the second one is
        // substituted here.
        select(spinner(d, 0), "Rebar · Amreli Grade 60");
        submit(d, "Mughal Steel", "Faster delivery", "-15000", "");
        waitForText(a, "Material Substitutions", "Mughal Steel\nPENDING\nRebar · Amreli Grade 60\n"
                + "Reason: Faster delivery · Impact PKR -15,000 · 0d");
        d = rowAction(a, "Material Substitutions", "Mughal Steel");
        ok(d);
        waitForText(a, "Material Substitutions", "Mughal Steel\nAPPROVED");
        // The approved substitution replaces the specified brand.
        d = add(a, "Material Substitutions");
        // Item 1 of the spinner now shows the substituted brand, so a later substitution starts
        // from it.
        assertEquals("Rebar · Mughal Steel Grade 60", String.valueOf(spinner(d, 0).getAdapter().getItem(1)));
    }

    @Test
    public void progressSnagsAndHandover() throws Exception {
        signInAdmin();
        int pid = templateProject();
        ProjectLifecycleActivity a = open(pid);

        // A project not yet activated cannot be handed over.
        Dialog d = add(a, "Handover & DLP");
        // Two OKs are needed, one for the handover form and one for its confirmation; only then
        // does the server refuse a project still in Planning.
        ok(d);
        ok(dialog());
        waitForToast("Activate the project before handing it over.");
        // Setting the stored status directly lets the later handover pass without going through
        // activation.
        stored("projects", pid).addProperty("status", "Snagging");

        submit(add(a, "Site Progress Logs"), "2025-04-01", "40", "50", "Slab cast", "");
        submit(add(a, "Site Progress Logs"), "2025-05-01", "65", "60");
        // Variance is actual minus planned: 65 − 60 = 5 here, and 40 − 50 = −10 for the first log.
        // The newest log also sets the header progress to 65.0%.
        waitForText(a, "Site Progress Logs", "2025-05-01\nActual 65% · Planned 60% · Var 5%");
        assertTrue(text(card(a, "Site Progress Logs")).contains("Actual 40% · Planned 50% · Var -10%\nSlab cast"));
        assertTrue(text(a, R.id.tv_lc_progress).startsWith("Progress 65.0%"));

        submit(add(a, "Snag List (Defects)"), "Kitchen", "Plumbing", "Leaking tap", "Rafiq", "2025-06-01");
        // With no severity chosen, the snag is stored as Medium and gets code SN-001.
        waitForText(a, "Snag List (Defects)", "SN-001 · Kitchen\nOPEN\nPlumbing · Severity: Medium\n"
                + "Leaking tap · Due 2025-06-01 · Assigned: Rafiq");
        d = rowAction(a, "Snag List (Defects)", "SN-001 · Kitchen");
        select(spinner(d, 0), "Resolved");
        submit(d, "Washer replaced");
        waitForText(a, "Snag List (Defects)", "SN-001 · Kitchen\nRESOLVED");

        submit(add(a, "Handover & DLP"), "2025-07-15", "", "Kashif", "Keys handed", "");
        // Handover asks for confirmation, because it changes the project status.
        Dialog confirm = dialog();
        assertTrue(message(confirm).contains("moves the project to 'Handover' status"));
        ok(confirm);
        // The defects liability period runs six months past the handover date, and the first
        // certificate is numbered DLP-0001. The client shown is the one set on the project.
        waitForToast("Handover executed; DLP certificate DLP-0001 runs to 2026-01-15.");
        waitUntil("handover", () -> "HANDOVER".equals(text(a, R.id.tv_lc_status)));
        waitForText(a, "Handover & DLP", "Handover 2025-07-15\nEXECUTED\n2025-07-15 · DLP-0001\n"
                + "Client: Nadia Aslam · Contractor: Kashif · DLP till 2026-01-15 · Keys handed");
    }

    @Test
    public void adminDeletesAProjectUnlessInvestorsHoldMoneyInIt() throws Exception {
        signInAdmin();
        int pid = project("Old Plot", "Contracted", "Planning", 500_000);
        tx(pid, "Debit", 1_000, "2025-01-10", null);
        int kept = project("Funded", "Internal Asset", "Planning", 500_000);
        entry(id(insert("investors", "name", "Asif")), "invest", kept, 100_000);

        ProjectLifecycleActivity b = open(kept);
        // Any investor entry booked in the project blocks deletion, and the screen stays open.
        ok(click(b, R.id.btn_lc_delete));
        waitForToast("Investors have money booked in this project; it cannot be deleted.");
        assertFalse(b.isFinishing());

        ProjectLifecycleActivity a = open(pid);
        Dialog d = click(a, R.id.btn_lc_delete);
        // This project has only a transaction, so deletion goes ahead and takes its transactions
        // with it.
        assertTrue(message(d).startsWith("Delete 'Old Plot' along with"));
        ok(d);
        waitForToast("Project 'Old Plot' deleted.");
        assertTrue(a.isFinishing());
        assertNull(stored("projects", pid));
        assertTrue(server.store.where("transactions", t -> t.get("project_id").getAsInt() == pid).isEmpty());
    }

    @Test
    public void viewerSeesNoManageButtonsAndTheServerRefusesChanges() throws Exception {
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        int pid = project("Canal View", "Contracted", "Planning", 1_000_000);
        ProjectLifecycleActivity a = open(pid);
        // Planning would show Activate, but not to a user who may not manage projects.
        assertEquals(View.GONE, a.findViewById(R.id.btn_lc_activate).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_lc_transition).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_lc_edit).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_lc_delete).getVisibility());

        // The add dialog still opens for a viewer, so it is the server's refusal that keeps the
        // table empty.
        submit(add(a, "Stakeholders (Parties)"), "Sana Mir");
        waitForToast("You do not have permission to manage projects.");
        assertTrue(server.store.table("project_parties").isEmpty());

        // A missing id or an unknown project.
        ProjectLifecycleActivity none = Robolectric.buildActivity(ProjectLifecycleActivity.class).setup().get();
        assertEquals("Project not specified.", toast());
        assertTrue(none.isFinishing());
        // An id with no project finishes loading with a not-found toast, not the missing-id
        // message.
        Robolectric.buildActivity(ProjectLifecycleActivity.class, new Intent().putExtra("extra_project_id", 99)).setup();
        waitForToast("Project not found.");
    }
}
