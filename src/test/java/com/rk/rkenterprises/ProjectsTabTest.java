/*
 * Tests the projects tab of the main screen against the test server. It covers the grouped list
 * and its card figures, pull-to-refresh with its cache fallback, the status and type filter sheet,
 * and the focus switch on each card. Each test seeds the same seven projects through projects(),
 * one of them a company project settled through the API so that its card shows a sale. Rows are
 * found by their name text after laying the window out 4000 pixels tall. That height lets the
 * RecyclerView bind all seven rows as child views.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTabTest extends ProjectsTestBase {

    /**
     * Id of the only project with collections, used to check which project the focus switch
     * stores.
     */
    private int zeta;

    /** Seven projects over four status groups; Corner House is a company project sold at 30% ROI. */
    private void projects() throws Exception {
        zeta = project("Zeta Heights", "Contracted", "Active Site", 1_000_000);
        tx(zeta, "Credit", 250_000, "2025-01-10", null);
        // Pending, so the card counts only the 250,000: 250,000 / 1,000,000 shows as 25%
        // collected.
        tx(zeta, "Credit", 100_000, "2025-01-10", null).addProperty("status", "pending");
        project("Beta Towers", "Contracted", "Finishing", 2_000_000);
        // Substantially Complete is listed and counted in the Active Site group, though its card
        // shows no hammer.
        project("Topaz Court", "Contracted", "Substantially Complete", 900_000);
        project("Alpha Plaza", "Internal Asset", "Planning", 500_000);
        project("Old Mill", "Contracted", "On Hold", 800_000);
        project("Client Done", "Contracted", "Completed", 700_000);
        int corner = project("Corner House", "Internal Asset", "Finishing", 3_000_000);
        // 3,000,000 of cost sold for 4,000,000 with 100,000 of sale costs leaves 900,000 profit,
        // which the card shows as ROI +30.0%.
        tx(corner, "Debit", 3_000_000, "2025-01-10", null);
        Map<String, Object> sale = new HashMap<>();
        sale.put("sale_amount", 4_000_000.0);
        sale.put("sale_costs", 100_000.0);
        sale.put("confirm", 1);
        // The settle call succeeds only with confirm set; this turns the project's status to
        // Completed.
        assertTrue(api().settleProject(corner, sale).execute().isSuccessful());
    }

    private MainActivity openTab() {
        MainActivity a = openTab(R.id.nav_projects);
        // Returns only once the first load has produced rows.
        waitUntil("project rows", () -> names(a).size() > 0);
        return a;
    }

    private static RecyclerView list(MainActivity a) {
        // A tall layout lets the RecyclerView bind every row, not just those that fit the default
        // 1920 pixels.
        layout(a, 4000);
        return a.findViewById(R.id.rv_projects);
    }

    /**
     * Names in on-screen order, read from the laid-out child views; rows that are not bound are
     * not seen.
     */
    private static List<String> names(MainActivity a) {
        RecyclerView rv = list(a);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(text(rv.getChildAt(i), R.id.tv_project_name));
        }
        return out;
    }

    private static View card(MainActivity a, String name) {
        return rowTitled(list(a), R.id.tv_project_name, name);
    }

    /** The option view of a filter grid with this label. */
    private static View option(Dialog sheet, int grid, String label) {
        // findViewById also matches the view itself, so the label view is skipped by id. Requiring
        // the label to be a direct child keeps the grid and other ancestors from matching, so only
        // the option's own container passes.
        for (View v : views(sheet.findViewById(grid), View.class)) {
            TextView l = v.findViewById(R.id.fo_label);
            if (v.getId() != R.id.fo_label && l != null && l.getParent() == v && label.equals(l.getText().toString())) return v;
        }
        // Fails the test when no option in that grid carries the label.
        throw new AssertionError("No option " + label);
    }

    private static String count(Dialog sheet, int grid, String label) {
        return text(option(sheet, grid, label), R.id.fo_count);
    }

    @Test
    public void listIsGroupedByStatusShowsFiguresAndFallsBackToTheCache() throws Exception {
        signInAdmin();
        projects();
        MainActivity a = openTab();
        // Groups come in the order Active Site, Planning, On hold, Completed, with names
        // alphabetical inside each. Finishing and Substantially Complete fall in the Active Site
        // group, as the filter counts confirm.
        assertEquals(List.of("Beta Towers", "Topaz Court", "Zeta Heights", "Alpha Plaza", "Old Mill", "Client Done", "Corner House"), names(a));

        View z = card(a, "Zeta Heights");
        assertEquals("ACTIVE SITE", text(z, R.id.tv_project_status));
        assertEquals("PKR 1,000,000", text(z, R.id.tv_total_budget));
        assertEquals("Received (inflow)", text(z, R.id.tv_received_label));
        assertEquals("PKR 250,000", text(z, R.id.tv_received_amount));
        assertEquals("25% collected", text(z, R.id.tv_project_percent));
        // Active Site shows both the hammer and the tape; Planning shows no hammer.
        assertEquals(View.VISIBLE, z.findViewById(R.id.iv_status_hammer).getVisibility());
        assertEquals(View.VISIBLE, z.findViewById(R.id.construction_tape).getVisibility());
        View alpha = card(a, "Alpha Plaza");
        assertEquals(View.GONE, alpha.findViewById(R.id.iv_status_hammer).getVisibility());
        assertEquals("0% collected", text(alpha, R.id.tv_project_percent));
        // Substantially complete counts as a live site but nobody is hammering any more.
        assertEquals(View.GONE, card(a, "Topaz Court").findViewById(R.id.iv_status_hammer).getVisibility());
        View sold = card(a, "Corner House");
        assertEquals("COMPLETED", text(sold, R.id.tv_project_status));
        assertEquals("Project sale amount", text(sold, R.id.tv_received_label));
        assertEquals("PKR 4,000,000", text(sold, R.id.tv_received_amount));
        // For a sold company project, the received slot shows the sale amount and the percent
        // becomes ROI.
        assertEquals("ROI +30.0%", text(sold, R.id.tv_project_percent));
        // A completed contracted project still shows collections, and none were recorded for it.
        assertEquals("0% collected", text(card(a, "Client Done"), R.id.tv_project_percent));

        project("Delta Court", "Contracted", "Planning", 100_000);
        // A project added on the server appears after a pull, and the refresh indicator is stopped
        // afterwards.
        pull(a.findViewById(R.id.swipe_refresh));
        waitUntil("Delta Court", () -> names(a).contains("Delta Court"));
        assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh)).isRefreshing());

        // The server refuses (the session is gone): the cached list stays with a toast.
        prefs.saveToken("expired");
        // With a token the server rejects, the list keeps the copy cached from the last good load,
        // now eight rows.
        pull(a.findViewById(R.id.swipe_refresh));
        waitForToast("Showing offline cached projects");
        assertEquals(8, names(a).size());
        // An empty cached list counts as nothing to fall back on, so the failure toast shows
        // instead.
        prefs.saveCachedData("projects_all", "[]");
        pull(a.findViewById(R.id.swipe_refresh));
        waitForToast("Failed to load projects");
    }

    @Test
    public void filterSheetCountsAppliesAndClears() throws Exception {
        signInAdmin();
        projects();
        MainActivity a = openTab();
        a.findViewById(R.id.btn_filter_projects).performClick();
        Dialog sheet = dialog();
        // The subtitle counts the seven seeded projects.
        assertEquals("7 projects · choose status and type", text(sheet.getWindow().getDecorView(), R.id.pf_sub));
        // Only the groups present, each counted on its own.
        assertEquals(5, views(sheet.findViewById(R.id.pf_status), TextView.class).stream()
                .filter(t -> t.getId() == R.id.fo_label).count());
        assertEquals("7", count(sheet, R.id.pf_status, "All statuses"));
        // Finishing, Substantially Complete and Active Site together make 3.
        assertEquals("3", count(sheet, R.id.pf_status, "Active Site"));
        assertEquals("1", count(sheet, R.id.pf_status, "Planning"));
        assertEquals("1", count(sheet, R.id.pf_status, "On hold"));
        assertEquals("2", count(sheet, R.id.pf_status, "Completed"));
        // Company counts the two Internal Asset projects; the other five are contracted.
        assertEquals("2", count(sheet, R.id.pf_type, "Company"));
        assertEquals("5", count(sheet, R.id.pf_type, "Contracted"));
        TextView show = sheet.findViewById(R.id.pf_show);
        assertEquals("Show 7 projects", show.getText().toString());

        option(sheet, R.id.pf_status, "Completed").performClick();
        option(sheet, R.id.pf_type, "Company").performClick();
        // Completed together with Company matches only the settled company project.
        assertEquals("Show 1 project", show.getText().toString());
        assertEquals(View.VISIBLE, option(sheet, R.id.pf_type, "Company").findViewById(R.id.fo_check).getVisibility());
        option(sheet, R.id.pf_status, "On hold").performClick();
        // On hold with Company matches nothing, since the only on-hold project is contracted, and
        // the show button is disabled then.
        assertEquals("No project matches", show.getText().toString());
        assertFalse(show.isEnabled());
        // Reset drops both choices, so the button counts all seven again.
        sheet.findViewById(R.id.pf_reset).performClick();
        assertEquals("Show 7 projects", show.getText().toString());
        option(sheet, R.id.pf_status, "Planning").performClick();
        show.performClick();
        assertFalse(sheet.isShowing());
        // The button counts the one active choice, and the bar shows matches out of the full
        // total.
        assertEquals("Filter · 1", text(a, R.id.btn_filter_projects));
        assertEquals("Planning — 1 of 7   ✕ Clear", text(a, R.id.tv_projects_filter));
        assertEquals(List.of("Alpha Plaza"), names(a));

        // A reload where the filter now matches nothing says so.
        server.store.where("projects", p -> "Alpha Plaza".equals(p.get("name").getAsString()))
                .get(0).addProperty("status", "Active Site");
        // The reload keeps the Planning filter; with no planning project left the list hides, the
        // empty text shows, and the total stays 7.
        pull(a.findViewById(R.id.swipe_refresh));
        waitUntil("empty filter", () -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals("No project matches this filter.", text(a, R.id.tv_empty));
        assertEquals(View.GONE, a.findViewById(R.id.rv_projects).getVisibility());
        assertEquals("Planning — 0 of 7   ✕ Clear", text(a, R.id.tv_projects_filter));

        // Tapping the bar clears the filter and brings back every row.
        a.findViewById(R.id.tv_projects_filter).performClick();
        assertEquals("Filter", text(a, R.id.btn_filter_projects));
        assertEquals(View.GONE, a.findViewById(R.id.tv_projects_filter).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(7, names(a).size());
    }

    @Test
    public void aCardSwitchesTheFocusAndShowsInFocus() throws Exception {
        signInAdmin();
        projects();
        MainActivity a = openTab();
        // A card not in focus offers a switch.
        assertEquals("Switch project", text(card(a, "Zeta Heights"), R.id.btn_select_focus));
        card(a, "Zeta Heights").findViewById(R.id.btn_select_focus).performClick();
        // Idling lets the switch complete before the stored id and the subtitle are read.
        idleFor(700);
        assertEquals(zeta, prefs.getSelectedProjectId());
        assertEquals("Zeta Heights", a.getSupportActionBar().getSubtitle().toString());
        idleFor(1500);
        // Reopening the tab rebuilds the cards, so the chosen one reads In focus while the others
        // still offer a switch.
        tab(a, R.id.nav_projects);
        waitUntil("in focus", () -> names(a).size() == 7
                && "In focus".equals(text(card(a, "Zeta Heights"), R.id.btn_select_focus)));
        assertEquals("Switch project", text(card(a, "Beta Towers"), R.id.btn_select_focus));
        // The add button starts the project creation screen.
        a.findViewById(R.id.fab_add_project).performClick();
        assertEquals(ProjectCreateActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A viewer sees the list but not the New project button.
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        MainActivity v = openTab();
        // The list still loads for a viewer; only the add button is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.fab_add_project).getVisibility());
    }
}
