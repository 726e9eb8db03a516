/*
 * Drives the app from its main screen. It seeds a project, a vendor with an opening balance and
 * one bill, then signs in as admin and checks the dashboard's vendor dues. It follows the two ways
 * from the dashboard into the vendor list: plain from the dues figure, and in pay mode from the
 * quick action. In pay mode it records a payment and checks that the dues fall after the dashboard
 * resumes.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dashboard's vendor dues and its "Vendor payment" quick action, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class VendorDuesDashboardTest extends MainHarness {

    @Test
    public void vendorPaymentFromTheDashboardLowersItsVendorDues() throws Exception {
        int site = project("Gulberg House", "Internal Asset", "active", 1_000_000);
        int steel = id(insert("vendors", "name", "Steel Co", "opening_balance", 2000));
        insert("vendor_bills", "vendor_id", steel, "project_id", site, "amount", 8000, "date", "2026-01-05");
        signInAdmin();
        MainActivity a = openMain();
        // The 10,000 is the vendor's opening balance of 2,000 plus the one bill of 8,000.
        waitUntil("vendor dues", () -> "PKR 10,000".equals(text(a, R.id.tv_vendor_due)));

        // The dues drill down to the vendor list.
        a.findViewById(R.id.tv_vendor_due).performClick();
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(VendorsActivity.class.getName(), list.getComponent().getClassName());
        // The extra is read with a default of false, so a list started without the extra also
        // passes this check.
        assertFalse(list.getBooleanExtra(VendorsActivity.EXTRA_PAY_MODE, false));

        a.findViewById(R.id.qa_vendor_payment).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertTrue(pay.getBooleanExtra(VendorsActivity.EXTRA_PAY_MODE, false));
        // Robolectric only records the started intent, so the test builds the pay-mode activity
        // itself from that intent.
        VendorsActivity v = Robolectric.buildActivity(VendorsActivity.class, pay).setup().get();
        RecyclerView rv = v.findViewById(R.id.rv_vendors);
        waitUntil("vendor row", () -> VendorsHarness.count(rv) == 1);
        // The fragment's projects must be loaded before paying, because with no project the
        // payment is refused with "Please select a project site".
        VendorsHarness.waitForProjects(v.getSupportFragmentManager().findFragmentById(R.id.vendors_fragment_container));
        row(rv, 0).performClick();
        AlertDialog d = dialog();
        // Paying 4,000 of the 10,000 owed.
        fields(d).get(0).setText("4000");
        ok(d);
        waitForToast("Payment recorded successfully!");

        // Pausing and resuming the main activity reloads the dues, which should now be 10,000 less
        // 4,000.
        controller.pause().resume();
        waitUntil("dues after the payment", () -> "PKR 6,000".equals(text(a, R.id.tv_vendor_due)));
    }
}
