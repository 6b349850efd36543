/*
 * Checks what the invoice screen hands outward: the bill image and PDF given to share intents,
 * print jobs given to a shadowed print manager with the paper size from settings, and the rule for
 * drawing a UPI payment QR. Before each test the FileProvider cache and the recorded print jobs
 * are cleared, so job indexes start at 0 and content uris are built fresh. Native graphics mode
 * makes bitmaps and PDFs carry real rendered content. assertStarts compares a stream's first bytes
 * with a magic prefix.
 */
package com.welnorix.smartdukaan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import shadows.ShadowPrintManager;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAndPrintTest {
    private ShopServer server;

    @Before public void start() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ShadowPrintManager.jobs().clear();
        server = AppHarness.startServer(); AppHarness.login(true);
    }

    @After public void stop() { server.stop(); }

    private static void assertStarts(String magic, InputStream input) throws Exception {
        try (InputStream in = input) { assertArrayEquals(magic.getBytes("ISO-8859-1"), Arrays.copyOf(in.readAllBytes(), magic.length())); }
    }

    @Test public void whatsAppBillSendsTheBillImageAndSharePdfSendsThePdf() throws Exception {
        NewSaleActivity sale = AppHarness.home();
        AppHarness.tapIn(sale, "Toor Dal 1kg", "+");
        AppHarness.tap(sale, "CREATE BILL");
        AppHarness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button opens the invoice, and that screen starts the send intent by itself,
        // which is why the test waits for a queued activity.
        AppHarness.click(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        InvoiceActivity invoice = AppHarness.next(sale, InvoiceActivity.class);
        AppHarness.await(() -> shadowOf(invoice).peekNextStartedActivity() != null);
        Intent whatsapp = shadowOf(invoice).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).contains("Toor Dal 1kg x1 @ ₹150.00"));
        Uri image = whatsapp.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertStarts("\u0089PNG", invoice.getContentResolver().openInputStream(image));
        Bitmap bill;
        try (InputStream in = invoice.getContentResolver().openInputStream(image)) { bill = BitmapFactory.decodeStream(in); }
        int dark = 0;
        // Samples every second pixel both ways. More than 100 samples under 0.3 luminance shows
        // the image holds drawn text rather than a blank page.
        for (int x = 0; x < bill.getWidth(); x += 2) for (int y = 0; y < bill.getHeight(); y += 2) if (Color.luminance(bill.getPixel(x, y)) < 0.3f) dark++;
        assertTrue(dark > 100);
        // A PDF copy named after the invoice number is also written under the cache directory's
        // shared_invoices folder.
        assertStarts("%PDF", new FileInputStream(new File(invoice.getCacheDir(), "shared_invoices/INV-0001.pdf")));
        AppHarness.tap(invoice, "Share PDF");
        AppHarness.await(() -> shadowOf(invoice).peekNextStartedActivity() != null);
        // The started intent carries the real send intent in EXTRA_INTENT, as a chooser does.
        Intent pdf = shadowOf(invoice).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdf.getType());
        assertStarts("%PDF", invoice.getContentResolver().openInputStream(pdf.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test public void printGivesTheServiceAJobOnTheSettingsFormat() throws Exception {
        JSONArray items = new JSONArray().put(new JSONObject().put("product_id", 5).put("qty", 2));
        // The sale is created through the API, and its id is passed to the invoice screen as the
        // "sale_id" extra.
        int id = ApiClient.call(AppHarness.app(), "sale_create", new JSONObject().put("items", items)).getInt("sale_id");
        InvoiceActivity invoice = AppHarness.start(InvoiceActivity.class, new Intent(AppHarness.app(), InvoiceActivity.class).putExtra("sale_id", id));
        // Print is tapped only once the button is enabled, after the invoice has loaded.
        AppHarness.await(() -> AppHarness.view(invoice, "Print").isEnabled());
        AppHarness.tap(invoice, "Print");
        ShadowPrintManager.Job job = ShadowPrintManager.jobs().get(0);
        assertEquals("SmartDukaan INV-0001", job.name);
        // The job name includes the invoice number. The media size id follows the default format
        // in the server's settings.
        assertEquals("SMARTDUKAAN_3149", job.attributes.getMediaSize().getId());
        assertStarts("%PDF", new FileInputStream(job.file));
    }

    @Test public void testPrintUsesThePaperPicked() throws Exception {
        PrinterSetupActivity setup = AppHarness.start(PrinterSetupActivity.class, new Intent());
        AppHarness.await(() -> AppHarness.shows(setup, "Tax Invoice"));
        Spinner format = AppHarness.all(setup.getWindow().getDecorView(), Spinner.class).get(0);
        // Picking format 0 and then 2 on the spinner, without saving, must change the paper of
        // each test job. Position 2 gives ISO_A4, matching the "A4" stored for that position in
        // settings.
        format.setSelection(0);
        AppHarness.tap(setup, "Test Print");
        format.setSelection(2);
        AppHarness.tap(setup, "Test Print");
        List<ShadowPrintManager.Job> jobs = ShadowPrintManager.jobs();
        assertEquals("SmartDukaan TEST-001", jobs.get(0).name);
        assertEquals("SMARTDUKAAN_2283", jobs.get(0).attributes.getMediaSize().getId());
        assertEquals("ISO_A4", jobs.get(1).attributes.getMediaSize().getId());
        assertStarts("%PDF", new FileInputStream(jobs.get(1).file));
    }

    @Test public void upiQrOnlyWhenSomethingIsDueAndAUpiIdIsSet() throws Exception {
        JSONObject sale = new JSONObject().put("invoice_no", "INV-0007").put("grand_total", 500).put("paid_amount", 200);
        JSONObject settings = new JSONObject().put("upi_id", "shop@upi");
        JSONObject payload = new JSONObject().put("sale", sale).put("settings", settings).put("shop", new JSONObject().put("shop_name", "Shop"));
        // 500 due with 200 paid and a UPI id set yields a QR while show_upi_qr is absent. The
        // second argument is the same 210 in every call, so only the payload varies.
        assertNotNull(InvoicePdf.paymentQr(payload, 210));
        settings.put("show_upi_qr", 0);
        // show_upi_qr set to 0 turns the QR off even when money is due.
        assertNull(InvoicePdf.paymentQr(payload, 210));
        settings.put("show_upi_qr", 1); sale.put("paid_amount", 500);
        // A fully paid bill gets no QR.
        assertNull(InvoicePdf.paymentQr(payload, 210));
        sale.put("paid_amount", 0); settings.put("upi_id", " ");
        // With paid reset to 0, a UPI id of only a space still counts as unset.
        assertNull(InvoicePdf.paymentQr(payload, 210));
    }
}
