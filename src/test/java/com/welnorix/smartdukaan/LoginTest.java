package com.welnorix.smartdukaan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test public void launcherShowsLoginAndAnEmptyFieldSendsNothing() throws Exception {
        Activity login = AppHarness.launch();
        assertTrue(login instanceof MainActivity);
        AppHarness.type(login, "Mobile number", "9810000001");
        AppHarness.tap(login, "Login");
        assertTrue(AppHarness.shows(login, "Mobile aur password required"));
        assertTrue(AppHarness.view(login, "Login").isEnabled());
        assertFalse(ApiClient.hasSession(login));
    }
}
