package com.rk.rkenterprises.util;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Turns a project's raw lifecycle string into the {@link #label} shown on screen, assigns it
 * a build-stage {@link #group}, and supplies a {@link Tone} (card / stroke / chip) for the
 * status pill.
 *
 * <p>{@link #label} maps the literal {@code "active"} to "Active Site". A null/blank status is
 * treated as an active project.
 */
public final class ProjectStatus {

    /** Read-friendly label for the active state ({@code "active"}). */
    public static final String ACTIVE_SITE = "Active Site";

    private ProjectStatus() {}

    /** The human label to display for a raw status string. Null/blank => "Active Site". */
    @NonNull
    public static String label(@Nullable String raw) {
        // Both null and whitespace-only input count as active, so a project with no status still
        // gets the active label, group and palette.
        if (raw == null || raw.trim().isEmpty()) return ACTIVE_SITE;
        String t = raw.trim();
        if ("active".equalsIgnoreCase(t)) return ACTIVE_SITE;
        return t; // any other status as set
    }

    /** A coarse build-stage group for filter chips / sections. */
    @NonNull
    public static String group(@Nullable String raw) {
        switch (kind(raw)) {
            case 0:  return ACTIVE_SITE;
            case 1:  return "Completed";
            case 3:  return "On hold";
            case 4:  return "Cancelled";
            // Kind 2 and any status that matches nothing above both fall into "Planning".
            default: return "Planning";
        }
    }

    /** True for the statuses where work is actually happening. */
    public static boolean isWorking(@Nullable String raw) {
        // This is narrower than kind 0: "substantially complete" groups as Active Site but is not
        // counted as working.
        String l = label(raw).toLowerCase(Locale.US);
        return l.equals("active site") || l.equals("finishing") || l.equals("snagging");
    }

    /** Status kind: 0 = live/active, 1 = settled/done, 2 = planning (default), 3 = on hold, 4 = cancelled. */
    private static int kind(@Nullable String raw) {
        // Classification runs on the display label, so a raw "active" arrives here as "active
        // site".
        String l = label(raw).toLowerCase(Locale.US);
        // Exact matches come before the substring tests. "substantially complete" has to stay
        // live; the "complete" test below would otherwise put it in done.
        if (l.equals("active site") || l.equals("finishing") || l.equals("snagging")
                || l.equals("substantially complete")) return 0;
        // These are substring tests, and the first match wins. For example, "Handed over" matches
        // "handed" and becomes kind 1 ("Completed"), and "Completed, on hold" also lands in 1
        // because this test runs before the hold test.
        if (l.contains("complete") || l.contains("settle") || l.contains("closed")
                || l.contains("handover") || l.contains("handed") || l.contains("defects")) return 1;
        if (l.contains("hold") || l.contains("suspend")) return 3;
        if (l.contains("cancel") || l.contains("terminat")) return 4;
        return 2;
    }

    /** Status pill palette as parsed colors. */
    public static final class Tone {
        public final int card, stroke, chip, chipText;
        Tone(String card, String stroke, String chip, String chipText) {
            this.card = Color.parseColor(card);
            this.stroke = Color.parseColor(stroke);
            this.chip = Color.parseColor(chip);
            this.chipText = Color.parseColor(chipText);
        }
    }

    /**
     * Colors are parsed once, when the class loads. A malformed hex string here makes
     * Color.parseColor throw during class initialisation.
     */
    private static final Tone ACTIVE = new Tone("#F3FBF7", "#A7E3C8", "#DDF5EA", "#0B7A52");
    private static final Tone DONE = new Tone("#F4F6FB", "#C9D2E3", "#E3E8F2", "#334E7A");
    private static final Tone PLANNING = new Tone("#FFFAF0", "#F3D59B", "#FDEFD2", "#9A5B00");
    private static final Tone HOLD = new Tone("#FFF6F0", "#F7C4A2", "#FDE3D2", "#B4460F");
    private static final Tone CANCELLED = new Tone("#FFF4F5", "#F4B6BF", "#FCE1E5", "#B42335");

    private static final Tone ACTIVE_DARK = new Tone("#12251F", "#1F5C45", "#0F3A2C", "#6EE7B7");
    private static final Tone DONE_DARK = new Tone("#161E36", "#34406A", "#1F2A4A", "#AFC2E8");
    private static final Tone PLANNING_DARK = new Tone("#241E12", "#6B5220", "#3A2E12", "#F4C35A");
    private static final Tone HOLD_DARK = new Tone("#271A12", "#7A4222", "#3F2414", "#FDBA8C");
    private static final Tone CANCELLED_DARK = new Tone("#27151A", "#7A2A38", "#3D1A20", "#FCA5A5");

    /** Pill colors for a raw status, for the current (light or dark) theme. */
    @NonNull
    public static Tone tone(@Nullable Context ctx, @Nullable String raw) {
        // A null context always gets the light palette.
        boolean dark = ctx != null && ThemeMode.isNight(ctx);
        switch (kind(raw)) {
            case 0:  return dark ? ACTIVE_DARK : ACTIVE;
            case 1:  return dark ? DONE_DARK : DONE;
            case 3:  return dark ? HOLD_DARK : HOLD;
            case 4:  return dark ? CANCELLED_DARK : CANCELLED;
            default: return dark ? PLANNING_DARK : PLANNING;
        }
    }
}
