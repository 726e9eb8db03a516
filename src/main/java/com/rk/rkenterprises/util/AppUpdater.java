/*
 * Checks a server endpoint for a newer app build and offers it in a dialog. It downloads the APK
 * into the cache directory while hashing it, then launches the system installer through a
 * FileProvider URI. check enqueues the metadata request; its callback records the check time, then
 * on the UI thread compares version_code with the installed code and calls offer. offer's button
 * calls download, which on success calls install. State shared across calls lives in the
 * rk_updater preferences: the last check time read by checkQuietly, and the pending APK path that
 * install writes and resumePendingInstall consumes. Network callbacks reach the UI through ui,
 * which drops work once the activity is finishing.
 */
package com.rk.rkenterprises.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rk.rkenterprises.data.PreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * In-app updater over OkHttp. Calling {@link #checkQuietly(Activity)} on any
 * activity rate-limits the network call to once per {@link #QUIET_INTERVAL} and
 * stays silent on failure; a positive result shows a "Update available" dialog
 * that downloads the APK (progress + SHA-256 verification) and hands it to the
 * package installer via FileProvider.
 *
 * {@link #resumePendingInstall(Activity)} finishes an install that was blocked
 * on Android's "allow installs from this source" screen — call it from an
 * Activity's onResume.
 */
public final class AppUpdater {

    /**
     * Preference file name shared by the throttle timestamp and the pending-install path.
     */
    private static final String PREFS = "rk_updater";
    private static final String KEY_LAST_CHECK = "last_check";
    private static final String KEY_PENDING = "pending_apk";
    /**
     * Six hours, which is 21,600,000 ms.
     */
    private static final long QUIET_INTERVAL = TimeUnit.HOURS.toMillis(6);

    private AppUpdater() {}

    /** Installed versionCode, or 0 if the package can't be read. */
    public static long installedCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // API 28 added the long version code; older releases only expose the int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Installed versionName, or "?" if the package can't be read. */
    public static String installedName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    /** Runs an update check in the background at most once per QUIET_INTERVAL; never errors to the UI. */
    public static void checkQuietly(Activity ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the first call proceeds; a call 5 hours after the
        // last check gives 18,000,000 < 21,600,000 and returns early.
        if (System.currentTimeMillis() - prefs.getLong(KEY_LAST_CHECK, 0) < QUIET_INTERVAL) return;
        check(ctx, true);
    }

    /** @param quiet true for the automatic check (silent on errors and when up to date). */
    public static void check(Activity host, boolean quiet) {
        // A manual check gives immediate feedback; a quiet check shows nothing unless an update
        // exists.
        if (!quiet) Toast.makeText(host, "Checking for updates…", Toast.LENGTH_SHORT).show();
        // The base URL is joined to the path by plain concatenation, so it needs a trailing slash.
        String base = new PreferencesManager(host).getBaseUrl();
        Request req = new Request.Builder()
                .url(base + "api/v1/app/latest")
                .header("Accept", "application/json")
                .build();
        client().newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // OkHttp invokes callbacks on a background thread, so the toast is posted through
                // ui.
                if (!quiet) ui(host, () -> Toast.makeText(host,
                        "Could not reach the server to check for updates.", Toast.LENGTH_LONG).show());
            }
            @Override public void onResponse(Call call, Response response) {
                // data stays null for a non-2xx reply, an unparseable body, or a body without an
                // object "data". read separates a server that answered from a failed read, so the
                // manual-check message can tell the two apart.
                JsonObject data = null;
                boolean read = false;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        JsonObject root = new JsonParser().parse(body.string()).getAsJsonObject();
                        JsonElement d = root.get("data");
                        if (d != null && d.isJsonObject()) data = d.getAsJsonObject();
                        read = true;
                    }
                } catch (Exception ignored) {}
                // The timestamp is stored after any response, HTTP errors included, so the quiet
                // throttle counts them. onFailure does not store it, so the next quiet call
                // retries after a network failure.
                host.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
                // Copied into effectively final locals because the lambda cannot capture the
                // reassigned data and read.
                JsonObject d = data;
                boolean answered = read;
                ui(host, () -> {
                    if (d == null) {
                        if (!quiet) Toast.makeText(host, answered ? "No app version has been published yet."
                                : "Could not check for updates.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // An equal or lower server code counts as up to date and only produces a
                    // dialog for a manual check.
                    if (d.get("version_code").getAsLong() > installedCode(host)) {
                        offer(host, d);
                    } else if (!quiet) {
                        new MaterialAlertDialogBuilder(host)
                                .setTitle("You're up to date")
                                .setMessage("This is the latest version (v" + installedName(host) + ").")
                                .setPositiveButton("OK", null).show();
                    }
                });
            }
        });
    }

    // ── UI ───────────────────────────────────────────────────────────────────

    private static void offer(Activity host, JsonObject d) {
        String name = str(d, "version_name");
        String notes = str(d, "notes");
        // A missing file_size yields 0, which hides the size line; 5,242,880 bytes would show as
        // "5.0 MB".
        long size = d.has("file_size") ? d.get("file_size").getAsLong() : 0;
        String msg = "Version " + name + " is ready (you have " + installedName(host) + ")."
                + (size > 0 ? "\nDownload size: " + mb(size) : "")
                + (!notes.isEmpty() ? "\n\nWhat's new:\n" + notes : "");
        new MaterialAlertDialogBuilder(host)
                .setTitle("Update available")
                .setMessage(msg)
                .setPositiveButton("Update now", (d2, w) -> download(host, d))
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * Builds the progress dialog, then streams the APK to
     * cache/updates/rk-update-<version_code>.apk while computing SHA-256. It hands the file to
     * install on success, and deletes the file on any failure.
     */
    private static void download(Activity host, JsonObject d) {
        // Progress dialog with a determinate bar, updated from the download callback.
        int pad = (int) (22 * host.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(host);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, 0);
        TextView label = new TextView(host);
        label.setText("Downloading version " + str(d, "version_name") + "…");
        label.setTextSize(14);
        LinearProgressIndicator bar = new LinearProgressIndicator(host);
        bar.setMax(100);
        bar.setTrackCornerRadius(8);
        bar.setTrackThickness((int) (8 * host.getResources().getDisplayMetrics().density));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad / 2;
        lp.bottomMargin = pad / 3;
        TextView detail = new TextView(host);
        detail.setTextSize(12.5f);
        detail.setText("Starting…");
        box.addView(label);
        box.addView(bar, lp);
        box.addView(detail);

        // One-element arrays let the Cancel lambda and the callbacks share mutable state.
        // setCancelable(false) leaves Cancel as the only way to close the dialog during the
        // download.
        final boolean[] cancelled = {false};
        final Call[] inflight = new Call[1];
        AlertDialog dlg = new MaterialAlertDialogBuilder(host)
                .setTitle("Updating the app")
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("Cancel", (d2, w) -> {
                    cancelled[0] = true;
                    // Cancelling the call makes OkHttp fail the request or the pending read. The
                    // flag also stops the copy loop at its next chunk and suppresses the error
                    // toast.
                    if (inflight[0] != null) inflight[0].cancel();
                })
                .show();

        long expected = d.has("file_size") ? d.get("file_size").getAsLong() : 0;
        String sha = str(d, "sha256");
        String url = str(d, "download_url");
        File dir = new File(host.getCacheDir(), "updates");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Naming by version code means a retry of the same version overwrites the earlier file.
        File apk = new File(dir, "rk-update-" + d.get("version_code").getAsLong() + ".apk");

        Call call = client().newCall(new Request.Builder().url(url).build());
        inflight[0] = call;
        call.enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) {
                ui(host, () -> {
                    dlg.dismiss();
                    if (!cancelled[0]) Toast.makeText(host,
                            "The download stopped. Check the connection and try again.",
                            Toast.LENGTH_LONG).show();
                });
            }
            @Override public void onResponse(Call c, Response response) {
                try (ResponseBody body = response.body()) {
                    // A non-2xx reply or a missing body becomes an IOException, so the single
                    // catch below handles cleanup and messaging.
                    if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
                    long bodyLen = body.contentLength();
                    // contentLength is -1 when the server sends no length, and the server-declared
                    // file_size then serves as the denominator. If both are 0, only the byte count
                    // is shown, without a percent.
                    long total = bodyLen > 0 ? bodyLen : expected;
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    try (InputStream in = body.byteStream();
                         OutputStream out = new FileOutputStream(apk)) {
                        byte[] buf = new byte[65536];
                        int n;
                        long done = 0, lastTick = 0;
                        while ((n = in.read(buf)) != -1) {
                            if (cancelled[0]) throw new IOException("cancelled");
                            out.write(buf, 0, n);
                            md.update(buf, 0, n);
                            done += n;
                            long now = System.currentTimeMillis();
                            // Posts progress at most about once per 120 ms; snapshot freezes done
                            // because the lambda runs later. For example, 3,145,728 of 10,485,760
                            // bytes gives pct 30 and "3.0 MB of 10.0 MB  ·  30%".
                            if (now - lastTick > 120) {
                                lastTick = now;
                                long snapshot = done;
                                ui(host, () -> {
                                    int pct = total > 0 ? (int) (snapshot * 100 / total) : 0;
                                    bar.setProgressCompat(pct, true);
                                    detail.setText(mb(snapshot) + (total > 0
                                            ? " of " + mb(total) + "  ·  " + pct + "%" : ""));
                                });
                            }
                        }
                    }
                    // The digest covers exactly the bytes written, since md was fed the same
                    // buffer slices in the loop.
                    String got = hex(md.digest());
                    // The comparison ignores case, so an uppercase hex value from the server still
                    // matches hex's lowercase output.
                    if (!sha.isEmpty() && !sha.equalsIgnoreCase(got)) throw new IOException("checksum");
                    ui(host, () -> {
                        bar.setProgressCompat(100, true);
                        detail.setText("Downloaded " + mb(apk.length()) + " · opening the installer…");
                        dlg.dismiss();
                        install(host, apk);
                    });
                } catch (Exception e) {
                    //noinspection ResultOfMethodCallIgnored
                    apk.delete();
                    // The exception message "checksum" selects the damaged-file text; every other
                    // failure gets the generic download message.
                    ui(host, () -> {
                        dlg.dismiss();
                        // The dialog is dismissed even after a cancel, but no toast follows
                        // because the user chose to stop.
                        if (cancelled[0]) return;
                        Toast.makeText(host, "checksum".equals(e.getMessage())
                                ? "The downloaded file was damaged. Please try again."
                                : "The update could not be downloaded. Please try again.",
                                Toast.LENGTH_LONG).show();
                    });
                }
            }
        });
    }

    private static void install(Activity host, File apk) {
        // From API 26 the app needs the per-app unknown-sources grant. Without it, the path is
        // saved and the user is sent to settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !host.getPackageManager().canRequestPackageInstalls()) {
            // Remember the downloaded APK: the user leaves the app for system
            // settings, and resumePendingInstall() finishes the job on return.
            host.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_PENDING, apk.getAbsolutePath()).apply();
            // This dialog only opens settings; the install resumes through resumePendingInstall
            // when an activity comes back to the foreground.
            new MaterialAlertDialogBuilder(host)
                    .setTitle("Allow the update")
                    .setMessage("To install the new version, turn on "
                            + "\"Allow from this source\" for R&K Enterprises on the next screen, "
                            + "then come back.")
                    .setPositiveButton("Open settings", (d, w) -> host.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + host.getPackageName()))))
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        // The authority must match a FileProvider declared as <package>.fileprovider whose paths
        // cover the cache updates directory, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(host,
                host.getPackageName() + ".fileprovider", apk);
        // The read-URI grant lets the installer open the file, and NEW_TASK starts it in its own
        // task.
        host.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * Call from onResume: if an update download is waiting for the
     * install-permission toggle, open the installer now.
     */
    public static void resumePendingInstall(Activity host) {
        SharedPreferences prefs = host.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String path = prefs.getString(KEY_PENDING, null);
        // With nothing pending, resume does no work.
        if (path == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !host.getPackageManager().canRequestPackageInstalls()) return;
        // The key is removed before installing, so returning from the installer does not launch it
        // a second time.
        prefs.edit().remove(KEY_PENDING).apply();
        File apk = new File(path);
        // A file that no longer exists, for example after the cache was cleared, is dropped
        // without a message.
        if (apk.exists()) install(host, apk);
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static OkHttpClient client() {
        // Each call builds a fresh client with a 20 s connect timeout and a 60 s read timeout. The
        // read timeout limits each wait for data, not the whole download.
        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    private static void ui(Activity host, Runnable r) {
        // Skips posting once the activity is finishing, so dialogs and toasts are not shown on a
        // closing window.
        if (!host.isFinishing()) host.runOnUiThread(r);
    }

    private static String str(JsonObject d, String k) {
        // Absent or JSON-null values give "", so callers test isEmpty rather than null.
        return d.has(k) && !d.get(k).isJsonNull() ? d.get(k).getAsString() : "";
    }

    private static String mb(long bytes) {
        // Divides by 1,048,576 and keeps one decimal; Locale.US keeps the decimal separator a dot.
        return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, with negative bytes printed in their
        // unsigned form, so -1 gives "ff". The 32 SHA-256 bytes give 64 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
