/*
 * Exercises the vendor statement screen against the stub server. Each test first calls seed, which
 * signs in an admin and creates one project and one vendor. It then opens the screen with the
 * extras the vendor list sends and waits for the server's figures to replace the passed balance of
 * 0. The tests cover the listed bills and payments, recording a bill of material on credit and its
 * validation, paying and then printing, and editing the vendor, including what the viewer role may
 * not do.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VendorLedgerActivityTest extends VendorsHarness {

    /**
     * Both are set by seed and read by open and the tests. steel is read back after an edit to see
     * what the server stored.
     */
    private int site;
    private JsonObject steel;

    /** Opens the statement as the vendor list does, with the balance the list had (0 here). */
    private VendorLedgerActivity open() {
        // The balance of 0.0 differs from every figure the server sends, so each waitForBalance
        // shows that the server's answer has arrived.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VendorLedgerActivity.class)
                .putExtra("extra_vendor_id", id(steel))
                .putExtra("extra_vendor_name", "Steel Co")
                .putExtra("extra_vendor_category", "Steel")
                .putExtra("extra_vendor_phone", "0300111222")
                .putExtra("extra_vendor_balance", 0.0);
        return Robolectric.buildActivity(VendorLedgerActivity.class, i).setup().get();
    }

    /**
     * Must run before open, since open reads the vendor id from steel.
     */
    private void seed() throws Exception {
        signInAdmin();
        site = project("Gulberg House", "Client Project", "Active", 0);
        steel = vendor("Steel Co", "Steel", 1000);
    }

    /**
     * Polls until the header shows exactly the formatted figure, for example "PKR 4,500".
     */
    private static void waitForBalance(VendorLedgerActivity a, String shown) {
        waitUntil("balance " + shown, () -> shown.equals(text(a, R.id.tv_vl_balance)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statementShowsTheServersBalanceAndTheVendorsBillsAndPayments() throws Exception {
        seed();
        bill(steel, site, 5000);
        // Expected balance: opening 1,000 plus the 5,000 bill less the 1,500 payment gives 4,500.
        api().submitVendorPayment(id(steel),
                new Models.VendorPaymentRequest(1500, "2026-01-09", site, null)).execute();
        VendorLedgerActivity a = open();
        assertEquals("Steel Co", text(a, R.id.tv_vl_name));
        // The category and the phone are joined by a bullet.
        assertEquals("Steel • 0300111222", text(a, R.id.tv_vl_category));
        waitForBalance(a, "PKR 4,500");
        RecyclerView rv = a.findViewById(R.id.rv_vendor_ledger);
        assertEquals(2, count(rv));
        // Row 0 is the payment, shown with a minus sign and its project; row 1 is the bill, shown
        // with a plus.
        assertEquals("− PKR 1,500", text(row(rv, 0), R.id.tv_item_amount));
        assertEquals("Gulberg House", text(row(rv, 0), R.id.tv_item_project));
        assertEquals("+ PKR 5,000", text(row(rv, 1), R.id.tv_item_amount));
        assertEquals(View.GONE, a.findViewById(R.id.tv_vl_empty).getVisibility());
        assertFitsOneLine(a.findViewById(R.id.btn_vl_print));   // its word on one line at 320 dp
    }

    @Test
    public void recordABillOfMaterialOnCreditRaisesTheBalance() throws Exception {
        seed();
        // Of the two heads, only the one created with true is offered in the second spinner, whose
        // count is asserted as 1.
        int cement = head("Cement", true);
        head("Fuel", false);
        VendorLedgerActivity a = open();
        waitForBalance(a, "PKR 1,000");
        waitForProjects(a);

        a.findViewById(R.id.btn_vl_bill).performClick();
        AlertDialog form = dialog();
        List<Spinner> picks = views(form, Spinner.class);
        assertEquals("#" + site + " · Gulberg House", picks.get(0).getSelectedItem());
        assertEquals(1, picks.get(1).getCount());
        // Position 1 of the third spinner is stored as unit_id 2 in the bill checked below.
        picks.get(2).setSelection(1);
        List<EditText> f = fields(form);
        // Fields 0 to 2 are quantity, unit price and carriage, field 4 is the note, and field 3 is
        // left blank.
        f.get(0).setText("10");
        f.get(1).setText("450");
        f.get(2).setText("200");
        f.get(4).setText("Challan 77");
        ok(form);
        waitForToast("Bill recorded!");
        // Amount is 10 × 450 + 200 = 4,700, and the balance becomes 1,000 + 4,700 = 5,700.
        waitForBalance(a, "PKR 5,700");

        // The stored row is read straight from the stub's store, not through the API.
        JsonObject bill = server.store.table("vendor_bills").get(0);
        assertEquals(4700, Store.num(bill, "amount"), 0.001);
        assertEquals(cement, (int) Store.intOrNull(bill, "category_id"));
        assertEquals(2, (int) Store.intOrNull(bill, "unit_id"));
        // Material received on credit is in the site inventory, on the vendor's account.
        assertEquals(id(steel), (int) Store.intOrNull(server.store.table("inventory").get(0), "vendor_id"));
        RecyclerView rv = list(a, R.id.rv_vendor_ledger, 1);
        // The description is built from the quantity, the unit, the price, the carriage and the
        // note.
        assertEquals("Bill: 10 Ton @ 450 + carriage 200 · Challan 77", text(row(rv, 0), R.id.tv_item_description));
    }

    @Test
    public void aBillNeedsMaterialCategoriesAndAQuantityAndPrice() throws Exception {
        seed();
        VendorLedgerActivity a = open();
        waitForProjects(a);
        a.findViewById(R.id.btn_vl_bill).performClick();
        // With no inventory heads yet, pressing the bill button gives this toast instead of a
        // usable form.
        waitForToast("Inventory categories/units missing — add them in Categories first.");

        head("Cement", true);
        a.findViewById(R.id.btn_vl_bill).performClick();
        AlertDialog form = dialog();
        fields(form).get(0).setText("10");
        // Only the quantity is filled and the unit price is empty, so the form is refused, stays
        // open and sends nothing to the server.
        ok(form);
        assertEquals("Enter quantity and unit price greater than zero.", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertTrue(server.store.table("vendor_bills").isEmpty());
    }

    @Test
    public void payThenPrintTheStatement() throws Exception {
        seed();
        VendorLedgerActivity a = open();
        // The vendor has only its opening balance and no transactions, so the statement is empty.
        waitUntil("empty statement", () -> a.findViewById(R.id.tv_vl_empty).getVisibility() == View.VISIBLE);
        // Clears the captured pages so the check below sees only what this click printed.
        PrintedPages.pages.clear();
        a.findViewById(R.id.btn_vl_print).performClick();
        assertEquals("No transactions to print", ShadowToast.getTextOfLatestToast());
        assertTrue(PrintedPages.pages.isEmpty());

        waitForProjects(a);
        a.findViewById(R.id.btn_vl_pay).performClick();
        AlertDialog pay = dialog();
        // A lone "." is not a number, so the payment is refused with "Enter amount".
        fields(pay).get(0).setText(".");
        ok(pay);
        assertEquals("Enter amount", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_vl_pay).performClick();
        pay = dialog();
        fields(pay).get(0).setText("600");
        ok(pay);
        waitForToast("Payment recorded successfully!");
        // 1,000 less the 600 paid leaves 400.
        waitForBalance(a, "PKR 400");
        // With no note typed, the debit gets the default description built from the vendor's name.
        assertEquals("Payment to Steel Co", Store.str(debitsFor("vendor_payment").get(0), "description"));
        list(a, R.id.rv_vendor_ledger, 1);
        a.findViewById(R.id.btn_vl_print).performClick();
        assertTrue(lastPrint().contains("Vendor Statement - Steel Co"));
        assertTrue(lastPrint().contains("Rs 600"));

        // With no project loaded there is none to book a payment against.
        serveFirst("GET", "api/v1/projects", req -> StubServer.Reply.error(500, "Server down"));
        VendorLedgerActivity b = open();
        b.findViewById(R.id.btn_vl_pay).performClick();
        pay = dialog();
        fields(pay).get(0).setText("50");
        ok(pay);
        assertEquals("Please select a project site", ShadowToast.getTextOfLatestToast());
        assertEquals(1, debitsFor("vendor_payment").size());
    }

    @Test
    public void editRenamesTheVendorAndKeepsWhatWasLeftBlankAndViewersCannotEdit() throws Exception {
        seed();
        VendorLedgerActivity a = open();
        a.findViewById(R.id.btn_vl_edit).performClick();
        List<EditText> f = fields(dialog());
        // Field 1 is the contact person, shown blank; leaving it blank keeps the stored "Aslam",
        // as checked further down.
        assertEquals("", f.get(1).getText().toString());
        f.get(0).setText("Steel Traders");
        f.get(2).setText("0321 5550000");
        f.get(3).setText("Rebar");
        // Field 4 is the opening balance, changed from 1,000 to 1,200.
        f.get(4).setText("1200");
        ok(dialog());
        waitForToast("Vendor updated!");
        assertEquals("Steel Traders", text(a, R.id.tv_vl_name));
        assertEquals("Rebar • 0321 5550000", text(a, R.id.tv_vl_category));
        // The next edit starts from what was saved.
        a.findViewById(R.id.btn_vl_edit).performClick();
        f = fields(dialog());
        assertEquals("0321 5550000", f.get(2).getText().toString());
        assertEquals("Rebar", f.get(3).getText().toString());
        dialog().dismiss();
        // steel is read again to see what the server saved: new name, the contact person kept, and
        // the new opening balance.
        assertEquals("Steel Traders", Store.str(steel, "name"));
        assertEquals("Aslam", Store.str(steel, "contact_person"));
        assertEquals(1200, Store.num(steel, "opening_balance"), 0.001);

        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        VendorLedgerActivity v = open();
        // Signed in as a viewer, the statement still loads its balance, now the edited 1,200.
        waitForBalance(v, "PKR 1,200");
        // For a viewer, pay, bill and edit are hidden, while print stays visible.
        for (int id : new int[]{R.id.btn_vl_pay, R.id.btn_vl_bill, R.id.btn_vl_edit}) {
            assertEquals(View.GONE, v.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_vl_print).getVisibility());
    }
}
