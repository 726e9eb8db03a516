package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientPaymentsTest extends MoneyHarness {

    private ClientPaymentsActivity openLoaded() {
        ClientPaymentsActivity a = Robolectric.buildActivity(ClientPaymentsActivity.class).setup().get();
        waitUntil("payments", () -> !header(a).isEmpty());
        return a;
    }

    private static String header(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_payments_count)).getText().toString();
    }

    private static String total(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_total_received)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static View row(Activity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rv_client_payments);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, 0);
        ad.bindViewHolder(h, i);
        return h.itemView;
    }

    private static int rowCount(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.rv_client_payments)).getAdapter().getItemCount();
    }

    /** Opens the record form once the project list has come in. */
    private static Dialog openForm(Activity a) {
        Dialog before = ShadowDialog.getLatestDialog();
        waitUntil("payment form", () -> {
            a.findViewById(R.id.fab_add_payment).performClick();
            return ShadowDialog.getLatestDialog() != before;
        });
        return latestDialog();
    }

    private Models.ClientPaymentRequest payment(int projectId, double amount, String date) {
        return new Models.ClientPaymentRequest(projectId, null, amount, date, "Cash", null);
    }

    @Test
    public void recordEditAndDeleteAReceiptWithItsMirroredCredit() throws Exception {
        signInAdmin();
        project("Old Plaza", "Completed");
        int site = project("Gulberg House", "active");
        ClientPaymentsActivity a = openLoaded();
        assertEquals("0 receipts recorded", header(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty_payments).getVisibility());

        Dialog form = openForm(a);
        List<Spinner> spinners = views(form.getWindow().getDecorView(), Spinner.class);
        assertEquals("closed books are left out", 1, spinners.get(0).getCount());
        List<EditText> fields = views(form.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("50000");
        spinners.get(1).setSelection(1);
        fields.get(2).setText("Advance for slab");
        clickButton(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Payment recorded.");
        waitUntil("listed", () -> "1 receipts recorded".equals(header(a)));
        assertEquals("PKR 50,000", total(a));
        JsonObject p = server.store.table("client_payments").get(0);
        JsonObject t = server.store.table("transactions").get(0);
        assertEquals("Bank Transfer", p.get("payment_method").getAsString());
        assertEquals("Credit", t.get("type").getAsString());
        assertEquals("client_payment", t.get("related_type").getAsString());
        assertEquals(p.get("id").getAsInt(), t.get("related_id").getAsInt());
        assertEquals(site, t.get("project_id").getAsInt());
        assertEquals(50000, t.get("amount").getAsDouble(), 0);
        assertEquals("Advance for slab", t.get("description").getAsString());

        row(a, 0).performClick();
        pickItem("Edit receipt");
        form = latestDialog();
        fields = views(form.getWindow().getDecorView(), EditText.class);
        assertEquals("50000.00", fields.get(0).getText().toString());
        fields.get(0).setText("60000");
        clickButton(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Payment updated.");
        assertEquals(60000, t.get("amount").getAsDouble(), 0);
        waitUntil("new total", () -> "PKR 60,000".equals(total(a)));

        row(a, 0).performLongClick();
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForToast("Payment deleted.");
        assertTrue(server.store.table("client_payments").isEmpty());
        assertTrue("the mirrored credit goes with it", server.store.table("transactions").isEmpty());

        // Deleting the mirrored credit from the ledger removes its payment too.
        api().createClientPayment(payment(site, 1000, "2024-03-01")).execute();
        api().deleteTransaction(server.store.table("transactions").get(0).get("id").getAsInt()).execute();
        assertTrue(server.store.table("client_payments").isEmpty());
    }

    @Test
    public void runningBalanceVoucherCsvAndPrintedStatement() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "active"), other = project("Canal View", "active");
        api().createClientPayment(payment(site, 30000, "2024-01-10")).execute();
        api().createClientPayment(payment(site, 20000, "2024-02-10")).execute();
        api().createClientPayment(payment(other, 10000, "2024-01-20")).execute();
        ClientPaymentsActivity a = openLoaded();
        assertEquals("3 receipts recorded", header(a));
        assertEquals("PKR 60,000", total(a));
        assertEquals(3, rowCount(a));
        assertEquals("Client payment · Gulberg House\n+ PKR 20,000\n2024-02-10 · Cash\nBalance PKR 60,000\n", text(row(a, 0)));
        assertTrue(text(row(a, 1)).contains("Canal View") && text(row(a, 1)).contains("Balance PKR 40,000"));
        assertTrue(text(row(a, 2)).contains("Balance PKR 30,000"));

        row(a, 0).performClick();
        pickItem("Print voucher");
        waitUntil("voucher", () -> !PrintedPages.pages.isEmpty());
        assertTrue(lastPrint().contains("Receipt Voucher · No. CR-00002") && lastPrint().contains("PKR 20,000.00"));

        a.findViewById(R.id.btn_export_payments_csv).performClick();
        waitUntil("share sheet", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getLastPathSegment().startsWith("client_payments_"));
        String csv = new String(Files.readAllBytes(new File(a.getCacheDir(), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        assertEquals("Date,Project,Source,Method,Investor,Description,Amount,Running balance\n"
                + "2024-02-10,Gulberg House,Client payment,Cash,,,20000,60000\n"
                + "2024-01-20,Canal View,Client payment,Cash,,,10000,40000\n"
                + "2024-01-10,Gulberg House,Client payment,Cash,,,30000,30000\n", csv);

        shadowOf(a).clickMenuItem(1);
        waitUntil("statement", () -> lastPrint().contains("Credit statement"));
        String html = lastPrint().substring(lastPrint().indexOf("<tbody>"));
        assertTrue(html.indexOf("2024-01-10") < html.indexOf("2024-01-20") && html.indexOf("2024-01-20") < html.indexOf("2024-02-10"));
        assertTrue(html.contains("Closing balance · 3 entries"));

        prefs.saveSelectedProject(site, "Gulberg House");
        ClientPaymentsActivity focused = openLoaded();
        assertEquals("2 receipts recorded", header(focused));
        assertEquals("PKR 50,000", total(focused));
    }

    @Test
    public void closedBooksLockReceiptsAndViewersCannotChangeThem() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "active");
        api().createClientPayment(payment(site, 30000, "2024-01-10")).execute();
        JsonObject project = server.store.find("projects", site);
        project.addProperty("status", "Completed");
        project.addProperty("books_closed", true);
        ClientPaymentsActivity a = openLoaded();
        assertTrue(text(row(a, 0)).contains("🔒 The project's books are closed"));
        row(a, 0).performClick();
        ListAdapter items = ((AlertDialog) latestDialog()).getListView().getAdapter();
        assertEquals(1, items.getCount());
        assertEquals("The project's books are closed: its entries can no longer change.", ShadowToast.getTextOfLatestToast());
        assertEquals(422, api().updateClientPayment(1, payment(site, 1, "2024-01-10")).execute().code());
        assertEquals(422, api().deleteClientPayment(1).execute().code());
        assertEquals(1, server.store.table("client_payments").size());

        project.addProperty("status", "active");
        project.addProperty("books_closed", false);
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        ClientPaymentsActivity viewer = openLoaded();
        assertEquals(View.GONE, viewer.findViewById(R.id.fab_add_payment).getVisibility());
        row(viewer, 0).performLongClick();
        assertEquals("You don't have permission to delete credits.", ShadowToast.getTextOfLatestToast());
        assertEquals(403, api().createClientPayment(payment(site, 5, "2024-01-11")).execute().code());
        assertEquals(403, api().deleteClientPayment(1).execute().code());
        assertFalse(server.store.table("client_payments").isEmpty());
    }
}
