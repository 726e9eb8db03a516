/*
 * Tests of the More tab: the profile and the module cards a user may open, the appearance choice
 * and its use at the next start, and the app-update card through each server answer. The update
 * tests seed a release record in the test server and press the card. They then follow the dialogs
 * and toasts it gives, and check the downloaded file in the cache and the installer or settings
 * intent it starts. A separate SharedPreferences file, rk_updater, holds the pending file and the
 * time of the last automatic check.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.util.ThemeMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest extends MainHarness {

    /**
     * The default night mode is static for the whole process, so it is reset after each test to
     * keep one test's choice out of the next.
     */
    @After
    public void followTheSystemAgain() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Waits for the update card, which shows the More fragment's views exist.
     */
    private MainActivity openMore() {
        MainActivity a = openTab(R.id.nav_more);
        waitUntil("more shown", () -> a.findViewById(R.id.card_server_settings) != null);
        return a;
    }

    private static int shown(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Whether the latest dialog shows a text containing this. */
    private static boolean dialogShows(String wanted) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && views(d, TextView.class).stream().anyMatch(t -> t.getText().toString().contains(wanted));
    }

    /**
     * Replaces the release in the server's seed. In these tests code 1 is reported as up to date
     * and code 2 as an update.
     */
    private void release(int versionCode, String file) {
        JsonObject r = new JsonObject();
        r.addProperty("version_code", versionCode);
        r.addProperty("version_name", "1.1");
        r.addProperty("notes", "Faster ledger and a clearer dashboard.");
        r.addProperty("file", file);
        server.store.seed.add("release", r);
    }

    /**
     * Sets whether the package manager reports that this app may request installs. That picks
     * between handing the file to the installer and asking for the settings screen.
     */
    private static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    private static File downloaded() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/rk-update-2.apk");
    }

    /**
     * An install intent views the file with the APK MIME type through the app's file provider.
     */
    private static void assertInstaller(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.rk.rkenterprises.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void moreShowsTheProfileAndTheModulesTheUserMayOpen() throws Exception {
        signInAdmin();
        MainActivity a = openMore();
        assertEquals("Rashid Khan", text(a, R.id.tv_user_name));
        assertEquals("admin@rk.test", text(a, R.id.tv_user_email));
        assertEquals("ADMIN", text(a, R.id.tv_user_role));
        assertEquals("Version 1.0 · tap to check for updates", text(a, R.id.tv_current_ip));
        for (int id : new int[]{R.id.card_categories, R.id.card_vendors, R.id.card_inventory, R.id.card_workforce,
                R.id.card_investors, R.id.card_client_payments, R.id.card_users, R.id.card_activity_logs,
                R.id.card_company_account}) {
            assertEquals(View.VISIBLE, shown(a, id));
        }
        assertEquals(View.GONE, shown(a, R.id.card_companies));
        a.findViewById(R.id.card_investors).performClick();
        assertEquals(InvestorsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        MainActivity b = openMore();
        assertEquals("VIEWER", text(b, R.id.tv_user_role));
        assertEquals(View.VISIBLE, shown(b, R.id.card_categories));
        assertEquals(View.VISIBLE, shown(b, R.id.card_client_payments));
        for (int id : new int[]{R.id.card_investors, R.id.card_users, R.id.card_activity_logs, R.id.card_company_account}) {
            assertEquals(View.GONE, shown(b, id));
        }
    }

    @Test
    public void appearanceChoiceShowsItsLabelAndIsAppliedAtTheNextStart() throws Exception {
        signInAdmin();
        MainActivity a = openMore();
        assertEquals("System default", text(a, R.id.tv_appearance_mode));
        a.findViewById(R.id.card_appearance).performClick();
        ListView choices = ((AlertDialog) dialog()).getListView();
        // Three choices; index 1 is Light.
        assertEquals(3, choices.getCount());
        // Light resolves to the same night mode as the system here, so nothing is recreated.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        idleFor(100);
        assertEquals("Light", text(a, R.id.tv_appearance_mode));
        assertEquals(ThemeMode.LIGHT, ThemeMode.get(a));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // A new start (the process forgets the applied mode) applies the stored one.
        ThemeMode.set(a, ThemeMode.DARK);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(ThemeMode.isNight(login));
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        MainActivity restored = openMain();
        assertTrue(ThemeMode.isNight(restored));
    }

    @Test
    public void updateCardReportsEachStateAndHandsTheCheckedFileToTheInstaller() throws Exception {
        signInAdmin();
        MainActivity a = openMore();
        // With no release seeded, the check reports that nothing is published.
        server.store.seed.remove("release");
        a.findViewById(R.id.card_server_settings).performClick();
        waitForToast("No app version has been published yet.");

        // Version code 1 is the installed one, so the dialog says up to date.
        release(1, "app-release.apk");
        a.findViewById(R.id.card_server_settings).performClick();
        waitUntil("up to date", () -> dialogShows("You're up to date"));
        assertTrue(dialogShows("This is the latest version (v1.0)."));
        ok(dialog());

        release(2, "app-release.apk");
        // Installs are disallowed, so after downloading, the app asks the user to allow them
        // instead of opening the installer.
        allowInstalls(false);
        a.findViewById(R.id.card_server_settings).performClick();
        waitUntil("offer", () -> dialogShows("Update available"));
        assertTrue(dialogShows("Version 1.1 is ready (you have 1.0)."));
        assertTrue(dialogShows("Faster ledger and a clearer dashboard."));
        ok(dialog());
        waitUntil("allow the update", () -> dialogShows("Allow the update"));
        byte[] published;
        try (InputStream in = getClass().getResourceAsStream("/app-release.apk")) { published = in.readAllBytes(); }
        // The downloaded file must equal the published resource byte for byte.
        assertTrue(Arrays.equals(published, Files.readAllBytes(downloaded().toPath())));
        ok(dialog());
        // Confirming opens the unknown-sources settings for this package.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.rk.rkenterprises", settings.getDataString());

        // Back from the settings screen with installs allowed, the pending file goes to the installer.
        allowInstalls(true);
        // Resuming with installs now allowed hands the pending file to the installer and clears
        // the pending_apk entry.
        controller.pause().resume();
        assertInstaller(shadowOf(a).getNextStartedActivity());
        assertNull(a.getSharedPreferences("rk_updater", Context.MODE_PRIVATE).getString("pending_apk", null));
    }

    @Test
    public void damagedOrMissingDownloadsAreRefusedAndTheQuietCheckOffersUpdates() throws Exception {
        signInAdmin();
        allowInstalls(true);
        MainActivity a = openMore();
        a.findViewById(R.id.card_server_settings).performClick();
        waitUntil("offer", () -> dialogShows("Update available"));
        release(2, "seed.json"); // the bytes served no longer match the announced checksum
        ok(dialog());
        waitForToast("The downloaded file was damaged. Please try again.");
        assertFalse(downloaded().exists());

        release(2, "app-release.apk");
        a.findViewById(R.id.card_server_settings).performClick();
        waitUntil("offer", () -> dialogShows("Update available"));
        // The offer is shown first and then the file is swapped for a missing one, so the download
        // itself fails.
        release(2, "gone.apk");
        ok(dialog());
        waitForToast("The update could not be downloaded. Please try again.");

        release(2, "app-release.apk");
        a.findViewById(R.id.card_server_settings).performClick();
        waitUntil("offer", () -> dialogShows("Update available"));
        ok(dialog());
        waitUntil("installer", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertInstaller(shadowOf(a).getNextStartedActivity());
        assertTrue(downloaded().exists());

        // With the server down the check cannot run and says so. A new server is then started on
        // the default port, and the admin signs in to it.
        server.stop();
        a.findViewById(R.id.card_server_settings).performClick();
        waitForToast("Could not reach the server to check for updates.");
        server = new stubserver.StubServer(stubserver.StubServer.DEFAULT_PORT).start();
        signInAdmin();

        // The automatic check at start says nothing without a newer version, and offers one.
        SharedPreferences updater = a.getSharedPreferences("rk_updater", Context.MODE_PRIVATE);
        server.store.seed.remove("release");
        // Zeroing last_check makes a newly created MainActivity run its automatic check;
        // last_check rising above zero marks that the check ran.
        updater.edit().putLong("last_check", 0).commit();
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("quiet check", () -> updater.getLong("last_check", 0) > 0);
        idleFor(100);
        // With no release, the quiet check shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        release(2, "app-release.apk");
        updater.edit().putLong("last_check", 0).commit();
        // With version 2 seeded, the quiet check opens the same update dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("quiet offer", () -> dialogShows("Update available"));
    }
}
