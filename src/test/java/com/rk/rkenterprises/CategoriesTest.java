/*
 * Robolectric tests of the category list and category detail screens against the harness store.
 * Each test makes projects, expense heads and transactions through the helpers, opens a screen,
 * waits for its summary to fill and compares rows as plain text. They cover which entries count as
 * spend, the spend order of used categories, the folded group of unused ones, search, printing and
 * opening a detail. They also cover the add, edit and delete forms and a viewer's limits on screen
 * and on the server. The detail screen's totals, entry count and supplier count are checked with
 * and without a selected project.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.util.IconCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends StubHarness {
    /**
     * Rows and titles are prefixed with the catalog's emoji for the construction icon plus a
     * space, so expected texts are built from the catalog instead of spelling the emoji out.
     */
    private static final String E = IconCatalog.emojiFor("construction") + " ";

    private CategoriesActivity openLoaded() {
        CategoriesActivity a = start(CategoriesActivity.class, null);
        // The count text stays empty until the first load returns, so its filling is the signal to
        // start asserting.
        waitUntil("categories", () -> !text(a, R.id.tv_total_categories_count).isEmpty());
        return a;
    }

    /** The text of each row, top to bottom. */
    private static String rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rv_categories);
        StringBuilder b = new StringBuilder();
        // Line breaks inside a row become spaces, so each row is one line of the result, and every
        // row, the last included, ends with a newline.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) b.append(text(row(rv, i)).replace('\n', ' ').trim()).append('\n');
        return b.toString();
    }

    private static View rowNamed(Activity a, String name) {
        RecyclerView rv = a.findViewById(R.id.rv_categories);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            TextView tv = row(rv, i).findViewById(R.id.tv_category_name);
            // Going up two parents from the name view reaches the row itself. The tests click and
            // long-press the returned view, so it has to be the row rather than the text view.
            if (tv != null && tv.getText().toString().startsWith(name)) return (View) tv.getParent().getParent();
        }
        throw new AssertionError("no row " + name);
    }

    private static String summary(Activity a) {
        return text(a, R.id.tv_total_categories_count) + " | " + text(a, R.id.tv_total_categories_spent);
    }

    private static void search(Activity a, String s) {
        ((EditText) a.findViewById(R.id.et_category_search)).setText(s);
    }

    @Test
    public void listsSpendUsedFirstUnusedFoldedSearchPrintAndOpen() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        int other = project("Canal View", "Contracted", "active", 1_000_000);
        int cement = head("Cement"), steel = head("Steel");
        head("Paint");
        tx(site, "Debit", 1000, "2024-04-01", cement);
        tx(site, "Debit", 2000, "2024-04-02", cement);
        tx(site, "Debit", 5000, "2024-04-03", steel);
        tx(other, "Debit", 700, "2024-04-04", head("Bricks"));
        tx(site, "Credit", 9999, "2024-04-05", null);
        tx(site, "Debit", 100, "2024-04-06", cement).addProperty("status", "pending");
        CategoriesActivity a = openLoaded();
        // Only settled Debit entries count: 1000 + 2000 + 5000 + 700 = 8,700. The Credit and the
        // pending Debit of 100 are left out, and Paint has no entries, so it is the one unused
        // category.
        assertEquals("3 in use · 1 unused | PKR 8,700", summary(a));
        // Used categories are sorted by spend, largest first: Steel 5,000, Cement 3,000, Bricks
        // 700. The pending entry does not raise Cement's count above 2.
        assertEquals(E + "Steel 1 entry PKR 5,000\n" + E + "Cement 2 entries PKR 3,000\n" + E + "Bricks 1 entry PKR 700\n"
                + "▸  Unused categories (1) — tap to show\n", rows(a));
        // Row 3 is the folded header for unused categories; tapping it unfolds Paint beneath it.
        row(a.findViewById(R.id.rv_categories), 3).performClick();
        assertTrue(rows(a).endsWith("▾  Unused categories (1)\n" + E + "Paint Not used yet PKR 0\n"));

        // The search matches anywhere in the name and ignores case, so "EME" finds Cement.
        search(a, "EME");
        assertEquals(E + "Cement 2 entries PKR 3,000\n", rows(a));
        search(a, "zzz");
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_categories_empty).getVisibility());
        // Menu item 1 prints. The print still lists the used categories although the search
        // matches none, and it leaves out the unused Paint.
        shadowOf(a).clickMenuItem(1);
        assertTrue(lastPrint().contains("Steel") && lastPrint().contains("Bricks") && !lastPrint().contains("Paint"));

        search(a, "");
        rowNamed(a, "Cement").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CategoryDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen receives the category through the extra_category_id extra.
        assertEquals(cement, next.getIntExtra("extra_category_id", 0));

        prefs.saveSelectedProject(site, "Gulberg House");
        CategoriesActivity focused = openLoaded();
        assertEquals("Gulberg House", focused.getSupportActionBar().getSubtitle().toString());
        // With a project selected, Bricks, which was spent only on the other project, moves to
        // unused: 1000 + 2000 + 5000 = 8,000 across Cement and Steel.
        assertEquals("2 in use · 2 unused | PKR 8,000", summary(focused));
    }

    @Test
    public void addEditAndDeleteThroughTheForms() throws Exception {
        signInAdmin();
        int cement = head("Cement");
        JsonObject t = tx(project("Gulberg House", "Contracted", "active", 1_000_000), "Debit", 1000, "2024-04-01", cement);
        CategoriesActivity a = openLoaded();
        a.findViewById(R.id.fab_add_category).performClick();
        Dialog form = dialog();
        views(form, EditText.class).get(0).setText("Tiles");
        // The checkbox sets is_material, and spinner position 2 picks the third entry of
        // IconCatalog.ICONS; both are checked on the stored row.
        views(form, CheckBox.class).get(0).setChecked(true);
        views(form, Spinner.class).get(0).setSelection(2);
        ok(form);
        waitForToast("Category created");
        // Index 1, because the head made earlier sits at index 0.
        JsonObject tiles = server.store.table("expense_heads").get(1);
        assertEquals("Tiles", tiles.get("name").getAsString());
        assertTrue(tiles.get("is_material").getAsBoolean());
        assertEquals(IconCatalog.ICONS.get(2).name, tiles.get("icon").getAsString());

        a.findViewById(R.id.fab_add_category).performClick();
        // Lower-case "cement" is refused as a duplicate, so the name clash is found regardless of
        // case.
        views(dialog(), EditText.class).get(0).setText("cement");
        ok(dialog());
        waitForToast("A category with this name already exists.");

        // Unused, it is folded away until searched for.
        search(a, "til");
        // Tiles has no entries, so it sits in the folded group until the search matches it. The "·
        // stock" text follows the material flag set above.
        waitUntil("tiles listed", () -> rows(a).contains("Tiles  · stock"));
        rowNamed(a, "Tiles").performLongClick();
        EditText name = views(dialog(), EditText.class).get(0);
        assertEquals("Tiles", name.getText().toString());
        name.setText("Floor tiles");
        ok(dialog());
        waitForToast("Category updated successfully");
        // The test holds the stored JsonObject itself, so the rename shows in it directly.
        assertEquals("Floor tiles", tiles.get("name").getAsString());

        search(a, "");
        waitUntil("reloaded", () -> rows(a).contains("Cement"));
        rowNamed(a, "Cement").findViewById(R.id.btn_delete_category).performClick();
        ok(dialog());
        waitForToast("Category deleted successfully");
        assertEquals(1, server.store.table("expense_heads").size());
        // Deleting a category unlinks its transactions rather than deleting them, leaving the
        // entry with a null head id.
        assertTrue("its entry stays, unlinked", t.get("expense_head_id").isJsonNull());
        assertEquals(1, server.store.table("transactions").size());
    }

    @Test
    public void viewerCannotChangeCategoriesAndTheServerRefuses() throws Exception {
        tx(project("Gulberg House", "Contracted", "active", 1_000_000), "Debit", 300, "2024-04-01", head("Cement"));
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        CategoriesActivity a = openLoaded();
        assertEquals(View.GONE, a.findViewById(R.id.fab_add_category).getVisibility());
        assertEquals(View.GONE, rowNamed(a, "Cement").findViewById(R.id.btn_delete_category).getVisibility());
        // The server refuses a viewer on its own, independently of the hidden add button and
        // delete icon.
        assertEquals(403, api().createExpenseHead(new Models.CreateExpenseHeadRequest("Glass", "construction")).execute().code());
        assertEquals(403, api().deleteExpenseHead(1).execute().code());
        assertEquals(1, server.store.table("expense_heads").size());
    }

    @Test
    public void categoryDetailAddsUpEveryPageAndCountsSuppliers() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        int other = project("Canal View", "Contracted", "active", 1_000_000);
        int cement = head("Cement");
        // Twenty-three Cement debits of 100 to 2,300 sum to 100 × (23 × 24 / 2) = 27,600. Vendor 7
        // on entries 1 to 3 and vendor 8 on entry 5 make two distinct suppliers. Even entries go
        // to the selected site and odd ones to the other project.
        for (int i = 1; i <= 23; i++) {
            Integer vendor = i <= 3 ? Integer.valueOf(7) : i == 5 ? Integer.valueOf(8) : null;
            JsonObject t = tx(i % 2 == 0 ? site : other, "Debit", 100 * i, String.format("2024-05-%02d", i), cement);
            t.addProperty("vendor_id", vendor);
        }
        // Steel's vendor 9 and the Credit must not count toward Cement's suppliers or totals.
        tx(site, "Debit", 50, "2024-05-01", head("Steel")).addProperty("vendor_id", 9);
        tx(site, "Credit", 50, "2024-05-01", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailActivity.class)
                .putExtra("extra_category_id", cement).putExtra("extra_category_name", "Cement")
                .putExtra("extra_category_icon", "construction");
        CategoryDetailActivity a = start(CategoryDetailActivity.class, intent);
        // The count reaching 23 shows the screen kept every Cement entry, however the API pages
        // them.
        waitUntil("entries", () -> "23".equals(text(a, R.id.tv_cd_count)));
        assertEquals("PKR 27,600", text(a, R.id.tv_cd_spent));
        assertEquals("2", text(a, R.id.tv_cd_suppliers));
        assertEquals(E + " Cement", a.getSupportActionBar().getTitle().toString());
        assertEquals("All projects", a.getSupportActionBar().getSubtitle().toString());
        shadowOf(a).clickMenuItem(1);
        assertTrue(lastPrint().contains("Cement") && lastPrint().contains("Canal View"));

        prefs.saveSelectedProject(site, "Gulberg House");
        CategoryDetailActivity focused = start(CategoryDetailActivity.class, intent);
        // The even values from 2 to 22 give 11 entries on the site. Of the supplier entries only
        // entry 2, with vendor 7, falls there, hence one supplier.
        waitUntil("site entries", () -> "11".equals(text(focused, R.id.tv_cd_count)));
        assertEquals("1", text(focused, R.id.tv_cd_suppliers));
    }
}
