package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import retrofit2.Response;
import stubserver.Store;
import stubserver.VendorsApi;

@RunWith(RobolectricTestRunner.class)
public class VendorsActivityTest extends VendorsHarness {

    private ActivityController<VendorsActivity> open(boolean payMode) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VendorsActivity.class);
        if (payMode) i.putExtra(VendorsActivity.EXTRA_PAY_MODE, true);
        return Robolectric.buildActivity(VendorsActivity.class, i).setup();
    }

    private static VendorsFragment fragment(VendorsActivity a) {
        return (VendorsFragment) a.getSupportFragmentManager().findFragmentById(R.id.vendors_fragment_container);
    }

    private static RecyclerView list(VendorsActivity a, int rows) {
        RecyclerView rv = a.findViewById(R.id.rv_vendors);
        waitUntil(rows + " vendor rows", () -> count(rv) == rows);
        return rv;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachVendorsDuesForAllProjectsOrTheOneInFocus() throws Exception {
        signInAdmin();
        JsonObject a = project("Gulberg House"), b = project("DHA Villa");
        JsonObject steel = vendor("Steel Co", "Steel", 1000);
        bill(steel, a, 5000);
        bill(steel, b, 2000);
        JsonObject bare = new JsonObject();
        bare.addProperty("name", "Brick Kiln");
        server.store.insert("vendors", bare);

        ActivityController<VendorsActivity> c = open(false);
        RecyclerView rv = list(c.get(), 2);
        View brick = row(rv, 0), steelRow = row(rv, 1);
        assertEquals("Brick Kiln", text(brick, R.id.tv_vendor_name));
        assertEquals("Supplier", text(brick, R.id.tv_vendor_category));
        assertEquals("No Phone", text(brick, R.id.tv_contact_info));
        assertEquals("PKR 0", text(brick, R.id.tv_vendor_balance));
        assertEquals("Steel", text(steelRow, R.id.tv_vendor_category));
        assertEquals("Aslam • 0300111222", text(steelRow, R.id.tv_contact_info));
        assertEquals("PKR 8,000", text(steelRow, R.id.tv_vendor_balance));

        // With a project in focus the balance is that project's bills less its payments.
        prefs.saveSelectedProject(id(a), "Gulberg House");
        c.pause().resume();
        waitUntil("focused balance", () -> "PKR 5,000".equals(text(row(rv, 1), R.id.tv_vendor_balance)));

        // A new bill shows after a pull to refresh.
        bill(steel, a, 500);
        pull(c.get().findViewById(R.id.swipe_refresh));
        waitUntil("refreshed balance", () -> "PKR 5,500".equals(text(row(rv, 1), R.id.tv_vendor_balance)));
    }

    @Test
    public void offlineTheLastListOfTheSameScopeIsShown() throws Exception {
        signInAdmin();
        vendor("Steel Co", "Steel", 750);
        ActivityController<VendorsActivity> c = open(false);
        RecyclerView rv = list(c.get(), 1);
        server.stop();

        pull(c.get().findViewById(R.id.swipe_refresh));
        waitForToast("Showing offline cached vendors data");
        assertEquals("PKR 750", text(row(rv, 0), R.id.tv_vendor_balance));

        // Nothing was cached for a project in focus.
        prefs.saveSelectedProject(3, "Other");
        pull(c.get().findViewById(R.id.swipe_refresh));
        waitForToast("Unable to load vendors");
    }

    @Test
    public void addEditAndDeleteAVendor() throws Exception {
        signInAdmin();
        VendorsActivity a = open(false).get();
        RecyclerView rv = list(a, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty).getVisibility());

        a.findViewById(R.id.fab_add_vendor).performClick();
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.et_vendor_name)).setText("Cement House");
        ((EditText) add.findViewById(R.id.et_vendor_contact)).setText("Bilal");
        ((EditText) add.findViewById(R.id.et_vendor_phone)).setText("0321000000");
        ((EditText) add.findViewById(R.id.et_vendor_opening_balance)).setText("2500");
        press(add, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Vendor created successfully!");
        waitUntil("the new row", () -> count(rv) == 1);
        JsonObject stored = server.store.table("vendors").get(0);
        assertEquals("General", Store.str(stored, "category"));
        assertEquals(2500, Store.num(stored, "opening_balance"), 0.001);
        assertEquals("PKR 2,500", text(row(rv, 0), R.id.tv_vendor_balance));

        // Edit from the long-press menu; a blank opening balance keeps the stored one.
        row(rv, 0).performLongClick();
        choose(dialog(), "Edit Vendor");
        AlertDialog edit = dialog();
        List<EditText> f = fields(edit);
        f.get(0).setText("Cement House Ltd");
        f.get(3).setText("Cement");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Vendor updated!");
        waitUntil("renamed row", () -> "Cement House Ltd".equals(text(row(rv, 0), R.id.tv_vendor_name)));
        assertEquals("Cement", Store.str(stored, "category"));
        assertEquals(2500, Store.num(stored, "opening_balance"), 0.001);

        row(rv, 0).performLongClick();
        choose(dialog(), "Delete Vendor");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitForToast("Vendor deleted");
        waitUntil("row gone", () -> count(rv) == 0);
    }

    @Test
    public void onlyManagersChangeVendorsAndOnlyAdminsDeleteThem() throws Exception {
        JsonObject steel = vendor("Steel Co", "Steel", 0);
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        VendorsActivity a = open(false).get();
        RecyclerView rv = list(a, 1);
        assertEquals(View.GONE, a.findViewById(R.id.fab_add_vendor).getVisibility());
        row(rv, 0).performLongClick();
        AlertDialog menu = dialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals("Open Statement", menu.getListView().getAdapter().getItem(0));
        Response<Models.CommonResponse> r = RetrofitClient.getApiService(prefs)
                .createVendor(new Models.CreateVendorRequest("X", null, null, "General", 0)).execute();
        assertEquals(403, r.code());

        // A manager may manage debits but still may not delete a vendor.
        JsonObject manager = server.store.find("users", 2);
        manager.addProperty("perm_debit_manage", true);
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        r = RetrofitClient.getApiService(prefs).deleteVendor(id(steel)).execute();
        assertEquals(403, r.code());
        assertNull(Store.str(steel, "deleted_at"));
        assertTrue(RetrofitClient.getApiService(prefs).updateVendor(id(steel),
                new Models.UpdateVendorRequest("Steel Co", null, null, null, null)).execute().isSuccessful());

        // A blank name is refused by the form before any request.
        signInAdmin();
        a = open(false).get();
        a.findViewById(R.id.fab_add_vendor).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Vendor name is required", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.store.table("vendors").size());
    }

    @Test
    public void payButtonRecordsADebitForTheVendorAndTheDuesFall() throws Exception {
        signInAdmin();
        JsonObject site = project("Gulberg House");
        JsonObject steel = vendor("Steel Co", "Steel", 0);
        bill(steel, site, 10000);
        VendorsActivity a = open(false).get();
        RecyclerView rv = list(a, 1);
        waitForProjects(fragment(a));

        row(rv, 0).findViewById(R.id.btn_vendor_pay).performClick();
        AlertDialog pay = dialog();
        assertTrue(all(pay.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> "Current Outstanding: PKR 10,000".equals(t.getText().toString())));
        assertEquals("Gulberg House", all(pay.getWindow().getDecorView(), Spinner.class).get(0).getSelectedItem().toString());
        fields(pay).get(0).setText("3000");
        fields(pay).get(1).setText("Cheque 1234");
        press(pay, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Payment recorded successfully!");
        waitUntil("new balance", () -> "PKR 7,000".equals(text(row(rv, 0), R.id.tv_vendor_balance)));

        List<JsonObject> paid = debitsFor("vendor_payment");
        assertEquals(1, paid.size());
        JsonObject t = paid.get(0);
        assertEquals("Debit", Store.str(t, "type"));
        assertEquals(3000, Store.num(t, "amount"), 0.001);
        assertEquals(id(steel), (int) Store.intOrNull(t, "vendor_id"));
        assertEquals(id(site), (int) Store.intOrNull(t, "project_id"));
        assertEquals("Cheque 1234", Store.str(t, "description"));
        assertEquals("approved", Store.str(t, "status"));
        assertEquals(7000, VendorsApi.dues(server.store, null), 0.001);
        assertEquals(7000, VendorsApi.dues(server.store, id(site)), 0.001);
    }

    @Test
    public void payModeOpensThePaymentForManagersAndTheStatementForOthers() throws Exception {
        project("Gulberg House");
        vendor("Steel Co", "Steel", 400);
        signInAdmin();
        VendorsActivity a = open(true).get();
        assertEquals("Vendor payment", a.getSupportActionBar().getTitle());
        assertEquals("Tap a supplier to pay", a.getSupportActionBar().getSubtitle());
        row(list(a, 1), 0).performClick();
        assertEquals("Pay Steel Co", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());

        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        a = open(true).get();
        row(list(a, 1), 0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(VendorLedgerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Steel Co", next.getStringExtra("extra_vendor_name"));
        assertEquals(400, next.getDoubleExtra("extra_vendor_balance", 0), 0.001);
    }

    @Test
    public void balanceAndDuesCountOnlyApprovedPaymentsAndNoAdvanceAgainstOthers() throws Exception {
        signInAdmin();
        JsonObject a = project("Gulberg House"), b = project("DHA Villa");
        JsonObject steel = vendor("Steel Co", "Steel", 1000), cement = vendor("Cement House", "Cement", 0);
        bill(steel, a, 4000);
        bill(cement, b, 2000);
        assertEquals(7000, VendorsApi.dues(server.store, null), 0.001);
        assertEquals(4000, VendorsApi.dues(server.store, id(a)), 0.001);

        // Paying cement more than its bill is an advance: steel's dues stay whole.
        Models.VendorPaymentRequest over = new Models.VendorPaymentRequest(2500, "2026-01-10", id(b), "advance");
        assertTrue(RetrofitClient.getApiService(prefs).submitVendorPayment(id(cement), over).execute().isSuccessful());
        assertEquals(5000, VendorsApi.dues(server.store, null), 0.001);
        assertEquals(0, VendorsApi.dues(server.store, id(b)), 0.001);

        // A pending debit of the vendor does not count until approved.
        JsonObject pending = new JsonObject();
        pending.addProperty("type", "Debit");
        pending.addProperty("amount", 900);
        pending.addProperty("project_id", id(a));
        pending.addProperty("vendor_id", id(steel));
        pending.addProperty("status", "pending");
        server.store.insert("transactions", pending);
        List<Models.Vendor> listed = RetrofitClient.getApiService(prefs).getVendors(null).execute().body().data;
        assertEquals(-500, listed.get(0).balance, 0.001);
        assertEquals(5000, listed.get(1).balance, 0.001);

        // No amount, or a project that does not exist, is refused.
        Response<Models.CommonResponse> r = RetrofitClient.getApiService(prefs)
                .submitVendorPayment(id(steel), new Models.VendorPaymentRequest(0, "2026-01-10", id(a), null)).execute();
        assertEquals(422, r.code());
        r = RetrofitClient.getApiService(prefs)
                .submitVendorPayment(id(steel), new Models.VendorPaymentRequest(100, "2026-01-10", 99, null)).execute();
        assertEquals(422, r.code());
        assertFalse(r.isSuccessful());
        assertEquals(1, debitsFor("vendor_payment").size());
    }
}
