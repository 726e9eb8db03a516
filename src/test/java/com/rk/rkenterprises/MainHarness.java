package com.rk.rkenterprises;

import com.google.gson.JsonObject;

/** The shell's tests: users with chosen rights, put into the stub's store. */
public abstract class MainHarness extends StubHarness {

    /** Adds an active user with these permission flags and the given allowed projects. */
    protected void user(String email, String role, int[] allowed, String... perms) {
        JsonObject u = insert("users", "name", "Test " + role, "email", email, "password", "secret123", "role", role,
                "status", "active", "allowed_projects", allowed);
        for (String p : perms) u.addProperty("perm_" + p, true);
    }
}
