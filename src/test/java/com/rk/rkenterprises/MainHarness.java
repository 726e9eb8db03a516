package com.rk.rkenterprises;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity for the signed-in user and puts records into the stub's store. */
public abstract class MainHarness extends StubHarness {
    protected ActivityController<MainActivity> controller;

    /** Opens the shell with the quiet update check already done, so no update dialog pops up. */
    protected MainActivity openMain() {
        RuntimeEnvironment.getApplication().getSharedPreferences("rk_updater", Context.MODE_PRIVATE)
                .edit().putLong("last_check", System.currentTimeMillis()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    protected int project(String name, String status, double budget) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("project_type", "Internal Asset");
        p.addProperty("status", status);
        p.addProperty("total_budget", budget);
        return server.store.insert("projects", p).get("id").getAsInt();
    }

    protected int head(String name) {
        JsonObject h = new JsonObject();
        h.addProperty("name", name);
        return server.store.insert("expense_heads", h).get("id").getAsInt();
    }

    protected void tx(int projectId, String type, double amount, String date, Integer headId, String status) {
        JsonObject t = new JsonObject();
        t.addProperty("project_id", projectId);
        t.addProperty("type", type);
        t.addProperty("amount", amount);
        t.addProperty("date", date);
        t.addProperty("expense_head_id", headId);
        t.addProperty("description", type + " " + amount);
        t.addProperty("status", status);
        server.store.insert("transactions", t);
    }

    /** Adds an active user with these permission flags and the given allowed projects. */
    protected void user(String email, String role, int[] allowed, String... perms) {
        JsonObject u = new JsonObject();
        u.addProperty("name", "Test " + role);
        u.addProperty("email", email);
        u.addProperty("password", "secret123");
        u.addProperty("role", role);
        u.addProperty("status", "active");
        JsonArray a = new JsonArray();
        for (int id : allowed) a.add(id);
        u.add("allowed_projects", a);
        for (String p : perms) u.addProperty("perm_" + p, true);
        server.store.insert("users", u);
    }
}
