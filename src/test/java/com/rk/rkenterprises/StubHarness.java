package com.rk.rkenterprises;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import retrofit2.Response;
import stubserver.StubServer;

/**
 * Base of the app's tests: a fresh stub server on the app's server_url for each test, a
 * sign-in as the app makes it, and a bounded wait on the paused main looper.
 */
public abstract class StubHarness {
    public static final String ADMIN_EMAIL = "admin@rk.test", ADMIN_PASSWORD = "admin12345";
    public static final String VIEWER_EMAIL = "viewer@rk.test", VIEWER_PASSWORD = "viewer12345";

    protected StubServer server;
    protected PreferencesManager prefs;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(StubServer.DEFAULT_PORT).start();
        prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // AppCompat's static list of live screens outlives the test: a later test's night-mode
        // change would recreate the screens this one left open.
        java.lang.reflect.Field live = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        live.setAccessible(true);
        ((java.util.Collection<?>) live.get(null)).clear();
    }

    /** Signs in through the app's ApiService and stores the session as LoginActivity does. */
    protected Models.UserDto signIn(String email, String password) throws Exception {
        Response<Models.LoginResponse> r = RetrofitClient.getApiService(prefs)
                .login(new Models.LoginRequest(email, password)).execute();
        assertTrue("sign-in failed: " + r.code(), r.isSuccessful() && r.body() != null && r.body().success);
        prefs.saveToken(r.body().token);
        prefs.saveProfile(r.body().user);
        return r.body().user;
    }

    protected Models.UserDto signInAdmin() throws Exception {
        return signIn(ADMIN_EMAIL, ADMIN_PASSWORD);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Lets animations and delayed actions run. */
    protected static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits until the app has shown a toast with this text. */
    protected static void waitForToast(String text) {
        waitUntil("toast \"" + text + "\"", () -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }
}
