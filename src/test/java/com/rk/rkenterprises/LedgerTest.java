package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LedgerTest extends MoneyHarness {

    private MainActivity open(Intent intent) {
        RuntimeEnvironment.getApplication().getSharedPreferences("rk_updater", Context.MODE_PRIVATE)
                .edit().putLong("last_check", System.currentTimeMillis()).commit();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity openLedger() {
        MainActivity a = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        tab(a, R.id.nav_ledger);
        return a;
    }

    private static void tab(MainActivity a, int id) {
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        idleFor(100);
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rv_ledger);
    }

    private static void waitForRows(Activity a, int n) {
        waitUntil(n + " ledger rows", () -> list(a) != null && list(a).getAdapter() != null
                && list(a).getAdapter().getItemCount() == n && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                a.findViewById(R.id.swipe_refresh)).isRefreshing());
        idleFor(50);
    }

    private static Models.TransactionDto row(Activity a, int i) {
        return ((LedgerAdapter) list(a).getAdapter()).getList().get(i);
    }

    private static View rowView(Activity a, int i) {
        RecyclerView rv = list(a);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String day(int d) {
        return String.format(Locale.US, "2024-03-%02d", d);
    }

    @Test
    public void ledgerListsNewestFirstAndPagesOnScrolling() throws Exception {
        signInAdmin();
        int a1 = project("Gulberg House", "active"), b1 = project("Canal View", "active");
        int cement = head("Cement");
        for (int d = 1; d <= 23; d++) tx(a1, "Debit", 1000 + d, day(d), cement, null);
        tx(b1, "Credit", 90000, day(24), null, null);
        tx(b1, "Credit", 80000, day(2), null, null);
        MainActivity a = openLedger();
        waitForRows(a, 20);
        assertEquals("Global Ledger (All Sites)", ((TextView) a.findViewById(R.id.tv_ledger_subtitle)).getText().toString());
        assertEquals(day(24), row(a, 0).date);
        assertEquals(day(23), row(a, 1).date);
        String first = text(rowView(a, 0));
        assertTrue(first, first.contains("+ PKR 90,000") && first.contains("Canal View"));
        assertTrue(text(rowView(a, 1)).contains("− PKR 1,023"));

        list(a).scrollBy(0, 20000);
        waitForRows(a, 25);
        assertEquals(day(1), row(a, 24).date);

        prefs.saveSelectedProject(a1, "Gulberg House");
        a.findViewById(R.id.btn_filter_debits).performClick();
        waitForRows(a, 20);
        assertEquals("Focus: Gulberg House", ((TextView) a.findViewById(R.id.tv_ledger_subtitle)).getText().toString());
        a.findViewById(R.id.btn_filter_credits).performClick();
        waitUntil("no credits on this site", () -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void typeFilterIsKeptAndShownAfterLeavingTheTab() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "active");
        tx(site, "Debit", 500, day(1), head("Steel"), null);
        tx(site, "Credit", 9000, day(2), null, null);
        MainActivity a = openLedger();
        waitForRows(a, 2);
        a.findViewById(R.id.btn_filter_debits).performClick();
        waitForRows(a, 1);
        tab(a, R.id.nav_dashboard);
        tab(a, R.id.nav_ledger);
        waitForRows(a, 1);
        assertEquals("Debit", row(a, 0).type);
        MaterialButton debits = a.findViewById(R.id.btn_filter_debits), all = a.findViewById(R.id.btn_filter_all);
        assertEquals(a.getColor(R.color.white), debits.getCurrentTextColor());
        assertEquals(a.getColor(R.color.text_secondary), all.getCurrentTextColor());
    }

    @Test
    public void categoryFilterComesFromTheIntentAndClears() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "active");
        int cement = head("Cement"), steel = head("Steel");
        tx(site, "Debit", 500, day(1), cement, null);
        tx(site, "Debit", 700, day(2), steel, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("extra_open_tab", "ledger").putExtra("extra_expense_head_id", cement)
                .putExtra("extra_expense_head_name", "Cement");
        MainActivity a = open(intent);
        waitForRows(a, 1);
        assertEquals(500, row(a, 0).amount, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_category_filter_pill).getVisibility());
        assertEquals("Filter: Cement", ((TextView) a.findViewById(R.id.tv_category_filter_label)).getText().toString());
        a.findViewById(R.id.btn_clear_category_filter).performClick();
        waitForRows(a, 2);
        assertEquals(View.GONE, a.findViewById(R.id.layout_category_filter_pill).getVisibility());
    }

    @Test
    public void offlineTheCachedFirstPageIsShown() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "active");
        tx(site, "Credit", 9000, day(2), null, null);
        MainActivity a = openLedger();
        waitForRows(a, 1);
        server.stop();
        tab(a, R.id.nav_dashboard);
        tab(a, R.id.nav_ledger);
        waitForToast("Showing offline cached ledger");
        waitForRows(a, 1);
        assertEquals(9000, row(a, 0).amount, 0);
    }

    @Test
    public void drawerPrintsTheStatementFromAnotherTabAndRowsShareOrPrintTheirVoucher() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "active");
        tx(site, "Debit", 4200, day(3), head("Paint"), null);
        MainActivity a = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_print_reports, 0);
        waitUntil("statement dialog", () -> latestDialog().isShowing() && ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView() != null);
        pickItem("Print Official Statement (PDF)");
        assertTrue(lastPrint().contains("Global Organization") && lastPrint().contains("Paint"));
        assertTrue(lastPrint().contains("− Rs 4,200"));

        waitForRows(a, 1);
        rowView(a, 0).findViewById(R.id.btn_item_print).performClick();
        waitUntil("voucher printed", () -> lastPrint().contains("DV-00001"));
        assertTrue(lastPrint().contains("Debit Voucher") && lastPrint().contains("Paint") && lastPrint().contains("PKR 4,200.00"));

        rowView(a, 0).performClick();
        pickItem("Share via WhatsApp / Message");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("4,200"));
    }

    @Test
    public void exportSharesTheFilteredRowsAsCsv() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "active");
        tx(site, "Debit", 4200, day(3), head("Paint, exterior"), null);
        tx(site, "Credit", 9000, day(4), null, null);
        MainActivity a = openLedger();
        waitForRows(a, 2);
        a.findViewById(R.id.btn_filter_debits).performClick();
        waitForRows(a, 1);
        a.findViewById(R.id.btn_export_ledger).performClick();
        waitUntil("share sheet", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getLastPathSegment().matches("transactions_\\d{8}_\\d{6}\\.csv"));
        String csv = new String(Files.readAllBytes(new File(a.getCacheDir(), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        assertEquals("Date,Project,Type,Category,Description,Payment method,Amount\n"
                + "2024-03-03,Gulberg House,Debit,\"Paint, exterior\",Debit of 2024-03-03,,4200\n", csv);
    }

    @Test
    public void editKeepsTheExactAmountAndDeleteRemovesTheEntry() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "active");
        int cement = head("Cement");
        JsonObject t = tx(site, "Debit", 1500.75, day(5), cement, null);
        MainActivity a = openLedger();
        waitForRows(a, 1);
        rowView(a, 0).performClick();
        pickItem("Edit Transaction");
        Dialog edit = latestDialog();
        EditText amount = edit.findViewById(R.id.et_edit_amount);
        assertEquals("1500.75", amount.getText().toString());
        waitUntil("categories", () -> ((android.widget.Spinner) edit.findViewById(R.id.spinner_edit_category)).getAdapter() != null);
        ((EditText) edit.findViewById(R.id.et_edit_description)).setText("Cement, 30 bags");
        clickButton(edit, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Transaction updated!");
        assertEquals(1500.75, t.get("amount").getAsDouble(), 0);
        assertEquals("Cement, 30 bags", t.get("description").getAsString());
        assertEquals(cement, t.get("expense_head_id").getAsInt());
        waitForRows(a, 1);
        assertEquals("Cement, 30 bags", row(a, 0).description);

        rowView(a, 0).performClick();
        pickItem("Delete Transaction");
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForToast("Transaction deleted!");
        assertTrue(server.store.table("transactions").isEmpty());
        waitUntil("empty ledger", () -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void viewersAndProjectBoundUsersAreHeldToTheirRights() throws Exception {
        int site = project("Gulberg House", "active");
        JsonObject t = tx(site, "Debit", 800, day(5), head("Cement"), null);
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        MainActivity a = openLedger();
        waitForRows(a, 1);
        rowView(a, 0).performClick();
        android.widget.ListAdapter items = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals(403, api().updateTransaction(t.get("id").getAsInt(),
                new Models.UpdateTransactionRequest(day(6), 900, null, "x")).execute().code());
        assertEquals(403, api().deleteTransaction(t.get("id").getAsInt()).execute().code());
        assertEquals(800, t.get("amount").getAsDouble(), 0);

        // A user held to one project sees and records only that project's entries.
        int other = project("Canal View", "active");
        tx(other, "Debit", 900, day(6), null, null);
        JsonObject u = new JsonObject();
        u.addProperty("name", "Site Clerk");
        u.addProperty("email", "clerk@rk.test");
        u.addProperty("password", "clerk12345");
        u.addProperty("role", "accountant");
        u.addProperty("status", "active");
        com.google.gson.JsonArray allowed = new com.google.gson.JsonArray();
        allowed.add(site);
        u.add("allowed_projects", allowed);
        u.addProperty("perm_debit_view", true);
        u.addProperty("perm_debit_manage", true);
        server.store.insert("users", u);
        signIn("clerk@rk.test", "clerk12345");
        java.util.List<Models.TransactionDto> seen = api().getLedger(null, null, null, 1).execute().body().data.data;
        assertEquals(1, seen.size());
        assertEquals(site, seen.get(0).projectId);
        assertEquals(403, api().submitTransaction(new Models.SubmitTransactionRequest(day(7), 50, "Debit", other,
                t.get("expense_head_id").getAsInt(), null)).execute().code());
        assertEquals(403, api().submitTransaction(new Models.SubmitTransactionRequest(day(7), 50, "Credit", site, null, null)).execute().code());
        assertEquals(200, api().submitTransaction(new Models.SubmitTransactionRequest(day(7), 50, "Debit", site,
                t.get("expense_head_id").getAsInt(), null)).execute().code());
    }

    @Test
    public void debitFromTheFabShowsInTheLedgerAndTheDashboard() throws Exception {
        signInAdmin();
        project("Gulberg House", "active");
        head("Cement");
        MainActivity a = openLedger();
        waitUntil("empty ledger", () -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.fab_add).performClick();
        latestDialog().findViewById(R.id.card_choose_debit).performClick();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;

        RecordDebitActivity form = Robolectric.buildActivity(RecordDebitActivity.class, started).setup().get();
        waitUntil("form loaded", () -> ((android.widget.Spinner) form.findViewById(R.id.spinner_category)).getAdapter() != null
                && ((android.widget.Spinner) form.findViewById(R.id.spinner_project)).getAdapter() != null);
        ((EditText) form.findViewById(R.id.et_amount)).setText("1500");
        form.findViewById(R.id.btn_submit).performClick();
        waitUntil("form closed", form::isFinishing);
        shadowOf(a).receiveResult(started, shadowOf(form).getResultCode(), null);
        waitForRows(a, 1);
        assertEquals(1500, row(a, 0).amount, 0);

        tab(a, R.id.nav_dashboard);
        waitUntil("dashboard debits", () -> a.findViewById(R.id.tv_total_debits) != null
                && "PKR 1,500".equals(((TextView) a.findViewById(R.id.tv_total_debits)).getText().toString()));
    }
}
