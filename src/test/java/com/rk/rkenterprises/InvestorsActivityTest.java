/*
 * Robolectric tests for the investors screen, its entry points from the dashboard, and the
 * companies list, all run against a stub server whose in-memory store holds the tables. Each test
 * signs in, then seeds data either through the API client or by inserting rows straight into the
 * store. It then launches an activity and waits until its adapter or labels reflect that data.
 * Finally it asserts on the rendered text, on dialogs, and on the intents the screen starts. One
 * test also checks that a user without access is turned away on the device and by the server.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvestorsActivityTest extends StubHarness {

    /**
     * Creates the investor through the API, then reads its id back from the store by exact name,
     * taking the first match; names must therefore be unique within a test.
     */
    private int investor(String name, String phone, String cnic) throws Exception {
        api().createInvestor(new Models.CreateInvestorRequest(name, phone, cnic, "", null, "")).execute();
        return server.store.where("investors", r -> name.equals(Store.str(r, "name"))).get(0).get("id").getAsInt();
    }

    /**
     * Joins the row's five text views with " | ", so a single assertion checks a whole list row.
     */
    private static String line(RecyclerView rv, int position) {
        View v = row(rv, position);
        return text(v, R.id.tv_investor_name) + " | " + text(v, R.id.tv_investor_phone) + " | "
                + text(v, R.id.tv_investor_projects_badge) + " | " + text(v, R.id.tv_investor_total_invested) + " | "
                + text(v, R.id.tv_investor_total_credited);
    }

    @Test
    public void listShowsTotalsAndRowsAndTheSearchHoldsAcrossReloads() throws Exception {
        signInAdmin();
        // The 400,000 received against this project by cost is the only money recorded, so it must
        // show up as both the total raised and Ayesha's invested total.
        int pid = project("Gulberg Villas", "Internal Asset", null, 1_000_000);
        int ayesha = investor("Ayesha Malik", "03001112233", "35202-1234567-1");
        investor("Bilal Qureshi", "", "");
        Models.InvestorMoneyRequest in = new Models.InvestorMoneyRequest();
        in.amount = 400_000;
        in.projectId = pid;
        in.byCost = true;
        api().investorReceive(ayesha, in).execute();

        ActivityController<InvestorsActivity> c = Robolectric.buildActivity(InvestorsActivity.class).setup();
        InvestorsActivity a = c.get();
        RecyclerView rv = a.findViewById(R.id.rv_investors);
        // The adapter count is awaited first because the list loads asynchronously; idleFor then
        // lets pending UI work run before any row views are read.
        waitUntil("two rows", () -> rv.getAdapter().getItemCount() == 2);
        idleFor(100);
        assertEquals("PKR 400,000", text(a, R.id.tv_investors_total_raised));
        assertEquals("2 Partners", text(a, R.id.tv_investors_count));
        // Phone and CNIC are joined with " • CNIC: ". Bilal has both blank, so his row shows "No
        // contact details"; the badge uses the singular "1 project" but the plural "0 projects".
        assertEquals("Ayesha Malik | 03001112233 • CNIC: 35202-1234567-1 | 1 project | PKR 400,000 | PKR 0", line(rv, 0));
        assertEquals("Bilal Qureshi | No contact details | 0 projects | PKR 0 | PKR 0", line(rv, 1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_add_investor).getVisibility());

        // Phone and CNIC match as typed; the query stays applied when the list reloads.
        ((EditText) a.findViewById(R.id.et_search_investor)).setText("1234567");
        // "1234567" appears only in Ayesha's CNIC, and the count is checked with no wait, so the
        // filter must apply at once when the text changes.
        assertEquals(1, rv.getAdapter().getItemCount());
        // Pausing and resuming triggers a reload; once the refresh indicator stops, the count is
        // still 1, which shows the query was reapplied to the fresh data.
        c.pause().resume();
        waitUntil("reload done", () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                a.findViewById(R.id.swipe_refresh_investors)).isRefreshing());
        assertEquals(1, rv.getAdapter().getItemCount());
        idleFor(100);
        assertTrue(line(rv, 0).startsWith("Ayesha Malik"));
        ((EditText) a.findViewById(R.id.et_search_investor)).setText("bilal");
        assertEquals(1, rv.getAdapter().getItemCount());
        idleFor(100);
        row(rv, 0).performClick();
        // The click must start the details screen with extra_investor_id set to the id the store
        // assigned to Bilal.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InvestorDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.store.where("investors", r -> "Bilal Qureshi".equals(Store.str(r, "name"))).get(0)
                .get("id").getAsInt(), next.getIntExtra("extra_investor_id", 0));
    }

    @Test
    public void dashboardQuickActionAndMoreCardOpenTheInvestors() throws Exception {
        signInAdmin();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("dashboard shown", () -> main.findViewById(R.id.qa_investors) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.qa_investors).getVisibility());
        main.findViewById(R.id.qa_investors).performClick();
        // getNextStartedActivity removes the intent it returns, so the second check below sees
        // only the intent from the More card click.
        assertEquals(InvestorsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tab(main, R.id.nav_more);
        waitUntil("more shown", () -> main.findViewById(R.id.card_investors) != null);
        main.findViewById(R.id.card_investors).performClick();
        assertEquals(InvestorsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerNeedsANameThenSavesAndReloads() throws Exception {
        signInAdmin();
        InvestorsActivity a = Robolectric.buildActivity(InvestorsActivity.class).setup().get();
        waitUntil("empty list", () -> a.findViewById(R.id.tv_investors_empty).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.fab_add_investor).performClick();
        // Pressing OK with an empty name sets an error on the field and leaves the dialog open.
        AlertDialog d = dialog();
        ok(d);
        assertEquals("Name is required", ((EditText) d.findViewById(R.id.et_dialog_investor_name)).getError().toString());
        assertTrue(d.isShowing());

        ((EditText) d.findViewById(R.id.et_dialog_investor_name)).setText("  Sana Javed ");
        ((EditText) d.findViewById(R.id.et_dialog_investor_phone)).setText("0321 5556677");
        // The name is entered with surrounding spaces and the phone with an inner space; the
        // stored row below shows the name trimmed and the phone kept as typed.
        ok(d);
        waitForToast("Investor registered successfully!");
        assertTrue(!d.isShowing());
        // With one investor the count label uses the singular "1 Partner".
        waitUntil("one partner", () -> "1 Partner".equals(text(a, R.id.tv_investors_count)));
        assertEquals(View.GONE, a.findViewById(R.id.tv_investors_empty).getVisibility());
        JsonObject stored = server.store.table("investors").get(0);
        assertEquals("Sana Javed", Store.str(stored, "name"));
        assertEquals("0321 5556677", Store.str(stored, "phone"));
        // The CNIC field was never filled in, and the stored value comes back null rather than
        // empty.
        assertNull("blank CNIC is stored as none", Store.str(stored, "cnic"));
        assertEquals("Active", Store.str(stored, "status"));
    }

    @Test
    public void aUserWithoutInvestorAccessIsTurnedAwayAndTheServerRefusesToo() throws Exception {
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        // Only create() is run because the activity finishes during onCreate, and the toast it
        // shows is checked right after.
        InvestorsActivity a = Robolectric.buildActivity(InvestorsActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertEquals("You don't have permission to open this module.", ShadowToast.getTextOfLatestToast());
        // Both listing and creating return 403 for this user, so access is refused by the server
        // as well as by the screen.
        assertEquals(403, api().getInvestors().execute().code());
        assertEquals(403, api().createInvestor(new Models.CreateInvestorRequest("X", "", "", "", null, "")).execute().code());
    }

    @Test
    public void companiesListWithProjectCountsAndDetails() throws Exception {
        signInAdmin();
        // This first instance loads before any data exists, so it must show the empty label.
        CompaniesActivity empty = Robolectric.buildActivity(CompaniesActivity.class).setup().get();
        waitUntil("empty label", () -> empty.findViewById(R.id.tv_empty_companies).getVisibility() == View.VISIBLE);

        int coId = id(insert("companies", "name", "Raza Builders", "email", "info@raza.test", "phone", "042-111"));
        // Both projects point at the company through company_id, which gives the "2 projects"
        // count.
        for (String name : new String[]{"Block A", "Block B"}) insert("projects", "name", name, "company_id", coId);
        // A new activity is built because the earlier one loaded before these inserts.
        CompaniesActivity a = Robolectric.buildActivity(CompaniesActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv_companies);
        waitUntil("one company", () -> rv.getAdapter().getItemCount() == 1);
        idleFor(100);
        View v = row(rv, 0);
        assertEquals("R", text(v, R.id.tv_company_avatar));
        assertEquals("info@raza.test · 042-111", text(v, R.id.tv_company_contact));
        assertEquals("2 projects", text(v, R.id.tv_company_counts));
        // No address was inserted, so the address view is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.tv_company_address).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fab_add_company).getVisibility());
        v.performClick();
        Dialog d = dialog();
        String message = text(d.getWindow().getDecorView(), android.R.id.message);
        // Tapping the row opens a dialog whose message includes the phone and ends with the linked
        // project count.
        assertTrue(message, message.contains("Phone: 042-111") && message.endsWith("Linked projects: 2"));
    }
}
