/*
 * Sends each request to the shop's server as a JSON POST and keeps the login session in one
 * private preferences file. The server address and bearer token are read from that file on every
 * call, so a saved or cleared session, or a changed server_url, takes effect on the next request.
 * A login reply is stored as three keys: token, user name and shop name. The session helpers read
 * and remove only those keys and leave server_url alone. Calls block, so they must run off the UI
 * thread.
 */
package com.welnorix.smartdukaan;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Blocking calls to the shop's server, plus the saved login. Screens call it from their executors only.
 */
final class ApiClient {
    /**
     * AppHarness opens the same file through this name to point the app at its server.
     */
    static final String PREFS = "smartdukaan";
    /**
     * Used only when no server_url is stored.
     */
    private static final String SERVER_URL = "https://updates.example/api";

    private ApiClient() {}

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * POSTs body as JSON to the "server_url" setting plus "/" + action. A status other than 200 throws with the
     * reply's message.
     */
    static JSONObject call(Context context, String action, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(prefs(context).getString("server_url", SERVER_URL) + "/" + action).openConnection();
        try {
            connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.setRequestProperty("Accept", "application/json");
            String token = prefs(context).getString("token", "");
            // With no token stored the header is left off, so the login request goes out without
            // it.
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = connection.getResponseCode();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // Codes of 400 and up carry their body on the error stream, which can be null; the
            // loop below then reads nothing.
            try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                for (int n; input != null && (n = input.read(buffer)) > 0; ) text.write(buffer, 0, n);
            }
            String reply = text.toString(StandardCharsets.UTF_8.name()).trim();
            // An empty body becomes an empty object, so a bare 500 reply throws "Server error
            // 500".
            JSONObject json = reply.isEmpty() ? new JSONObject() : new JSONObject(reply);
            if (status != HttpURLConnection.HTTP_OK) throw new Exception(json.optString("message", "Server error " + status));
            return json;
        } finally {
            connection.disconnect();
        }
    }

    static boolean hasSession(Context context) { return !prefs(context).getString("token", "").isEmpty(); }

    static String shopName(Context context) { return prefs(context).getString("shop_name", ""); }

    static String userName(Context context) { return prefs(context).getString("user_name", ""); }

    /**
     * optString gives an empty string for a missing key, so a reply without a token leaves
     * hasSession false.
     */
    static void saveSession(Context context, JSONObject login) { prefs(context).edit().putString("token", login.optString("token")).putString("user_name", login.optString("user_name")).putString("shop_name", login.optString("shop_name")).apply(); }

    static void clearSession(Context context) { prefs(context).edit().remove("token").remove("user_name").remove("shop_name").apply(); }
}
