/*
 * Tests the users screen against the stub server. The screen lists users with summary counts and a
 * server-side search, creates, edits, toggles and deletes users, and keeps non-admins out. Helpers
 * open the screen and wait for the summary line, find rows by their bound name, fill the form
 * dialog by field position, and read the stub's stored user rows directly. Several tests compare
 * the screen with the store, then sign in as the changed user to check the permissions it now has.
 * The counts build on a store that starts with two active users, one of them an admin.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class UsersActivityTest extends StubHarness {

    /**
     * The summary text is empty until the first load has been applied, so a non-empty summary
     * marks the list as ready.
     */
    private UsersActivity open() {
        UsersActivity a = Robolectric.buildActivity(UsersActivity.class).setup().get();
        waitUntil("users loaded", () -> !summary(a).isEmpty());
        return a;
    }

    private static String summary(UsersActivity a) {
        return text(a, R.id.tv_users_summary);
    }

    /**
     * Binds every adapter item through a new view holder, including rows scrolled off screen, so
     * lookups do not depend on layout.
     */
    private static List<View> rows(UsersActivity a) {
        return rows((RecyclerView) a.findViewById(R.id.rv_users));
    }

    /**
     * Returns the first exact name match, or null when there is none; the waitUntil conditions use
     * the null to see a row appear or go away.
     */
    private static View row(UsersActivity a, String name) {
        for (View r : rows(a)) if (name.equals(text(r, R.id.tv_user_name))) return r;
        return null;
    }

    /** Adds a user the way the app's create dialog sends it. */
    private Models.UserItem addUser(String name, String email, String role) throws Exception {
        // Goes through the API instead of the dialog. Every user made here gets the password
        // secret123, which later sign-ins in these tests use.
        Models.UserRequest r = new Models.UserRequest();
        r.name = name;
        r.email = email;
        r.password = "secret123";
        r.role = role;
        r.status = "active";
        r.permDebitView = true;
        assertTrue(api().createUser(r).execute().isSuccessful());
        // Searches by the email and returns only the item whose email matches exactly.
        for (Models.UserItem u : api().getUsers(email).execute().body().data.users.data) if (email.equals(u.email)) return u;
        throw new AssertionError("not stored: " + email);
    }

    /** Fills the open form dialog's text fields (name, email, password, phone) and role spinner, and saves. */
    private static AlertDialog fillForm(String name, String email, String password, String phone, String role) {
        // Uses field positions in the dialog: 0 name, 1 email, 2 password, 3 phone. A null
        // argument leaves that field as it already stands.
        AlertDialog d = dialog();
        List<EditText> fields = fields(d);
        List<Spinner> spinners = views(d, Spinner.class);
        if (name != null) fields.get(0).setText(name);
        if (email != null) fields.get(1).setText(email);
        // The password is always written, so passing an empty string clears what an earlier
        // refused attempt typed.
        fields.get(2).setText(password);
        if (phone != null) fields.get(3).setText(phone);
        if (role != null) {
            Spinner sp = spinners.get(0);
            // Selects the entry whose label equals the given role string; if no label matches, the
            // selection stays as it was.
            for (int i = 0; i < sp.getCount(); i++) if (role.equals(sp.getItemAtPosition(i))) sp.setSelection(i);
        }
        // The dialog may stay open when the input is refused, so callers check isShowing on the
        // returned dialog.
        ok(d);
        return d;
    }

    private JsonObject stored(String email) {
        for (JsonObject u : server.store.table("users")) if (email.equals(u.get("email").getAsString())) return u;
        return null;
    }

    /**
     * Native graphics mode lays the rows out with real text measurement, which assertFitsOneLine
     * needs for its widths.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsCountsRolesStatusAndSearchesOnTheServer() throws Exception {
        signInAdmin();
        // A third user who is inactive, so total and active counts differ: 3 users but 2 active.
        insert("users", "name", "Sadia Noor", "email", "sadia@rk.test", "password", "sadia12345", "role", "accountant",
                "status", "inactive");

        UsersActivity a = open();
        // Two starting users plus the one inserted make 3. She is inactive, which leaves 2 active,
        // and only the starting admin counts as an admin.
        assertEquals("3 users · 2 active · 1 admins", summary(a));
        assertEquals(3, rows(a).size());
        View sadia = row(a, "Sadia Noor");
        // The avatar shows the first letter of the name.
        assertEquals("S", text(sadia, R.id.tv_user_avatar));
        assertEquals("sadia@rk.test", text(sadia, R.id.tv_user_email));
        assertEquals("ACCOUNTANT", text(sadia, R.id.tv_user_role));
        assertEquals("INACTIVE", text(sadia, R.id.tv_user_status));
        // The toggle names the action it would take, so an inactive user's button reads Activate.
        assertEquals("Activate", text(sadia, R.id.btn_user_toggle));
        View admin = row(a, "Rashid Khan");
        assertEquals("ADMIN", text(admin, R.id.tv_user_role));
        assertEquals("ACTIVE", text(admin, R.id.tv_user_status));
        // The signed-in admin's own row cannot be toggled or deleted.
        assertFalse(admin.findViewById(R.id.btn_user_toggle).isEnabled());
        assertFalse(admin.findViewById(R.id.btn_user_delete).isEnabled());
        assertTrue(sadia.findViewById(R.id.btn_user_delete).isEnabled());
        // On the 320 dp screen each badge reads whole on one line.
        RecyclerView shown = a.findViewById(R.id.rv_users);
        // Iterates over the attached children rather than rows(a), because only those views have
        // been measured and laid out.
        for (int i = 0; i < shown.getChildCount(); i++) {
            assertFitsOneLine(shown.getChildAt(i).findViewById(R.id.tv_user_role));
            assertFitsOneLine(shown.getChildAt(i).findViewById(R.id.tv_user_status));
        }

        // The search goes to the server as q; the counts stay those of all users.
        ((EditText) a.findViewById(R.id.et_user_search)).setText("kamran");
        // Each keystroke-driven search is a server round trip, so the test waits for the filtered
        // list.
        waitUntil("search applied", () -> rows(a).size() == 1);
        assertEquals("Kamran Ali", text(rows(a).get(0), R.id.tv_user_name));
        assertEquals("VIEWER", text(rows(a).get(0), R.id.tv_user_role));
        assertEquals("3 users · 2 active · 1 admins", summary(a));
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty_users).getVisibility());

        ((EditText) a.findViewById(R.id.et_user_search)).setText("nobody-here");
        // With no match, the list empties and the empty label shows.
        waitUntil("empty label", () -> a.findViewById(R.id.tv_empty_users).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(a).size());
    }

    @Test
    public void createdUserSignsInAndSeesWhatTheRoleFlagsAllow() throws Exception {
        signInAdmin();
        UsersActivity a = open();
        // The FAB opens the create dialog, which fillForm then takes as the newest dialog.
        a.findViewById(R.id.fab_add_user).performClick();
        AlertDialog d = fillForm("Bilal Ahmed", "bilal@rk.test", "bilal12345", "03111234567", "accountant");
        waitForToast("User created.");
        assertFalse(d.isShowing());
        waitUntil("new row", () -> row(a, "Bilal Ahmed") != null);
        // The new user is active, so total and active both go up by one, while the admin count
        // stays at 1.
        assertEquals("3 users · 3 active · 1 admins", summary(a));
        assertEquals("ACCOUNTANT", text(row(a, "Bilal Ahmed"), R.id.tv_user_role));

        JsonObject u = stored("bilal@rk.test");
        assertEquals("03111234567", u.get("phone").getAsString());
        assertEquals("active", u.get("status").getAsString());
        // The accountant role stored investors management on and projects management off.
        assertTrue(u.get("perm_investors_manage").getAsBoolean());
        assertFalse(u.get("perm_projects_manage").getAsBoolean());

        // Signed in as the new accountant, the app's module checks follow the flags UsersActivity set.
        Models.UserDto me = signIn("bilal@rk.test", "bilal12345");
        assertEquals("accountant", me.role);
        assertFalse(prefs.isAdmin());
        assertTrue(prefs.canViewDashboard());
        assertTrue(prefs.canViewProjects());
        assertFalse(prefs.canManageProjects());
        assertTrue(prefs.canManageDebit());
        assertTrue(prefs.canManageCredit());
        assertTrue(prefs.canManageInvestors());
        assertTrue(prefs.canViewVendors());
        assertFalse(prefs.canViewUsers());
        assertFalse(prefs.canViewActivityLogs());
        assertFalse(prefs.canViewSettings());
        // A fresh shell is built after the sign-in, so its drawer reflects the accountant's
        // profile.
        Menu drawer = ((NavigationView) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.drawer_vendors).isVisible());
        assertTrue(drawer.findItem(R.id.drawer_client_payments).isVisible());
        assertFalse(drawer.findItem(R.id.drawer_users).isVisible());
        assertFalse(drawer.findItem(R.id.drawer_activity_logs).isVisible());
    }

    @Test
    public void drawerAndMoreCardsOpenUsersAndLogsForAdmins() throws Exception {
        signInAdmin();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.drawer_users).isVisible());
        // getNextStartedActivity takes each start intent off the queue, so each assertion reads
        // the intent from the action just before it.
        drawer.performIdentifierAction(R.id.drawer_users, 0);
        assertEquals(UsersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawer.performIdentifierAction(R.id.drawer_activity_logs, 0);
        assertEquals(ActivityLogsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tab(main, R.id.nav_more);
        // The More tab's cards exist only after the tab switch has been handled.
        waitUntil("more shown", () -> main.findViewById(R.id.card_users) != null);
        main.findViewById(R.id.card_users).performClick();
        assertEquals(UsersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.card_activity_logs).performClick();
        assertEquals(ActivityLogsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createIsRefusedForShortPasswordMissingFieldsAndTakenEmail() throws Exception {
        signInAdmin();
        UsersActivity a = open();
        a.findViewById(R.id.fab_add_user).performClick();
        // Seven characters is one short of the minimum, so the form refuses it without sending
        // anything, and the dialog stays open.
        AlertDialog d = fillForm("Short Pass", "short@rk.test", "1234567", null, "viewer");
        assertEquals("Password must be at least 8 characters.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // The same dialog is still open; the name is emptied while the password is now long
        // enough.
        fillForm("", null, "long-enough", null, null);
        assertEquals("Name and email are required.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // Neither refused attempt reached the store.
        assertNull(stored("short@rk.test"));

        // The server refuses an email in use; the app shows its message.
        fillForm("Kamran Again", "VIEWER@rk.test", "long-enough", null, null);
        waitForToast("The email has already been taken.");
        // Still only the two starting users.
        assertEquals(2, server.store.table("users").size());

        // The server holds the same rules for a request that skips the app's checks.
        Models.UserRequest r = new Models.UserRequest();
        r.name = "Direct";
        r.email = "direct@rk.test";
        r.password = "short";
        r.role = "viewer";
        // Skips the dialog's checks: a five-character password goes straight to the server.
        Response<Models.CommonResponse> res = api().createUser(r).execute();
        assertEquals(422, res.code());
        // The fallback text is used only when the reply carries no message; here the server's own
        // message comes back.
        assertEquals("The password must be at least 8 characters.",
                ClientPaymentsActivity.errorMessage(res, "Could not save user."));
        r.password = "long-enough";
        // A valid password with the unknown role owner is still refused.
        r.role = "owner";
        assertEquals(422, api().createUser(r).execute().code());
        assertNull(stored("direct@rk.test"));
    }

    @Test
    public void editWithBlankPasswordKeepsItAndRebuildsFlagsFromRole() throws Exception {
        signInAdmin();
        // Starts as a manager with the password secret123.
        addUser("Nadia Shah", "nadia@rk.test", "manager");
        UsersActivity a = open();
        // Tapping a row opens the edit dialog filled in from that user.
        row(a, "Nadia Shah").performClick();
        // A new password under 8 characters is refused on edit too.
        AlertDialog d = fillForm("Nadia Shah Malik", null, "short", null, "viewer");
        assertEquals("Password must be at least 8 characters.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // In the still-open dialog, the new name and the viewer role from the refused attempt
        // remain; only the password is blanked, which keeps the current one.
        fillForm(null, null, "", null, null);
        waitForToast("User updated.");
        waitUntil("renamed row", () -> row(a, "Nadia Shah Malik") != null);
        assertEquals("VIEWER", text(row(a, "Nadia Shah Malik"), R.id.tv_user_role));

        JsonObject u = stored("nadia@rk.test");
        // The blank password left the password set by addUser in place.
        assertEquals("secret123", u.get("password").getAsString());
        // The role changed from manager to viewer, so the flags were rebuilt from the viewer role,
        // which turned these three off.
        assertFalse(u.get("perm_projects_manage").getAsBoolean());
        assertFalse(u.get("perm_debit_manage").getAsBoolean());
        assertFalse(u.get("perm_investors_view").getAsBoolean());

        signIn("nadia@rk.test", "secret123");
        assertTrue(prefs.canViewDebit());
        assertFalse(prefs.canManageDebit());
        assertFalse(prefs.canManageProjects());
        assertFalse(prefs.canViewInvestors());

        // An edit that keeps the role keeps the user's own flags and projects.
        signInAdmin();
        // Gives the user a flag and a project list of its own, to check that an edit keeping the
        // role leaves them alone.
        u.addProperty("perm_investors_view", true);
        JsonArray own = new JsonArray();
        own.add(7);
        u.add("allowed_projects", own);
        row(a, "Nadia Shah Malik").performClick();
        fillForm("Nadia Malik", null, "", null, null);
        waitUntil("renamed again", () -> row(a, "Nadia Malik") != null);
        assertTrue(u.get("perm_investors_view").getAsBoolean());
        assertEquals(own, u.get("allowed_projects"));
    }

    @Test
    public void deactivatedUserCannotSignInNorUseTheirTokenUntilActivatedAgain() throws Exception {
        signInAdmin();
        addUser("Omar Farooq", "omar@rk.test", "viewer");
        // The admin token is kept so it can be put back after using the other user's token.
        String adminToken = prefs.getToken();
        // A token issued before deactivation, used later to show it stops working.
        String omarToken = api().login(new Models.LoginRequest("omar@rk.test", "secret123")).execute().body().token;

        UsersActivity a = open();
        // The user starts active, so this press deactivates.
        row(a, "Omar Farooq").findViewById(R.id.btn_user_toggle).performClick();
        waitForToast("User deactivated.");
        waitUntil("row inactive", () -> "INACTIVE".equals(text(row(a, "Omar Farooq"), R.id.tv_user_status)));
        assertEquals("Activate", text(row(a, "Omar Farooq"), R.id.btn_user_toggle));
        assertEquals("inactive", stored("omar@rk.test").get("status").getAsString());
        // The total stays 3 and the active count drops back to 2.
        assertEquals("3 users · 2 active · 1 admins", summary(a));

        // api() is built from prefs, so saving this token sends the next call as the deactivated
        // user; the admin token is restored right after.
        prefs.saveToken(omarToken);
        assertEquals(401, api().me().execute().code());
        prefs.saveToken(adminToken);

        // A login through the screen; the refused sign-in must leave the saved admin token
        // untouched.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText("omar@rk.test");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret123");
        login.findViewById(R.id.btn_login).performClick();
        waitForToast("Invalid credentials or account deactivated");
        assertEquals(adminToken, prefs.getToken());

        // Screen a is still open, and a second press activates the user again.
        row(a, "Omar Farooq").findViewById(R.id.btn_user_toggle).performClick();
        waitForToast("User activated.");
        waitUntil("row active", () -> "ACTIVE".equals(text(row(a, "Omar Farooq"), R.id.tv_user_status)));
        assertTrue(api().login(new Models.LoginRequest("omar@rk.test", "secret123")).execute().body().success);
    }

    @Test
    public void deleteAfterConfirmRemovesTheUser() throws Exception {
        signInAdmin();
        addUser("Zain Raza", "zain@rk.test", "manager");
        UsersActivity a = open();
        // Delete only opens a confirmation; nothing is removed until it is accepted.
        row(a, "Zain Raza").findViewById(R.id.btn_user_delete).performClick();
        AlertDialog confirm = dialog();
        assertTrue(confirm.isShowing());
        ok(confirm);
        waitForToast("User deleted.");
        waitUntil("row gone", () -> row(a, "Zain Raza") == null);
        assertNull(stored("zain@rk.test"));
        // Back to the two starting users.
        assertEquals("2 users · 2 active · 1 admins", summary(a));
    }

    @Test
    public void ownRowIsNeverToggledOrDeletedAndNonAdminsAreTurnedAway() throws Exception {
        signInAdmin();
        UsersActivity a = open();
        // The number of log entries before the presses; if it is unchanged afterwards, neither
        // disabled button sent anything.
        int logsBefore = server.store.table("activity_logs").size();
        View self = row(a, "Rashid Khan");
        self.findViewById(R.id.btn_user_toggle).performClick();
        self.findViewById(R.id.btn_user_delete).performClick();
        Dialog latest = ShadowDialog.getLatestDialog();
        // No dialog is showing, so the delete confirmation never opened.
        assertTrue(latest == null || !latest.isShowing());
        assertEquals(logsBefore, server.store.table("activity_logs").size());

        // The server refuses both on the caller's own row, and an unknown id.
        Response<Models.CommonResponse> toggle = api().toggleUser(1).execute();
        assertEquals(422, toggle.code());
        assertEquals("You cannot deactivate your own account.", ClientPaymentsActivity.errorMessage(toggle, ""));
        Response<Models.CommonResponse> delete = api().deleteUser(1).execute();
        assertEquals(422, delete.code());
        assertEquals("You cannot delete your own account.", ClientPaymentsActivity.errorMessage(delete, ""));
        // An id with no user gives 404 instead of 422.
        assertEquals(404, api().deleteUser(99).execute().code());
        // The refused toggle left the admin active.
        assertEquals("active", stored(ADMIN_EMAIL).get("status").getAsString());

        // A viewer is sent back by the screen, and the server refuses the user calls.
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        UsersActivity v = Robolectric.buildActivity(UsersActivity.class).setup().get();
        assertTrue(v.isFinishing());
        assertEquals("You don't have permission to open this module.", ShadowToast.getTextOfLatestToast());
        // A null search asks for all users; the viewer is still refused.
        assertEquals(403, api().getUsers(null).execute().code());
        assertEquals(403, api().toggleUser(1).execute().code());
    }
}
