/*
 * Shows a sign-in form, sends the entered email and password through the Retrofit API service, and
 * on a successful reply stores the token and profile before playing a full-screen launch animation
 * that ends by opening MainActivity. onCreate wires both the button and the keyboard Done action
 * to handleLogin, whose enabled-button check doubles as the in-flight guard that setBusy sets. The
 * response callback either restores the form with a toast or passes the user's name to playLaunch.
 * The meter's end action in playLaunch calls openDashboard, and the opened flag lets that start
 * the dashboard at most once.
 */
package com.rk.rkenterprises;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.ui.NavyBackdropView;
import com.rk.rkenterprises.ui.SealRingView;
import com.rk.rkenterprises.util.AppUpdater;
import com.rk.rkenterprises.util.ThemeMode;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private EditText etEmail, etPassword;
    private MaterialButton btnLogin;
    private ProgressBar progressBar;
    private PreferencesManager prefs;
    /**
     * Set once openDashboard has started MainActivity, so any later call returns early.
     */
    private boolean opened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved theme mode is applied before super.onCreate and setContentView, so the layout
        // is inflated under it.
        ThemeMode.apply(ThemeMode.get(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        prefs = new PreferencesManager(this);
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.progress_bar);

        bindBrand();
        AppUpdater.check(this, true);

        // The keyboard action reuses the button path, including its busy guard.
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleLogin();
                return true;
            }
            return false;
        });

        btnLogin.setOnClickListener(v -> handleLogin());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, in addition to the check made in onCreate.
        AppUpdater.resumePendingInstall(this);
    }

    /** Personalise the brand lockup and ease the form in. */
    private void bindBrand() {
        ((TextView) findViewById(R.id.tv_login_company))
                .setText(prefs.getCompanyName().toUpperCase(Locale.US));

        TextView version = findViewById(R.id.tv_login_version);
        // getPackageInfo can throw; the label then falls back to the plain name without a version.
        try {
            version.setText("Acme Office · v" +
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception ignored) {
            version.setText("Acme Office");
        }

        ((NavyBackdropView) findViewById(R.id.login_backdrop)).setSkylineHeightDp(58);

        // 12dp converted to pixels; at density 2.0 each block starts 24px below its resting place.
        float rise = 12 * getResources().getDisplayMetrics().density;
        int[] blocks = {R.id.login_brand, R.id.login_form};
        // Entrances are staggered: the brand starts at 60ms and the form at 180ms, each fading and
        // rising over 650ms.
        for (int i = 0; i < blocks.length; i++) {
            View v = findViewById(blocks[i]);
            v.setAlpha(0f);
            v.setTranslationY(rise);
            v.animate().alpha(1f).translationY(0f)
                    .setStartDelay(60 + i * 120L).setDuration(650)
                    .setInterpolator(new PathInterpolator(0.16f, 1f, 0.3f, 1f))
                    .start();
        }
    }

    /** Busy appearance: disabled button, progress text and a visible spinner. */
    private void setBusy(boolean busy) {
        btnLogin.setEnabled(!busy);
        btnLogin.setText(busy ? "Checking your details…" : "Sign In to Dashboard");
        // Resource 0 clears the chevron icon while busy.
        btnLogin.setIconResource(busy ? 0 : R.drawable.ic_chevron_right);
        // INVISIBLE rather than GONE keeps the spinner's space, so the form does not shift when it
        // appears.
        progressBar.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The login → dashboard "launch" overlay: its clip grows from the bottom of
     * the header down to the full screen, the welcome copy drifts in, the ring
     * draws, the check mark pops in, and when the meter sweep ends the dashboard
     * opens. The clip is released once the reveal finishes.
     */
    private void playLaunch(String userName) {
        View overlay = findViewById(R.id.launch_overlay);
        View root = findViewById(R.id.login_root);
        View header = findViewById(R.id.login_header);
        View content = findViewById(R.id.launch_content);
        View check = findViewById(R.id.launch_check);
        View meter = findViewById(R.id.launch_meter);
        TextView kicker = findViewById(R.id.launch_kicker);
        TextView title = findViewById(R.id.launch_title);

        kicker.setText(("Signed in · " + prefs.getCompanyName()).toUpperCase(Locale.US));
        // Only the first word is used: " Ana Lima " trims to "Ana Lima" and gives "Ana". A blank
        // name splits to a single empty string, so the title stays "Welcome back".
        String first = "";
        if (userName != null) {
            String[] parts = userName.trim().split("\\s+");
            first = parts[0];
        }
        title.setText(first.isEmpty() ? "Welcome back" : "Welcome back, " + first);

        // Dismiss the keyboard before the reveal so the launch plays full-bleed.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        int[] headerLoc = new int[2], rootLoc = new int[2];
        header.getLocationInWindow(headerLoc);
        root.getLocationInWindow(rootLoc);
        // Header bottom relative to the root: with the header at window y=100, the root at y=24
        // and a header height of 200, this gives 276. The max keeps it from going negative.
        int startBottom = Math.max(0, headerLoc[1] - rootLoc[1] + header.getHeight());
        int width = root.getWidth(), height = root.getHeight();

        // The overlay starts clipped to the header's band, so on its first frame it seems to grow
        // out of the header.
        overlay.setClipBounds(new Rect(0, 0, width, startBottom));
        overlay.setVisibility(View.VISIBLE);
        ValueAnimator reveal = ValueAnimator.ofInt(startBottom, height);
        reveal.setDuration(600);
        reveal.setInterpolator(new PathInterpolator(0.7f, 0f, 0.2f, 1f));
        // Each frame moves the clip's bottom edge from startBottom down to the root's full height.
        reveal.addUpdateListener(a -> overlay.setClipBounds(
                new Rect(0, 0, width, (int) a.getAnimatedValue())));
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                // Clearing the clip after the reveal leaves the overlay drawing unclipped for the
                // rest of the launch.
                overlay.setClipBounds(null);
            }
        });
        reveal.start();

        float rise = 12 * getResources().getDisplayMetrics().density;
        content.setAlpha(0f);
        content.setTranslationY(rise);
        content.animate().alpha(1f).translationY(0f).setStartDelay(300).setDuration(550)
                .setInterpolator(new PathInterpolator(0.16f, 1f, 0.3f, 1f)).start();

        ((SealRingView) findViewById(R.id.launch_ring)).draw(450, 1000);

        // The check pops in from 1300ms to 1750ms, after the content has settled at 850ms.
        check.animate().scaleX(1f).scaleY(1f).setStartDelay(1300).setDuration(450)
                .setInterpolator(new OvershootInterpolator(2.2f)).start();

        // A pivot at the left edge makes the meter fill from left to right.
        meter.setPivotX(0f);
        // The meter ends at 2100ms, the last of these timings, so its end action is what opens the
        // dashboard.
        meter.animate().scaleX(1f).setStartDelay(500).setDuration(1600)
                .setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f))
                .withEndAction(this::openDashboard)
                .start();
    }

    private void openDashboard() {
        // Stops a second launch and does nothing once the activity is already closing.
        if (opened || isFinishing()) return;
        opened = true;
        startActivity(new Intent(this, MainActivity.class));
        // Custom enter and exit animations replace the default activity transition.
        overridePendingTransition(R.anim.cn_dashboard_rise, R.anim.cn_panel_lift);
        finish();
    }

    private void handleLogin() {
        // A disabled button means a request is already in flight.
        if (!btnLogin.isEnabled()) return;

        // The email is trimmed, but the password is used exactly as typed.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter email and password", Toast.LENGTH_SHORT).show();
            return;
        }

        setBusy(true);
        RetrofitClient.getApiService(prefs).login(new Models.LoginRequest(email, password))
                .enqueue(new Callback<Models.LoginResponse>() {
                    @Override
                    public void onResponse(Call<Models.LoginResponse> call, Response<Models.LoginResponse> response) {
                        // Late replies are dropped once the activity is finishing, so no UI is
                        // touched.
                        if (isFinishing()) return;
                        if (response.isSuccessful() && response.body() != null) {
                            Models.LoginResponse res = response.body();
                            // Token and user must both be present; a success flag alone does not
                            // sign in.
                            if (res.success && res.token != null && res.user != null) {
                                prefs.saveToken(res.token);
                                prefs.saveProfile(res.user);
                                // Only the spinner is hidden. The button stays disabled because
                                // setBusy(false) is not called on this path.
                                progressBar.setVisibility(View.INVISIBLE);
                                playLaunch(res.user.name);
                            } else {
                                setBusy(false);
                                // The server's own message is shown when given, otherwise a
                                // generic one.
                                Toast.makeText(LoginActivity.this, res.message != null ? res.message : "Login failed", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // A non-2xx status or an empty body lands here.
                            setBusy(false);
                            Toast.makeText(LoginActivity.this, "Invalid credentials or account deactivated", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Models.LoginResponse> call, Throwable t) {
                        if (isFinishing()) return;
                        // Restores the form so the user can retry; the toast includes the error's
                        // localized message.
                        setBusy(false);
                        Toast.makeText(LoginActivity.this, "Network error. Verify settings: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
