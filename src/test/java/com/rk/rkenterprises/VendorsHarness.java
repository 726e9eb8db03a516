package com.rk.rkenterprises;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.util.List;

import stubserver.Store;

/** Records and list helpers shared by the vendors, inventory and workforce tests. */
public abstract class VendorsHarness extends StubHarness {

    protected JsonObject vendor(String name, String category, double opening) {
        return insert("vendors", "name", name, "category", category, "phone", "0300111222", "contact_person", "Aslam",
                "opening_balance", opening);
    }

    protected void bill(JsonObject vendor, int projectId, double amount) {
        insert("vendor_bills", "vendor_id", id(vendor), "project_id", projectId, "amount", amount, "date", "2026-01-05");
    }

    /** A user who may log material and labour but not manage debits (UsersActivity cannot send these flags). */
    protected void signInStoreKeeper() throws Exception {
        JsonObject u = insert("users", "name", "Store Keeper", "email", "store@rk.test", "password", "store12345",
                "role", "manager", "status", "active", "allowed_projects", new int[0]);
        for (String p : new String[]{"dashboard_view", "projects_view", "debit_view", "inventory_manage", "workforce_manage"}) {
            u.addProperty("perm_" + p, true);
        }
        signIn("store@rk.test", "store12345");
    }

    protected List<JsonObject> debitsFor(String relatedType) {
        return server.store.where("transactions", t -> relatedType.equals(Store.str(t, "related_type")));
    }

    /** A screen's list once it holds this many rows. */
    protected static RecyclerView list(Activity a, int id, int rows) {
        RecyclerView rv = a.findViewById(id);
        waitUntil(rows + " rows", () -> count(rv) == rows);
        return rv;
    }

    protected static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Waits until a screen has the projects its payment and bill forms pick from. */
    protected static void waitForProjects(Object screen) {
        waitUntil("projects loaded", () -> !((List<?>) field(screen, screen.getClass(), "projectsList")).isEmpty());
    }
}
