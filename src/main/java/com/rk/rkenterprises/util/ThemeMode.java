package com.rk.rkenterprises.util;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * App-wide day/night preference. Three modes: "system" (follow the device),
 * "light", "dark". Persisted in prefs and applied via
 * {@link AppCompatDelegate#setDefaultNightMode}.
 */
public final class ThemeMode {
    public static final String LIGHT = "light";
    public static final String DARK = "dark";
    public static final String SYSTEM = "system";
    private static final String PREFS = "rk_appearance";
    private static final String KEY = "theme_mode";

    private ThemeMode() {}

    /** Current mode; defaults to following the system. */
    public static String get(Context ctx) {
        // When nothing is stored, the result is SYSTEM.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, SYSTEM);
    }

    /** Persist a mode and apply it immediately. */
    public static void set(Context ctx, String mode) {
        // apply() writes asynchronously. The mode is applied right away without waiting for the
        // write.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode).apply();
        apply(mode);
    }

    /** Apply a stored mode to the process. */
    public static void apply(String mode) {
        // Any other value, including null, maps to following the system.
        int night = LIGHT.equals(mode) ? AppCompatDelegate.MODE_NIGHT_NO
                : DARK.equals(mode) ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        // AppCompat recreates started activities when the default night mode changes.
        AppCompatDelegate.setDefaultNightMode(night);
    }

    /** Human label for the settings row. */
    public static String label(String mode) {
        if (LIGHT.equals(mode)) return "Light";
        if (DARK.equals(mode)) return "Dark";
        return "System default";
    }

    /** True when the effective (resolved) appearance is dark. */
    public static boolean isNight(Context ctx) {
        // This reads the resolved configuration, not the stored preference. With SYSTEM it reports
        // what the device currently uses.
        int ui = ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return ui == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }
}
