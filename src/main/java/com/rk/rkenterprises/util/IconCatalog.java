package com.rk.rkenterprises.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared, curated icon picker for the whole app.
 *
 * Each entry pairs a Material icon name (e.g. "construction") with a short,
 * human-readable label and an emoji, so users choose by meaning rather than
 * by glyph name. The emoji can stand in for the icon where Material glyphs
 * aren't available (see {@link #emojiFor}).
 */
public final class IconCatalog {

    /**
     * Immutable catalog entry. The constructor is package-private, so entries come only from this
     * catalog.
     */
    public static final class Icon {
        /** Material icon name. */
        public final String name;
        /** Human-readable label shown in the dropdown. */
        public final String label;
        /** Best-effort emoji approximating the Material glyph. */
        public final String emoji;

        Icon(String name, String label, String emoji) {
            this.name = name;
            this.label = label;
            this.emoji = emoji;
        }

        @Override
        public String toString() {
            // Dropdowns that render the object as text show this string, emoji first and then the
            // label.
            return emoji + "   " + label;
        }
    }

    /**
     * Order matters. indexOf returns positions in this list and falls back to 0, so the first
     * entry acts as the default. Emoji are not unique ("foundation" and "grain" share one), so
     * never map an emoji back to a name.
     */
    public static final List<Icon> ICONS = new ArrayList<>();

    static {
        add("construction", "Construction / Machinery", "🏗️");
        add("domain", "Bricks / Building", "🧱");
        add("view_in_ar", "Cement / Cube", "🧊");
        add("foundation", "Concrete / Foundation", "🪨");
        add("roofing", "Roofing", "🏠");
        add("terrain", "Sand / Soil", "⛰️");
        add("grain", "Crush / Aggregate", "🪨");
        add("hardware", "Steel / Rods", "🔩");
        add("grid_view", "Tiles / Flooring", "🔲");
        add("format_paint", "Paint / Finishing", "🎨");
        add("carpenter", "Woodwork / Doors", "🪚");
        add("window", "Glass / Windows", "🪟");
        add("build", "Tools / Hardware", "🔧");
        add("plumbing", "Plumbing / Pipes", "🚰");
        add("electrical_services", "Electrical / Wiring", "🔌");
        add("engineering", "Labour / Engineer", "👷");
        add("park", "Landscaping", "🌳");
        add("local_shipping", "Transport / Truck", "🚚");
        add("local_gas_station", "Fuel / Gas", "⛽");
        add("water_drop", "Water / Utilities", "💧");
        add("bolt", "Power / Electric", "⚡");
        add("account_balance", "Bank / Profit", "🏦");
        add("draw", "Drawings / Architecture", "✏️");
        add("architecture", "Map / Design", "📐");
        add("home", "House / Residence", "🏡");
        add("storefront", "Shop Rent", "🏪");
        add("health_and_safety", "Safety / Helmet", "⛑️");
        add("badge", "Permits / Registration", "🪪");
        add("folder", "Folder / General", "📁");
        add("category", "Category", "🏷️");
        add("inventory_2", "Inventory / Box", "📦");
        add("more_horiz", "Other / Misc", "⋯");
    }

    private static void add(String name, String label, String emoji) {
        ICONS.add(new Icon(name, label, emoji));
    }

    private IconCatalog() {
    }

    /** Index of the icon matching {@code str}, or 0 (the first) if it's a custom/unknown legacy value. */
    public static int indexOf(String str) {
        for (int i = 0; i < ICONS.size(); i++) {
            if (ICONS.get(i).name.equals(str)) return i;
        }
        // Unknown, custom and null names all land on the first entry, so a picker never receives
        // -1.
        return 0;
    }

    /** Best-effort emoji for a stored icon name, or {@code null} if unknown. */
    public static String emojiFor(String iconName) {
        // Null gives null, the same as any unknown name.
        if (iconName == null) return null;
        for (Icon icon : ICONS) {
            if (icon.name.equals(iconName)) return icon.emoji;
        }
        return null;
    }
}
