/*
 * Robolectric tests of the client payments screen against the harness store. Payments are made
 * through the screen's form or straight through the API. The tests then read back the list, its
 * running balance, the receipt voucher, the CSV export and the printed statement. They also follow
 * the Credit transaction mirrored for each receipt, the closed books that lock a project's
 * receipts, and a viewer's limits on screen and on the server.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientPaymentsTest extends StubHarness {

    private ClientPaymentsActivity openLoaded() {
        ClientPaymentsActivity a = start(ClientPaymentsActivity.class, null);
        // The count text is empty until the first load returns.
        waitUntil("payments", () -> !text(a, R.id.tv_payments_count).isEmpty());
        return a;
    }

    private static View row(Activity a, int i) {
        return row((RecyclerView) a.findViewById(R.id.rv_client_payments), i);
    }

    private static String header(Activity a) {
        return text(a, R.id.tv_total_received) + " | " + text(a, R.id.tv_payments_count);
    }

    /** Opens the record form once the project list has come in. */
    private static Dialog openForm(Activity a) {
        // The add button may do nothing before the project list arrives, so the click is repeated
        // until a dialog other than the one remembered here is showing.
        Dialog before = ShadowDialog.getLatestDialog();
        waitUntil("payment form", () -> {
            a.findViewById(R.id.fab_add_payment).performClick();
            return ShadowDialog.getLatestDialog() != before;
        });
        return dialog();
    }

    private void pay(int projectId, double amount, String date) throws Exception {
        // Goes straight to the API with Cash as the method, which the row and CSV texts below
        // expect.
        api().createClientPayment(new Models.ClientPaymentRequest(projectId, null, amount, date, "Cash", null)).execute();
    }

    @Test
    public void recordEditAndDeleteAReceiptWithItsMirroredCredit() throws Exception {
        signInAdmin();
        project("Old Plaza", "Contracted", "Completed", 1_000_000);
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        ClientPaymentsActivity a = openLoaded();
        // With an empty store the total is PKR 0 and the empty message shows.
        assertEquals("PKR 0 | 0 receipts recorded", header(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty_payments).getVisibility());

        Dialog form = openForm(a);
        List<Spinner> spinners = views(form, Spinner.class);
        // The project spinner holds one entry: the completed project is left out and only the
        // active one is offered.
        assertEquals("closed books are left out", 1, spinners.get(0).getCount());
        List<EditText> fields = views(form, EditText.class);
        fields.get(0).setText("50000");
        // Position 1 of the method spinner is Bank Transfer, as the stored payment confirms.
        spinners.get(1).setSelection(1);
        fields.get(2).setText("Advance for slab");
        ok(form);
        waitForToast("Payment recorded.");
        waitUntil("listed", () -> header(a).equals("PKR 50,000 | 1 receipts recorded"));
        // Recording a receipt also writes a Credit transaction. It points back at the receipt
        // through related_type and related_id and copies its project, amount and description.
        JsonObject p = server.store.table("client_payments").get(0), t = server.store.table("transactions").get(0);
        assertEquals("Bank Transfer", p.get("payment_method").getAsString());
        assertEquals("Credit", t.get("type").getAsString());
        assertEquals("client_payment", t.get("related_type").getAsString());
        assertEquals(p.get("id"), t.get("related_id"));
        assertEquals(site, t.get("project_id").getAsInt());
        assertEquals(50000, t.get("amount").getAsDouble(), 0);
        assertEquals("Advance for slab", t.get("description").getAsString());

        row(a, 0).performClick();
        choose("Edit receipt");
        fields = views(dialog(), EditText.class);
        // The form shows the stored amount with two decimals.
        assertEquals("50000.00", fields.get(0).getText().toString());
        fields.get(0).setText("60000");
        ok(dialog());
        waitForToast("Payment updated.");
        // Editing the receipt changes the mirrored credit's amount as well.
        assertEquals(60000, t.get("amount").getAsDouble(), 0);
        waitUntil("new total", () -> header(a).startsWith("PKR 60,000"));

        row(a, 0).performLongClick();
        ok(dialog());
        waitForToast("Payment deleted.");
        assertTrue(server.store.table("client_payments").isEmpty());
        assertTrue("the mirrored credit goes with it", server.store.table("transactions").isEmpty());

        // Deleting the mirrored credit from the ledger removes its payment too.
        pay(site, 1000, "2024-03-01");
        // The link holds both ways: deleting the credit through the ledger also deletes its
        // payment.
        api().deleteTransaction(server.store.table("transactions").get(0).get("id").getAsInt()).execute();
        assertTrue(server.store.table("client_payments").isEmpty());
    }

    @Test
    public void runningBalanceVoucherCsvAndPrintedStatement() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        int other = project("Canal View", "Contracted", "active", 1_000_000);
        pay(site, 30000, "2024-01-10");
        pay(site, 20000, "2024-02-10");
        pay(other, 10000, "2024-01-20");
        ClientPaymentsActivity a = openLoaded();
        assertEquals("PKR 60,000 | 3 receipts recorded", header(a));
        // Rows are newest first, and each balance is the running sum in date order: 30,000, then +
        // 10,000 = 40,000, then + 20,000 = 60,000. The top row therefore carries the full 60,000.
        assertEquals("Client payment · Gulberg House\n+ PKR 20,000\n2024-02-10 · Cash\nBalance PKR 60,000\n", text(row(a, 0)));
        assertTrue(text(row(a, 1)).contains("Canal View") && text(row(a, 1)).contains("Balance PKR 40,000"));
        assertTrue(text(row(a, 2)).contains("Balance PKR 30,000"));

        row(a, 0).performClick();
        choose("Print voucher");
        waitUntil("voucher", () -> !PrintedPages.pages.isEmpty());
        // The top row is the second payment recorded, and its voucher is numbered CR-00002 with
        // the amount in two decimals.
        assertTrue(lastPrint().contains("Receipt Voucher · No. CR-00002") && lastPrint().contains("PKR 20,000.00"));

        a.findViewById(R.id.btn_export_payments_csv).performClick();
        waitUntil("share sheet", () -> shadowOf(a).peekNextStartedActivity() != null);
        // The share sheet is a chooser whose inner intent carries the CSV's content Uri in
        // EXTRA_STREAM. The file is read back from the cache directory by the Uri's last path
        // segment.
        Uri uri = ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getLastPathSegment().startsWith("client_payments_"));
        // Amounts are written without separators or decimals, and the empty investor and
        // description columns stay as blank fields. Rows keep the list's newest-first order with
        // the same running balances.
        assertEquals("Date,Project,Source,Method,Investor,Description,Amount,Running balance\n"
                        + "2024-02-10,Gulberg House,Client payment,Cash,,,20000,60000\n"
                        + "2024-01-20,Canal View,Client payment,Cash,,,10000,40000\n"
                        + "2024-01-10,Gulberg House,Client payment,Cash,,,30000,30000\n",
                new String(Files.readAllBytes(new File(a.getCacheDir(), uri.getLastPathSegment()).toPath()), "UTF-8"));

        shadowOf(a).clickMenuItem(1);
        waitUntil("statement", () -> lastPrint().contains("Credit statement"));
        String html = lastPrint().substring(lastPrint().indexOf("<tbody>"));
        // The printed statement runs oldest first, the reverse of the on-screen list.
        assertTrue(html.indexOf("2024-01-10") < html.indexOf("2024-01-20") && html.indexOf("2024-01-20") < html.indexOf("2024-02-10"));
        assertTrue(html.contains("Closing balance · 3 entries"));

        prefs.saveSelectedProject(site, "Gulberg House");
        // With a project selected only its two receipts count: 30,000 + 20,000 = 50,000.
        assertEquals("PKR 50,000 | 2 receipts recorded", header(openLoaded()));
    }

    @Test
    public void closedBooksLockReceiptsAndViewersCannotChangeThem() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        pay(site, 30000, "2024-01-10");
        Models.ClientPaymentRequest change = new Models.ClientPaymentRequest(site, null, 1, "2024-01-10", "Cash", null);
        JsonObject project = server.store.find("projects", site);
        project.addProperty("status", "Completed");
        // The flags are set on the stored project after the payment exists, so the lock is applied
        // when the receipt is used, not when it is made.
        project.addProperty("books_closed", true);
        ClientPaymentsActivity a = openLoaded();
        assertTrue(text(row(a, 0)).contains("🔒 The project's books are closed"));
        row(a, 0).performClick();
        // A locked receipt's menu keeps only the voucher, and a toast explains why.
        assertEquals(List.of("Print voucher"), items());
        assertEquals("The project's books are closed: its entries can no longer change.", ShadowToast.getTextOfLatestToast());
        // The server answers 422 for changes on closed books, distinct from the 403 permission
        // refusals below.
        assertEquals(422, api().updateClientPayment(1, change).execute().code());
        assertEquals(422, api().deleteClientPayment(1).execute().code());

        // The books are reopened so the viewer checks below fail on permission alone.
        project.addProperty("status", "active");
        project.addProperty("books_closed", false);
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        ClientPaymentsActivity viewer = openLoaded();
        assertEquals(View.GONE, viewer.findViewById(R.id.fab_add_payment).getVisibility());
        row(viewer, 0).performLongClick();
        // A viewer's long press is stopped with a toast instead of the delete confirmation.
        assertEquals("You don't have permission to delete credits.", ShadowToast.getTextOfLatestToast());
        assertEquals(403, api().createClientPayment(change).execute().code());
        assertEquals(403, api().deleteClientPayment(1).execute().code());
        assertFalse(server.store.table("client_payments").isEmpty());
    }
}
