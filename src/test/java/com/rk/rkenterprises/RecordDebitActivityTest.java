package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class RecordDebitActivityTest extends MoneyHarness {

    private RecordDebitActivity openLoaded() {
        RecordDebitActivity a = Robolectric.buildActivity(RecordDebitActivity.class).setup().get();
        Spinner projects = a.findViewById(R.id.spinner_project), heads = a.findViewById(R.id.spinner_category);
        waitUntil("projects and categories", () -> projects.getAdapter() != null && heads.getAdapter() != null);
        return a;
    }

    @Test
    public void recordsADebitThatTheLedgerShows() throws Exception {
        signInAdmin();
        project("Old Plaza", "Completed");
        int site = project("Gulberg House", "active");
        head("Bricks");
        int cement = head("Cement");
        RecordDebitActivity a = openLoaded();
        Spinner projects = a.findViewById(R.id.spinner_project);
        assertEquals("only projects open for entries", 1, projects.getCount());
        assertTrue(((android.widget.RadioButton) a.findViewById(R.id.rb_debit)).isChecked());
        ((Spinner) a.findViewById(R.id.spinner_category)).setSelection(1);
        ((EditText) a.findViewById(R.id.et_amount)).setText("1500.75");
        ((EditText) a.findViewById(R.id.et_description)).setText("Cement bags");
        a.findViewById(R.id.btn_submit).performClick();

        waitUntil("form closed", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Debit recorded.", ShadowToast.getTextOfLatestToast());
        JsonObject t = server.store.table("transactions").get(0);
        assertEquals("Debit", t.get("type").getAsString());
        assertEquals(1500.75, t.get("amount").getAsDouble(), 0);
        assertEquals(site, t.get("project_id").getAsInt());
        assertEquals(cement, t.get("expense_head_id").getAsInt());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), t.get("date").getAsString());

        Models.TransactionDto row = api().getLedger(null, null, null, 1).execute().body().data.data.get(0);
        assertEquals("Cement", row.expenseHead.name);
        assertEquals("Gulberg House", row.project.name);
        assertEquals("Cement bags", row.description);
    }

    @Test
    public void switchingToCreditHidesTheCategoryAndRecordsACredit() throws Exception {
        signInAdmin();
        project("Gulberg House", "active");
        RecordDebitActivity a = openLoaded();
        a.findViewById(R.id.rb_credit).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layout_category_container).getVisibility());
        ((EditText) a.findViewById(R.id.et_amount)).setText("20000");
        a.findViewById(R.id.btn_submit).performClick();
        waitUntil("form closed", a::isFinishing);
        JsonObject t = server.store.table("transactions").get(0);
        assertEquals("Credit", t.get("type").getAsString());
        assertTrue(t.get("expense_head_id").isJsonNull());
    }

    @Test
    public void refusesWithoutRightsBadAmountsAndClosedBooks() throws Exception {
        int closed = project("Old Plaza", "Completed");
        int cement = head("Cement");
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        RecordDebitActivity viewer = Robolectric.buildActivity(RecordDebitActivity.class).setup().get();
        assertTrue(viewer.isFinishing());
        assertEquals("You don't have permission to open this module.", ShadowToast.getTextOfLatestToast());
        Response<Models.SubmitTransactionResponse> r = api().submitTransaction(
                new Models.SubmitTransactionRequest("2024-05-01", 100, "Debit", closed, cement, null)).execute();
        assertEquals(403, r.code());

        signInAdmin();
        project("Gulberg House", "active");
        RecordDebitActivity a = openLoaded();
        ((EditText) a.findViewById(R.id.et_amount)).setText("0");
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals("Amount must be greater than zero", ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());

        r = api().submitTransaction(new Models.SubmitTransactionRequest("2024-05-01", 100, "Debit", closed, cement, null)).execute();
        assertEquals(422, r.code());
        assertEquals("This project's books are closed: no new entries.", ClientPaymentsActivity.errorMessage(r, ""));
        assertTrue(server.store.table("transactions").isEmpty());
    }
}
