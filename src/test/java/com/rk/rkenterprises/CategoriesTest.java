package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends MoneyHarness {

    private CategoriesActivity openLoaded() {
        CategoriesActivity a = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        waitUntil("categories", () -> !((TextView) a.findViewById(R.id.tv_total_categories_count)).getText().toString().isEmpty());
        idleFor(50);
        return a;
    }

    /** Row i as the adapter binds it, whether or not it is on screen. */
    @SuppressWarnings("unchecked")
    private static View row(Activity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rv_categories);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
        ad.bindViewHolder(h, i);
        return h.itemView;
    }

    /** The text of each row as shown, top to bottom. */
    private static String rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rv_categories);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            b.append(text(row(a, i)).replace('\n', ' ').trim()).append('\n');
        }
        return b.toString();
    }

    private static View rowNamed(Activity a, String name) {
        RecyclerView rv = a.findViewById(R.id.rv_categories);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = row(a, i);
            TextView tv = v.findViewById(R.id.tv_category_name);
            if (tv != null && tv.getText().toString().startsWith(name)) return v;
        }
        throw new AssertionError("no row " + name);
    }

    private static String summary(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_total_categories_count)).getText() + " | "
                + ((TextView) a.findViewById(R.id.tv_total_categories_spent)).getText();
    }

    private void seed(int site, int other) {
        int cement = head("Cement"), steel = head("Steel");
        head("Paint");
        int bricks = head("Bricks");
        tx(site, "Debit", 1000, "2024-04-01", cement, null);
        tx(site, "Debit", 2000, "2024-04-02", cement, null);
        tx(site, "Debit", 5000, "2024-04-03", steel, null);
        tx(other, "Debit", 700, "2024-04-04", bricks, null);
        tx(site, "Credit", 9999, "2024-04-05", null, null);
        tx(site, "Debit", 100, "2024-04-06", cement, null).addProperty("status", "pending");
    }

    @Test
    public void listsSpendUsedFirstUnusedFoldedSearchPrintAndOpen() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "active"), other = project("Canal View", "active");
        seed(site, other);
        CategoriesActivity a = openLoaded();
        assertEquals("3 in use · 1 unused | PKR 8,700", summary(a));
        String e = IconCatalog.emojiFor("construction") + " ";
        assertEquals(e + "Steel 1 entry PKR 5,000\n" + e + "Cement 2 entries PKR 3,000\n" + e + "Bricks 1 entry PKR 700\n"
                + "▸  Unused categories (1) — tap to show\n", rows(a));

        row(a, 3).performClick();
        idleFor(50);
        assertTrue(rows(a).endsWith("▾  Unused categories (1)\n" + e + "Paint Not used yet PKR 0\n"));

        ((EditText) a.findViewById(R.id.et_category_search)).setText("EME");
        idleFor(50);
        assertEquals(e + "Cement 2 entries PKR 3,000\n", rows(a));
        ((EditText) a.findViewById(R.id.et_category_search)).setText("zzz");
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_categories_empty).getVisibility());

        shadowOf(a).clickMenuItem(1);
        assertTrue(lastPrint().contains("Steel") && lastPrint().contains("Bricks") && !lastPrint().contains("Paint"));

        ((EditText) a.findViewById(R.id.et_category_search)).setText("");
        idleFor(50);
        rowNamed(a, "Cement").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CategoryDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Cement", next.getStringExtra("extra_category_name"));

        // With a project in focus the figures are that project's.
        prefs.saveSelectedProject(site, "Gulberg House");
        CategoriesActivity focused = openLoaded();
        assertEquals("Gulberg House", focused.getSupportActionBar().getSubtitle().toString());
        assertEquals("2 in use · 2 unused | PKR 8,000", summary(focused));
    }

    @Test
    public void addEditAndDeleteThroughTheForms() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "active");
        int cement = head("Cement");
        JsonObject t = tx(site, "Debit", 1000, "2024-04-01", cement, null);
        CategoriesActivity a = openLoaded();

        a.findViewById(R.id.fab_add_category).performClick();
        Dialog form = latestDialog();
        views(form.getWindow().getDecorView(), EditText.class).get(0).setText("Tiles");
        views(form.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        views(form.getWindow().getDecorView(), Spinner.class).get(0).setSelection(2);
        clickButton(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Category created");
        JsonObject tiles = server.store.table("expense_heads").get(1);
        assertEquals("Tiles", tiles.get("name").getAsString());
        assertTrue(tiles.get("is_material").getAsBoolean());
        assertEquals(IconCatalog.ICONS.get(2).name, tiles.get("icon").getAsString());
        // Unused, it is folded away until searched for.
        ((EditText) a.findViewById(R.id.et_category_search)).setText("til");
        waitUntil("tiles listed", () -> rows(a).contains("Tiles  · stock"));

        a.findViewById(R.id.fab_add_category).performClick();
        form = latestDialog();
        views(form.getWindow().getDecorView(), EditText.class).get(0).setText("cement");
        clickButton(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("A category with this name already exists.");

        rowNamed(a, "Tiles").performLongClick();
        form = latestDialog();
        EditText name = views(form.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Tiles", name.getText().toString());
        name.setText("Floor tiles");
        clickButton(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Category updated successfully");
        assertEquals("Floor tiles", tiles.get("name").getAsString());

        waitUntil("renamed", () -> rows(a).contains("Floor tiles"));
        ((EditText) a.findViewById(R.id.et_category_search)).setText("");
        rowNamed(a, "Cement").findViewById(R.id.btn_delete_category).performClick();
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForToast("Category deleted successfully");
        assertEquals(1, server.store.table("expense_heads").size());
        assertTrue("its entry stays, unlinked", t.get("expense_head_id").isJsonNull());
        assertEquals(1, server.store.table("transactions").size());
    }

    @Test
    public void viewerCannotChangeCategoriesAndTheServerRefuses() throws Exception {
        tx(project("Gulberg House", "active"), "Debit", 300, "2024-04-01", head("Cement"), null);
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        CategoriesActivity a = openLoaded();
        assertEquals(View.GONE, a.findViewById(R.id.fab_add_category).getVisibility());
        assertTrue(rows(a).contains("Cement"));
        assertEquals(View.GONE, rowNamed(a, "Cement").findViewById(R.id.btn_delete_category).getVisibility());
        assertEquals(403, api().createExpenseHead(new Models.CreateExpenseHeadRequest("Glass", "construction")).execute().code());
        assertEquals(403, api().deleteExpenseHead(1).execute().code());
        assertEquals(1, server.store.table("expense_heads").size());
    }

    @Test
    public void categoryDetailAddsUpEveryPageAndCountsSuppliers() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "active"), other = project("Canal View", "active");
        int cement = head("Cement"), steel = head("Steel");
        for (int i = 1; i <= 23; i++) {
            Integer vendor = i <= 3 ? Integer.valueOf(7) : i == 5 ? Integer.valueOf(8) : null;
            tx(i % 2 == 0 ? site : other, "Debit", 100 * i, String.format("2024-05-%02d", i), cement, vendor);
        }
        tx(site, "Debit", 50, "2024-05-01", steel, 9);
        tx(site, "Credit", 50, "2024-05-01", null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailActivity.class)
                .putExtra("extra_category_id", cement).putExtra("extra_category_name", "Cement")
                .putExtra("extra_category_icon", "construction");
        CategoryDetailActivity a = Robolectric.buildActivity(CategoryDetailActivity.class, intent).setup().get();
        waitUntil("entries", () -> "23".equals(((TextView) a.findViewById(R.id.tv_cd_count)).getText().toString()));
        assertEquals("PKR 27,600", ((TextView) a.findViewById(R.id.tv_cd_spent)).getText().toString());
        assertEquals("2", ((TextView) a.findViewById(R.id.tv_cd_suppliers)).getText().toString());
        assertEquals(IconCatalog.emojiFor("construction") + "  Cement", a.getSupportActionBar().getTitle().toString());
        assertEquals("All projects", a.getSupportActionBar().getSubtitle().toString());
        shadowOf(a).clickMenuItem(1);
        assertTrue(lastPrint().contains("Cement") && lastPrint().contains("Canal View"));

        prefs.saveSelectedProject(site, "Gulberg House");
        CategoryDetailActivity focused = Robolectric.buildActivity(CategoryDetailActivity.class, intent).setup().get();
        waitUntil("site entries", () -> "11".equals(((TextView) focused.findViewById(R.id.tv_cd_count)).getText().toString()));
        assertEquals("1", ((TextView) focused.findViewById(R.id.tv_cd_suppliers)).getText().toString());
        assertNull(ShadowToast.getLatestToast());
    }
}
