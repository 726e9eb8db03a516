/*
 * Drives the workforce screen under Robolectric against the stub server, posting wage logs through
 * the API helper or the add dialog, then checking the rows on screen and the stored workforce and
 * transaction records. Each test calls seed first so the project and head ids exist, then signs
 * in, because both entry and the screen act as the signed-in user. Rows are read through the list
 * helper, which waits until the adapter holds the expected count before any assertion runs.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import retrofit2.Response;
import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WorkforceActivityTest extends VendorsHarness {

    /**
     * Ids of the two seeded projects, and of the labour head that a logged wage's debit must
     * carry.
     */
    private int site, other, masons;

    /**
     * Two active client projects and three expense heads; of the heads, only "Mason labour" is
     * expected in the dialog's labour spinner.
     */
    private void seed() {
        site = project("Gulberg House", "Client Project", "Active", 0);
        other = project("DHA Villa", "Client Project", "Active", 0);
        head("Cement", true);
        head("Fuel", false);
        masons = head("Mason labour", false);
    }

    /**
     * Shorthand for the harness helper, bound to the workforce list.
     */
    private static RecyclerView list(Activity a, int rows) {
        return list(a, R.id.rv_workforce, rows);
    }

    private Response<Models.CommonResponse> entry(int project, int workers, double wage) throws Exception {
        Models.WorkforceRequest r = new Models.WorkforceRequest();
        // The date comes from the current row count, so the first entry gets 2026-02-01 and the
        // second 2026-02-02. This yields valid dates only while the table holds fewer than nine
        // rows. A refused entry adds no row, so it does not advance the date.
        r.date = "2026-02-0" + (server.store.table("workforce").size() + 1);
        r.projectId = project;
        r.supervisorName = "Rafiq";
        r.workerCount = workers;
        r.dailyWagePerHead = wage;
        return api().submitWorkforce(r).execute();
    }

    @Test
    public void listShowsTheDailyLabourLogsForAllProjectsOrTheOneInFocusAndPrints() throws Exception {
        seed();
        signInAdmin();
        // 8 workers at 1500 and 3 at 2000, so the rows should show totals of 12,000 and 6,000.
        entry(site, 8, 1500);
        entry(other, 3, 2000);
        Activity a = Robolectric.buildActivity(WorkforceActivity.class).setup().get();
        RecyclerView rv = list(a, 2);
        // The later-dated log is expected first. It was posted without a description, so its row
        // shows the default text.
        View newest = row(rv, 0);
        assertEquals("Supervisor: Rafiq", text(newest, R.id.tv_supervisor));
        assertEquals("2026-02-02", text(newest, R.id.tv_date));
        assertEquals("3 Workers", text(newest, R.id.tv_worker_count));
        assertEquals("PKR 6,000 Wage", text(newest, R.id.tv_total_wage));
        assertEquals("Daily wage log", text(newest, R.id.tv_desc));

        // Focusing on one project and refreshing narrows the list to that project's single log, 8
        // × 1500 = 12,000.
        prefs.saveSelectedProject(site, "Gulberg House");
        pull(a.findViewById(R.id.swipe_refresh));
        list(a, 1);
        assertEquals("PKR 12,000 Wage", text(row(rv, 0), R.id.tv_total_wage));

        // Cleared so that lastPrint reads only the page printed by menu item 1.
        PrintedPages.pages.clear();
        shadowOf(a).clickMenuItem(1);
        assertTrue(lastPrint().contains("Daily labour"));
        assertTrue(lastPrint().contains("Gulberg House"));
        assertTrue(lastPrint().contains("Rs 12,000"));

        // A reply whose page holds no list shows as no logs, and prints none.
        serveFirst("GET", "api/v1/workforce", req -> StubServer.Reply.ok(null, new JsonObject()));
        // The override answers the next list request with an empty object, so the screen must show
        // its empty view and drop the earlier row.
        pull(a.findViewById(R.id.swipe_refresh));
        waitUntil("no logs", () -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, count(rv));
        // Printing with nothing listed must still go through; no page content is checked here.
        shadowOf(a).clickMenuItem(1);
    }

    @Test
    public void logADayOfLabourAsADebitOfTheProject() throws Exception {
        seed();
        signInAdmin();
        // With DHA Villa in focus, the dialog's project spinner is expected to preselect it.
        prefs.saveSelectedProject(other, "DHA Villa");
        Activity a = Robolectric.buildActivity(WorkforceActivity.class).setup().get();
        list(a, 0);
        a.findViewById(R.id.fab_add_workforce).performClick();
        AlertDialog d = dialog();
        Spinner project = d.findViewById(R.id.spinner_wf_project);
        waitUntil("projects", () -> project.getAdapter() != null);
        assertEquals("DHA Villa", project.getSelectedItem().toString());
        // The labour type spinner lists only the labour heads.
        List<Spinner> spinners = views(d, Spinner.class);
        // The dialog holds two spinners. Whichever one is not the project spinner is the labour
        // type, so their order in the layout is not assumed.
        Spinner labour = spinners.get(0) == project ? spinners.get(1) : spinners.get(0);
        assertEquals(1, labour.getCount());
        assertEquals("Mason labour", labour.getSelectedItem());

        ((EditText) d.findViewById(R.id.et_wf_supervisor)).setText("Rafiq");
        ((EditText) d.findViewById(R.id.et_wf_count)).setText("12");
        ((EditText) d.findViewById(R.id.et_wf_wage)).setText("1500");
        // The total updates as the fields change, 12 × 1500 = 18,000, before any request is sent.
        assertEquals("Calculated Total: PKR 18,000", text(d.getWindow().getDecorView(), R.id.tv_wf_total_calc));
        ((EditText) d.findViewById(R.id.et_wf_desc)).setText("Shuttering");
        ok(d);
        waitForToast("Workforce entry logged!");
        RecyclerView rv = list(a, 1);
        assertEquals("Shuttering", text(row(rv, 0), R.id.tv_desc));

        JsonObject w = server.store.table("workforce").get(0);
        assertEquals(18000, Store.num(w, "total_daily_amount"), 0.001);
        assertEquals(other, (int) Store.intOrNull(w, "project_id"));
        // Logging the wage also writes a Debit transaction, tied back to the workforce row by
        // related_id. Because the user is an admin, the debit is approved at once.
        JsonObject t = debitsFor("workforce").get(0);
        assertEquals("Debit", Store.str(t, "type"));
        assertEquals("approved", Store.str(t, "status"));
        assertEquals(18000, Store.num(t, "amount"), 0.001);
        assertEquals(other, (int) Store.intOrNull(t, "project_id"));
        assertEquals(masons, (int) Store.intOrNull(t, "expense_head_id"));
        assertEquals(id(w), (int) Store.intOrNull(t, "related_id"));
    }

    @Test
    public void wagesWaitForApprovalWithoutDebitManageAndBadEntriesAreRefused() throws Exception {
        seed();
        // This user has workforce_manage but not debit_manage, so the API accepts the log but
        // leaves its debit pending.
        signInStoreKeeper();
        assertTrue(entry(site, 4, 1000).isSuccessful());
        assertEquals("pending", Store.str(debitsFor("workforce").get(0), "status"));
        // Zero workers or a zero wage are refused with 422, and no row is stored.
        assertEquals(422, entry(site, 0, 1000).code());
        assertEquals(422, entry(site, 4, 0).code());

        // The form refuses a missing supervisor before any request.
        Activity a = Robolectric.buildActivity(WorkforceActivity.class).setup().get();
        // The one stored log must be on screen before the dialog is opened.
        list(a, 1);
        a.findViewById(R.id.fab_add_workforce).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_wf_count)).setText("4");
        ok(d);
        assertEquals("Supervisor name, worker count, and wage are required", ShadowToast.getTextOfLatestToast());
        // So does a wage that is no number.
        a.findViewById(R.id.fab_add_workforce).performClick();
        AlertDialog e = dialog();
        Spinner project = e.findViewById(R.id.spinner_wf_project);
        waitUntil("projects", () -> project.getAdapter() != null);
        ((EditText) e.findViewById(R.id.et_wf_supervisor)).setText("Rafiq");
        ((EditText) e.findViewById(R.id.et_wf_count)).setText("4");
        ((EditText) e.findViewById(R.id.et_wf_wage)).setText(".");
        ok(e);
        // "." passes the empty-field check but does not parse as a number, so the form shows a
        // different toast.
        assertEquals("Enter a valid worker count and wage", ShadowToast.getTextOfLatestToast());
        // Neither dialog submission reached the server; the table still holds only the entry
        // posted through the API.
        assertEquals(1, server.store.table("workforce").size());

        // The viewer account sees no add button, and the API refuses the same request with 403.
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        a = Robolectric.buildActivity(WorkforceActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.fab_add_workforce).getVisibility());
        assertEquals(403, entry(site, 4, 1000).code());
    }
}
