/*
 * Persists the signed-in session in one private SharedPreferences file and answers access
 * questions from it. Login data comes in through saveProfile or saveUser; saveProfile also writes
 * the basic user fields and permission map, then the full profile as JSON. Every access check
 * (canView, canManage, hasPermission, isAdmin, getAllowedProjectIds) first reads the stored
 * profile through getProfile, which keeps the last parsed object in memory and reparses only when
 * the stored JSON text changes. When no profile is stored, checks fall back to the separately
 * stored permission map and then to fixed per-role rules. clearSession removes the session keys
 * but leaves company branding and cached data.
 */
package com.rk.rkenterprises.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rk.rkenterprises.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreferencesManager {
    /**
     * Every key below lives in this one file, opened with MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "rk_enterprises_prefs";
    /**
     * Keeps cache entries apart from the fixed keys: cache key "projects" is stored as
     * "cache_projects".
     */
    private static final String PREF_CACHE_PREFIX = "cache_";
    private static final String KEY_TOKEN = "api_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_ROLE = "user_role";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_SELECTED_PROJECT_ID = "selected_project_id";
    private static final String KEY_SELECTED_PROJECT_NAME = "selected_project_name";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_PERMISSIONS = "user_permissions";
    private static final String KEY_PROFILE = "user_profile";

    private final SharedPreferences prefs;
    private final String serverUrl;
    /**
     * cachedProfile is always the object parsed from cachedProfileJson; getProfile compares the
     * stored string against cachedProfileJson to decide whether to parse again.
     */
    private String cachedProfileJson;
    private Models.UserDto cachedProfile;

    public PreferencesManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Read once from the string resource, so getBaseUrl returns the same value for the life of
        // this instance.
        this.serverUrl = context.getString(R.string.server_url);
        // Remove any previously stored base URL; the server URL comes from resources
        if (prefs.contains(KEY_BASE_URL)) prefs.edit().remove(KEY_BASE_URL).apply();
    }

    public String getBaseUrl() {
        return serverUrl; // not user-overridable
    }

    public void saveToken(String token) {
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    // ── Full server-authoritative profile ───────────────────────────
    public void saveProfile(Models.UserDto p) {
        if (p == null) return;
        // also store the basic user fields and the permissions map
        saveUser(p.id, p.name, p.email, p.role, p.permissions);
        // Runs after saveUser, so the basic fields and permission map are queued before the full
        // profile; each apply updates the in-memory preferences at once and writes to disk in the
        // background.
        prefs.edit().putString(KEY_PROFILE, new Gson().toJson(p)).apply();
    }

    public Models.UserDto getProfile() {
        String json = prefs.getString(KEY_PROFILE, null);
        if (json == null) return null;
        // String equality, not identity, decides: an unchanged stored value reuses cachedProfile,
        // so repeated access checks parse the JSON only once.
        if (!json.equals(cachedProfileJson)) {
            // cachedProfileJson is updated only after parsing succeeds; on failure null is
            // returned and the next call parses again.
            try { cachedProfile = new Gson().fromJson(json, Models.UserDto.class); cachedProfileJson = json; }
            catch (Exception e) { return null; }
        }
        return cachedProfile;
    }

    /** VIEW access: server-resolved profile when present, legacy heuristic
     *  otherwise. */
    public boolean canView(String module) {
        // A module present in the profile's modules map decides the answer even when its flag is
        // false; only a missing entry or missing profile reaches the legacy rules.
        Models.ModuleAccess a = moduleAccess(module);
        if (a != null) return a.view;
        return legacyModule(module, false);
    }

    /** MANAGE access: resolved profile when present, legacy fallback otherwise. */
    public boolean canManage(String module) {
        Models.ModuleAccess a = moduleAccess(module);
        if (a != null) return a.manage;
        return legacyModule(module, true);
    }

    private Models.ModuleAccess moduleAccess(String module) {
        Models.UserDto p = getProfile();
        // Null when there is no profile, no modules map, or no entry for this module.
        return (p != null && p.modules != null) ? p.modules.get(module) : null;
    }

    /** Old role/permission heuristic — used only when the module has no
     *  resolved access in the stored profile. */
    private boolean legacyModule(String module, boolean manage) {
        // Each case maps a module to permission names checked through hasPermission, which grants
        // any name to admins; companies and vendors additionally need an empty allowed-project
        // list.
        switch (module) {
            case "dashboard":  return hasPermission(manage ? "dashboard_customize" : "dashboard_view");
            case "projects":   return hasPermission(manage ? "projects_manage" : "projects_view");
            // Managing categories is tied to debit_manage, not to a categories permission.
            case "categories": return hasPermission(manage ? "debit_manage" : "categories_view");
            // Project-restricted users don't get the company list
            case "companies":
                return hasPermission(manage ? "projects_manage" : "projects_view")
                        && getAllowedProjectIds().isEmpty();
            case "investors":  return hasPermission(manage ? "investors_manage" : "investors_view");
            case "debit":      return hasPermission(manage ? "debit_manage" : "debit_view");
            case "credit":     return hasPermission(manage ? "credit_manage" : "credit_view");
            case "vendors":
                // Vendors follow debit access and are hidden from project-restricted users
                return hasPermission(manage ? "debit_manage" : "debit_view")
                        && getAllowedProjectIds().isEmpty();
            case "inventory":
                // Either of two names suffices, e.g. a user holding only debit_view can view
                // inventory but not manage it.
                return manage
                        ? (hasPermission("inventory_manage") || hasPermission("debit_manage"))
                        : (hasPermission("debit_view") || hasPermission("inventory_manage"));
            case "workforce":
                return manage
                        ? (hasPermission("workforce_manage") || hasPermission("debit_manage"))
                        : (hasPermission("debit_view") || hasPermission("workforce_manage"));
            // Modules with no case, such as users, activity_logs or settings, are open only to
            // admins.
            default: return isAdmin();
        }
    }

    /** Stores the company branding. */
    public void saveCompany(Models.CompanyInfo c) {
        if (c == null) return;
        // These branding keys are not in clearSession's removal list, so they survive a logout.
        prefs.edit().putString("company_name", c.name)
                .putString("company_logo_url", c.logoUrl).apply();
    }

    public String getCompanyName() {
        String s = prefs.getString("company_name", null);
        // A missing or empty stored name falls back to a fixed default.
        return (s == null || s.isEmpty()) ? "R & K Enterprises" : s;
    }

    public String getCompanyLogoUrl() {
        return prefs.getString("company_logo_url", null);
    }

    /** Funds visibility — profile value when present.
     *  Legacy fallback derives from dashboard/debit/credit view access. */
    public boolean canSeeFunds() {
        Models.UserDto p = getProfile();
        // A profile's flag is used as is, even when false; only without a profile do the three
        // view checks decide.
        if (p != null) return p.canSeeFunds;
        return canViewDashboard() || canViewDebit() || canViewCredit();
    }

    /** Locked project for restricted users (null = unrestricted or no profile). */
    public Integer getLockedProjectId() {
        Models.UserDto p = getProfile();
        // Null when there is no profile or the profile has no locked project.
        return p != null ? p.lockedProjectId : null;
    }

    public void saveUser(int id, String name, String email, String role) {
        // Passing null permissions leaves any previously stored permission map in place.
        saveUser(id, name, email, role, null);
    }

    public void saveUser(int id, String name, String email, String role, Map<String, Object> permissions) {
        SharedPreferences.Editor editor = prefs.edit()
                .putInt(KEY_USER_ID, id)
                .putString(KEY_USER_NAME, name)
                .putString(KEY_USER_EMAIL, email)
                .putString(KEY_USER_ROLE, role);
        if (permissions != null) {
            editor.putString(KEY_PERMISSIONS, new Gson().toJson(permissions));
        }
        editor.apply();
    }

    public boolean isAdmin() {
        Models.UserDto p = getProfile();
        // Once a profile exists its isAdmin flag wins, so the stored role string is ignored.
        if (p != null) return p.isAdmin;
        return "admin".equalsIgnoreCase(getUserRole());
    }

    /** Permission check.
     *  Resolved profile first; cached permissions map second; role fallback last. */
    public boolean hasPermission(String permission) {
        // Admins pass every permission name, including unknown ones.
        if (isAdmin()) return true;
        // 1) Server-resolved effective permissions
        Models.UserDto p = getProfile();
        // containsKey then get: a key mapped to null yields false instead of falling through,
        // while a missing key moves on to the next source.
        if (p != null && p.effectivePermissions != null && p.effectivePermissions.containsKey(permission)) {
            Boolean b = p.effectivePermissions.get(permission);
            return b != null && b;
        }
        // 2) Legacy cached permissions map
        JsonObject permissions = getPermissionsObject();
        if (permissions != null && permissions.has(permission)) {
            // Non-primitive values, such as the allowed_projects array, skip to the role fallback.
            if (permissions.get(permission).isJsonPrimitive()) {
                return permissions.get(permission).getAsBoolean();
            }
        }
        // 3) Offline hardcoded fallback
        String role = getUserRole();
        // Offline, only managers get projects_manage.
        if ("projects_manage".equals(permission)) {
            return "manager".equalsIgnoreCase(role);
        }
        // Investor access only for unrestricted managers and accountants
        if ("investors_view".equals(permission) || "investors_manage".equals(permission)) {
            // For example, an accountant whose stored allowed_projects is [3] gets false for
            // investors_view.
            return ("manager".equalsIgnoreCase(role) || "accountant".equalsIgnoreCase(role))
                    && getAllowedProjectIds().isEmpty();
        }
        return roleFallbackAllows(role, permission);
    }

    /**
     * Roles are matched ignoring case; any other role, including a missing one, is denied every
     * permission.
     */
    private boolean roleFallbackAllows(String role, String permission) {
        if ("manager".equalsIgnoreCase(role)) {
            return permission.equals("dashboard_view") || permission.equals("projects_view")
                    || permission.equals("debit_view") || permission.equals("debit_manage")
                    || permission.equals("categories_view");
        } else if ("accountant".equalsIgnoreCase(role)) {
            // Accountants get the manager set plus credit_view and credit_manage.
            return permission.equals("dashboard_view") || permission.equals("projects_view")
                    || permission.equals("debit_view") || permission.equals("debit_manage")
                    || permission.equals("credit_view") || permission.equals("credit_manage")
                    || permission.equals("categories_view");
        } else if ("viewer".equalsIgnoreCase(role)) {
            return permission.equals("dashboard_view") || permission.equals("projects_view")
                    || permission.equals("debit_view") || permission.equals("credit_view")
                    || permission.equals("categories_view");
        }
        return false;
    }

    /**
     * Parses the stored map on every call; returns null when the key is missing, the text cannot
     * be parsed or it is not a JSON object.
     */
    private JsonObject getPermissionsObject() {
        String json = prefs.getString(KEY_PERMISSIONS, null);
        if (json == null) return null;
        try {
            JsonElement el = new JsonParser().parse(json);
            if (el != null && el.isJsonObject()) return el.getAsJsonObject();
        } catch (Exception ignored) {}
        return null;
    }

    /** Returns the list of allowed project IDs. Empty = no restriction. */
    public List<Integer> getAllowedProjectIds() {
        Models.UserDto p = getProfile();
        // Returns a new list, so callers can change it without touching the profile's list.
        if (p != null && p.allowedProjects != null) return new ArrayList<>(p.allowedProjects);
        List<Integer> ids = new ArrayList<>();
        JsonObject permissions = getPermissionsObject();
        if (permissions == null) return ids;
        // Without a profile, the allowed_projects array inside the legacy permission map is used.
        if (permissions.has("allowed_projects") && permissions.get("allowed_projects").isJsonArray()) {
            try {
                for (JsonElement el : permissions.getAsJsonArray("allowed_projects")) {
                    // A non-numeric element throws and ends the loop; ids collected before it are
                    // kept.
                    ids.add(el.getAsInt());
                }
            } catch (Exception ignored) {}
        }
        return ids;
    }

    /** Returns true if this user is allowed to access the given project ID.
     *  Restricted users: only projects in the allowed set are accessible. */
    public boolean canAccessProject(int projectId) {
        // Admins skip the allowed-project check entirely.
        if (isAdmin()) return true;
        List<Integer> allowed = getAllowedProjectIds();
        // Empty allowed set = not restricted
        if (allowed.isEmpty()) return true;
        // projectId is boxed to Integer, so contains compares by value.
        return allowed.contains(projectId);
    }

    public boolean canViewDashboard() { return canView("dashboard"); }

    public boolean canViewProjects() { return canView("projects"); }

    public boolean canManageProjects() { return canManage("projects"); }

    public boolean canViewCategories() { return canView("categories"); }

    public boolean canViewInvestors() { return canView("investors"); }

    public boolean canManageInvestors() { return canManage("investors"); }

    public boolean canManageDebit() { return canManage("debit"); }

    public boolean canManageCredit() { return canManage("credit"); }

    public boolean canViewDebit() { return canView("debit"); }

    public boolean canViewCredit() { return canView("credit"); }

    public boolean canViewVendors() { return canView("vendors"); }

    public boolean canManageVendors() { return canManage("vendors"); }

    public boolean canViewInventory() { return canView("inventory"); }
    public boolean canManageInventory() { return canManage("inventory"); }

    public boolean canViewWorkforce() { return canView("workforce"); }
    public boolean canManageWorkforce() { return canManage("workforce"); }

    public boolean canViewCompanies() { return canView("companies"); }

    /**
     * Users has no legacy case, so without a profile entry only admins can view it.
     */
    public boolean canViewUsers() { return canView("users"); }

    // ── Module gates ────────────
    public boolean canViewActivityLogs() { return canView("activity_logs"); }
    public boolean canViewSettings() { return canView("settings"); }

    /** Ledger view = viewing either side (debit or credit). */
    public boolean canViewLedger() { return canViewDebit() || canViewCredit(); }

    public void saveCachedData(String key, String data) {
        // Cached entries are not removed by clearSession and stay after logout.
        prefs.edit().putString(PREF_CACHE_PREFIX + key, data).apply();
    }

    public String getCachedData(String key) {
        return prefs.getString(PREF_CACHE_PREFIX + key, null);
    }

    public String getUserName() {
        // Missing fields read as empty strings, not null.
        return prefs.getString(KEY_USER_NAME, "");
    }

    public String getUserRole() {
        return prefs.getString(KEY_USER_ROLE, "");
    }

    public String getUserEmail() {
        return prefs.getString(KEY_USER_EMAIL, "");
    }

    public int getUserId() {
        // 0 when no user id is stored.
        return prefs.getInt(KEY_USER_ID, 0);
    }

    public void saveSelectedProject(int projectId, String projectName) {
        prefs.edit()
                .putInt(KEY_SELECTED_PROJECT_ID, projectId)
                .putString(KEY_SELECTED_PROJECT_NAME, projectName)
                .apply();
    }

    public int getSelectedProjectId() {
        // -1 means no project is selected; the name then defaults to "All Projects".
        return prefs.getInt(KEY_SELECTED_PROJECT_ID, -1);
    }

    public String getSelectedProjectName() {
        return prefs.getString(KEY_SELECTED_PROJECT_NAME, "All Projects");
    }

    public void clearSelectedProject() {
        prefs.edit()
                .remove(KEY_SELECTED_PROJECT_ID)
                .remove(KEY_SELECTED_PROJECT_NAME)
                .apply();
    }

    public void clearSession() {
        // Removes every session key, including the selected project, in one edit.
        prefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_USER_NAME)
                .remove(KEY_USER_EMAIL)
                .remove(KEY_USER_ROLE)
                .remove(KEY_PERMISSIONS)
                .remove(KEY_PROFILE)
                .remove(KEY_SELECTED_PROJECT_ID)
                .remove(KEY_SELECTED_PROJECT_NAME)
                .apply();
    }
}
