/*
 * Builds a bill on the sale screen against a local shop server with a logged-in owner, checking
 * search, stock limits, wholesale pricing, GST and discount totals. It then checks the created
 * invoice, both in the dialog and on the invoice screen. The second test closes the screen while
 * the bill request is in flight and checks that the stock still changes but no dialog appears.
 */
package com.welnorix.smartdukaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class QuickSaleTest {
    private ShopServer server;

    @Before public void start() throws Exception { server = AppHarness.startServer(); AppHarness.login(true); }
    @After public void stop() { server.stop(); }

    @Test public void quickSaleCreatesTheBillAndOpensIt() throws Exception {
        NewSaleActivity sale = AppHarness.home();
        assertTrue(AppHarness.shows(sale, "Basmati Rice 1kg") && AppHarness.shows(sale, "Bath Soap"));
        // The starting list includes rice and soap but leaves Sugar out.
        assertFalse(AppHarness.shows(sale, "Sugar 1kg"));
        // Waits for a visible image inside a FrameLayout before typing, so the screen has finished
        // its first load.
        AppHarness.await(() -> AppHarness.all(sale.getWindow().getDecorView(), ImageView.class).stream().anyMatch(i -> i.getParent() instanceof FrameLayout && i.getVisibility() == View.VISIBLE));
        // A lower-case code still finds the product, so barcode search ignores letter case.
        AppHarness.type(sale, "Search product / barcode", "sd1002");
        assertTrue(AppHarness.shows(sale, "Toor Dal 1kg"));
        assertFalse(AppHarness.shows(sale, "Basmati Rice 1kg"));
        AppHarness.type(sale, "Search product / barcode", "oil");
        // Four + taps on an item with 3 in stock stop at 3 and show the stock message. The − tap
        // below then leaves 2 in the cart.
        for (int i = 0; i < 4; i++) AppHarness.tapIn(sale, "Sunflower Oil 1L", "+");
        assertTrue(AppHarness.shows(sale, "Available stock 3 hai"));
        AppHarness.tapIn(sale, "Sunflower Oil 1L", "−");
        AppHarness.type(sale, "Search product / barcode", "rice");
        // The second spinner sets the price mode, and position 1 switches to wholesale, which
        // needs at least 10 units of rice.
        Spinner mode = AppHarness.all(sale.getWindow().getDecorView(), Spinner.class).get(1);
        mode.setSelection(1); AppHarness.await(() -> AppHarness.shows(sale, "Wholesale min 10"));
        for (int i = 0; i < 10; i++) AppHarness.tapIn(sale, "Basmati Rice 1kg", "+");
        assertTrue(AppHarness.shows(sale, "₹110.00 wholesale"));
        // 2 oil at 180 and 10 rice at 110: 1460, GST 18% and 5%: 64.80 + 55 = 119.80, less discount 60
        AppHarness.type(sale, "Discount", "60");
        // Total is 1460 + 119.80 − 60 = ₹1,519.80.
        assertTrue(AppHarness.shows(sale, "Subtotal ₹1,460.00") && AppHarness.shows(sale, "GST ₹119.80") && AppHarness.shows(sale, "₹1,519.80"));
        AppHarness.tap(sale, "CREATE BILL");
        AppHarness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog bill = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppHarness.screen(bill.getWindow().getDecorView()).contains("INV-0001\nTotal ₹1,519.80"));
        // Stock drops by the quantities sold: product 3 from 3 to 1, and product 1 by 10 to 30.
        assertEquals(1, server.product(3).getInt("stock"));
        assertEquals(30, server.product(1).getInt("stock"));
        // The dialog's negative button leads to the invoice screen for the new bill.
        AppHarness.click(bill.getButton(AlertDialog.BUTTON_NEGATIVE));
        InvoiceActivity invoice = AppHarness.next(sale, InvoiceActivity.class);
        AppHarness.await(() -> AppHarness.shows(invoice, "Basmati Rice 1kg x10 @ ₹110.00 = ₹1,100.00"));
        assertTrue(AppHarness.shows(invoice, "Total: ₹1,519.80"));
    }

    @Test public void billCreatedAfterTheScreenClosesShowsNoDialog() throws Exception {
        // Launching with a saved session goes straight to the sale screen, which is returned as a
        // controller so the harness can close it mid-request.
        ActivityController<NewSaleActivity> screen = AppHarness.opened(AppHarness.launch(), NewSaleActivity.class);
        NewSaleActivity sale = screen.get();
        AppHarness.await(() -> AppHarness.all(sale.getWindow().getDecorView(), ImageView.class).stream().anyMatch(i -> i.getVisibility() == View.VISIBLE));
        AppHarness.type(sale, "Search product / barcode", "soap");
        AppHarness.tapIn(sale, "Bath Soap", "+");
        AppHarness.tapAndClose(server, screen, "CREATE BILL");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The single soap sold still takes product 5's stock to 59 even though the screen was gone
        // when the reply came.
        assertEquals(59, server.product(5).getInt("stock"));
    }
}
