package com.welnorix.smartdukaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
    private ShopServer server;

    @Before public void start() throws Exception { server = AppHarness.startServer(); AppHarness.login(true); }
    @After public void stop() { server.stop(); }

    private static JSONObject sale(int product, int qty, String mode, double discount) throws Exception {
        JSONArray items = new JSONArray().put(new JSONObject().put("product_id", product).put("qty", qty));
        return new JSONObject().put("items", items).put("price_mode", mode).put("discount_amount", discount);
    }

    private static void refused(String action, JSONObject body, String message) {
        try { ApiClient.call(AppHarness.app(), action, body); fail(action + " was not refused"); } catch (Exception e) { assertEquals(message, e.getMessage()); }
    }

    @Test public void wholesaleNeedsTheMinimumQtyAndDiscountIsCappedAtTheSubtotal() throws Exception {
        // 9 rice stay at the retail 120 below the minimum of 10: 1080 plus 5% GST; the discount takes off 1080 only
        assertEquals(54.0, ApiClient.call(AppHarness.app(), "sale_create", sale(1, 9, "WHOLESALE", 5000)).getDouble("grand_total"), 0.001);
        assertEquals(1155.0, ApiClient.call(AppHarness.app(), "sale_create", sale(1, 10, "WHOLESALE", 0)).getDouble("grand_total"), 0.001);
        assertEquals(1260.0, ApiClient.call(AppHarness.app(), "sale_create", sale(1, 10, "RETAIL", 0)).getDouble("grand_total"), 0.001);
        assertEquals(11, server.product(1).getInt("stock"));
    }

    @Test public void refusals() throws Exception {
        refused("sale_create", sale(3, 4, "RETAIL", 0), "Sunflower Oil 1L ka stock sirf 3 hai");
        refused("sale_create", sale(99, 1, "RETAIL", 0), "Product 99 nahi mila");
        assertEquals(3, server.product(3).getInt("stock"));
        refused("payment_save", new JSONObject().put("party_id", 1).put("amount", 0), "Valid amount required");
        AppHarness.login(false);
        refused("invoice_settings_save", new JSONObject().put("invoice_title", "X"), "Only shop owner can change settings");
        ApiClient.clearSession(AppHarness.app());
        refused("products", new JSONObject(), "Session expired, dobara login karein");
    }
}
