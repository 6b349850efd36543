package com.welnorix.smartdukaan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches product images and the shop logo off the UI thread.
 */
final class RemoteImages {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private RemoteImages() {}

    /**
     * Sets the image and makes the view VISIBLE; on failure the view stays as it is.
     */
    static void load(Activity activity, ImageView view, String url) {
        executor.execute(() -> { try { Bitmap bitmap = fetch(url); activity.runOnUiThread(() -> { view.setImageBitmap(bitmap); view.setVisibility(View.VISIBLE); }); } catch (Exception ignored) {} });
    }

    /**
     * Blocking; throws when the address does not answer 200 with a readable image.
     */
    static Bitmap fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("Image nahi mili");
            Bitmap bitmap;
            try (InputStream input = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(input); }
            if (bitmap == null) throw new Exception("Image read nahi hui");
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }
}
