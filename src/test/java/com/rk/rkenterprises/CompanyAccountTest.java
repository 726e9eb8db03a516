/*
 * Tests the company account screen against the stub server. The first test seeds ledger rows
 * straight into the stub's company_account table, opens the activity and compares its whole
 * rendered text. It then records a money-out entry through the form and checks both the reloaded
 * balance and the stored row. The second test checks access: an admin sees and opens the More-tab
 * card and gets 422 for a bad direction. A viewer is turned away by the screen and by both API
 * calls, and the table stays empty.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CompanyAccountTest extends StubHarness {

    /**
     * Seeds one ledger row under the column names the stub reads. A null projectId makes a
     * company-level entry, which the list labels "Company" in place of a project name.
     */
    private void entry(String direction, double amount, String date, String description, Integer projectId) {
        insert("company_account", "direction", direction, "amount", amount, "date", date, "description", description,
                "project_id", projectId);
    }

    private static String content(CompanyAccountActivity a) {
        return text(a.findViewById(R.id.ca_content));
    }

    @Test
    public void showsBalanceAndEntriesAndRecordsMoneyOut() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "Contracted", "Completed", 1_000_000);
        // Balance after the three rows: 100,000 in − 20,000 out + 50,000 in = 130,000. Money in
        // totals 150,000 and money out 20,000.
        entry("in", 100000, "2024-01-05", "Capital", null);
        entry("out", 20000, "2024-01-10", "Office rent", null);
        // The company's return from a settled project, as the projects area writes it.
        entry("in", 50000, "2024-02-01", "Return from Gulberg House", site);
        CompanyAccountActivity a = start(CompanyAccountActivity.class, null);
        waitUntil("account", () -> content(a).contains("Balance"));
        // Rows are listed newest date first, each with the running balance after it. So the oldest
        // row shows 100,000, then 80,000 after the rent, and the newest shows 130,000; the row
        // tied to a project shows that project's name.
        assertEquals("Balance\nPKR 130,000\nMoney in\nPKR 150,000\nMoney out\nPKR 20,000\n"
                + "2024-02-01 · Gulberg House\nReturn from Gulberg House\n+ PKR 50,000\nBal PKR 130,000\n"
                + "2024-01-10 · Company\nOffice rent\n− PKR 20,000\nBal PKR 80,000\n"
                + "2024-01-05 · Company\nCapital\n+ PKR 100,000\nBal PKR 100,000\n", content(a));

        a.findViewById(R.id.fab_company_record).performClick();
        Dialog form = dialog();
        // Spinner position 1 picks the "out" direction, which the stored row confirms below.
        views(form, Spinner.class).get(0).setSelection(1);
        EditText amount = views(form, EditText.class).get(0);
        // Zero is refused inside the form: the dialog stays open and the error sits on the amount
        // field, so nothing reaches the stub.
        amount.setText("0");
        ok(form);
        assertTrue(form.isShowing());
        assertEquals("Enter an amount above 0", amount.getError().toString());
        amount.setText("5000");
        // The third EditText is the description, stored below as "Stationery".
        views(form, EditText.class).get(2).setText("Stationery");
        ok(form);
        waitForToast("Money out recorded.");
        // 130,000 − 5,000 = 125,000. The wait is on the reloaded text because the list refreshes
        // after the toast.
        waitUntil("reloaded", () -> content(a).startsWith("Balance\nPKR 125,000\n"));
        // Index 3 is the fourth row, right after the three seeded above.
        JsonObject r = server.store.table("company_account").get(3);
        assertEquals("out", r.get("direction").getAsString());
        assertEquals("Stationery", r.get("description").getAsString());
    }

    @Test
    public void onlyAnAdminWithNoFocusReachesTheAccount() throws Exception {
        signInAdmin();
        MainActivity main = openTab(R.id.nav_more);
        // The card can only be found once the More tab has been inflated.
        waitUntil("more tab", () -> main.findViewById(R.id.card_company_account) != null);
        View card = main.findViewById(R.id.card_company_account);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        assertEquals(CompanyAccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Map<String, Object> body = new HashMap<>();
        body.put("direction", "sideways");
        body.put("amount", 10);
        // An admin passes the rights check, so "sideways" is refused by validation with 422 rather
        // than 403.
        assertEquals(422, api().companyAccountRecord(body).execute().code());

        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        // For a non-admin the activity finishes itself straight away.
        assertTrue(start(CompanyAccountActivity.class, null).isFinishing());
        assertEquals("Admin access required.", ShadowToast.getTextOfLatestToast());
        assertEquals(403, api().companyAccount(null, null, 1).execute().code());
        body.put("direction", "in");
        // The same body now has a valid direction and is still refused with 403, so the refusal
        // comes from the role and not from the input.
        assertEquals(403, api().companyAccountRecord(body).execute().code());
        // Neither the admin's invalid request nor the viewer's refused ones wrote a row.
        assertTrue(server.store.table("company_account").isEmpty());
    }
}
