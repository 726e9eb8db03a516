/*
 * Requests a server-rendered voucher slip and, if the reply carries HTML, passes it to PrintPage
 * under a job name built from the voucher number. The call is queued asynchronously with Retrofit,
 * so print returns at once and every outcome is reported later through toasts or the print step.
 */
package com.rk.rkenterprises.util;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.ClientPaymentsActivity;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetch the server-rendered voucher slip (HTML) and hand it to the print pipeline.
 */
public final class Vouchers {
    private Vouchers() {}

    /**
     * type and id are passed to the server unchanged.
     */
    public static void print(Context ctx, String type, int id) {
        // Shown before the request so the user sees feedback while it runs.
        Toast.makeText(ctx, "Preparing the voucher…", Toast.LENGTH_SHORT).show();
        RetrofitClient.getApiService(new PreferencesManager(ctx))
                .voucher(type, id).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> r) {
                JsonObject b = r.body();
                // A non-2xx status, an empty body or a body without "html" all end here with the
                // server's error text or the fallback message.
                if (!r.isSuccessful() || b == null || !b.has("html")) {
                    Toast.makeText(ctx, ClientPaymentsActivity.errorMessage(r, "Could not open the voucher."),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // For a voucher number "V-12" the job name becomes "Voucher_V-12"; without a
                // "voucher" object it is "Voucher_Voucher".
                String number = b.has("voucher")
                        ? b.getAsJsonObject("voucher").get("number").getAsString() : "Voucher";
                PrintPage.print(ctx, "Voucher_" + number, b.get("html").getAsString());
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Toast.makeText(ctx, "Network error: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
