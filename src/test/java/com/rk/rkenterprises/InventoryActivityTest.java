/*
 * Tests the material log screen against the stub server. Each test seeds two projects, a Cement
 * head and a supplier. Entries are then logged through the app's ApiService or through the "Log
 * material" dialog, and the test checks the list rows, the dialog's running total and the stub's
 * tables. A cash purchase becomes a Debit transaction of the project, approved or pending
 * according to the user's rights. A purchase on a supplier's account writes a vendor bill and
 * raises the supplier's balance instead. Voucher and list printing, form checks, server validation
 * and a viewer's refusal are covered as well.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import retrofit2.Response;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class InventoryActivityTest extends VendorsHarness {

    /**
     * Ids of the seeded rows, set by seed and read by log and by the assertions.
     */
    private int site, other, cement;
    private JsonObject steel;

    private void seed() {
        site = project("Gulberg House", "Client Project", "Active", 0);
        other = project("DHA Villa", "Client Project", "Active", 0);
        cement = head("Cement", true);
        steel = vendor("Steel Co", "Steel", 0);
    }

    private InventoryActivity open() {
        // setup takes the activity through create, start and resume, so its first load is already
        // under way when the test gets it.
        return Robolectric.buildActivity(InventoryActivity.class).setup().get();
    }

    private static RecyclerView list(Activity a, int rows) {
        // The second argument is the row count the list is expected to reach, as each call site
        // passes it.
        return list(a, R.id.rv_inventory, rows);
    }

    /** Opens "Log material" and waits for its lookups. */
    private static AlertDialog logDialog(Activity a) {
        a.findViewById(R.id.fab_add_inventory).performClick();
        AlertDialog d = dialog();
        // The vendor spinner gets its adapter only when the lookups have returned, so filling the
        // form earlier would find empty spinners.
        waitUntil("lookups", () -> ((Spinner) d.findViewById(R.id.spinner_inv_vendor)).getAdapter() != null);
        return d;
    }

    private static void fill(AlertDialog d, String qty, String price, String carriage) {
        ((EditText) d.findViewById(R.id.et_inv_quantity)).setText(qty);
        ((EditText) d.findViewById(R.id.et_inv_price)).setText(price);
        ((EditText) d.findViewById(R.id.et_inv_carriage)).setText(carriage);
    }

    private static java.util.stream.Stream<String> texts(AlertDialog d) {
        return views(d, TextView.class).stream().map(t -> t.getText().toString());
    }

    private static String total(AlertDialog d) {
        // Picks the dialog line that starts with "Total: PKR"; get throws if no total is shown,
        // which fails the test.
        return texts(d).filter(t -> t.startsWith("Total: PKR")).findFirst().get();
    }

    /** Logs material as the signed-in user, through the app's ApiService. */
    private Response<Models.CommonResponse> log(int project, Integer vendorId, double qty, double price) throws Exception {
        Models.InventoryRequest r = new Models.InventoryRequest();
        // The date's day comes from the current inventory row count, so entries are dated
        // 2026-01-01, then -02, and so on. Each later entry therefore lists first; the pattern
        // gives a two-digit day only up to the ninth entry.
        r.date = "2026-01-0" + (server.store.table("inventory").size() + 1);
        r.projectId = project;
        r.categoryId = cement;
        // Unit id 1 shows as "Bag" in the list rows.
        r.unitId = 1;
        r.quantity = qty;
        r.unitPrice = price;
        r.vendorId = vendorId;
        return api().submitInventory(r).execute();
    }

    @Test
    public void listShowsMaterialForAllProjectsOrTheOneInFocus() throws Exception {
        seed();
        signInStoreKeeper();
        // The store keeper's cash purchase is left pending, while the admin's two entries are
        // approved.
        log(site, null, 50, 1200);
        signInAdmin();
        log(site, id(steel), 2, 90000);
        log(other, null, 1000, 15);

        InventoryActivity a = open();
        RecyclerView rv = list(a, 3);
        // Rows are newest first: the 2026-01-03 cash purchase for DHA Villa, then the purchase on
        // the Steel Co account, then the store keeper's pending one.
        View cash = row(rv, 0), onAccount = row(rv, 1), pending = row(rv, 2);
        assertEquals("Cement", text(cash, R.id.tv_category));
        assertEquals("2026-01-03", text(cash, R.id.tv_date));
        assertEquals("Qty: 1,000 Bag", text(cash, R.id.tv_quantity));
        assertEquals("@ PKR 15", text(cash, R.id.tv_price));
        assertEquals("Cash purchase", text(cash, R.id.tv_vendor));
        assertEquals("Supplier: Steel Co", text(onAccount, R.id.tv_vendor));
        assertEquals("Cash purchase · waiting for approval", text(pending, R.id.tv_vendor));

        prefs.saveSelectedProject(site, "Gulberg House");
        pull(a.findViewById(R.id.swipe_refresh));
        // With Gulberg House in focus, a pull to refresh leaves only its two rows.
        list(a, 2);
    }

    @Test
    public void logACashPurchaseAsAnApprovedDebitOfTheProject() throws Exception {
        seed();
        signInAdmin();
        prefs.saveSelectedProject(other, "DHA Villa");
        InventoryActivity a = open();
        list(a, 0);
        AlertDialog d = logDialog(a);
        // The project spinner starts on the project in focus.
        assertEquals("DHA Villa", ((Spinner) d.findViewById(R.id.spinner_inv_project)).getSelectedItem().toString());
        assertEquals("No supplier — cash purchase", ((Spinner) d.findViewById(R.id.spinner_inv_vendor)).getSelectedItem().toString());
        fill(d, "50", "1200", "500");
        // 50 × 1,200 = 60,000, plus 500 carriage, is 60,500. An admin can manage debits, so no
        // approval note follows.
        assertEquals("Total: PKR 60,500\nCash purchase — paid from site funds", total(d));
        // Field 4 is the description, stored below as "Bill 42".
        fields(d).get(4).setText("Bill 42");
        // A photo of the bill from the gallery is compressed and sent along.
        File photo = new File(a.getCacheDir(), "bill.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        views(d, Button.class).stream()
                .filter(b -> "Gallery".contentEquals(b.getText())).findFirst().get().performClick();
        // The Gallery button starts a GET_CONTENT picker for a result; returning the file's URI
        // plays the user's choice of photo.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The dialog marks the chosen photo as ready before anything is sent.
        assertTrue(texts(d).anyMatch(t -> t.endsWith("— ready to upload")));
        ok(d);
        waitForToast("Material logged.");
        RecyclerView rv = list(a, 1);
        assertEquals("Cash purchase", text(row(rv, 0), R.id.tv_vendor));

        // The stub holds one inventory row and one approved Debit with the same amount, project
        // and head, linked back through related_id. The stored file's path is the same on the
        // inventory row, the Debit and the stored_files row.
        JsonObject item = server.store.table("inventory").get(0);
        assertEquals(other, (int) Store.intOrNull(item, "project_id"));
        assertEquals("Bill 42", Store.str(item, "description"));
        JsonObject t = debitsFor("inventory").get(0);
        assertEquals("Debit", Store.str(t, "type"));
        assertEquals("approved", Store.str(t, "status"));
        assertEquals(60500, Store.num(t, "amount"), 0.001);
        assertEquals(other, (int) Store.intOrNull(t, "project_id"));
        assertEquals(cement, (int) Store.intOrNull(t, "expense_head_id"));
        assertEquals(id(item), (int) Store.intOrNull(t, "related_id"));
        String path = Store.str(item, "attachment_path");
        assertEquals(path, Store.str(t, "attachment_path"));
        assertEquals(path, Store.str(server.store.table("stored_files").get(0), "path"));
    }

    @Test
    public void aCashPurchaseByAUserWhoCannotManageDebitsWaitsForApproval() throws Exception {
        seed();
        signInStoreKeeper();
        InventoryActivity a = open();
        list(a, 0);
        AlertDialog d = logDialog(a);
        fill(d, "10", "1000", "");
        // Carriage left empty counts as zero: 10 × 1,000 = 10,000. A user without debit rights
        // sees the approval note.
        assertEquals("Total: PKR 10,000\nCash purchase — paid from site funds (waits for approval)", total(d));
        ok(d);
        waitForToast("Material logged.");
        RecyclerView rv = list(a, 1);
        assertEquals("Cash purchase · waiting for approval", text(row(rv, 0), R.id.tv_vendor));
        assertEquals("pending", Store.str(debitsFor("inventory").get(0), "status"));

        // A pending entry has no voucher yet, so a tap gives a toast instead of printing.
        row(rv, 0).performClick();
        assertEquals("This entry has no voucher yet (it is waiting for approval).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void materialOnASuppliersAccountRaisesItsBalanceInsteadOfADebit() throws Exception {
        seed();
        signInAdmin();
        InventoryActivity a = open();
        list(a, 0);
        AlertDialog d = logDialog(a);
        Spinner vendors = d.findViewById(R.id.spinner_inv_vendor);
        // Position 0 is the cash-purchase choice, and suppliers follow it.
        assertEquals("Steel Co", vendors.getItemAtPosition(1).toString());
        vendors.setSelection(1);
        fill(d, "2", "90000", "3000");
        // 2 × 90,000 + 3,000 carriage = 183,000.
        assertEquals("Total: PKR 183,000\nOn the supplier's account (a bill; pay it from the supplier ledger)", total(d));
        ok(d);
        waitForToast("Material logged.");
        assertEquals("Supplier: Steel Co", text(row(list(a, 1), 0), R.id.tv_vendor));

        // No debit transaction is written; the cost goes into vendor_bills and the supplier's
        // balance instead.
        assertTrue(debitsFor("inventory").isEmpty());
        JsonObject bill = server.store.table("vendor_bills").get(0);
        assertEquals(183000, Store.num(bill, "amount"), 0.001);
        // With no project in focus, the bill goes to Gulberg House, the first project seeded.
        assertEquals(site, (int) Store.intOrNull(bill, "project_id"));
        assertEquals(183000, api().getVendors(null).execute().body().data.get(0).balance, 0.001);
    }

    @Test
    public void anApprovedEntryOpensItsVoucherAndTheListPrints() throws Exception {
        seed();
        signInAdmin();
        log(site, null, 50, 1200);
        InventoryActivity a = open();
        RecyclerView rv = list(a, 1);
        // The captured pages are cleared so that the wait below sees only this voucher.
        PrintedPages.pages.clear();
        row(rv, 0).performClick();
        assertTrue(ShadowToast.showedToast("Preparing the voucher…"));
        waitUntil("the voucher page", () -> !PrintedPages.pages.isEmpty());
        // The voucher carries 50 × 1,200 = 60,000.
        assertTrue(lastPrint().contains("60,000"));

        PrintedPages.pages.clear();
        // The menu item with id 1 prints the whole list.
        shadowOf(a).clickMenuItem(1);
        assertTrue(lastPrint().contains("Site inventory"));
        assertTrue(lastPrint().contains("Cement"));
        assertTrue(lastPrint().contains("Rs 60,000"));
        assertTrue(lastPrint().contains("Gulberg House"));
    }

    @Test
    public void incompleteOrUnallowedEntriesAreRefused() throws Exception {
        seed();
        signInAdmin();
        InventoryActivity a = open();
        list(a, 0);
        AlertDialog d = logDialog(a);
        ok(d);
        // Fields are checked in order, quantity first and then unit price, and the dialog stays
        // open on each refusal.
        assertEquals("Enter the quantity.", ShadowToast.getTextOfLatestToast());
        fill(d, "5", "", "");
        ok(d);
        assertEquals("Enter the unit price.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // The server refuses a zero quantity and an unknown supplier id 99 with 422, and writes no
        // inventory row.
        assertEquals(422, log(site, null, 0, 100).code());
        assertEquals(422, log(site, 99, 5, 100).code());
        assertTrue(server.store.table("inventory").isEmpty());

        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        a = open();
        // A viewer gets no add button, and the API answers 403.
        assertEquals(View.GONE, a.findViewById(R.id.fab_add_inventory).getVisibility());
        assertEquals(403, log(site, null, 5, 100).code());
    }
}
