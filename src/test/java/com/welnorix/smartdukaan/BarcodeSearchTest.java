/*
 * Drives the sale screen's barcode-search icon under Robolectric against a locally started shop
 * server with a logged-in owner. One test takes the typed-entry option of the chooser dialog; the
 * other takes the camera option and answers the capture request with a generated image. Both judge
 * the outcome by the search box text and by which product names the sale screen shows.
 * FileProvider's static path cache is emptied before each test so that no path strategy built in
 * an earlier test is reused for the capture uri.
 */
package com.welnorix.smartdukaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.OutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeSearchTest {
    private ShopServer server;
    private NewSaleActivity sale;

    @Before public void start() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server = AppHarness.startServer(); AppHarness.login(true);
        sale = AppHarness.home();
    }

    @After public void stop() { server.stop(); }

    /**
     * Clicks the first ImageView whose content description is "Barcode search" and picks list item
     * `which` from the chooser that opens: 0 is the camera and 1 is typed entry, as used below. It
     * then returns the newest dialog, which is the typed-entry dialog when option 1 was picked.
     */
    private AlertDialog barcodeOption(int which) {
        ImageView scan = AppHarness.all(sale.getWindow().getDecorView(), ImageView.class).stream().filter(i -> "Barcode search".contentEquals(String.valueOf(i.getContentDescription()))).findFirst().get();
        AppHarness.click(scan);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // The chosen item's handler runs from posted main-looper work, so the looper is drained
        // before the newest dialog or started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads back whatever the barcode flows wrote into the search field, found by its "Search
     * product / barcode" text.
     */
    private String search() { return ((EditText) AppHarness.view(sale, "Search product / barcode")).getText().toString(); }

    @Test public void typedBarcodeNeedsAValueAndNarrowsTheList() throws Exception {
        // With the entry left empty, the positive button must set an error on the field and leave
        // the dialog open instead of closing it.
        AlertDialog dialog = barcodeOption(1);
        AppHarness.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The barcode field is taken as the first EditText in the dialog's own view tree.
        EditText entry = AppHarness.all(dialog.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Barcode required", String.valueOf(entry.getError()));
        assertTrue(dialog.isShowing());
        entry.setText("SD1005");
        AppHarness.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // A typed code is copied into the search box, and the list then narrows to the matching
        // product only.
        assertEquals("SD1005", search());
        assertTrue(AppHarness.shows(sale, "Bath Soap"));
        assertFalse(AppHarness.shows(sale, "Toor Dal 1kg"));
    }

    /** Plays the camera: writes the photo to the EXTRA_OUTPUT uri and answers RESULT_OK. */
    private void photo(Bitmap picture) throws Exception {
        barcodeOption(0);
        // The camera is never run. The test takes the capture intent the screen queued, writes a
        // PNG to the uri that intent supplied, and returns RESULT_OK with null data, so the screen
        // can only find the photo at that uri.
        Intent capture = shadowOf((Activity) sale).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = sale.getContentResolver().openOutputStream(output)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        shadowOf((Activity) sale).receiveResult(capture, Activity.RESULT_OK, null);
    }

    @Test public void cameraPhotoOfASidewaysBarcodeFillsTheSearch() throws Exception {
        // Code 128 output is at least 360 modules wide and 120 tall, because the writer widens to
        // the requested size.
        BitMatrix code = new MultiFormatWriter().encode("SD1003", BarcodeFormat.CODE_128, 360, 120);
        // Width and height are swapped, and 40 is added to each for a 20-pixel white margin.
        // Drawing (x, y) at (y+20, x+20) transposes the code so its bars run across, and a scan
        // that tried only the upright orientation would not find it.
        Bitmap sideways = Bitmap.createBitmap(code.getHeight() + 40, code.getWidth() + 40, Bitmap.Config.ARGB_8888);
        sideways.eraseColor(Color.WHITE);
        for (int x = 0; x < code.getWidth(); x++) for (int y = 0; y < code.getHeight(); y++) if (code.get(x, y)) sideways.setPixel(y + 20, x + 20, Color.BLACK);
        photo(sideways);
        // The search text is filled only after the capture result is handled, so the test polls
        // for it rather than asserting at once.
        AppHarness.await(() -> "SD1003".equals(search()));
        assertTrue(AppHarness.shows(sale, "Sunflower Oil 1L"));
        // A plain white 200×200 image has no barcode, and the screen must show the retake message
        // instead of changing the search.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        photo(blank);
        AppHarness.await(() -> AppHarness.shows(sale, "Barcode clear nahi mila, dobara photo lein"));
    }
}
