/*
 * Tests the main dashboard against the stub server. Each test seeds projects, expense heads and
 * transactions, opens MainActivity and waits for the "Live" pill before reading the figure views.
 * The tests cover global versus focused-project figures, the cash-flow period picker and its
 * stored choice, and the offline fallback to a copy cached per scope. They also check the stub's
 * metrics endpoint for users with different rights. Transaction dates are relative to today
 * through daysAgo, so the per-day buckets hold whatever day the tests run.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Response;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends MainHarness {

    /**
     * Returns today minus the given days as yyyy-MM-dd; daysAgo(0) is today. Locale.US keeps the
     * digits and format fixed whatever the device locale is.
     */
    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * "Live" shows only once a server reply has been applied, so reading figures before this would
     * catch the empty layout.
     */
    private void waitLive(MainActivity a) {
        waitUntil("dashboard live", () -> "Live".equals(text(a, R.id.tv_live_status)));
    }

    @Test
    public void figuresForAllProjectsAndForTheProjectInFocus() throws Exception {
        int land = head("Land purchase"), cement = head("Cement");
        int villa = project("Villa 12", "Internal Asset", "Active Site", 1_000_000);
        int done = project("Old Plaza", "Internal Asset", "Completed", 500_000);
        tx(villa, "Credit", 800_000, daysAgo(1), null);
        tx(villa, "Debit", 300_000, daysAgo(2), land);
        tx(villa, "Debit", 100_000, daysAgo(3), cement);
        tx(done, "Debit", 50_000, daysAgo(4), cement);
        // This pending debit is counted nowhere. Debits total 300,000 + 100,000 + 50,000 = 450,000
        // without the 999, and the recent list shows 4 of the 5 rows.
        tx(villa, "Debit", 999, daysAgo(1), cement).addProperty("status", "pending");
        signInAdmin();
        MainActivity a = openMain();
        waitLive(a);
        assertEquals("Rashid Khan", text(a, R.id.tv_hero_greeting));
        assertEquals("Global Organization Overview", text(a, R.id.tv_context_project));
        assertEquals("PKR 800,000", text(a, R.id.tv_total_credits));
        assertEquals("PKR 450,000", text(a, R.id.tv_total_debits));
        // Cash in hand is credits minus debits: 800,000 − 450,000 = 350,000.
        assertEquals("PKR 350,000", text(a, R.id.tv_cash_in_hand));
        assertEquals("PKR 450,000", text(a, R.id.tv_capital_executed));
        // Plot cost is the Land purchase head alone (300,000). Construction cost is the other
        // debits: 100,000 + 50,000 = 150,000.
        assertEquals("PKR 300,000", text(a, R.id.tv_plot_cost));
        assertEquals("PKR 150,000", text(a, R.id.tv_construction_cost));
        assertEquals("1 Active Sites", text(a, R.id.tv_active_sites));
        assertEquals("PKR 0", text(a, R.id.tv_vendor_due));
        // Expected budget sums both projects: 1,000,000 + 500,000. Remaining is 1,500,000 −
        // 450,000 = 1,050,000, and 450,000 / 1,500,000 gives 30.0% and a bar of 30.
        assertEquals("PKR 1,500,000", text(a, R.id.tv_expected_budget));
        assertEquals("PKR 1,050,000", text(a, R.id.tv_remaining_budget));
        assertEquals("30.0% Utilized", text(a, R.id.tv_budget_percent));
        assertEquals(30, ((ProgressBar) a.findViewById(R.id.progress_budget_utilized)).getProgress());

        LinearLayout top = a.findViewById(R.id.layout_top_categories_container);
        // Two heads have approved debits: Land purchase with 300,000 comes first and Cement with
        // 150,000 second. Cement's bar is 50 because 150,000 is half of the largest head.
        assertEquals(2, top.getChildCount());
        assertEquals("Land purchase", text(top.getChildAt(0), R.id.tv_top_category_name));
        assertEquals("PKR 150,000", text(top.getChildAt(1), R.id.tv_top_category_amount));
        assertEquals(50, ((ProgressBar) top.getChildAt(1).findViewById(R.id.progress_top_category)).getProgress());
        // Only running projects hold working capital.
        LinearLayout capital = a.findViewById(R.id.layout_capital_by_project);
        assertEquals(1, capital.getChildCount());
        // Only Villa 12 is an Active Site, and its approved debits are 300,000 + 100,000 =
        // 400,000. The completed Old Plaza is left out.
        assertEquals("Money working in running projects now · PKR 400,000", text(a, R.id.tv_capital_by_project_total));
        RecyclerView recent = a.findViewById(R.id.rv_recent_activities);
        assertEquals(4, recent.getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.tv_recent_empty).getVisibility());

        // Focus Villa 12 and refresh with the hero button: the figures narrow to that project.
        prefs.saveSelectedProject(villa, "Villa 12");
        a.findViewById(R.id.btn_hero_refresh).performClick();
        // Villa's debits alone are 300,000 + 100,000. Waiting on this value proves that the
        // focused reply has arrived.
        waitUntil("project figures", () -> "PKR 400,000".equals(text(a, R.id.tv_total_debits)));
        assertEquals("Active Focus: Villa 12", text(a, R.id.tv_context_project));
        assertEquals("PKR 800,000", text(a, R.id.tv_total_credits));
        // 400,000 of Villa's 1,000,000 budget is 40%.
        assertEquals("40.0% Utilized", text(a, R.id.tv_budget_percent));
        // With a project in focus, the active-sites tile shows that project's status under a
        // different label.
        assertEquals("Active Site", text(a, R.id.tv_active_sites));
        assertEquals("Project status", text(a, R.id.tv_active_sites_label));
        assertEquals(View.GONE, a.findViewById(R.id.card_capital_by_project).getVisibility());
        // Villa keeps three approved transactions; Old Plaza's debit and the pending one drop out.
        assertEquals(3, recent.getAdapter().getItemCount());
    }

    @Test
    public void cashFlowPeriodComesFromTheServersOptions() throws Exception {
        int p = project("Villa 12", "Internal Asset", "active", 0);
        tx(p, "Credit", 40_000, daysAgo(0), null);
        tx(p, "Debit", 10_000, daysAgo(100), null);
        signInAdmin();
        MainActivity a = openMain();
        waitLive(a);
        // The default period is the last 15 days, bucketed per day.
        assertEquals("Last 15 days ▾", text(a, R.id.btn_cashflow_period));
        assertEquals("Receipts vs expenses · per day", text(a, R.id.tv_cashflow_caption));

        a.findViewById(R.id.btn_cashflow_period).performClick();
        AlertDialog picker = dialog();
        ListView options = picker.getListView();
        // The seven choices come from the server, and Lifetime is last, at index 6.
        assertEquals(7, options.getCount());
        assertEquals("Lifetime", options.getItemAtPosition(6));
        options.performItemClick(options.getChildAt(6), 6, 6);
        waitUntil("lifetime", () -> "Lifetime ▾".equals(text(a, R.id.btn_cashflow_period)));
        assertEquals("Receipts vs expenses · per month", text(a, R.id.tv_cashflow_caption));
        // Lifetime is cached as duration "0", the same value that is sent to the API below for a
        // lifetime series.
        assertEquals("0", prefs.getCachedData("dash_cashflow_duration"));

        // The stub's buckets: per day over the last N days, per month since the first record.
        ApiService api = api();
        // A negative duration asks for that many day buckets ending today. With -7, today's 40,000
        // credit lands in the last point, and the first point has no debit because the debit is
        // 100 days old.
        Models.CashFlowBlock days = api.getDashboardMetrics(null, -7).execute().body().data.cashFlow;
        assertEquals(7, days.points.size());
        assertEquals(40_000, days.points.get(6).moneyIn, 0.01);
        assertEquals(0, days.points.get(0).moneyOut, 0.01);
        // Duration 0 buckets by month from the first record. The 100-day-old debit falls in the
        // first bucket, and the span up to today covers at least four months.
        Models.CashFlowBlock lifetime = api.getDashboardMetrics(null, 0).execute().body().data.cashFlow;
        assertTrue(lifetime.points.size() >= 4);
        assertEquals(10_000, lifetime.points.get(0).moneyOut, 0.01);
        // A positive 3 gives three month buckets ending with the current month, which holds
        // today's credit.
        Models.CashFlowBlock months = api.getDashboardMetrics(null, 3).execute().body().data.cashFlow;
        assertEquals("month", months.per);
        assertEquals(3, months.points.size());
        assertEquals(40_000, months.points.get(2).moneyIn, 0.01);
    }

    @Test
    public void offlineShowsTheCachedFiguresAndThePillRetries() throws Exception {
        int p = project("Villa 12", "Internal Asset", "active", 0);
        tx(p, "Credit", 70_000, daysAgo(0), null);
        signInAdmin();
        MainActivity a = openMain();
        waitLive(a);
        assertEquals("PKR 70,000", text(a, R.id.tv_total_credits));

        // With the server stopped, the next load fails and the global copy cached by the earlier
        // load is shown.
        server.stop();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh);
        pull(swipe);
        waitForToast("Showing offline cached dashboard");
        assertEquals("Offline", text(a, R.id.tv_live_status));
        assertEquals("PKR 70,000", text(a, R.id.tv_total_credits));
        // The swipe spinner must also be cleared when the load fails.
        assertFalse(swipe.isRefreshing());

        // No copy cached for a scope never loaded.
        prefs.saveSelectedProject(p, "Villa 12");
        pull(swipe);
        waitForToast("Failed to load dashboard metrics");

        // The new stub has none of the earlier rows, which is why the credits read PKR 0 and the
        // recent list is empty afterwards.
        server = new StubServer(StubServer.DEFAULT_PORT).start();
        signInAdmin();
        prefs.clearSelectedProject();
        // With the focus cleared, tapping the status pill retries the global load.
        a.findViewById(R.id.tv_live_status).performClick();
        waitLive(a);
        assertEquals("PKR 0", text(a, R.id.tv_total_credits));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_recent_empty).getVisibility());
    }

    @Test
    public void stubFiguresFollowTheUsersScopeAndRights() throws Exception {
        int mine = project("Site A", "Internal Asset", "active", 200_000);
        int other = project("Site B", "Internal Asset", "active", 300_000);
        tx(mine, "Credit", 20_000, daysAgo(0), null);
        tx(other, "Credit", 90_000, daysAgo(0), null);
        // This manager is limited to one project and holds dashboard_view and credit_view.
        user("site@rk.test", "manager", new int[]{mine}, "dashboard_view", "credit_view");
        signIn("site@rk.test", "secret123");
        ApiService api = api();

        Models.DashboardData global = api.getDashboardMetrics(null, null).execute().body().data;
        // Global figures count only the assigned project: 20,000 in credits and a 200,000 budget,
        // with none of Site B's.
        assertEquals(20_000, global.totalCredits, 0.01);
        assertEquals(200_000, global.expectedBudget, 0.01);
        assertEquals(1, global.activeProjectsCount);
        assertEquals(Boolean.TRUE, global.canSeeFunds);
        // A project outside the user's list answers 404 rather than 403.
        assertEquals(404, api.getDashboardMetrics(other, null).execute().code());

        user("nodash@rk.test", "viewer", new int[0], "projects_view");
        signIn("nodash@rk.test", "secret123");
        Response<Models.DashboardMetricsResponse> refused = api().getDashboardMetrics(null, null).execute();
        // Without dashboard_view the endpoint refuses with 403, even though the user may view
        // projects.
        assertEquals(403, refused.code());

        server.store.table("transactions").clear();
        server.store.table("projects").clear();
        signInAdmin();
        // With no projects and no transactions, every figure adds up to zero. Duration -15 still
        // yields fifteen empty day buckets.
        Models.DashboardData empty = api().getDashboardMetrics(null, -15).execute().body().data;
        assertEquals(0, empty.totalCredits + empty.totalDebits + empty.cashInHand + empty.expectedBudget
                + empty.budgetUsedPercent + empty.activeProjectsCount + empty.capitalByProject.total, 0.0);
        assertTrue(empty.recentActivities.isEmpty() && empty.topCategories.isEmpty());
        assertEquals(15, empty.cashFlow.points.size());
    }
}
