/*
 * Covers the launcher login screen. An empty password is refused on the device, with no session
 * stored and the button left enabled. Against a local shop server, a wrong password shows the
 * server's error, while the right one stores the user's name and opens the sale screen.
 */
package com.welnorix.smartdukaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test public void launcherShowsLoginAndAnEmptyFieldSendsNothing() throws Exception {
        // No server is started here, so only the on-device check for a missing password can
        // produce the message.
        Activity login = AppHarness.launch();
        assertTrue(login instanceof MainActivity);
        AppHarness.type(login, "Mobile number", "9810000001");
        AppHarness.tap(login, "Login");
        assertTrue(AppHarness.shows(login, "Mobile aur password required"));
        assertTrue(AppHarness.view(login, "Login").isEnabled());
        assertFalse(ApiClient.hasSession(login));
    }

    @Test public void loginSavesTheSessionAndOpensTheSaleScreen() throws Exception {
        ShopServer server = AppHarness.startServer();
        Activity login = AppHarness.launch();
        AppHarness.type(login, "Mobile number", "9810000001");
        AppHarness.type(login, "Password", "wrong");
        AppHarness.tap(login, "Login");
        AppHarness.await(() -> AppHarness.shows(login, "Mobile number ya password galat hai"));
        assertFalse(ApiClient.hasSession(login));
        AppHarness.type(login, "Password", "owner123");
        AppHarness.tap(login, "Login");
        // A successful login finishes the login screen, and the sale screen is the activity it
        // started.
        AppHarness.await(login::isFinishing);
        assertEquals("Ramesh Sharma", ApiClient.userName(login));
        NewSaleActivity sale = AppHarness.next(login, NewSaleActivity.class);
        assertTrue(AppHarness.shows(sale, "Sharma General Store"));
        // The server is stopped by hand because this class has no @After hook.
        server.stop();
    }
}
