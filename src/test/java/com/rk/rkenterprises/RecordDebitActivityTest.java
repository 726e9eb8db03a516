/*
 * Drives the debit form under Robolectric against the stub server. One test fills in the form,
 * submits it, and checks the stored transaction row. The other checks that the form and the server
 * refuse a viewer, a zero amount and a completed project. openLoaded waits on the main looper
 * until both spinners have data before a test touches them.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class RecordDebitActivityTest extends StubHarness {

    /**
     * Both spinner adapters arrive only after the main looper runs, so selecting before this wait
     * would act on empty spinners; waitUntil gives up after ten seconds.
     */
    private RecordDebitActivity openLoaded() {
        RecordDebitActivity a = start(RecordDebitActivity.class, null);
        Spinner projects = a.findViewById(R.id.spinner_project), heads = a.findViewById(R.id.spinner_category);
        waitUntil("projects and categories", () -> projects.getAdapter() != null && heads.getAdapter() != null);
        return a;
    }

    @Test
    public void recordsADebitThatTheLedgerShows() throws Exception {
        signInAdmin();
        project("Old Plaza", "Contracted", "Completed", 1_000_000);
        // Only this active project is meant to reach the spinner; the completed one above is there
        // to be filtered out.
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        head("Bricks");
        // The submit below picks spinner position 1, which the assertion on expense_head_id
        // expects to be this second head.
        int cement = head("Cement");
        // On a phone set to Arabic the form still fills in the date as the server reads it.
        Locale phone = Locale.getDefault();
        // Only the screen's creation runs under this locale; the finally restores it even if
        // openLoaded times out, so later tests keep the usual default.
        Locale.setDefault(new Locale("ar", "EG"));
        RecordDebitActivity a;
        try {
            a = openLoaded();
        } finally {
            Locale.setDefault(phone);
        }
        // A count of 1 shows that the Completed project is left out of the list.
        assertEquals("only projects open for entries", 1, ((Spinner) a.findViewById(R.id.spinner_project)).getCount());
        assertTrue(((RadioButton) a.findViewById(R.id.rb_debit)).isChecked());
        ((Spinner) a.findViewById(R.id.spinner_category)).setSelection(1);
        ((EditText) a.findViewById(R.id.et_amount)).setText("1500.75");
        ((EditText) a.findViewById(R.id.et_description)).setText("Cement bags");
        a.findViewById(R.id.btn_submit).performClick();

        // The form closes only after the stub server has answered the submit, so the test waits on
        // isFinishing.
        waitUntil("form closed", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Debit recorded.", ShadowToast.getTextOfLatestToast());
        // Row 0 is this submit's row, because each test starts with a fresh stub server and an
        // empty table.
        JsonObject t = server.store.table("transactions").get(0);
        assertEquals(1500.75, t.get("amount").getAsDouble(), 0);
        assertEquals(site, t.get("project_id").getAsInt());
        // The expected date is formatted with Locale.US, so the check fails if the Arabic default
        // at creation put other digits into the stored date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), t.get("date").getAsString());
        assertEquals(cement, t.get("expense_head_id").getAsInt());
        assertEquals("Cement bags", t.get("description").getAsString());
    }

    @Test
    public void refusesWithoutRightsBadAmountsAndClosedBooks() throws Exception {
        int closed = project("Old Plaza", "Contracted", "Completed", 1_000_000);
        int cement = head("Cement");
        // Built once and sent twice: as a viewer it must be refused with 403, and as an admin with
        // 422 for the closed project.
        Models.SubmitTransactionRequest toClosed = new Models.SubmitTransactionRequest("2024-05-01", 100, "Debit", closed, cement, null);
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        // Without the right, the screen finishes already during setup.
        assertTrue(start(RecordDebitActivity.class, null).isFinishing());
        assertEquals("You don't have permission to open this module.", ShadowToast.getTextOfLatestToast());
        assertEquals(403, api().submitTransaction(toClosed).execute().code());

        signInAdmin();
        project("Gulberg House", "Contracted", "active", 1_000_000);
        RecordDebitActivity a = openLoaded();
        ((EditText) a.findViewById(R.id.et_amount)).setText("0");
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals("Amount must be greater than zero", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // Sent straight through the API, because the form's spinner never offers a completed
        // project.
        Response<Models.SubmitTransactionResponse> r = api().submitTransaction(toClosed).execute();
        assertEquals(422, r.code());
        assertEquals("This project's books are closed: no new entries.", ClientPaymentsActivity.errorMessage(r, ""));
        // No refused attempt left a transaction behind.
        assertTrue(server.store.table("transactions").isEmpty());
    }
}
