package com.rk.rkenterprises.data;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the ApiService for the configured server. The session token is read from prefs on
 * every request, so a sign-in or logout takes effect without rebuilding the client.
 */
public final class RetrofitClient {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private RetrofitClient() {}

    public static ApiService getApiService(PreferencesManager prefs) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder b = chain.request().newBuilder().header("Accept", "application/json");
                    String token = prefs.getToken();
                    if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
                    return chain.proceed(b.build());
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(prefs.getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // The screens touch views in their callbacks, so they run on the main thread.
                .callbackExecutor(MAIN::post)
                .build()
                .create(ApiService.class);
    }
}
