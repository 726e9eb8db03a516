/*
 * Fetches the current user from the me() endpoint and stores the returned profile and company. On
 * a 401 reply it clears the session and sends the user to login. It compares a signature of access
 * fields taken before and after the request, so the listener learns whether access changed. The
 * request runs asynchronously, and replies that arrive while the activity is finishing are
 * dropped.
 */
package com.rk.rkenterprises.util;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.rk.rkenterprises.LoginActivity;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Refreshes the signed-in user's profile and access from /me. */
public final class AccessSync {

    private AccessSync() {}

    public interface Listener { void onAccessUpdated(boolean accessChanged); }

    public static void refresh(Activity activity, Listener listener) {
        PreferencesManager prefs = new PreferencesManager(activity);
        // With no token no request is made, and the listener is never called.
        if (prefs.getToken() == null || prefs.getToken().isEmpty()) return;
        // Taken from the stored profile before the request; a missing profile gives "", so any
        // returned user counts as a change.
        String before = signature(prefs.getProfile());
        // Kept so the 401 branch can tell whether the session was replaced while the request was
        // in flight.
        String sentToken = prefs.getToken();

        RetrofitClient.getApiService(prefs).me()
                .enqueue(new Callback<Models.MeResponse>() {
                    @Override public void onResponse(Call<Models.MeResponse> call, Response<Models.MeResponse> response) {
                        if (activity.isFinishing()) return;
                        if (response.code() == 401) {
                            // A stale probe must not log out a newer session.
                            if (sentToken.equals(prefs.getToken()) || prefs.getToken() == null) {
                                signOut(activity, prefs);
                            }
                            return;
                        }
                        // The company is stored from the same body without its own null check.
                        if (response.isSuccessful() && response.body() != null
                                && response.body().success && response.body().user != null) {
                            prefs.saveProfile(response.body().user);
                            prefs.saveCompany(response.body().company);
                            if (listener != null)
                                listener.onAccessUpdated(!before.equals(signature(response.body().user)));
                        }
                    }
                    @Override public void onFailure(Call<Models.MeResponse> call, Throwable t) {
                        // Network errors are ignored.
                    }
                });
    }

    /**
     * Clears the session before opening login, with flags that empty the task so back navigation
     * cannot return to signed-in screens.
     */
    public static void signOut(Activity activity, PreferencesManager prefs) {
        prefs.clearSession();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Only role, modules, allowed projects and the admin flag count; changes to other profile
     * fields do not mark access as changed. Gson serialises them in a fixed order, so equal values
     * give equal strings.
     */
    private static String signature(Models.UserDto user) {
        if (user == null) return "";
        return new Gson().toJson(new Object[]{user.role, user.modules,
                user.allowedProjects, user.isAdmin});
    }
}
