package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard's vendor dues and its "Vendor payment" quick action, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class VendorDuesDashboardTest extends MainHarness {

    private static String dues(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tv_vendor_due)).getText().toString();
    }

    @Test
    public void vendorPaymentFromTheDashboardLowersItsVendorDues() throws Exception {
        int site = project("Gulberg House", "active", 1_000_000);
        JsonObject steel = new JsonObject();
        steel.addProperty("name", "Steel Co");
        steel.addProperty("opening_balance", 2000);
        server.store.insert("vendors", steel);
        JsonObject bill = new JsonObject();
        bill.addProperty("vendor_id", steel.get("id").getAsInt());
        bill.addProperty("project_id", site);
        bill.addProperty("amount", 8000);
        bill.addProperty("date", "2026-01-05");
        server.store.insert("vendor_bills", bill);
        signInAdmin();
        MainActivity a = openMain();
        waitUntil("vendor dues", () -> "PKR 10,000".equals(dues(a)));

        // The dues drill down to the vendor list.
        a.findViewById(R.id.tv_vendor_due).performClick();
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(VendorsActivity.class.getName(), list.getComponent().getClassName());
        assertFalse(list.getBooleanExtra(VendorsActivity.EXTRA_PAY_MODE, false));

        a.findViewById(R.id.qa_vendor_payment).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertTrue(pay.getBooleanExtra(VendorsActivity.EXTRA_PAY_MODE, false));
        VendorsActivity v = Robolectric.buildActivity(VendorsActivity.class, pay).setup().get();
        RecyclerView rv = v.findViewById(R.id.rv_vendors);
        waitUntil("vendor row", () -> VendorsHarness.count(rv) == 1);
        VendorsFragment f = (VendorsFragment) v.getSupportFragmentManager().findFragmentById(R.id.vendors_fragment_container);
        VendorsHarness.waitForProjects(f);
        VendorsHarness.row(rv, 0).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        VendorsHarness.fields(d).get(0).setText("4000");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Payment recorded successfully!");

        controller.pause().resume();
        waitUntil("dues after the payment", () -> "PKR 6,000".equals(dues(a)));
    }
}
