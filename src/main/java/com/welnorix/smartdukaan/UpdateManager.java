/*
 * Checks a remote JSON manifest for a newer build on a background thread. When one is found with
 * an allowed https link, it shows an update dialog on the UI thread that opens the link in a
 * browser. The static dialogShown flag is shared by show, the dialog's listeners and openBrowser,
 * and keeps at most one dialog up at a time.
 */
package com.welnorix.smartdukaan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateManager {
    private static final String VERSION_URL = "https://updates.example/app-update.json";
    private static boolean dialogShown;

    private UpdateManager() {
    }

    static void check(Activity activity) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // A saved "update_url" preference overrides the built-in address, and the appended
                // timestamp gives each request a distinct URL.
                URL url = new URL(activity.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).getString("update_url", VERSION_URL) + "?v=" + System.currentTimeMillis());
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");
                // Any status other than 200 ends the check silently, and the finally block still
                // disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null && body.length() < 32768) body.append(line);
                }
                JSONObject update = new JSONObject(body.toString());
                // A missing versionCode becomes 0, which never passes the check below.
                int versionCode = update.optInt("versionCode", 0);
                // 19 is the version code of this build
                if (versionCode <= 19) return;

                String apkUrl = update.optString("apkUrl", "");
                if (!trusted(apkUrl)) return;
                String versionName = update.optString("versionName", String.valueOf(versionCode));
                String releaseNotes = update.optString("releaseNotes", "New SmartDukaan update available.");
                // A minimumSupportedVersionCode of 20 forces the update, while the default of 1
                // does not.
                boolean mandatory = update.optBoolean("mandatory", false)
                        || 19 < update.optInt("minimumSupportedVersionCode", 1);

                // The dialog must be built on the UI thread, so the parsed values are posted
                // there.
                activity.runOnUiThread(() -> show(activity, versionName, releaseNotes, apkUrl, mandatory));
            } catch (Exception ignored) {
                // Failed update checks are silently ignored.
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "app-update-check").start();
    }

    /**
     * An empty or hostless string fails the host match, and a parse exception yields false.
     */
    private static boolean trusted(String value) {
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && ("updates.example".equalsIgnoreCase(host) || "www.updates.example".equalsIgnoreCase(host));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void show(Activity activity, String versionName, String notes, String apkUrl, boolean mandatory) {
        // The flag is set before showing, so a second check finishing later does nothing.
        if (dialogShown || activity.isFinishing()) return;
        dialogShown = true;
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle("SmartDukaan Update " + versionName)
                .setMessage(notes + "\n\nDownload update in browser?")
                .setPositiveButton("Download", (d, which) -> openBrowser(activity, apkUrl));
        if (!mandatory) {
            dialog.setNegativeButton("Later", (d, which) -> dialogShown = false);
        }
        AlertDialog alert = dialog.create();
        // A mandatory dialog can't be cancelled, and its dismissal leaves the flag set, so it is
        // not shown again in this process.
        alert.setCancelable(!mandatory);
        alert.setOnDismissListener(d -> {
            if (!mandatory) dialogShown = false;
        });
        alert.show();
    }

    private static void openBrowser(Activity activity, String apkUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
        } catch (Exception ignored) {
            // Clearing the flag lets a later check offer the update again.
            dialogShown = false;
            Toast.makeText(activity, "Download link open nahi hua", Toast.LENGTH_LONG).show();
        }
    }
}
