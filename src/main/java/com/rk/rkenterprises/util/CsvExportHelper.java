package com.rk.rkenterprises.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * CSV export: the response body is written to the cache dir and offered to
 * the user through the share sheet (FileProvider).
 */
public final class CsvExportHelper {

    private CsvExportHelper() {}

    /** Writes {@code body} to {@code <cacheDir>/<baseName>_<yyyyMMdd_HHmmss>.csv} and opens the share sheet. */
    public static void saveAndShareCsv(Context ctx, String baseName, ResponseBody body) {
        if (body == null) {
            Toast.makeText(ctx, "Nothing to export.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            byte[] bytes = body.string().getBytes(StandardCharsets.UTF_8);
            String safeBase = baseName == null || baseName.isEmpty() ? "export" : baseName;
            // Don't double-suffix if the caller already handed us "name.csv".
            String stem = safeBase.toLowerCase(Locale.US).endsWith(".csv")
                    ? safeBase.substring(0, safeBase.length() - 4) : safeBase;
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File out = new File(ctx.getCacheDir(), stem + "_" + stamp + ".csv");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }

            Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", out);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/csv")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(Intent.createChooser(send, "Share CSV via"));
        } catch (IOException e) {
            Toast.makeText(ctx, "Could not save the CSV file.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enqueues a CSV export call; on success saves + shares the file, on
     * failure toasts the error. {@code onDone} runs when the call finishes
     * (success or failure).
     */
    public static void exportCsv(Call<ResponseBody> call, Context ctx, String baseName, Runnable onDone) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) {
                if (r.isSuccessful() && r.body() != null) {
                    saveAndShareCsv(ctx, baseName, r.body());
                } else {
                    Toast.makeText(ctx, "Export failed (HTTP " + r.code() + ").",
                            Toast.LENGTH_SHORT).show();
                }
                if (onDone != null) onDone.run();
            }

            @Override
            public void onFailure(Call<ResponseBody> c, Throwable t) {
                Toast.makeText(ctx, "Export failed: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
                if (onDone != null) onDone.run();
            }
        });
    }
}
