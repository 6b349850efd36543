/*
 * Fetches one sale's invoice from the server, shows its share_text in a monospace card and offers
 * WhatsApp, PDF and print output of it. Network and file work runs on one single-thread executor,
 * so load and later shares run one after another in the order tapped. Results come back through
 * runOnUiThread. The reply and logo that load keeps are the state all three outputs read, which is
 * why their buttons stay disabled until load succeeds.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Shows one sale's bill (extra "sale_id") and shares or prints it. With extra "auto_whatsapp" the WhatsApp share
 * starts by itself once the bill has loaded.
 */
public class InvoiceActivity extends AppCompatActivity {
    /**
     * One worker: a share tapped while an earlier one still builds its file waits behind it
     * instead of running alongside.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Server reply for the sale; null until load succeeds, then read by every output.
     */
    private JSONObject payload;
    private Bitmap logo;
    private TextView bill, message;
    private Button whatsapp, sharePdf, print;

    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); Ui.configureWindow(this); buildUi(); load(); }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BACKGROUND); setContentView(root);
        root.addView(Ui.topBar(this, "Invoice", true), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 64)));
        ScrollView scroll = new ScrollView(this); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 28));
        LinearLayout card = Ui.card(this); bill = Ui.label(this, "", 13, Ui.TEXT, false); bill.setTypeface(Typeface.MONOSPACE); card.addView(bill); content.addView(card);
        whatsapp = Ui.button(this, "WhatsApp Bill", Ui.GREEN); whatsapp.setOnClickListener(v -> shareWhatsApp()); sharePdf = Ui.button(this, "Share PDF", Ui.BLUE); sharePdf.setOnClickListener(v -> sharePdf()); print = Ui.button(this, "Print", Ui.NAVY); print.setOnClickListener(v -> InvoicePrinter.print(this, payload, logo));
        for (Button b : new Button[]{whatsapp, sharePdf, print}) { b.setGravity(Gravity.CENTER); b.setEnabled(false); content.addView(b); }
        message = Ui.message(this); message.setGravity(Gravity.CENTER); content.addView(message); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * The logo is fetched with the bill when the reply names one; a logo that fails to load is left out.
     */
    private void load() {
        message.setText("Bill loading...");
        // A missing sale_id extra sends 0. The logo is fetched on the same worker before the UI
        // update, so the bill appears only after the logo has loaded or failed. It is copied into
        // a final local so the UI lambda can capture it.
        executor.execute(() -> { try { JSONObject r = ApiClient.call(this, "invoice", new JSONObject().put("sale_id", getIntent().getIntExtra("sale_id", 0))); String url = r.optJSONObject("shop") == null ? "" : r.optJSONObject("shop").optString("logo_url"); Bitmap image = null; if (!url.isEmpty()) try { image = RemoteImages.fetch(url); } catch (Exception ignored) {} Bitmap shopLogo = image;
            // Auto-share runs only after payload is set, so shareWhatsApp sees the loaded bill.
            runOnUiThread(() -> { payload = r; logo = shopLogo; bill.setText(r.optString("share_text")); message.setText(""); whatsapp.setEnabled(true); sharePdf.setEnabled(true); print.setEnabled(true); if (getIntent().getBooleanExtra("auto_whatsapp", false)) shareWhatsApp(); }); } catch (Exception e) { runOnUiThread(() -> message.setText(e.getMessage())); } });
    }

    /**
     * Sends the bill's PNG with share_text to WhatsApp, or through a chooser when WhatsApp isn't installed.
     */
    private void shareWhatsApp() {
        message.setText("Bill ban raha hai...");
        executor.execute(() -> { try { File image = InvoicePdf.createImage(this, InvoicePdf.create(this, payload, logo)); Intent send = send(image, "image/png").putExtra(Intent.EXTRA_TEXT, payload.optString("share_text")).setPackage("com.whatsapp");
            // Without WhatsApp, startActivity throws ActivityNotFoundException; clearing the
            // package lets the chooser list every app that accepts a PNG.
            runOnUiThread(() -> { message.setText(""); try { startActivity(send); } catch (ActivityNotFoundException e) { startActivity(Intent.createChooser(send.setPackage(null), "Bill share karein")); } }); } catch (Exception e) { runOnUiThread(() -> message.setText(e.getMessage())); } });
    }

    private void sharePdf() {
        message.setText("PDF ban raha hai...");
        executor.execute(() -> { try { Intent send = send(InvoicePdf.create(this, payload, logo), "application/pdf"); runOnUiThread(() -> { message.setText(""); startActivity(Intent.createChooser(send, "PDF share karein")); }); } catch (Exception e) { runOnUiThread(() -> message.setText(e.getMessage())); } });
    }

    private Intent send(File file, String type) {
        // The authority must match the FileProvider the app declares, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, "com.welnorix.smartdukaan.fileprovider", file);
        // The read grant lets the receiving app open the content URI without any storage
        // permission of its own.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
