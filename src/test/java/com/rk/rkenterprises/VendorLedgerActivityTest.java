package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VendorsHarness.PrintedPage.class)
public class VendorLedgerActivityTest extends VendorsHarness {

    private JsonObject site, steel;

    /** Opens the statement as the vendor list does, with the balance the list had (0 here). */
    private VendorLedgerActivity open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VendorLedgerActivity.class)
                .putExtra("extra_vendor_id", id(steel))
                .putExtra("extra_vendor_name", "Steel Co")
                .putExtra("extra_vendor_category", "Steel")
                .putExtra("extra_vendor_phone", "0300111222")
                .putExtra("extra_vendor_balance", 0.0);
        return Robolectric.buildActivity(VendorLedgerActivity.class, i).setup().get();
    }

    private void seed() {
        site = project("Gulberg House");
        steel = vendor("Steel Co", "Steel", 1000);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitForBalance(VendorLedgerActivity a, String shown) {
        waitUntil("balance " + shown, () -> shown.equals(text(a, R.id.tv_vl_balance)));
    }

    @Test
    public void statementShowsTheServersBalanceAndTheVendorsBillsAndPayments() throws Exception {
        signInAdmin();
        seed();
        bill(steel, site, 5000);
        JsonObject pay = new JsonObject();
        pay.addProperty("type", "Debit");
        pay.addProperty("amount", 1500);
        pay.addProperty("date", "2026-01-09");
        pay.addProperty("project_id", id(site));
        pay.addProperty("vendor_id", id(steel));
        pay.addProperty("related_type", "vendor_payment");
        pay.addProperty("status", "approved");
        server.store.insert("transactions", pay);

        VendorLedgerActivity a = open();
        assertEquals("Steel Co", text(a, R.id.tv_vl_name));
        assertEquals("Steel • 0300111222", text(a, R.id.tv_vl_category));
        waitForBalance(a, "PKR 4,500");
        RecyclerView rv = a.findViewById(R.id.rv_vendor_ledger);
        assertEquals(2, count(rv));
        View newest = row(rv, 0), bill = row(rv, 1);
        assertEquals("− PKR 1,500", ((TextView) newest.findViewById(R.id.tv_item_amount)).getText().toString());
        assertEquals("Gulberg House", ((TextView) newest.findViewById(R.id.tv_item_project)).getText().toString());
        assertEquals("+ PKR 5,000", ((TextView) bill.findViewById(R.id.tv_item_amount)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tv_vl_empty).getVisibility());
    }

    @Test
    public void recordABillOfMaterialOnCreditRaisesTheBalance() throws Exception {
        signInAdmin();
        seed();
        JsonObject cement = head("Cement", true);
        head("Fuel", false);
        VendorLedgerActivity a = open();
        waitForBalance(a, "PKR 1,000");
        waitForProjects(a);

        a.findViewById(R.id.btn_vl_bill).performClick();
        AlertDialog form = dialog();
        List<Spinner> picks = all(form.getWindow().getDecorView(), Spinner.class);
        assertEquals("#" + id(site) + " · Gulberg House", picks.get(0).getSelectedItem());
        assertEquals(1, picks.get(1).getCount());
        assertEquals("Cement", picks.get(1).getSelectedItem());
        picks.get(2).setSelection(1);
        List<EditText> f = fields(form);
        f.get(0).setText("10");
        f.get(1).setText("450");
        f.get(2).setText("200");
        f.get(4).setText("Challan 77");
        press(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Bill recorded!");
        waitForBalance(a, "PKR 5,700");

        JsonObject bill = server.store.table("vendor_bills").get(0);
        assertEquals(4700, Store.num(bill, "amount"), 0.001);
        assertEquals(id(cement), (int) Store.intOrNull(bill, "category_id"));
        assertEquals(2, (int) Store.intOrNull(bill, "unit_id"));
        assertEquals("Challan 77", Store.str(bill, "description"));
        assertTrue(debitsFor("vendor_payment").isEmpty());
        // Material received on credit is in the site inventory, on the vendor's account.
        JsonObject item = server.store.table("inventory").get(0);
        assertEquals(id(steel), (int) Store.intOrNull(item, "vendor_id"));
        assertEquals(10, Store.num(item, "quantity"), 0.001);
        RecyclerView rv = a.findViewById(R.id.rv_vendor_ledger);
        waitUntil("the bill row", () -> count(rv) == 1);
        assertEquals("Bill: 10 Ton @ 450 + carriage 200 · Challan 77",
                ((TextView) row(rv, 0).findViewById(R.id.tv_item_description)).getText().toString());
    }

    @Test
    public void aBillNeedsMaterialCategoriesAndAQuantityAndPrice() throws Exception {
        signInAdmin();
        seed();
        VendorLedgerActivity a = open();
        waitForProjects(a);
        a.findViewById(R.id.btn_vl_bill).performClick();
        waitForToast("Inventory categories/units missing — add them in Categories first.");

        head("Cement", true);
        a.findViewById(R.id.btn_vl_bill).performClick();
        AlertDialog form = dialog();
        fields(form).get(0).setText("10");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter quantity and unit price greater than zero.", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertTrue(server.store.table("vendor_bills").isEmpty());
    }

    @Test
    public void payFromTheStatementLowersTheBalance() throws Exception {
        signInAdmin();
        seed();
        VendorLedgerActivity a = open();
        waitForBalance(a, "PKR 1,000");
        waitForProjects(a);
        a.findViewById(R.id.btn_vl_pay).performClick();
        AlertDialog pay = dialog();
        fields(pay).get(0).setText("600");
        press(pay, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Payment recorded successfully!");
        waitForBalance(a, "PKR 400");
        JsonObject t = debitsFor("vendor_payment").get(0);
        assertEquals(id(steel), (int) Store.intOrNull(t, "vendor_id"));
        assertEquals("Payment to Steel Co", Store.str(t, "description"));
        assertEquals(1, count(a.findViewById(R.id.rv_vendor_ledger)));
    }

    @Test
    public void editRenamesTheVendorAndKeepsWhatWasLeftBlank() throws Exception {
        signInAdmin();
        seed();
        VendorLedgerActivity a = open();
        a.findViewById(R.id.btn_vl_edit).performClick();
        AlertDialog form = dialog();
        List<EditText> f = fields(form);
        assertEquals("", f.get(1).getText().toString());
        f.get(0).setText("Steel Traders");
        f.get(4).setText("1200");
        press(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Vendor updated!");
        assertEquals("Steel Traders", text(a, R.id.tv_vl_name));
        assertEquals("Steel Traders", Store.str(steel, "name"));
        assertEquals("Aslam", Store.str(steel, "contact_person"));
        assertEquals(1200, Store.num(steel, "opening_balance"), 0.001);
    }

    @Test
    public void printTheStatementOfTheLoadedEntries() throws Exception {
        signInAdmin();
        seed();
        VendorLedgerActivity a = open();
        waitUntil("empty statement", () -> a.findViewById(R.id.tv_vl_empty).getVisibility() == View.VISIBLE);
        PrintedPage.lastHtml = null;
        a.findViewById(R.id.btn_vl_print).performClick();
        assertEquals("No transactions to print", ShadowToast.getTextOfLatestToast());
        assertNull(PrintedPage.lastHtml);

        bill(steel, site, 3200);
        pull(a.findViewById(R.id.swipe_refresh_vl));
        waitUntil("the bill row", () -> count(a.findViewById(R.id.rv_vendor_ledger)) == 1);
        a.findViewById(R.id.btn_vl_print).performClick();
        assertTrue(PrintedPage.lastHtml.contains("Vendor Statement - Steel Co"));
        assertTrue(PrintedPage.lastHtml.contains("Rs 3,200"));
    }

    @Test
    public void viewersSeeTheStatementWithoutActions() throws Exception {
        seed();
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        VendorLedgerActivity a = open();
        waitForBalance(a, "PKR 1,000");
        assertEquals(View.GONE, a.findViewById(R.id.btn_vl_pay).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_vl_bill).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_vl_edit).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_vl_print).getVisibility());
    }
}
