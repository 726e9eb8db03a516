/*
 * Robolectric tests of the ledger tab, run against the local test server that StubHarness
 * provides. Each test seeds projects, expense heads and transactions, opens MainActivity on the
 * ledger, then drives its list, filters, row menus and dialogs, and checks both the screen and the
 * server's store. The private helpers read the RecyclerView's LedgerAdapter directly, so row order
 * and paging are checked on the data while row text is checked on the bound views. waitForRows is
 * the sync point after every action that reloads the list, since assertions made before it may see
 * a half-loaded page.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LedgerTest extends StubHarness {

    /**
     * Looked up on each call, so it can be null while the ledger view is not shown, which
     * waitForRows checks for.
     */
    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rv_ledger);
    }

    /**
     * Waits until the adapter holds exactly n rows and the pull-to-refresh spinner has stopped, so
     * a page still loading is not taken for the final list. For example, with 25 rows seeded the
     * first load returns here at 20, the first page. The short idle afterwards lets work posted at
     * the end of the load run before the caller asserts.
     */
    private static void waitForRows(Activity a, int n) {
        waitUntil(n + " ledger rows", () -> list(a) != null && list(a).getAdapter().getItemCount() == n
                && !((SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh)).isRefreshing());
        idleFor(50);
    }

    /**
     * Reads the i-th TransactionDto the adapter holds, in display order, so tests can check dates
     * and amounts without parsing row text.
     */
    private static Models.TransactionDto entry(Activity a, int i) {
        return ((LedgerAdapter) list(a).getAdapter()).getList().get(i);
    }

    /**
     * Zero-pads d to two digits inside a fixed month, so 3 yields 03 and 23 stays 23; the entries'
     * order is then set by d alone.
     */
    private static String day(int d) {
        return String.format("2024-03-%02d", d);
    }

    @Test
    public void ledgerListsNewestFirstPagesOnScrollingAndFilters() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        int other = project("Canal View", "Contracted", "active", 1_000_000);
        int cement = head("Cement");
        // Seeds 23 debits on one site with amounts 1001 to 1023, one per day, so each day's amount
        // tells the rows apart.
        for (int d = 1; d <= 23; d++) tx(site, "Debit", 1000 + d, day(d), cement);
        // Two credits on the other site: the newest entry of all on day 24, and one on day 2 that
        // shares its date with a debit. That gives 25 rows in total, five more than the first
        // page.
        tx(other, "Credit", 90000, day(24), null);
        tx(other, "Credit", 80000, day(2), null);
        MainActivity a = openTab(R.id.nav_ledger);
        waitForRows(a, 20);
        assertEquals("Global Ledger (All Sites)", text(a, R.id.tv_ledger_subtitle));
        // Newest first: the day-24 credit heads the list, then day 23's debit of 1,023, shown with
        // a minus sign and a thousands separator.
        assertEquals(day(24), entry(a, 0).date);
        String first = text(row(list(a), 0));
        assertTrue(first, first.contains("+ PKR 90,000") && first.contains("Canal View"));
        assertTrue(text(row(list(a), 1)).contains("− PKR 1,023"));

        // Scrolling far past the end makes the list fetch the next page, which brings the
        // remaining 5 rows. The oldest, day 1's debit of 1001, ends up at index 24.
        list(a).scrollBy(0, 20000);
        waitForRows(a, 25);
        assertEquals(day(1), entry(a, 24).date);

        // The focus is set straight in prefs, so the reload that the debit filter click triggers
        // is scoped to this site and shows the first 20 of its 23 debits.
        prefs.saveSelectedProject(site, "Gulberg House");
        a.findViewById(R.id.btn_filter_debits).performClick();
        waitForRows(a, 20);
        assertEquals("Focus: Gulberg House", text(a, R.id.tv_ledger_subtitle));
        // The focused site has no credits, so the credits filter ends in the empty view rather
        // than a row count.
        a.findViewById(R.id.btn_filter_credits).performClick();
        waitUntil("no credits here", () -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);

        // Back on the tab, the list keeps its filter and the buttons show it.
        tab(a, R.id.nav_dashboard);
        tab(a, R.id.nav_ledger);
        waitUntil("kept filter", () -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        // The active filter button is drawn with white text and the inactive ones with the
        // secondary color, which is how the kept filter shows on the buttons.
        assertEquals(a.getColor(R.color.white), ((MaterialButton) a.findViewById(R.id.btn_filter_credits)).getCurrentTextColor());
        assertEquals(a.getColor(R.color.text_secondary), ((MaterialButton) a.findViewById(R.id.btn_filter_all)).getCurrentTextColor());
    }

    @Test
    public void categoryFilterFromTheIntentAndTheOfflineCache() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        int cement = head("Cement");
        tx(site, "Debit", 500, day(1), cement);
        tx(site, "Debit", 700, day(2), head("Steel"));
        // Opening MainActivity with these extras lands straight on the ledger filtered to the
        // Cement head, so only the 500 debit loads and the 700 Steel one does not.
        MainActivity a = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("extra_open_tab", "ledger").putExtra("extra_expense_head_id", cement)
                .putExtra("extra_expense_head_name", "Cement"));
        waitForRows(a, 1);
        assertEquals(500, entry(a, 0).amount, 0);
        assertEquals("Filter: Cement", text(a, R.id.tv_category_filter_label));
        // Clearing the pill drops the category filter, reloads both debits and hides the pill.
        a.findViewById(R.id.btn_clear_category_filter).performClick();
        waitForRows(a, 2);
        assertEquals(View.GONE, a.findViewById(R.id.layout_category_filter_pill).getVisibility());

        // With the server down, leaving and re-entering the tab forces a reload that fails and
        // falls back to the rows cached from the last all-types load.
        server.stop();
        tab(a, R.id.nav_dashboard);
        tab(a, R.id.nav_ledger);
        waitForToast("Showing offline cached ledger");
        waitForRows(a, 2);
        // No credits page was ever loaded, so none is cached: the rows cached for all types are not shown as credits.
        a.findViewById(R.id.btn_filter_credits).performClick();
        waitForToast("Failed to load transactions");
    }

    @Test
    public void drawerPrintsFromAnotherTabRowsPrintOrShareAndExportIsCsv() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        // The head name contains a comma, which the CSV export below must quote.
        tx(site, "Debit", 4200, day(3), head("Paint, exterior"));
        tx(site, "Credit", 9000, day(1), null);
        // The print action is fired from the drawer while the dashboard tab is shown, so the
        // statement does not depend on the ledger being open. With no project focused it is titled
        // for the whole organization.
        MainActivity a = openMain();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_print_reports, 0);
        dialog(); // the statement dialog
        choose("Print Official Statement (PDF)");
        assertTrue(lastPrint().contains("Global Organization") && lastPrint().contains("− Rs 4,200"));

        // Rows are newest first, so index 0 is the day-3 debit, and its voucher number is
        // DV-00001.
        waitForRows(a, 2);
        row(list(a), 0).findViewById(R.id.btn_item_print).performClick();
        waitUntil("voucher", () -> lastPrint().contains("Debit Voucher · No. DV-00001"));
        assertTrue(lastPrint().contains("Paint, exterior") && lastPrint().contains("PKR 4,200.00"));
        // Tapping the row body, unlike its print button, opens the action list. The share choice
        // starts a chooser whose wrapped intent, in EXTRA_INTENT, carries the text.
        row(list(a), 0).performClick();
        choose("Share via WhatsApp / Message");
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("PKR 4,200"));

        // With the debit filter on, the export writes only the one debit row. The file is named
        // with an eight-digit and a six-digit stamp and is read back from the cache directory by
        // its last path segment.
        a.findViewById(R.id.btn_filter_debits).performClick();
        waitForRows(a, 1);
        a.findViewById(R.id.btn_export_ledger).performClick();
        waitUntil("share sheet", () -> shadowOf(a).peekNextStartedActivity() != null);
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getLastPathSegment().matches("transactions_\\d{8}_\\d{6}\\.csv"));
        // Expected CSV: the header, then one row. In that row the comma-bearing category is
        // wrapped in quotes, the empty payment method leaves two adjacent commas, and 4200 is
        // written without decimals or separators.
        assertEquals("Date,Project,Type,Category,Description,Payment method,Amount\n"
                        + "2024-03-03,Gulberg House,Debit,\"Paint, exterior\",Debit of 2024-03-03,,4200\n",
                new String(Files.readAllBytes(new File(a.getCacheDir(), uri.getLastPathSegment()).toPath()), "UTF-8"));
    }

    /**
     * NATIVE graphics is needed so text layout gives real line counts and visible rectangles,
     * which the one-line and scrolling checks depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editKeepsTheExactAmountAndDeleteRemovesTheEntry() throws Exception {
        signInAdmin();
        // A long project name forces truncation in the row on the narrow test screen.
        int site = project("Gulberg House Extension Phase Two", "Contracted", "active", 1_000_000);
        int cement = head("Cement");
        // An amount with a fractional part checks that the edit form shows it exactly as stored,
        // not rounded or reformatted.
        JsonObject t = tx(site, "Debit", 1500.75, day(5), cement);
        MainActivity a = openTab(R.id.nav_ledger);
        waitForRows(a, 1);
        // On the 320 dp screen the project keeps one line (cut with an ellipsis) beside the whole date.
        View shown = list(a).getChildAt(0);
        assertEquals(1, ((TextView) shown.findViewById(R.id.tv_item_project)).getLineCount());
        assertFitsOneLine(shown.findViewById(R.id.tv_item_date));
        row(list(a), 0).performClick();
        choose("Edit Transaction");
        Dialog edit = dialog();
        assertEquals("1500.75", ((EditText) edit.findViewById(R.id.et_edit_amount)).getText().toString());
        waitUntil("categories", () -> ((Spinner) edit.findViewById(R.id.spinner_edit_category)).getAdapter() != null);
        // The form scrolls, so the last field, cut off on the 470 dp screen, can be reached.
        ScrollView form = views(edit, ScrollView.class).get(0);
        // Scrolling to the content's full height brings the category spinner, the last field, into
        // view. The check then requires its whole height to be visible, not just a part of it.
        form.scrollTo(0, form.getChildAt(0).getHeight());
        View category = edit.findViewById(R.id.spinner_edit_category);
        Rect seen = new Rect();
        assertTrue(category.getGlobalVisibleRect(seen) && seen.height() == category.getHeight());
        ((EditText) edit.findViewById(R.id.et_edit_description)).setText("Cement, 30 bags");
        // Only the description changed. The amount and expense head on the stored row must come
        // back as they were, which shows the form resends them unchanged.
        ok(edit);
        waitForToast("Transaction updated!");
        assertEquals(1500.75, t.get("amount").getAsDouble(), 0);
        assertEquals("Cement, 30 bags", t.get("description").getAsString());
        assertEquals(cement, t.get("expense_head_id").getAsInt());
        // The list reloads after the update, so the adapter's first entry carries the new
        // description.
        waitUntil("reloaded", () -> "Cement, 30 bags".equals(entry(a, 0).description));

        // An amount that is no number is refused, and the entry stays.
        row(list(a), 0).performClick();
        choose("Edit Transaction");
        Dialog bad = dialog();
        ((EditText) bad.findViewById(R.id.et_edit_amount)).setText(".");
        // A lone dot fails number parsing, so the form shows a toast and sends nothing; the stored
        // amount is still 1500.75.
        ok(bad);
        waitForToast("Invalid amount");
        assertEquals(1500.75, t.get("amount").getAsDouble(), 0);

        row(list(a), 0).performClick();
        choose("Delete Transaction");
        // Confirming the delete dialog removes the only row from the transactions table, and the
        // reloaded ledger shows its empty view.
        ok(dialog());
        waitForToast("Transaction deleted!");
        assertTrue(server.store.table("transactions").isEmpty());
        waitUntil("empty ledger", () -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void viewersAndProjectBoundUsersAreHeldToTheirRights() throws Exception {
        // Data is seeded before anyone signs in, since the test switches between two users.
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        int other = project("Canal View", "Contracted", "active", 1_000_000);
        int cement = head("Cement");
        JsonObject t = tx(site, "Debit", 800, day(5), cement);
        tx(other, "Debit", 900, day(6), null);
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        MainActivity a = openTab(R.id.nav_ledger);
        // The viewer sees rows from both sites. Row 1 is the day-5 entry t, because the day-6
        // entry sorts first.
        waitForRows(a, 2);
        row(list(a), 1).performClick();
        // A viewer's row menu has no edit or delete, only print and share.
        assertEquals(List.of("Print Official Voucher", "Share via WhatsApp / Message"), items());
        int id = t.get("id").getAsInt();
        // The API itself refuses the viewer's update and delete with 403, not only the hidden menu
        // items, and the stored amount stays 800.
        assertEquals(403, api().updateTransaction(id, new Models.UpdateTransactionRequest(day(6), 9, null, "x")).execute().code());
        assertEquals(403, api().deleteTransaction(id).execute().code());
        assertEquals(800, t.get("amount").getAsDouble(), 0);

        // An accountant bound to one site, holding debit view and manage rights only.
        insert("users", "email", "clerk@rk.test", "password", "clerk12345", "role", "accountant", "status", "active",
                "allowed_projects", new int[]{site}, "perm_debit_view", true, "perm_debit_manage", true);
        signIn("clerk@rk.test", "clerk12345");
        // The ledger API, asked with no filters, returns only the allowed site's row.
        List<Models.TransactionDto> seen = api().getLedger(null, null, null, 1).execute().body().data.data;
        assertEquals(1, seen.size());
        assertEquals(site, seen.get(0).projectId);
        // Three submits split the rules. A debit on a project outside the allowed list is refused
        // with 403, and so is a credit without credit rights. Only a debit on the allowed site
        // passes.
        assertEquals(403, api().submitTransaction(new Models.SubmitTransactionRequest(day(7), 5, "Debit", other, cement, null)).execute().code());
        assertEquals(403, api().submitTransaction(new Models.SubmitTransactionRequest(day(7), 5, "Credit", site, null, null)).execute().code());
        assertEquals(200, api().submitTransaction(new Models.SubmitTransactionRequest(day(7), 5, "Debit", site, cement, null)).execute().code());
    }

    @Test
    public void debitFromTheFabShowsInTheLedgerAndTheDashboard() throws Exception {
        signInAdmin();
        project("Gulberg House", "Contracted", "active", 1_000_000);
        head("Cement");
        MainActivity a = openTab(R.id.nav_ledger);
        // The ledger starts empty, so the single row seen later can only come from the form.
        waitUntil("empty ledger", () -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.fab_add).performClick();
        dialog().findViewById(R.id.card_choose_debit).performClick();
        // Robolectric records the started activity instead of launching it. The form is therefore
        // started by hand from the recorded intent, and its result is fed back with receiveResult,
        // which is what makes the ledger reload.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;

        RecordDebitActivity form = start(RecordDebitActivity.class, started);
        waitUntil("form loaded", () -> ((Spinner) form.findViewById(R.id.spinner_category)).getAdapter() != null
                && ((Spinner) form.findViewById(R.id.spinner_project)).getAdapter() != null);
        ((EditText) form.findViewById(R.id.et_amount)).setText("1500");
        // Only the amount is filled in; the one seeded project and head are taken from the
        // spinners as loaded.
        form.findViewById(R.id.btn_submit).performClick();
        waitUntil("form closed", form::isFinishing);
        shadowOf(a).receiveResult(started, shadowOf(form).getResultCode(), null);
        waitForRows(a, 1);
        assertEquals(1500, entry(a, 0).amount, 0);

        // The dashboard's debit total reflects the new entry too, shown with a thousands
        // separator.
        tab(a, R.id.nav_dashboard);
        waitUntil("dashboard debits", () -> a.findViewById(R.id.tv_total_debits) != null
                && "PKR 1,500".equals(text(a, R.id.tv_total_debits)));
    }
}
