/*
 * Exercises the purchase, quotation, payment, godown, printer-setup, history and profile screens
 * reached from the home sale screen, each test against a fresh local shop server with a logged-in
 * owner. Tests act through AppHarness helpers that find views by their visible text, tap them and
 * pick up the activity each tap started. Results are checked both on screen and in the server's
 * stored records, such as product stock and settings. open() is the common route: it builds the
 * home screen, taps a tab and returns the activity it launched, typed by the class passed in.
 */
package com.welnorix.smartdukaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    private ShopServer server;

    @Before public void start() throws Exception { server = AppHarness.startServer(); AppHarness.login(true); }
    @After public void stop() { server.stop(); }

    private <T extends Activity> T open(String tab, Class<T> screen) throws Exception {
        NewSaleActivity home = AppHarness.home();
        AppHarness.tap(home, tab);
        return AppHarness.next(home, screen);
    }

    /**
     * Spinners come back in view-tree order, and tests pick them by index (0, 1). Reordering a
     * layout's spinners changes which one a test drives.
     */
    private static List<Spinner> spinners(Activity activity) { return AppHarness.all(activity.getWindow().getDecorView(), Spinner.class); }

    @Test public void purchaseAddsToStock() throws Exception {
        PurchaseActivity purchase = open("Purchase", PurchaseActivity.class);
        // Waits for the save button to become enabled before any taps, so the test does not act on
        // a screen that isn't ready.
        AppHarness.await(() -> AppHarness.view(purchase, "Save Purchase").isEnabled());
        AppHarness.tap(purchase, "Save Purchase");
        // Saving an empty purchase is refused. Splitting the screen text on the add-product prompt
        // gives three pieces, so the prompt text occurs twice and not at the very end.
        assertEquals(3, AppHarness.screen(purchase).split("Product add karein").length);
        AppHarness.tapIn(purchase, "Basmati Rice 1kg", "+");
        AppHarness.tapIn(purchase, "Toor Dal 1kg", "+");
        AppHarness.tapIn(purchase, "Toor Dal 1kg", "+");
        AppHarness.type(purchase, "Discount", "55");
        // One rice and two dal with a discount of 55 must total ₹300.00 both on screen and in the
        // saved purchase dialog.
        assertTrue(AppHarness.shows(purchase, "₹300.00"));
        AppHarness.tap(purchase, "Save Purchase");
        AppHarness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(AppHarness.screen(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("PUR-0001\nTotal ₹300.00"));
        // Each + adds one unit, so a saved purchase raises product 1's stock to 41 and product 2's
        // stock to 27.
        assertEquals(41, server.product(1).getInt("stock"));
        assertEquals(27, server.product(2).getInt("stock"));
    }

    @Test public void purchaseSavedAfterTheScreenClosesShowsNoDialog() throws Exception {
        NewSaleActivity home = AppHarness.home();
        AppHarness.tap(home, "Purchase");
        ActivityController<PurchaseActivity> screen = AppHarness.opened(home, PurchaseActivity.class);
        AppHarness.await(() -> AppHarness.view(screen.get(), "Save Purchase").isEnabled());
        AppHarness.tapIn(screen.get(), "Basmati Rice 1kg", "+");
        // The screen is closed while the save is in flight. No dialog may appear for the dead
        // screen, yet the purchase must still reach the server and raise the stock.
        AppHarness.tapAndClose(server, screen, "Save Purchase");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(41, server.product(1).getInt("stock"));
    }

    @Test public void quotationSavesAndEmptiesTheCart() throws Exception {
        QuotationActivity quotation = open("Quotation", QuotationActivity.class);
        AppHarness.await(() -> AppHarness.shows(quotation, "+ Bath Soap  •  ₹35.00"));
        AppHarness.tap(quotation, "+ Bath Soap  •  ₹35.00");
        AppHarness.tap(quotation, "+ Bath Soap  •  ₹35.00");
        AppHarness.tap(quotation, "+ Toor Dal 1kg  •  ₹150.00");
        // Two soap at 35 and one dal at 150 come to ₹220.00 before tax, so the expected ₹240.10
        // carries ₹20.10 of tax.
        assertTrue(AppHarness.shows(quotation, "₹240.10"));
        AppHarness.tap(quotation, "Save Quotation");
        AppHarness.await(() -> AppHarness.shows(quotation, "Quotation QTN-0001 saved, total ₹240.10"));
        // After saving, the "× 2 =" cart line is gone, which shows the cart was emptied.
        assertFalse(AppHarness.shows(quotation, "× 2 ="));
        // A quotation does not touch stock, so product 5 keeps the 60 that a sale would reduce.
        assertEquals(60, server.product(5).getInt("stock"));
    }

    @Test public void paymentVoucherNeedsAnAmountThenSaves() throws Exception {
        PaymentActivity payment = open("Payment", PaymentActivity.class);
        AppHarness.await(() -> AppHarness.view(payment, "Save Voucher").isEnabled());
        AppHarness.tap(payment, "Save Voucher");
        assertTrue(AppHarness.shows(payment, "Party aur valid amount required"));
        // Picks the entry at position 1 of the second spinner as the party. A valid amount is then
        // the only other requirement.
        spinners(payment).get(1).setSelection(1);
        AppHarness.type(payment, "Amount", "500");
        AppHarness.tap(payment, "Save Voucher");
        AppHarness.await(() -> AppHarness.shows(payment, "Voucher PAY-0001 saved"));
    }

    @Test public void godownStockMovesBothWaysAndRefusesMoreThanItHolds() throws Exception {
        GodownActivity godown = open("Godown", GodownActivity.class);
        AppHarness.await(() -> AppHarness.view(godown, "Save Stock Movement").isEnabled());
        // Position 3 of the product spinner selects the item whose counts are checked below.
        // Moving 5 with the default direction takes its godown count from 20 to 25, and its shop
        // count stays 0.
        spinners(godown).get(1).setSelection(3);
        AppHarness.type(godown, "Quantity", "5");
        AppHarness.tap(godown, "Save Stock Movement");
        AppHarness.await(() -> AppHarness.shows(godown, "Sugar 1kg godown 25, shop 0"));
        // Position 1 of the first spinner reverses the direction, so moving 10 leaves 25 − 10 = 15
        // in the godown and 0 + 10 = 10 in the shop.
        spinners(godown).get(0).setSelection(1);
        AppHarness.type(godown, "Quantity", "10");
        AppHarness.tap(godown, "Save Stock Movement");
        AppHarness.await(() -> AppHarness.shows(godown, "Sugar 1kg godown 15, shop 10"));
        // 16 is more than the 15 held, so the move is refused with the holding shown. The server's
        // stock stays at the 10 that reached the shop.
        AppHarness.type(godown, "Quantity", "16");
        AppHarness.tap(godown, "Save Stock Movement");
        AppHarness.await(() -> AppHarness.shows(godown, "Godown mein sirf 15 Sugar 1kg hai"));
        assertEquals(10, server.product(4).getInt("stock"));
    }

    @Test public void ownerSavesPrinterSettingsAndStaffOnlyReads() throws Exception {
        PrinterSetupActivity setup = printerSetup();
        AppHarness.type(setup, "Invoice title", "Cash Memo");
        // Format position 2 is stored on the server as "A4", and the reload below must bring back
        // both that position and the title.
        spinners(setup).get(0).setSelection(2);
        AppHarness.tap(setup, "Save Invoice Settings");
        AppHarness.await(() -> AppHarness.shows(setup, "Invoice and printer settings saved"));
        assertEquals("A4", server.settings().getString("default_invoice_format"));
        PrinterSetupActivity reload = printerSetup();
        assertTrue(AppHarness.shows(reload, "Cash Memo"));
        assertEquals(2, spinners(reload).get(0).getSelectedItemPosition());
        // Logged in as staff, the same screen shows the owner-only note, disables the fields and
        // hides the save button.
        AppHarness.login(false);
        PrinterSetupActivity staff = printerSetup();
        AppHarness.await(() -> AppHarness.shows(staff, "Only shop owner can change settings."));
        assertFalse(AppHarness.view(staff, "Invoice title").isEnabled());
        assertEquals(View.GONE, AppHarness.view(staff, "Save Invoice Settings").getVisibility());
        AppHarness.login(true);
        // The server is stopped after logging back in as owner, so the settings cannot load. Once
        // loading ends, the save button must stay hidden rather than offer a save with nothing
        // loaded.
        server.stop();
        ProfileActivity profile = AppHarness.start(ProfileActivity.class, new Intent());
        AppHarness.tap(profile, "Printer Setup");
        PrinterSetupActivity offline = AppHarness.next(profile, PrinterSetupActivity.class);
        AppHarness.await(() -> !AppHarness.shows(offline, "Loading settings..."));
        assertEquals(View.GONE, AppHarness.view(offline, "Save Invoice Settings").getVisibility());
    }

    /**
     * Opens printer setup from the profile screen and returns it only after the shop name shows,
     * that is, once the settings reply has been applied.
     */
    private PrinterSetupActivity printerSetup() throws Exception {
        ProfileActivity profile = AppHarness.start(ProfileActivity.class, new Intent());
        AppHarness.tap(profile, "Printer Setup");
        PrinterSetupActivity setup = AppHarness.next(profile, PrinterSetupActivity.class);
        AppHarness.await(() -> AppHarness.shows(setup, "Sharma General Store"));
        return setup;
    }

    @Test public void historiesListWhatTheServerHolds() throws Exception {
        PurchaseActivity before = open("Purchase", PurchaseActivity.class);
        AppHarness.tap(before, "Purchase History");
        ModuleActivity none = AppHarness.next(before, ModuleActivity.class);
        // Before anything is saved, the purchase history shows the empty-list message.
        AppHarness.await(() -> AppHarness.shows(none, "Abhi koi record nahi hai"));
        // One line item, product 2 with qty 1, is reused in the purchase, quotation and sale
        // payloads. The records are created through ApiClient directly rather than through the
        // screens.
        JSONArray items = new JSONArray().put(new JSONObject().put("product_id", 2).put("qty", 1).put("rate", 130).put("price", 150));
        ApiClient.call(AppHarness.app(), "purchase_save", new JSONObject().put("supplier_name", "Gupta Traders").put("items", items));
        ApiClient.call(AppHarness.app(), "quotation_save", new JSONObject().put("customer_name", "Amit Verma").put("items", items));
        ApiClient.call(AppHarness.app(), "payment_save", new JSONObject().put("party_id", 1).put("amount", 200).put("voucher_type", "IN"));
        ApiClient.call(AppHarness.app(), "sale_create", new JSONObject().put("customer_name", "Amit Verma").put("items", items));
        // Each row holds a tab label, the history button on that tab's screen, and a text the
        // history list must show.
        String[][] screens = {{"Purchase", "Purchase History", "PUR-0001 • Gupta Traders"}, {"Quotation", "Quotation History", "QTN-0001 • Amit Verma"},
                {"Payment", "View Payment History", "PAY-0001 • Amit Verma"}, {"Godown", "View Godown Stock", "Godown 100 • Shop 40"}};
        Class<?>[] classes = {PurchaseActivity.class, QuotationActivity.class, PaymentActivity.class, GodownActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = open(screens[i][0], classes[i].asSubclass(Activity.class));
            AppHarness.tap(screen, screens[i][1]);
            ModuleActivity history = AppHarness.next(screen, ModuleActivity.class);
            // Copied into a local so the lambda below captures a value that does not change.
            String record = screens[i][2];
            AppHarness.await(() -> AppHarness.shows(history, record));
        }
        PrinterSetupActivity setup = printerSetup();
        AppHarness.tap(setup, "Open Invoice History");
        SalesHistoryActivity sales = AppHarness.next(setup, SalesHistoryActivity.class);
        AppHarness.await(() -> AppHarness.shows(sales, "Amit Verma"));
        // The click goes to the parent of the text that starts with INV-0001, so the row layout,
        // not the text itself, must carry the listener that opens the invoice.
        AppHarness.click((View) AppHarness.texts(sales.getWindow().getDecorView()).stream().filter(t -> t.getText().toString().startsWith("INV-0001")).findFirst().get().getParent());
        InvoiceActivity invoice = AppHarness.next(sales, InvoiceActivity.class);
        AppHarness.await(() -> AppHarness.shows(invoice, "Toor Dal 1kg x1 @ ₹150.00"));
    }

    @Test public void tabsOpenEachScreenAndLogoutReturnsToLogin() throws Exception {
        String[] tabs = {"Purchase", "Quotation", "Payment", "Godown"};
        Class<?>[] classes = {PurchaseActivity.class, QuotationActivity.class, PaymentActivity.class, GodownActivity.class};
        NewSaleActivity home = AppHarness.home();
        // Every tab must start its own activity class. next() fails if a different screen was
        // started.
        for (int i = 0; i < tabs.length; i++) { AppHarness.tap(home, tabs[i]); AppHarness.next(home, classes[i].asSubclass(Activity.class)); }
        AppHarness.tap(home, "R");
        ProfileActivity profile = AppHarness.next(home, ProfileActivity.class);
        assertTrue(AppHarness.shows(profile, "Ramesh Sharma"));
        AppHarness.tap(profile, "Logout");
        assertFalse(ApiClient.hasSession(profile));
        // Logout must clear the stored session and start the login screen with
        // FLAG_ACTIVITY_CLEAR_TASK, tested as a bit in the intent flags, so back navigation cannot
        // return to signed-in screens.
        assertTrue((shadowOf(profile).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(AppHarness.shows(AppHarness.next(profile, MainActivity.class), "Apne shop account se login karein"));
    }
}
