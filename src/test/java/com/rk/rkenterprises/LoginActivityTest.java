/*
 * Tests of the sign-in screen against the test server. A good login stores the token and profile,
 * greets the user and then starts MainActivity. A wrong password and an empty field are both
 * refused and leave the login button usable.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StubHarness {

    /**
     * setup drives the activity through create, start and resume, so its views are ready for
     * input.
     */
    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void submit(LoginActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.et_email)).setText(email);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void seededAdminSignsInAndMainActivityOpens() {
        LoginActivity a = open();
        submit(a, ADMIN_EMAIL, ADMIN_PASSWORD);
        // Sign-in runs asynchronously, so the test waits for the token before reading the saved
        // profile, role and name.
        waitUntil("token stored", () -> prefs.getToken() != null);
        assertNotNull(prefs.getProfile());
        assertTrue(prefs.isAdmin());
        assertEquals("Rashid Khan", prefs.getUserName());
        assertEquals("Welcome back, Rashid", text(a, R.id.launch_title));
        // MainActivity is started only after the welcome greeting has been shown, so the test
        // idles three seconds before looking for it.
        idleFor(3000);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity a = open();
        submit(a, ADMIN_EMAIL, "not-the-password");
        waitForToast("Invalid credentials or account deactivated");
        assertNull(prefs.getToken());
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void emptyFieldIsRejectedWithoutARequest() {
        LoginActivity a = open();
        // The toast is read straight away with no wait, which shows the empty password is rejected
        // before any request is made; the progress bar never appears.
        submit(a, ADMIN_EMAIL, "");
        assertEquals("Please enter email and password", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_bar).getVisibility());
    }
}
