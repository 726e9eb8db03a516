/*
 * Robolectric tests of the project details screen: how a project card in the main shell's list
 * opens it, which figures it derives from the project's transactions and investor entries, and
 * where each of its buttons leads. Data is seeded straight into the test server's store. Each
 * screen is then built from the intent the previous screen started, so every hop checks the extras
 * the next screen needs. The second test also covers handing focus back to an already running
 * MainActivity through newIntent, and the refusal for a user without the view right.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProjectDetailsActivityTest extends ProjectsTestBase {

    /**
     * Takes the next intent the activity started and fails unless it targets the given class, so
     * each button check uses up exactly one started intent.
     */
    private static Intent next(android.app.Activity a, Class<?> type) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void aCardOpensTheFiguresAndInvestorsOfItsProject() throws Exception {
        signInAdmin();
        int pid = project("Corner House", "Internal Asset", "Active Site", 4_000_000);
        // Worked figures: a 2,000,000 debit under the plot head and a 1,000,000 debit without a
        // head give 3,000,000 spent, split into plot and construction cost. The 1,000,000 credit
        // counts as received. Remaining is 4,000,000 − 3,000,000 = 1,000,000, and 3,000,000 of
        // 4,000,000 is 75.0% of the budget.
        int plot = head("Plot purchase");
        tx(pid, "Debit", 2_000_000, "2025-01-10", plot);
        tx(pid, "Debit", 1_000_000, "2025-01-10", null);
        tx(pid, "Credit", 1_000_000, "2025-01-10", null);
        // An investment of 1,000,000 against the 4,000,000 budget gives 25% investor equity,
        // leaving 75% to the company.
        int asif = id(insert("investors", "name", "Asif"));
        entry(asif, "invest", pid, 1_000_000);
        // A second project makes the list hold two rows, so the click below must pick its card by
        // title.
        project("Elsewhere", "Contracted", "Planning", 100);

        MainActivity main = openTab(R.id.nav_projects);
        // The layout call sits inside the wait because the RecyclerView only creates child rows
        // once it is laid out.
        waitUntil("rows", () -> {
            layout(main);
            return ((RecyclerView) main.findViewById(R.id.rv_projects)).getChildCount() == 2;
        });
        rowTitled(main.findViewById(R.id.rv_projects), R.id.tv_project_name, "Corner House").performClick();
        Intent open = next(main, ProjectDetailsActivity.class);
        assertEquals(pid, open.getIntExtra("extra_project_id", 0));
        // The status travels as an extra, and the details screen shows it upper-cased.
        assertEquals("Active Site", open.getStringExtra("extra_project_status"));

        ProjectDetailsActivity d = Robolectric.buildActivity(ProjectDetailsActivity.class, open).setup().get();
        assertEquals("Corner House", d.getSupportActionBar().getTitle().toString());
        assertEquals("ACTIVE SITE", text(d, R.id.tv_pd_status));
        assertEquals("PKR 4,000,000", text(d, R.id.tv_pd_budget));
        assertEquals("PKR 1,000,000", text(d, R.id.tv_pd_received));
        assertEquals("Switch project", text(d, R.id.btn_pd_set_focus));
        // The spent-based metrics arrive after setup, so they are awaited while the earlier fields
        // are asserted at once.
        waitUntil("metrics", () -> "PKR 3,000,000".equals(text(d, R.id.tv_pd_spent)));
        assertEquals("PKR 2,000,000", text(d, R.id.tv_pd_plot_cost));
        assertEquals("PKR 1,000,000", text(d, R.id.tv_pd_construction_cost));
        assertEquals("PKR 1,000,000", text(d, R.id.tv_pd_remaining));
        assertEquals("75.0%", text(d, R.id.tv_pd_budget_percent));
        assertEquals("25.0% Investors • 75.0% Company", text(d, R.id.tv_pd_equity_summary));
        layout(d);
        String rows = text(d.findViewById(R.id.rv_pd_investors));
        assertTrue(rows, rows.contains("Corner House\n25.0% Equity\nACTIVE SITE\nInvested \nPKR 1,000,000\nProfit \nPKR 0"));
        assertEquals(View.GONE, d.findViewById(R.id.tv_pd_no_investors).getVisibility());

        d.findViewById(R.id.btn_pd_lifecycle).performClick();
        assertEquals(pid, next(d, ProjectLifecycleActivity.class).getIntExtra("extra_project_id", 0));
        d.findViewById(R.id.btn_pd_agreement).performClick();
        Intent ag = next(d, AgreementActivity.class);
        assertEquals("Corner House", ag.getStringExtra("extra_project_name"));

        // Switching focus returns to the shell with CLEAR_TOP and SINGLE_TOP, so the existing
        // MainActivity is reused rather than stacked, and the details screen finishes.
        d.findViewById(R.id.btn_pd_set_focus).performClick();
        Intent focus = next(d, MainActivity.class);
        assertEquals(pid, focus.getIntExtra("extra_switch_project_id", 0));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, focus.getFlags());
        assertTrue(d.isFinishing());
    }

    @Test
    public void viewLedgerFocusesTheProjectAndTheShellNamesIt() throws Exception {
        signInAdmin();
        int pid = project("Canal View", "Contracted", "Planning", 1_000_000);
        openMain();
        // The shell is built before the focus changes, so its subtitle starts at the
        // organization-wide label; later it is handed the ledger intent rather than being rebuilt.
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Global Organization", shell.get().getSupportActionBar().getSubtitle().toString());

        // Built by hand with the extras a card would pass; with no transactions or investors,
        // spent is 0 and the company keeps 100%.
        Intent i = new Intent().putExtra("extra_project_id", pid).putExtra("extra_project_name", "Canal View")
                .putExtra("extra_project_budget", 1_000_000.0).putExtra("extra_project_status", "Planning");
        ProjectDetailsActivity d = Robolectric.buildActivity(ProjectDetailsActivity.class, i).setup().get();
        waitUntil("metrics", () -> "PKR 0".equals(text(d, R.id.tv_pd_spent)));
        assertEquals("100% Company Retained", text(d, R.id.tv_pd_equity_summary));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_pd_no_investors).getVisibility());
        d.findViewById(R.id.btn_pd_view_ledger).performClick();
        Intent ledger = next(d, MainActivity.class);
        assertEquals("ledger", ledger.getStringExtra("extra_open_tab"));
        // View ledger stores the project as the selected one in prefs before starting the shell on
        // the ledger tab.
        assertEquals(pid, prefs.getSelectedProjectId());

        // newIntent delivers the intent to the running activity, which must switch the bottom
        // navigation to the ledger tab and show the focused project in both the subtitle and the
        // drawer header.
        shell.newIntent(ledger);
        MainActivity m = shell.get();
        assertEquals(R.id.nav_ledger, ((BottomNavigationView) m.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals("Canal View", m.getSupportActionBar().getSubtitle().toString());
        View header = ((com.google.android.material.navigation.NavigationView) m.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Focus: Canal View", text(header, R.id.tv_drawer_project_focus));

        // Without the view right the screen closes.
        server.store.find("users", 2).addProperty("perm_projects_view", false);
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        ProjectDetailsActivity refused = Robolectric.buildActivity(ProjectDetailsActivity.class, i).setup().get();
        assertEquals("You don't have permission to view project details.",
                toast());
        assertTrue(refused.isFinishing());
    }
}
