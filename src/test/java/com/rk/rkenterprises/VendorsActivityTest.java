/*
 * Tests the vendor list screen against the stub server. It covers each vendor's dues across all
 * projects and for a project in focus, the offline cache kept for each scope, and adding, editing
 * and deleting vendors through dialogs and the long-press menu. It checks the role rules on the
 * vendor endpoints, paying from a row's button, and that replies arriving after the screen is
 * destroyed are handled. It also covers how pay mode sends a tap by role, and the dues arithmetic
 * of VendorsApi. open builds the activity with the pay-mode extra, and list and balance read rows
 * from its recycler view.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.Store;
import stubserver.StubServer;
import stubserver.VendorsApi;

@RunWith(RobolectricTestRunner.class)
public class VendorsActivityTest extends VendorsHarness {

    /**
     * Returns the controller, not the activity, so tests can pause, resume or destroy the screen.
     */
    private ActivityController<VendorsActivity> open(boolean payMode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VendorsActivity.class)
                .putExtra(VendorsActivity.EXTRA_PAY_MODE, payMode);
        return Robolectric.buildActivity(VendorsActivity.class, i).setup();
    }

    /**
     * Uses the harness list with the vendors recycler view; rows is the expected row count.
     */
    private static RecyclerView list(VendorsActivity a, int rows) {
        return list(a, R.id.rv_vendors, rows);
    }

    private static String balance(RecyclerView rv, int position) {
        return text(row(rv, position), R.id.tv_vendor_balance);
    }

    @Test
    public void listShowsEachVendorsDuesForAllProjectsOrTheOneInFocus() throws Exception {
        signInAdmin();
        int a = project("Gulberg House", "Client Project", "Active", 0), b = project("DHA Villa", "Client Project", "Active", 0);
        JsonObject steel = vendor("Steel Co", "Steel", 1000);
        bill(steel, a, 5000);
        bill(steel, b, 2000);
        // Brick Kiln has only a name, so its row shows the fallbacks "Supplier" and "No Phone" and
        // a balance of PKR 0.
        insert("vendors", "name", "Brick Kiln");

        ActivityController<VendorsActivity> c = open(false);
        RecyclerView rv = list(c.get(), 2);
        View brick = row(rv, 0), steelRow = row(rv, 1);
        assertEquals("Brick Kiln", text(brick, R.id.tv_vendor_name));
        assertEquals("Supplier", text(brick, R.id.tv_vendor_category));
        assertEquals("No Phone", text(brick, R.id.tv_contact_info));
        assertEquals("PKR 0", balance(rv, 0));
        assertEquals("Steel", text(steelRow, R.id.tv_vendor_category));
        assertEquals("Aslam • 0300111222", text(steelRow, R.id.tv_contact_info));
        // Steel's dues over all projects: opening 1,000 + 5,000 + 2,000 = 8,000.
        assertEquals("PKR 8,000", balance(rv, 1));

        // With a project in focus the balance is that project's bills less its payments.
        prefs.saveSelectedProject(a, "Gulberg House");
        // Pausing and resuming makes the screen reload with the saved focus. Gulberg House has a
        // 5,000 bill and no payments, and the opening balance is not counted here, so the row
        // shows 5,000.
        c.pause().resume();
        waitUntil("focused balance", () -> "PKR 5,000".equals(balance(rv, 1)));
        // A new 500 bill for the same project shows only after a pull to refresh: 5,000 + 500 =
        // 5,500.
        bill(steel, a, 500);
        pull(c.get().findViewById(R.id.swipe_refresh));
        waitUntil("refreshed balance", () -> "PKR 5,500".equals(balance(rv, 1)));

        // Offline, the last list of the same scope is shown; nothing was kept for another scope.
        server.stop();
        // With the server stopped, the refresh fails and the cached 5,500 for Gulberg House stays
        // on screen.
        pull(c.get().findViewById(R.id.swipe_refresh));
        waitForToast("Showing offline cached vendors data");
        assertEquals("PKR 5,500", balance(rv, 1));
        prefs.saveSelectedProject(b, "DHA Villa");
        // DHA Villa was never loaded, so there is no cached list for it and loading fails with a
        // toast.
        pull(c.get().findViewById(R.id.swipe_refresh));
        waitForToast("Unable to load vendors");
    }

    @Test
    public void addEditAndDeleteAVendor() throws Exception {
        signInAdmin();
        VendorsActivity a = open(false).get();
        RecyclerView rv = list(a, 0);
        // With no vendors, the empty view is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty).getVisibility());

        a.findViewById(R.id.fab_add_vendor).performClick();
        AlertDialog add = dialog();
        // Pressing ok with an empty name is refused with a toast, so the add button is pressed
        // again for a new form.
        ok(add);
        assertEquals("Vendor name is required", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.fab_add_vendor).performClick();
        add = dialog();
        ((EditText) add.findViewById(R.id.et_vendor_name)).setText("Cement House");
        ((EditText) add.findViewById(R.id.et_vendor_contact)).setText("Bilal");
        ((EditText) add.findViewById(R.id.et_vendor_opening_balance)).setText("2500");
        ok(add);
        waitForToast("Vendor created successfully!");
        waitUntil("the new row", () -> count(rv) == 1);
        JsonObject stored = server.store.table("vendors").get(0);
        // A vendor added with no category is stored as "General", and its opening balance of 2,500
        // is its balance.
        assertEquals("General", Store.str(stored, "category"));
        assertEquals("PKR 2,500", balance(rv, 0));

        // Edit from the long-press menu; a blank opening balance keeps the stored one.
        row(rv, 0).performLongClick();
        choose("Edit Vendor");
        AlertDialog edit = dialog();
        // In the edit form, field 0 is the name and field 3 the category. The opening balance
        // field is not touched.
        fields(edit).get(0).setText("Cement House Ltd");
        fields(edit).get(3).setText("Cement");
        ok(edit);
        waitForToast("Vendor updated!");
        waitUntil("renamed row", () -> "Cement House Ltd".equals(text(row(rv, 0), R.id.tv_vendor_name)));
        assertEquals("Cement", Store.str(stored, "category"));
        // The blank opening balance left the stored 2,500 unchanged.
        assertEquals(2500, Store.num(stored, "opening_balance"), 0.001);

        row(rv, 0).performLongClick();
        choose("Delete Vendor");
        // The confirm dialog must be accepted before the delete request is sent.
        ok(dialog());
        waitForToast("Vendor deleted");
        waitUntil("row gone", () -> count(rv) == 0);
    }

    @Test
    public void onlyManagersChangeVendorsAndOnlyAdminsDeleteThem() throws Exception {
        // The vendor is put in the store before anyone signs in.
        JsonObject steel = vendor("Steel Co", "Steel", 0);
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        VendorsActivity a = open(false).get();
        assertEquals(View.GONE, a.findViewById(R.id.fab_add_vendor).getVisibility());
        row(list(a, 1), 0).performLongClick();
        AlertDialog menu = dialog();
        // A viewer's long-press menu holds one entry only, "Open Statement".
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals("Open Statement", menu.getListView().getAdapter().getItem(0));
        // The server refuses a viewer's create with 403, whatever the screen shows.
        assertEquals(403, api().createVendor(new Models.CreateVendorRequest("X", null, null, "General", 0)).execute().code());

        // With debit manage the user may change a vendor, but still not delete it.
        server.store.find("users", 2).addProperty("perm_debit_manage", true);
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        ApiService api = api();
        assertTrue(api.updateVendor(id(steel), new Models.UpdateVendorRequest("Steel", null, null, null, null)).execute().isSuccessful());
        assertEquals(403, api.deleteVendor(id(steel)).execute().code());
        assertNull(Store.str(steel, "deleted_at"));
    }

    @Test
    public void payButtonRecordsADebitForTheVendorAndTheDuesFall() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "Client Project", "Active", 0);
        JsonObject steel = vendor("Steel Co", "Steel", 0);
        // Zero opening balance, so the dues are just this 10,000 bill.
        bill(steel, site, 10000);
        VendorsActivity a = open(false).get();
        RecyclerView rv = list(a, 1);
        // The project spinner of the pay form needs the fragment's projects loaded first.
        waitForProjects(a.getSupportFragmentManager().findFragmentById(R.id.vendors_fragment_container));

        row(rv, 0).findViewById(R.id.btn_vendor_pay).performClick();
        AlertDialog pay = dialog();
        assertTrue(views(pay, TextView.class).stream()
                .anyMatch(t -> "Current Outstanding: PKR 10,000".contentEquals(t.getText())));
        assertEquals("Gulberg House", views(pay, Spinner.class).get(0).getSelectedItem().toString());
        fields(pay).get(0).setText("3000");
        // The second field becomes the debit's description.
        fields(pay).get(1).setText("Cheque 1234");
        ok(pay);
        waitForToast("Payment recorded successfully!");
        // 10,000 less the 3,000 paid leaves 7,000.
        waitUntil("new balance", () -> "PKR 7,000".equals(balance(rv, 0)));

        // The payment is stored as an approved Debit transaction tied to both the vendor and the
        // project.
        JsonObject t = debitsFor("vendor_payment").get(0);
        assertEquals("Debit", Store.str(t, "type"));
        assertEquals("approved", Store.str(t, "status"));
        assertEquals(3000, Store.num(t, "amount"), 0.001);
        assertEquals(id(steel), (int) Store.intOrNull(t, "vendor_id"));
        assertEquals(site, (int) Store.intOrNull(t, "project_id"));
        assertEquals("Cheque 1234", Store.str(t, "description"));

        // With no project loaded there is none to book a payment against.
        serveFirst("GET", "api/v1/projects", req -> StubServer.Reply.error(500, "Server down"));
        VendorsActivity b = open(false).get();
        row(list(b, 1), 0).findViewById(R.id.btn_vendor_pay).performClick();
        pay = dialog();
        fields(pay).get(0).setText("500");
        ok(pay);
        assertEquals("Please select a project site", ShadowToast.getTextOfLatestToast());
        assertEquals(1, debitsFor("vendor_payment").size());
    }

    @Test
    public void aSaveOrPaymentAnsweredAfterTheScreenClosedIsDropped() throws Exception {
        signInAdmin();
        project("Gulberg House", "Client Project", "Active", 0);
        vendor("Steel Co", "Steel", 0);
        // Each latch holds back one stub reply until the screen has been destroyed. await gives up
        // after 5 seconds, so a stuck test still ends.
        CountDownLatch created = new CountDownLatch(1), paid = new CountDownLatch(1);
        serveFirst("POST", "api/v1/vendors", req -> {
            created.await(5, TimeUnit.SECONDS);
            return StubServer.Reply.ok("Vendor created.", null);
        });
        serveFirst("POST", "api/v1/vendors/{id}/payment", req -> {
            paid.await(5, TimeUnit.SECONDS);
            return StubServer.Reply.ok("Payment recorded.", null);
        });
        ActivityController<VendorsActivity> c = open(false);
        c.get().findViewById(R.id.fab_add_vendor).performClick();
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.et_vendor_name)).setText("Cement House");
        ok(add);
        // The activity is destroyed while the create reply is held. The reply is then released and
        // settle lets it reach the main thread. This test has no asserts: it passes if handling
        // the late reply throws nothing.
        c.pause().stop().destroy();
        created.countDown();
        settle();

        ActivityController<VendorsActivity> d = open(false);
        waitForProjects(d.get().getSupportFragmentManager().findFragmentById(R.id.vendors_fragment_container));
        row(list(d.get(), 1), 0).findViewById(R.id.btn_vendor_pay).performClick();
        AlertDialog pay = dialog();
        fields(pay).get(0).setText("300");
        ok(pay);
        // The same for a payment whose reply arrives after its screen was destroyed.
        d.pause().stop().destroy();
        paid.countDown();
        settle();
    }

    /** Runs the main looper for half a second, so that replies on their way are handled. */
    private static void settle() {
        // waitUntil is used as a timer here: its condition turns true once 500 ms of wall-clock
        // time have passed.
        long end = System.currentTimeMillis() + 500;
        waitUntil("half a second", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void payModeOpensThePaymentForManagersAndTheStatementForOthers() throws Exception {
        // The project and vendor are seeded before any sign-in.
        project("Gulberg House", "Client Project", "Active", 0);
        vendor("Steel Co", "Steel", 400);
        signInAdmin();
        VendorsActivity a = open(true).get();
        assertEquals("Vendor payment", a.getSupportActionBar().getTitle());
        assertEquals("Tap a supplier to pay", a.getSupportActionBar().getSubtitle());
        row(list(a, 1), 0).performClick();
        // For an admin, tapping a row in pay mode opens the pay dialog titled with the vendor's
        // name and starts no activity.
        assertEquals("Pay Steel Co", text(dialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        assertNull(shadowOf(a).getNextStartedActivity());

        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        a = open(true).get();
        row(list(a, 1), 0).performClick();
        // For a viewer, the same tap opens the statement and passes the list's balance of 400,
        // which is the opening balance alone.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VendorLedgerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(400, next.getDoubleExtra("extra_vendor_balance", 0), 0.001);
    }

    @Test
    public void duesCountOnlyApprovedPaymentsAndNoAdvanceAgainstOthers() throws Exception {
        signInAdmin();
        int a = project("Gulberg House", "Client Project", "Active", 0), b = project("DHA Villa", "Client Project", "Active", 0);
        JsonObject steel = vendor("Steel Co", "Steel", 1000), cement = vendor("Cement House", "Cement", 0);
        bill(steel, a, 4000);
        bill(cement, b, 2000);
        // All projects: steel 1,000 + 4,000 plus cement 2,000 = 7,000. Project a alone: steel's
        // 4,000 bill only.
        assertEquals(7000, VendorsApi.dues(server.store, null), 0.001);
        assertEquals(4000, VendorsApi.dues(server.store, a), 0.001);

        // Paying cement more than its bill is an advance: steel's dues stay whole.
        ApiService api = api();
        assertTrue(api.submitVendorPayment(id(cement), new Models.VendorPaymentRequest(2500, "2026-01-10", b, "")).execute().isSuccessful());
        // Cement paid 2,500 on a 2,000 bill. Its dues stop at 0, so the 500 advance does not lower
        // steel's 5,000 and the total is 5,000.
        assertEquals(5000, VendorsApi.dues(server.store, null), 0.001);
        assertEquals(0, VendorsApi.dues(server.store, b), 0.001);

        // A pending debit of the vendor does not count until approved.
        JsonObject pending = debitsFor("vendor_payment").get(0).deepCopy();
        // The copy of the approved debit, without its id, is pointed at steel and marked pending.
        pending.remove("id");
        pending.addProperty("vendor_id", id(steel));
        pending.addProperty("status", "pending");
        server.store.insert("transactions", pending);
        List<Models.Vendor> listed = api.getVendors(null).execute().body().data;
        // Cement lists at -500, its advance. Steel stays at 5,000 because the pending debit is not
        // counted.
        assertEquals(-500, listed.get(0).balance, 0.001);
        assertEquals(5000, listed.get(1).balance, 0.001);

        // No amount, or a project that does not exist, is refused.
        int before = server.store.table("transactions").size();
        assertEquals(422, api.submitVendorPayment(id(steel), new Models.VendorPaymentRequest(0, "2026-01-10", a, null)).execute().code());
        assertEquals(422, api.submitVendorPayment(id(steel), new Models.VendorPaymentRequest(100, "2026-01-10", 99, null)).execute().code());
        assertEquals(before, server.store.table("transactions").size());
    }
}
