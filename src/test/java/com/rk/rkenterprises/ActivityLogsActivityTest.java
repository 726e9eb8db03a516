/*
 * Robolectric tests of the activity log screen, run against the server store inherited from
 * StubHarness. Each test puts logs in place, either by making changes through the API or by
 * inserting rows straight into activity_logs. It then opens the screen, waits for the first load
 * and reads each bound row back as one pipe-separated string. The tests cover which API calls
 * leave an entry and how it reads, the search and date filters applied by button or keyboard
 * action, pull-to-refresh, the empty message, and a non-admin refused both on screen and by the
 * server.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityLogsActivityTest extends StubHarness {

    /**
     * The swipe layout stops refreshing when the first load has landed. Reading rows before that
     * would see an empty list.
     */
    private ActivityLogsActivity open() {
        ActivityLogsActivity a = Robolectric.buildActivity(ActivityLogsActivity.class).setup().get();
        waitUntil("first load", () -> !((SwipeRefreshLayout) a.findViewById(R.id.swipe_activity_logs)).isRefreshing());
        return a;
    }

    /** The bound rows, each as "action | description | time | user". */
    private static List<String> rows(ActivityLogsActivity a) {
        List<String> out = new ArrayList<>();
        // A hidden user line is written as a dash, so a row without a visible user still compares
        // against a definite value.
        for (View r : rows((RecyclerView) a.findViewById(R.id.rv_activity_logs))) {
            TextView user = r.findViewById(R.id.tv_log_user);
            out.add(text(r, R.id.tv_log_action) + " | " + text(r, R.id.tv_log_description) + " | "
                    + text(r, R.id.tv_log_time) + " | " + (user.getVisibility() == View.VISIBLE ? user.getText() : "-"));
        }
        return out;
    }

    private void log(String action, String description, int userId, String createdAt) {
        // Writes straight into the store with a fixed created_at, bypassing the API, so the date
        // filter has known days to work on.
        insert("activity_logs", "action", action, "description", description, "user_id", userId, "created_at", createdAt);
    }

    /** Applies the filters with the screen's button and waits for the reload. */
    private static void apply(ActivityLogsActivity a, String search, String date) {
        ((EditText) a.findViewById(R.id.et_log_search)).setText(search);
        ((EditText) a.findViewById(R.id.et_log_date)).setText(date);
        // The click only starts the reload. Waiting on the refresh indicator keeps the next
        // assertion from reading the old rows.
        a.findViewById(R.id.btn_apply_log_filters).performClick();
        waitUntil("filtered load", () -> !((SwipeRefreshLayout) a.findViewById(R.id.swipe_activity_logs)).isRefreshing());
    }

    @Test
    public void changesTheAppSendsAreLoggedWithWhoDidWhat() throws Exception {
        // Signing in and out as the viewer produces the one entry made by a different user, which
        // ends up as the oldest row.
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        assertTrue(api().logout().execute().isSuccessful());
        signInAdmin();
        Models.UserRequest r = new Models.UserRequest();
        r.name = "Sara Malik";
        r.email = "sara@rk.test";
        r.password = "sara12345";
        r.role = "viewer";
        r.status = "active";
        assertTrue(api().createUser(r).execute().isSuccessful());
        // User 3 is the one just created; toggling it deactivates it, as the logged message below
        // shows.
        assertTrue(api().toggleUser(3).execute().isSuccessful());
        api().getUsers(null).execute();          // reads are not logged
        api().toggleUser(1).execute();           // refused, so not logged
        assertTrue(api().deleteUser(2).execute().isSuccessful());   // the log keeps the deleted user's name

        ActivityLogsActivity a = open();
        List<String> rows = rows(a);
        // Only four entries exist: sign-out, create, toggle and delete. The sign-ins, the read and
        // the refused toggle add nothing. The list is newest first, so log id 4 is at the top.
        assertEquals(4, rows.size());
        assertEquals("users deleted | Rashid Khan deleted users #2 \"Kamran Ali\": User deleted. | "
                + minute(4) + " | by Rashid Khan", rows.get(0));
        assertEquals("users toggle | Rashid Khan toggle on users #3 \"Sara Malik\": User deactivated. | "
                + minute(3) + " | by Rashid Khan", rows.get(1));
        assertEquals("users created | Rashid Khan created users \"Sara Malik\": User created. | "
                + minute(2) + " | by Rashid Khan", rows.get(2));
        assertEquals("signed out | Kamran Ali signed out | " + minute(1) + " | by Kamran Ali", rows.get(3));
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty_logs).getVisibility());
    }

    /** A stored log's time as the list shows it ("yyyy-MM-dd HH:mm"). */
    private String minute(int logId) {
        // Cutting at 16 characters turns a stored "yyyy-MM-dd HH:mm:ss" into the minute the list
        // shows; a value shorter than 16 characters would throw.
        return server.store.find("activity_logs", logId).get("created_at").getAsString().substring(0, 16);
    }

    /**
     * Native graphics mode gives text real measurements, which assertFitsOneLine needs to judge
     * the hint widths.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchAndDateFiltersNarrowTheLog() throws Exception {
        log("projects created", "Rashid Khan created projects \"Gulberg Villa\"", 1, "2024-03-01 09:15:00");
        log("transactions created", "Kamran Ali created transactions", 2, "2024-03-01 17:40:00");
        log("vendors payment", "Rashid Khan payment on vendors #2 \"Steel House\"", 1, "2024-03-02 11:05:00");
        signInAdmin();
        ActivityLogsActivity a = open();
        // The three inserted logs show, and the admin sign-in adds no row of its own.
        assertEquals(3, rows(a).size());
        // On the 320 dp screen both fields show their hints whole.
        assertFitsOneLine(a.findViewById(R.id.et_log_search));
        assertFitsOneLine(a.findViewById(R.id.et_log_date));
        // The newest created_at comes first.
        assertEquals("vendors payment | Rashid Khan payment on vendors #2 \"Steel House\" | 2024-03-02 11:05 | by Rashid Khan",
                rows(a).get(0));

        // Search text matches the action, the description or the user's name, ignoring case.
        apply(a, "GULBERG", "");
        assertEquals(1, rows(a).size());
        assertTrue(rows(a).get(0).startsWith("projects created"));
        apply(a, "kamran", "");
        assertEquals(1, rows(a).size());
        assertTrue(rows(a).get(0).endsWith("by Kamran Ali"));

        // The date keeps one day; with a search both must hold.
        apply(a, "", "2024-03-01");
        // Two of the three logs fall on that day; the time part is ignored.
        assertEquals(2, rows(a).size());
        apply(a, "rashid", "2024-03-01");
        assertEquals(1, rows(a).size());
        assertTrue(rows(a).get(0).startsWith("projects created"));

        apply(a, "steel", "2024-03-01");
        // The search matches only a log from the other day, so requiring both filters leaves
        // nothing and the empty message appears.
        assertEquals(0, rows(a).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty_logs).getVisibility());

        // The keyboard's search action reloads too; blank filters show everything again.
        ((EditText) a.findViewById(R.id.et_log_date)).setText("  ");
        EditText search = a.findViewById(R.id.et_log_search);
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("all rows back", () -> rows(a).size() == 3);
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty_logs).getVisibility());
    }

    @Test
    public void pullToRefreshShowsNewChangesAndNonAdminsAreTurnedAway() throws Exception {
        signInAdmin();
        ActivityLogsActivity a = open();
        // A fresh store holds no logs and the admin's sign-in writes none, so the empty text is
        // visible.
        assertEquals(0, rows(a).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty_logs).getVisibility());

        Models.UserRequest r = new Models.UserRequest();
        r.name = "Hina Iqbal";
        r.email = "hina@rk.test";
        r.password = "hina12345";
        r.role = "manager";
        assertTrue(api().createUser(r).execute().isSuccessful());
        // The new log appears only after the refresh listener reloads, not on its own.
        pull(a.findViewById(R.id.swipe_activity_logs));
        waitUntil("refreshed", () -> rows(a).size() == 1);
        assertTrue(rows(a).get(0).startsWith("users created | Rashid Khan created users \"Hina Iqbal\""));
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty_logs).getVisibility());

        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        ActivityLogsActivity v = Robolectric.buildActivity(ActivityLogsActivity.class).setup().get();
        // The viewer is turned away during setup: the activity finishes at once with a toast. The
        // server refuses the same request with 403 independently of the screen's check.
        assertTrue(v.isFinishing());
        assertEquals("You don't have permission to open this module.", ShadowToast.getTextOfLatestToast());
        assertEquals(403, api().getActivityLogs(null, null).execute().code());
    }
}
