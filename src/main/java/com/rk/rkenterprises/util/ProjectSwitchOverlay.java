package com.rk.rkenterprises.util;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.rk.rkenterprises.R;

/**
 * A full-screen "switching project" overlay shown while moving between the global
 * overview and a focused project.
 *
 * <p>Usage: {@code ProjectSwitchOverlay.show(activity, name, switching, () -> {...})}
 * — the runnable fires once the overlay is up; the overlay then shows "arrived"
 * states and removes itself.
 */
public final class ProjectSwitchOverlay {

    private ProjectSwitchOverlay() {}

    /**
     * @param projectName focused project, or null for the global overview
     * @param switching true when moving from one focused project to another
     * @param onArrived runs while the overlay is visible, after a short minimum delay
     */
    public static void show(@NonNull final Activity activity, @Nullable final String projectName,
                            boolean switching, @NonNull final Runnable onArrived) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor view is passed only so the root gets proper layout params. The root is
        // attached by hand further down.
        final View root = LayoutInflater.from(activity)
                .inflate(R.layout.view_project_switch, decor, false);
        final View card = root.findViewById(R.id.psv_card);
        final TextView eyebrow = root.findViewById(R.id.psv_eyebrow);
        final TextView title = root.findViewById(R.id.psv_title);
        final TextView sub = root.findViewById(R.id.psv_sub);
        final ImageView icon = root.findViewById(R.id.psv_icon);

        final boolean global = projectName == null;
        eyebrow.setText(global ? "LEAVING FOCUS" : (switching ? "SWITCHING PROJECT" : "FOCUSING ON"));
        title.setText(global ? "Global overview" : projectName);
        sub.setText(global ? "Loading all projects…" : "Loading its dashboard…");
        icon.setImageResource(global ? R.drawable.ic_public : R.drawable.ic_center_focus);

        decor.addView(root);
        // Alpha is set on the same main-thread pass as addView, before any frame is drawn, so the
        // overlay fades in without a visible flash.
        root.setAlpha(0f);
        card.setAlpha(0f);
        // The offset is converted from dp to pixels. For example, 16dp at density 2.0 is 32px.
        card.setTranslationY(dp(activity, 16));
        card.setScaleX(0.96f);
        card.setScaleY(0.96f);

        final PathInterpolator ease = new PathInterpolator(0.16f, 1f, 0.3f, 1f);
        root.animate().alpha(1f).setDuration(220).start();
        card.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                .setDuration(420).setInterpolator(ease).start();

        // Posting to the main looper keeps the callback and all view work on the UI thread,
        // whichever thread show() is called from.
        final Handler h = new Handler(Looper.getMainLooper());
        // Let the overlay paint first; the card stays up at least ~650ms before the callback runs.
        h.postDelayed(() -> {
            // If the activity is finishing, the overlay is removed and onArrived is never run.
            if (activity.isFinishing()) { decor.removeView(root); return; }
            // Exceptions from the callback are swallowed so the arrived state and the removal
            // still happen.
            try { onArrived.run(); } catch (Exception ignored) {}
            showArrived(activity, root, projectName);
            // Timeline: the callback runs at 650ms and the fade-out starts at 1500ms. The root is
            // removed at about 1920ms (1500 + 80 delay + 340).
            h.postDelayed(() -> {
                card.animate().alpha(0f).translationY(-dp(activity, 12)).setDuration(300)
                        .setInterpolator(ease).start();
                // The 80ms start delay lets the card begin leaving before the backdrop does.
                // Removal is tied to the end of the root fade.
                root.animate().alpha(0f).setStartDelay(80).setDuration(340)
                        .withEndAction(() -> decor.removeView(root)).start();
            }, 850);
        }, 650);
    }

    /** Swap the running treatment for a green check + destination while it fades. */
    private static void showArrived(Activity activity, View root, @Nullable String projectName) {
        int green = ContextCompat.getColor(activity, R.color.inflow_green);
        CircularProgressIndicator ring = root.findViewById(R.id.psv_ring);
        LinearProgressIndicator bar = root.findViewById(R.id.psv_bar);
        View tile = root.findViewById(R.id.psv_tile);
        ImageView icon = root.findViewById(R.id.psv_icon);
        TextView eyebrow = root.findViewById(R.id.psv_eyebrow);
        TextView title = root.findViewById(R.id.psv_title);
        TextView sub = root.findViewById(R.id.psv_sub);

        // Indeterminate mode is switched off first so the animated fill to 100 is visible.
        ring.setIndeterminate(false);
        ring.setIndicatorColor(green);
        ring.setProgressCompat(100, true);
        bar.setIndeterminate(false);
        bar.setIndicatorColor(green);
        bar.setProgressCompat(100, true);
        tile.setBackgroundTintList(ColorStateList.valueOf(green));
        icon.setImageResource(R.drawable.ic_action_check);
        // The tile starts at 0.6 scale, and the overshoot makes it pop slightly past full size
        // before settling.
        tile.setScaleX(0.6f);
        tile.setScaleY(0.6f);
        tile.animate().scaleX(1f).scaleY(1f).setDuration(420)
                .setInterpolator(new OvershootInterpolator(2.4f)).start();
        eyebrow.setTextColor(green);
        if (projectName == null) {
            eyebrow.setText("GLOBAL OVERVIEW");
            title.setText("All projects");
            sub.setText("Showing every project together.");
        } else {
            eyebrow.setText("NOW IN FOCUS");
            title.setText(projectName);
            sub.setText("The dashboard now shows this project only.");
        }
    }

    private static float dp(Activity a, float value) {
        return value * a.getResources().getDisplayMetrics().density;
    }
}
