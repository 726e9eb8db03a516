/*
 * Tests of MainActivity's shell: the bottom tabs, the drawer, the FAB and its chooser, the
 * project-focus switcher, back handling, access rechecks on resume, and logout. Each test signs in
 * a seeded or freshly inserted user through MainHarness. It then checks that what the shell shows
 * and allows follows that user's role, permission flags and allowed projects. Started screens are
 * read from Robolectric's record of started intents, which must be drained in order, since each
 * getNextStartedActivity call removes one.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest extends MainHarness {

    /**
     * Menus of the drawer and of the bottom bar; their items' visibility is how the tests see
     * which modules a user may open.
     */
    private static Menu drawer(Activity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    private static Menu bottom(Activity a) {
        return ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).getMenu();
    }

    /**
     * Pops the next recorded start and checks that it targets the expected screen; the message
     * names that screen when nothing was started.
     */
    private static void assertStarted(Activity a, Class<?> screen) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void shellShowsTheAdminHeaderTabsDrawerAndBack() throws Exception {
        signInAdmin();
        MainActivity a = openMain();
        BottomNavigationView nav = a.findViewById(R.id.bottom_navigation);
        // An admin opens on the dashboard with no project focused, so the subtitle and the
        // header's focus line both read as global.
        assertEquals(R.id.nav_dashboard, nav.getSelectedItemId());
        assertEquals("Global Organization", a.getSupportActionBar().getSubtitle().toString());
        View header = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Rashid Khan", text(header, R.id.tv_drawer_user_name));
        assertEquals("admin@rk.test", text(header, R.id.tv_drawer_user_email));
        assertEquals("ADMIN", text(header, R.id.tv_drawer_user_role));
        assertEquals("Focus: Organization Global", text(header, R.id.tv_drawer_project_focus));
        waitUntil("dashboard live", () -> "Live".equals(text(a, R.id.tv_live_status)));

        // More loads its fragment; Categories opens its screen and keeps the current tab.
        tab(a, R.id.nav_more);
        waitUntil("more shown", () -> a.findViewById(R.id.btn_logout) != null);
        // Selecting the Categories tab starts its screen but does not move the selection, which
        // stays on More.
        nav.setSelectedItemId(R.id.nav_categories);
        assertStarted(a, CategoriesActivity.class);
        assertEquals(R.id.nav_more, nav.getSelectedItemId());

        // Each drawer item opens its screen.
        int[] items = {R.id.drawer_categories, R.id.drawer_vendors, R.id.drawer_inventory, R.id.drawer_workforce,
                R.id.drawer_client_payments, R.id.drawer_users, R.id.drawer_activity_logs};
        // Parallel arrays: items[i] must open screens[i], so both need the same length and order.
        Class<?>[] screens = {CategoriesActivity.class, VendorsActivity.class, InventoryActivity.class,
                WorkforceActivity.class, ClientPaymentsActivity.class, UsersActivity.class, ActivityLogsActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer(a).performIdentifierAction(items[i], 0);
            assertStarted(a, screens[i]);
        }
        // The server item starts no screen; it only shows the update-check toast.
        drawer(a).performIdentifierAction(R.id.drawer_server, 0);
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());

        // Back: the open drawer closes first, then the home tab returns, then the shell finishes.
        DrawerLayout drawerLayout = a.findViewById(R.id.drawer_layout);
        // The drawer opens without animation but closes on back with its slide, which the loop
        // below steps through for up to 40 frames of 16 ms.
        drawerLayout.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        for (int frame = 0; frame < 40 && drawerLayout.isDrawerOpen(GravityCompat.START); frame++) {
            idleFor(16);
            drawerLayout.computeScroll(); // the frames that run the closing slide
        }
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        // Closing the drawer used up the first back press, so the More tab is still selected.
        assertEquals(R.id.nav_more, nav.getSelectedItemId());
        // The second back press returns to the home tab instead of leaving the shell.
        a.onBackPressed();
        assertEquals(R.id.nav_dashboard, nav.getSelectedItemId());
        waitUntil("dashboard back", () -> a.findViewById(R.id.tv_hero_greeting) != null);
        drawer(a).performIdentifierAction(R.id.drawer_dashboard, 0);
        assertEquals(R.id.nav_dashboard, nav.getSelectedItemId());
        // Once on the home tab, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void navigationFollowsTheSignedInUsersModules() throws Exception {
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        MainActivity a = openMain();
        // The viewer's rights allow the dashboard, ledger and categories tabs and the client
        // payments and reports drawer items, but not users or activity logs.
        assertTrue(bottom(a).findItem(R.id.nav_dashboard).isVisible());
        assertTrue(bottom(a).findItem(R.id.nav_ledger).isVisible());
        assertTrue(bottom(a).findItem(R.id.nav_categories).isVisible());
        assertTrue(drawer(a).findItem(R.id.drawer_client_payments).isVisible());
        assertTrue(drawer(a).findItem(R.id.drawer_print_reports).isVisible());
        assertFalse(drawer(a).findItem(R.id.drawer_users).isVisible());
        assertFalse(drawer(a).findItem(R.id.drawer_activity_logs).isVisible());
        FloatingActionButton fab = a.findViewById(R.id.fab_add);
        // With no right to record, the FAB and the recording quick actions are hidden, while the
        // categories quick action stays.
        assertFalse(fab.isShown());
        assertEquals(View.GONE, a.findViewById(R.id.qa_record_debit).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.qa_new_project).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.qa_investors).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.qa_vendor_payment).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.qa_categories).getVisibility());

        // A hidden item reached anyway is refused, and so is the FAB without any manage right.
        drawer(a).performIdentifierAction(R.id.drawer_users, 0);
        assertEquals("Admin access required.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        fab.performClick();
        assertEquals("You do not have permission to record transactions.", ShadowToast.getTextOfLatestToast());

        // A user who may see none of Dashboard, Projects or Ledger lands on More.
        user("cat@rk.test", "viewer", new int[0], "categories_view");
        signIn("cat@rk.test", "secret123");
        MainActivity b = openMain();
        assertEquals(R.id.nav_more, ((BottomNavigationView) b.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertFalse(bottom(b).findItem(R.id.nav_dashboard).isVisible());
        assertFalse(bottom(b).findItem(R.id.nav_ledger).isVisible());
        assertFalse(((FloatingActionButton) b.findViewById(R.id.fab_add)).isShown());
    }

    @Test
    public void fabChooserOpensTheRecordingScreenAndItsResultReloadsTheDashboard() throws Exception {
        signInAdmin();
        MainActivity a = openMain();
        waitUntil("dashboard live", () -> "Live".equals(text(a, R.id.tv_live_status)));
        a.findViewById(R.id.fab_add).performClick();
        // The admin's chooser offers both cards. Picking the debit card closes it and starts the
        // debit form for a result.
        Dialog chooser = dialog();
        assertTrue(chooser.isShowing());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.card_choose_credit).getVisibility());
        chooser.findViewById(R.id.card_choose_debit).performClick();
        assertFalse(chooser.isShowing());
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecordDebitActivity.class.getName(), started.getComponent().getClassName());

        // Data is added while the form is out, so the 125,000 credit can only appear if the
        // RESULT_OK reply reloads the dashboard.
        int p = project("Canal View", "Internal Asset", "active", 0);
        tx(p, "Credit", 125000, "2024-01-05", null);
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
        waitUntil("reloaded credits", () -> "PKR 125,000".equals(text(a, R.id.tv_total_credits)));

        // With the credit right only, the chooser offers the credit card alone.
        user("cashier@rk.test", "accountant", new int[0], "dashboard_view", "credit_view", "credit_manage");
        signIn("cashier@rk.test", "secret123");
        MainActivity b = openMain();
        b.findViewById(R.id.fab_add).performClick();
        Dialog only = dialog();
        assertEquals(View.GONE, only.findViewById(R.id.card_choose_debit).getVisibility());
        only.findViewById(R.id.card_choose_credit).performClick();
        assertEquals(RecordCreditActivity.class.getName(),
                shadowOf(b).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void switcherSheetFocusesAProjectAndTheMenuReturnsToGlobal() throws Exception {
        // Seven projects in all; the sheet lists each of them and here shows its search field.
        for (int i = 1; i <= 6; i++) project("Block " + i, "Internal Asset", "active", 0);
        int tower = project("Tower Heights", "Internal Asset", "active", 0);
        signInAdmin();
        MainActivity a = openMain();
        a.findViewById(R.id.btn_switch_project_focus).performClick();
        Dialog sheet = dialog();
        LinearLayout list = sheet.findViewById(R.id.ps_list);
        waitUntil("seven rows", () -> list.getChildCount() == 7);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.ps_search_layout).getVisibility());
        ((EditText) sheet.findViewById(R.id.ps_search)).setText("tower");
        // The search filters the list at once and ignores case, leaving the one match.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        // Idles before checking that the choice was saved and shown in the toolbar, the drawer
        // header and the dashboard's context line.
        idleFor(700);
        assertEquals(tower, prefs.getSelectedProjectId());
        assertEquals("Tower Heights", a.getSupportActionBar().getSubtitle().toString());
        View header = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Focus: Tower Heights", text(header, R.id.tv_drawer_project_focus));
        assertEquals("Active Focus: Tower Heights", text(a, R.id.tv_context_project));
        idleFor(1500);

        Menu options = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(options.findItem(101));
        // Menu item 101 leaves the focus, which is then stored as -1, and all three labels return
        // to global.
        shadowOf(a).clickMenuItem(101);
        idleFor(700);
        assertEquals(-1, prefs.getSelectedProjectId());
        assertEquals("Global Organization", a.getSupportActionBar().getSubtitle().toString());
        assertEquals("Global Organization Overview", text(a, R.id.tv_context_project));
        idleFor(1500);

        // A user locked to one project gets no sheet and no way back to global.
        user("site@rk.test", "manager", new int[]{tower}, "dashboard_view", "projects_view");
        signIn("site@rk.test", "secret123");
        MainActivity b = openMain();
        b.findViewById(R.id.btn_switch_project_focus).performClick();
        assertEquals("Your account is limited to this project.", ShadowToast.getTextOfLatestToast());
        // The locked user's toolbar lacks item 101, so there is no way back to global, while item
        // 102 is still offered.
        assertNull(((Toolbar) b.findViewById(R.id.toolbar)).getMenu().findItem(101));
        assertNotNull(((Toolbar) b.findViewById(R.id.toolbar)).getMenu().findItem(102));
    }

    @Test
    public void resumeRechecksChangedAccessAndA401SignsOut() throws Exception {
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        MainActivity a = openMain();
        BottomNavigationView nav = a.findViewById(R.id.bottom_navigation);
        tab(a, R.id.nav_more);
        waitUntil("more shown", () -> a.findViewById(R.id.card_investors) != null);
        assertEquals(View.GONE, a.findViewById(R.id.card_investors).getVisibility());

        // User 2 is the signed-in viewer. Editing its stored flags changes the rights the server
        // reports without a new sign-in.
        com.google.gson.JsonObject viewer = server.store.find("users", 2);
        viewer.addProperty("perm_investors_view", true);
        viewer.remove("perm_categories_view");
        // Pause and resume make the shell fetch the profile again. The changed rights bring a
        // toast, hide the categories tab, and rebuild More with the investors card.
        controller.pause().resume();
        waitForToast("Your access was updated by the administrator.");
        assertFalse(bottom(a).findItem(R.id.nav_categories).isVisible());
        assertEquals(R.id.nav_more, nav.getSelectedItemId());
        waitUntil("more rebuilt", () -> a.findViewById(R.id.card_investors) != null
                && a.findViewById(R.id.card_investors).getVisibility() == View.VISIBLE);

        // Dropping the token makes the next recheck fail with 401. That clears the session and
        // sends the user to login in a cleared task.
        server.store.dropToken(prefs.getToken());
        controller.pause().resume();
        waitUntil("signed out", () -> prefs.getToken() == null);
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Masking with the flag checks that CLEAR_TASK is set, whatever other flags come with it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoutFromTheDrawerAndFromMoreEndsTheSession() throws Exception {
        signInAdmin();
        MainActivity a = openMain();
        String token = prefs.getToken();
        // Drawer logout ends the session on the server as well: the old token no longer maps to a
        // user, and the saved profile is gone.
        drawer(a).performIdentifierAction(R.id.drawer_logout, 0);
        waitUntil("session cleared", () -> prefs.getToken() == null);
        assertNull(server.store.userForToken(token));
        assertNull(prefs.getProfile());
        assertStarted(a, LoginActivity.class);
        assertTrue(a.isFinishing());

        signInAdmin();
        String second = prefs.getToken();
        MainActivity b = openMain();
        tab(b, R.id.nav_more);
        waitUntil("more shown", () -> b.findViewById(R.id.btn_logout) != null);
        // The More tab's logout button does the same and starts login in a cleared task.
        b.findViewById(R.id.btn_logout).performClick();
        waitUntil("session cleared", () -> prefs.getToken() == null);
        assertNull(server.store.userForToken(second));
        Intent login = shadowOf(b).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Leaving More before the server answers still ends the session.
        signInAdmin();
        MainActivity c = openMain();
        tab(c, R.id.nav_more);
        waitUntil("more shown", () -> c.findViewById(R.id.btn_logout) != null);
        // Switching to the dashboard right after the tap removes the More fragment before the
        // server answers, and the session must still end.
        c.findViewById(R.id.btn_logout).performClick();
        ((BottomNavigationView) c.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_dashboard);
        // Runs the pending tab change now, so the fragment is really gone while the logout call is
        // in flight.
        c.getSupportFragmentManager().executePendingTransactions();
        waitUntil("session cleared after leaving More", () -> prefs.getToken() == null);
    }
}
