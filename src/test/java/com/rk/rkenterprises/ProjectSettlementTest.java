/*
 * Drives the sale settlement of a company-owned project end to end: the lifecycle screen and its
 * wizard, the records the server stores, and the API's refusals. Both tests build the same project
 * through companyHouse, which writes costs, investor entries and a credit into the server's store
 * before anything is shown. The first test reads the ownership section and declines a transition
 * to Completed. It then confirms one, checks the booked returns and the locked state. The second
 * calls the preview and settle endpoints directly to check a loss, the rejections and the role
 * check.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ProjectSettlementTest extends ProjectsTestBase {

    /**
     * Ids of the project and its two investors, set by companyHouse and read by the assertions
     * that follow it.
     */
    private int pid, asif, bina;

    /**
     * A company house: plot 2,000,000 and construction 1,000,000 (a pending bill does not count);
     * Asif has 1,200,000 in it (1,500,000 less 300,000 taken back), Bina 300,000.
     */
    private void companyHouse() {
        // The 3,500,000 budget is what the ownership section measures shares against: 1,200,000 /
        // 3,500,000 = 34.29% and 300,000 / 3,500,000 = 8.57%, and the three shown shares add up to
        // 100%.
        pid = project("Corner House", "Internal Asset", "Finishing", 3_500_000);
        int plot = head("Land & Plot"), cement = head("Cement");
        tx(pid, "Debit", 2_000_000, "2025-01-10", plot);
        tx(pid, "Debit", 1_000_000, "2025-01-10", cement);
        // Marked pending after insertion, so the cost so far stays 3,000,000 rather than
        // 3,400,000.
        tx(pid, "Debit", 400_000, "2025-01-10", cement).addProperty("status", "pending");
        asif = id(insert("investors", "name", "Asif"));
        bina = id(insert("investors", "name", "Bina"));
        entry(asif, "invest", pid, 1_500_000);
        // Net capital of the first investor is 1,500,000 − 300,000 = 1,200,000.
        entry(asif, "take_back", pid, 300_000);
        entry(bina, "invest", pid, 300_000);
        // A credit with no head: 1,500,000 in against 3,000,000 of settled cost is the −1,500,000
        // the screen shows as money left.
        tx(pid, "Credit", 1_500_000, "2025-01-10", null);
    }

    /**
     * Clicks the lifecycle button, picks the status in the dialog's first spinner and confirms it.
     * Returns the dialog that opens next, which for Completed on a company project is a sale
     * prompt rather than a direct change.
     */
    private static Dialog transitionTo(ProjectLifecycleActivity a, String status) {
        Dialog d = opens(() -> a.findViewById(R.id.btn_lc_transition).performClick());
        select(spinner(d, 0), status);
        ok(d);
        return nextDialog(d);
    }

    @Test
    public void sellingACompanyProjectSplitsTheProfitByEquityAndCompletesIt() throws Exception {
        signInAdmin();
        companyHouse();
        ProjectLifecycleActivity a = Robolectric.buildActivity(ProjectLifecycleActivity.class,
                new Intent().putExtra("extra_project_id", pid)).setup().get();
        // The sections fill asynchronously, so the test waits for a first child before laying out
        // the window to read its text.
        waitUntil("sections", () -> ((LinearLayout) a.findViewById(R.id.sections_container)).getChildCount() > 0);
        layout(a);
        String own = text(a.findViewById(R.id.sections_container));
        assertTrue(own, own.contains("Ownership & plot\nPlot\nRs 2,000,000 — paid from the project's books\n"
                + "Cost so far\nRs 3,000,000 of budget Rs 3,500,000\nMoney left in the project\n−Rs 1,500,000\n"
                + "Asif · 34.29%\ncapital Rs 1,200,000\nBina · 8.57%\ncapital Rs 300,000\n"
                + "Acme Builders (company) · 57.14%\ncapital Rs 1,500,000"));

        // "Not yet" keeps it open.
        press(transitionTo(a, "Completed"), DialogInterface.BUTTON_NEGATIVE);
        // Declining the prompt only shows this toast; the status is not changed.
        waitForToast("It stays open until it is sold.");

        Dialog wizard = transitionTo(a, "Completed");
        assertTrue(message(wizard).startsWith("A company project is completed when it is sold"));
        ok(wizard);
        Dialog form = nextDialog(wizard);
        // Confirming the empty form is refused with a toast and the same form stays open, which is
        // why submit fills that dialog next.
        ok(form);
        assertEquals("Enter the sale amount.", toast());
        // Fields in order: sale amount, completion date, sale costs, note.
        submit(form, "4000000", "2025-09-30", "100000", "Sold to Mr. Khan");
        Dialog summary = nextDialog(form);
        // Profit is 4,000,000 − 100,000 − 3,000,000 = 900,000, which is 30.0% of the cost. Shares
        // here are capital over the 3,000,000 cost, not over the budget. 1,200,000 is 40% and
        // earns 360,000, and 300,000 is 10% and earns 90,000. The company's 50% earns 450,000 and
        // turns 1,500,000 into 1,950,000.
        assertEquals("Sold for Rs 4,000,000 (sale costs Rs 100,000)\nTotal cost Rs 3,000,000\n"
                + "  plot Rs 2,000,000 + construction Rs 1,000,000\nProfit Rs 900,000 (30.0% on the cost)\n\n"
                + "Who gets what:\n"
                + "• Asif — 40%\n   capital Rs 1,200,000 + Rs 360,000 = Rs 1,560,000\n"
                + "• Bina — 10%\n   capital Rs 300,000 + Rs 90,000 = Rs 390,000\n"
                + "• Company → company account — 50%\n   capital Rs 1,500,000 → Rs 1,950,000\n\n"
                + "Saving completes the project: each investor's return goes to their account and the company's "
                + "to the company account. This cannot be edited afterwards.", message(summary));
        ok(summary);
        waitForToast("Sale saved: Corner House is completed and the returns are booked.");
        waitUntil("completed", () -> "COMPLETED".equals(text(a, R.id.tv_lc_status)));

        // Only the two investors get settlement entries, read in insertion order; the company's
        // return is a single incoming row in the company account instead.
        List<JsonObject> back = server.store.where("investor_entries", e -> "settlement".equals(e.get("kind").getAsString()));
        assertEquals(2, back.size());
        assertEquals(asif, back.get(0).get("investor_id").getAsInt());
        assertEquals(1_200_000, back.get(0).get("capital").getAsDouble(), 0.001);
        assertEquals(360_000, back.get(0).get("profit").getAsDouble(), 0.001);
        assertEquals(1_560_000, back.get(0).get("amount").getAsDouble(), 0.001);
        assertEquals(390_000, back.get(1).get("amount").getAsDouble(), 0.001);
        JsonObject company = server.store.table("company_account").get(0);
        assertEquals("in", company.get("direction").getAsString());
        assertEquals(1_950_000, company.get("amount").getAsDouble(), 0.001);
        assertEquals(pid, company.get("project_id").getAsInt());
        // The date typed into the form becomes the project's completion date.
        assertEquals("2025-09-30", stored("projects", pid).get("completed_date").getAsString());

        layout(a);
        String sold = text(a.findViewById(R.id.sections_container));
        assertTrue(sold, sold.contains("Sale settlement\nSold for\nRs 4,000,000  (sale costs Rs 100,000)\n"
                + "Total cost\nRs 3,000,000\nProfit\nRs 900,000  (30.0% on the cost)\n"
                + "Asif · 40%\ncapital Rs 1,200,000 → gets Rs 1,560,000\n"
                + "Bina · 10%\ncapital Rs 300,000 → gets Rs 390,000\n"
                + "Acme Builders (company) → company account\nRs 1,950,000\nNote\nSold to Mr. Khan"));
        // Settled: a plain transition to Closed goes through, a second sale does not.
        Dialog d = opens(() -> a.findViewById(R.id.btn_lc_transition).performClick());
        // Once settled, Closed is an ordinary status change with no wizard.
        select(spinner(d, 0), "Closed");
        ok(d);
        waitForToast("Status changed to Closed.");
        Map<String, Object> again = new HashMap<>();
        again.put("sale_amount", 1.0);
        again.put("confirm", 1);
        // A second settlement is refused even when confirmed, and the project list reports the
        // books as closed.
        Response<?> r = api().settleProject(pid, again).execute();
        assertEquals(422, r.code());
        assertTrue(r.errorBody().string().contains("This project is already settled."));
        assertTrue(api().getProjects().execute().body().data.get(0).booksClosed);
    }

    @Test
    public void aLossIsSharedAndTheServerRefusesWhatCannotBeSettled() throws Exception {
        signInAdmin();
        companyHouse();
        // Amounts of ten million and more reach the server in exponent form.
        assertEquals(9_500_000, api().settlePreview(pid, 1.25E7, 0).execute().body()
                .getAsJsonObject("preview").get("profit").getAsDouble(), 0.001);
        // Sold below cost: the loss is split by the same equity.
        JsonObject pv = api().settlePreview(pid, 2.5E6, 0).execute().body().getAsJsonObject("preview");
        // 2,500,000 − 3,000,000 = −500,000, which is −16.67% of the cost.
        assertEquals(-500_000, pv.get("profit").getAsDouble(), 0.001);
        assertEquals(-16.67, pv.get("profit_pct").getAsDouble(), 0.001);
        JsonArray lines = pv.getAsJsonArray("lines");
        // The loss is shared 40/10/50 like the profit. −200,000 brings the first investor to
        // 1,000,000 and −50,000 brings the second to 250,000. −250,000 leaves the company
        // 1,250,000.
        assertEquals(-200_000, lines.get(0).getAsJsonObject().get("profit_share").getAsDouble(), 0.001);
        assertEquals(1_000_000, lines.get(0).getAsJsonObject().get("total_return").getAsDouble(), 0.001);
        assertEquals(250_000, lines.get(1).getAsJsonObject().get("total_return").getAsDouble(), 0.001);
        assertEquals(1_250_000, pv.getAsJsonObject("company").get("total_return").getAsDouble(), 0.001);

        // A contracted project has no sale settlement, so even the preview is refused.
        int client = project("Client Home", "Contracted", "Finishing", 1_000_000);
        Response<JsonObject> r = api().settlePreview(client, 2e6, 0).execute();
        assertEquals(422, r.code());
        assertTrue(r.errorBody().string().contains("Only a company project is settled by a sale."));
        Map<String, Object> body = new HashMap<>();
        body.put("sale_amount", 4e6);
        // Without confirm the settle call is refused, so a preview-style body cannot complete the
        // project.
        assertEquals(422, api().settleProject(pid, body).execute().code()); // not confirmed
        // The status change alone may not complete an unsold company project.
        Response<?> t = api().transitionProjectStatus(pid,
                new com.rk.rkenterprises.data.Models.TransitionStatusRequest("Completed", null)).execute();
        assertEquals(422, t.code());

        // A viewer gets 403 even with confirm set. The empty settlements table then shows that
        // none of the refused calls stored anything.
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        body.put("confirm", 1);
        assertEquals(403, api().settleProject(pid, body).execute().code());
        assertTrue(server.store.table("project_settlements").isEmpty());
    }
}
