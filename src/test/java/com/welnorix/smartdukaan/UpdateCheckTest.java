/*
 * Tests the update prompt that the sale screen raises from an update JSON whose URL is stored in
 * shared preferences. Here that URL points at the local server. A download is offered only for a
 * newer version whose apk link passes the host and scheme checks, and a mandatory update hides the
 * later button and cannot be cancelled. UpdateManager's static dialogShown flag is reset before
 * each test and before each mandatory case, because a static field carries over between screens
 * and tests.
 */
package com.welnorix.smartdukaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private ShopServer server;

    @Before public void start() throws Exception {
        ReflectionHelpers.setStaticField(UpdateManager.class, "dialogShown", false);
        server = AppHarness.startServer(); AppHarness.login(true);
        // commit() writes synchronously, so the URL is stored before the sale screen reads it.
        AppHarness.app().getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit().putString("update_url", server.address() + "/app-update.json").commit();
    }

    @After public void stop() { server.stop(); }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    @Test public void newerVersionOffersTheDownload() throws Exception {
        NewSaleActivity sale = AppHarness.home();
        AppHarness.await(() -> dialog() != null);
        assertEquals("SmartDukaan Update 1.20", String.valueOf(shadowOf(dialog()).getTitle()));
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).startsWith("Naya invoice design aur tez barcode scan."));
        AppHarness.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Accepting starts an ACTION_VIEW intent whose data is the apk link from the update file.
        Intent download = shadowOf(sale).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://updates.example/smartdukaan-1.20.apk", download.getDataString());
        AlertDialog first = dialog();
        AppHarness.home();
        // Opening the home screen again raises a fresh dialog. Its negative button dismisses it
        // because this update is not mandatory.
        AppHarness.await(() -> dialog() != first);
        AppHarness.click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog().isShowing());
    }

    /** Opens the sale screen with this update file and waits for its check to end. */
    private void check(String update) throws Exception {
        server.updateFile(update);
        AppHarness.start(NewSaleActivity.class, new Intent());
        // Waits until no thread named app-update-check is alive, then drains the main looper so
        // any dialog posted by the check is showing before the asserts.
        AppHarness.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "app-update-check".equals(t.getName())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void onlyATrustedNewerUpdateShowsAndAMandatoryOneCannotBePutOff() throws Exception {
        // A link on another host, a plain-http link and version 19 must each leave no dialog. 19
        // is not treated as newer.
        check("{\"versionCode\": 20, \"apkUrl\": \"https://elsewhere.example/x.apk\"}");
        check("{\"versionCode\": 20, \"apkUrl\": \"http://updates.example/x.apk\"}");
        check("{\"versionCode\": 19, \"apkUrl\": \"https://updates.example/x.apk\"}");
        assertNull(dialog());
        // Two ways to force an update are tried: the mandatory flag, or a minimum supported
        // version of 20, which the installed app falls below here.
        for (String mandatory : new String[]{"\"mandatory\": true", "\"minimumSupportedVersionCode\": 20"}) {
            ReflectionHelpers.setStaticField(UpdateManager.class, "dialogShown", false);
            check("{\"versionCode\": 21, \"apkUrl\": \"https://www.updates.example/x.apk\", " + mandatory + "}");
            assertTrue(dialog().isShowing());
            assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            assertFalse(shadowOf(dialog()).isCancelable());
            // Dismissed so the next iteration's dialog is the only one showing.
            dialog().dismiss();
        }
    }
}
