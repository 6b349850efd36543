// Stand-in for the shop's server (the website's API), which can't be had here. It keeps the calls and rules of
// shared/api.md over in-memory state loaded from seed.json, serves the update file and the seed's images, and
// listens on the loopback address only.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopServer {
    private static final String[] SETTINGS = {"default_invoice_format", "invoice_title", "invoice_prefix", "upi_id", "payee_name", "invoice_share_message", "thank_you_message", "invoice_terms", "show_upi_qr"};
    private final HttpServer http;
    private final JSONObject shop, settings;
    private final JSONArray users, products, parties;
    private final List<JSONObject> sales = new ArrayList<>();
    private final Map<String, List<JSONObject>> records = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private String updateFile;

    /** Starts on the given port of the loopback address; 0 takes any free one. */
    public ShopServer(int port) throws Exception {
        JSONObject seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
        shop = seed.getJSONObject("shop"); settings = seed.getJSONObject("settings"); users = seed.getJSONArray("users"); products = seed.getJSONArray("products"); parties = seed.getJSONArray("parties");
        updateFile = new String(resource("app-update.json"), StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address it listens on, with the port it took. */
    public String address() { return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public synchronized JSONObject product(int id) { for (int i = 0; i < products.length(); i++) if (products.optJSONObject(i).optInt("id") == id) return products.optJSONObject(i); return null; }

    public synchronized JSONObject settings() { return settings; }

    /** Replaces the update file that /app-update.json answers with. */
    public synchronized void updateFile(String json) { updateFile = json; }

    private static byte[] resource(String name) throws Exception {
        try (InputStream input = ShopServer.class.getResourceAsStream(name)) { if (input == null) throw new Exception("No " + name); return input.readAllBytes(); }
    }

    private synchronized void handle(HttpExchange exchange) {
        int status = 200; byte[] reply; String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if ("GET".equals(exchange.getRequestMethod())) {
                if (path.equals("app-update.json")) reply = updateFile.getBytes(StandardCharsets.UTF_8);
                else if (path.startsWith("files/") && ShopServer.class.getResource(path.substring(6)) != null) { reply = resource(path.substring(6)); type = "image/png"; }
                else throw new Refusal(404, "Not found");
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                JSONObject user = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
                if (user == null && !path.equals("login")) throw new Refusal(401, "Session expired, dobara login karein");
                reply = action(path, text.isEmpty() ? new JSONObject() : new JSONObject(text), user).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal refusal) {
            status = refusal.status; reply = new JSONObject(Map.of("message", refusal.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            status = 500; reply = new JSONObject(Map.of("message", "Server error: " + error.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        try (OutputStream output = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, reply.length);
            output.write(reply);
        } catch (Exception ignored) {
        }
    }

    private JSONObject action(String action, JSONObject body, JSONObject user) throws Exception {
        switch (action) {
            case "login": {
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    if (!u.getString("mobile").equals(body.optString("mobile")) || !u.getString("password").equals(body.optString("password"))) continue;
                    String token = UUID.randomUUID().toString(); sessions.put(token, u);
                    return new JSONObject().put("token", token).put("user_name", u.getString("user_name")).put("shop_name", shop.getString("shop_name"));
                }
                throw new Refusal(401, "Mobile number ya password galat hai");
            }
            case "products": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < products.length(); i++) { JSONObject p = new JSONObject(products.getJSONObject(i).toString()); if (p.has("image")) p.put("image_url", file(p.getString("image"))); list.put(p); }
                return new JSONObject().put("products", list).put("gst_enabled", shop.optInt("gst_enabled"));
            }
            case "sale_create": return createSale(body);
            case "invoice": {
                JSONObject sale = null;
                for (JSONObject s : sales) if (s.getInt("id") == body.optInt("sale_id")) sale = s;
                if (sale == null) throw new Refusal(404, "Invoice nahi mila");
                JSONObject shopReply = new JSONObject(shop.toString()); shopReply.remove("logo");
                if (shop.has("logo")) shopReply.put("logo_url", file(shop.getString("logo")));
                JSONObject saleReply = new JSONObject(sale.toString()); saleReply.remove("items");
                return new JSONObject().put("sale", saleReply).put("shop", shopReply).put("settings", settings).put("items", sale.getJSONArray("items")).put("share_text", shareText(sale));
            }
            case "sales_list": {
                JSONArray list = new JSONArray();
                for (int i = sales.size() - 1; i >= 0; i--) { JSONObject s = sales.get(i); list.put(new JSONObject().put("id", s.get("id")).put("invoice_no", s.get("invoice_no")).put("customer_name", s.get("customer_name")).put("grand_total", s.get("grand_total")).put("sale_date", s.get("sale_date"))); }
                return new JSONObject().put("sales", list);
            }
            case "purchase_save": {
                JSONArray items = items(body); double sum = 0;
                for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); known(item); sum += item.optDouble("rate", 0) * item.optInt("qty"); }
                for (int i = 0; i < items.length(); i++) { JSONObject p = known(items.getJSONObject(i)); p.put("stock", p.getInt("stock") + items.getJSONObject(i).optInt("qty")); }
                double total = Math.max(0, sum - Math.min(body.optDouble("discount_amount", 0), sum));
                String number = record("purchases", "PUR", (body.optString("supplier_name").isEmpty() ? "Supplier" : body.optString("supplier_name")), "Total " + money(total) + " • " + items.length() + " items • Paid " + money(body.optDouble("paid_amount", 0)));
                return new JSONObject().put("purchase_no", number).put("grand_total", total);
            }
            case "quotation_save": {
                JSONArray items = items(body); double sum = 0, tax = 0;
                for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); double line = item.optDouble("price", 0) * item.optInt("qty"); sum += line; tax += line * known(item).optDouble("gst_rate", 0) / 100; }
                double total = Math.max(0, sum - Math.min(body.optDouble("discount_amount", 0), sum) + tax);
                String number = record("quotations", "QTN", (body.optString("customer_name").isEmpty() ? "Customer" : body.optString("customer_name")), "Total " + money(total) + " • " + items.length() + " items");
                return new JSONObject().put("message", "Quotation " + number + " saved, total " + money(total));
            }
            case "party_list": return new JSONObject().put("parties", parties);
            case "payment_save": {
                JSONObject party = null;
                for (int i = 0; i < parties.length(); i++) if (parties.getJSONObject(i).getInt("id") == body.optInt("party_id")) party = parties.getJSONObject(i);
                if (party == null) throw new Refusal(400, "Party nahi mili");
                double amount = body.optDouble("amount", 0);
                if (!(amount > 0)) throw new Refusal(400, "Valid amount required");
                String number = record("payments", "PAY", party.getString("name"), ("IN".equals(body.optString("voucher_type")) ? "Received " : "Paid ") + money(amount) + " • " + body.optString("payment_method"));
                return new JSONObject().put("message", "Voucher " + number + " saved");
            }
            case "godown_transfer": {
                JSONObject p = known(new JSONObject().put("product_id", body.optInt("product_id"))); int qty = body.optInt("quantity");
                if ("GODOWN_TO_SHOP".equals(body.optString("mode"))) {
                    if (qty > p.getInt("godown_stock")) throw new Refusal(400, "Godown mein sirf " + p.getInt("godown_stock") + " " + p.getString("name") + " hai");
                    p.put("godown_stock", p.getInt("godown_stock") - qty).put("stock", p.getInt("stock") + qty);
                } else p.put("godown_stock", p.getInt("godown_stock") + qty);
                return new JSONObject().put("message", "Stock movement saved: " + p.getString("name") + " godown " + p.getInt("godown_stock") + ", shop " + p.getInt("stock"));
            }
            case "invoice_settings": return new JSONObject().put("settings", settings).put("is_owner", user.optBoolean("owner"));
            case "invoice_settings_save": {
                if (!user.optBoolean("owner")) throw new Refusal(403, "Only shop owner can change settings");
                for (String key : SETTINGS) if (body.has(key)) settings.put(key, key.equals("show_upi_qr") ? (body.optBoolean(key) ? 1 : 0) : body.get(key));
                return new JSONObject().put("message", "Settings saved");
            }
            case "module_list": {
                String module = body.optString("module"); JSONArray rows = new JSONArray();
                if (module.equals("stock_transfer")) for (int i = 0; i < products.length(); i++) { JSONObject p = products.getJSONObject(i); rows.put(new JSONObject().put("title", p.getString("name")).put("detail", "Godown " + p.getInt("godown_stock") + " • Shop " + p.getInt("stock"))); }
                else if (List.of("purchases", "quotations", "payments").contains(module)) { List<JSONObject> list = records.getOrDefault(module, List.of()); for (int i = list.size() - 1; i >= 0; i--) rows.put(list.get(i)); }
                else throw new Refusal(400, "Unknown module " + module);
                return new JSONObject().put("rows", rows);
            }
            default: throw new Refusal(404, "Unknown action " + action);
        }
    }

    /** Prices each line as NewSaleActivity.effectivePrice does; nothing changes unless every line passes. */
    private JSONObject createSale(JSONObject body) throws Exception {
        JSONArray items = items(body), lines = new JSONArray(); boolean wholesale = "WHOLESALE".equals(body.optString("price_mode")); double subtotal = 0, tax = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i), p = known(item); int qty = item.optInt("qty");
            if (qty > p.getInt("stock")) throw new Refusal(400, p.getString("name") + " ka stock sirf " + p.getInt("stock") + " hai");
            double w = p.optDouble("wholesale_price", 0), price = wholesale && w > 0 && qty >= Math.max(1, p.optInt("wholesale_min_qty", 1)) ? w : p.getDouble("sale_price"), line = price * qty;
            subtotal += line; if (shop.optInt("gst_enabled") == 1) tax += line * p.optDouble("gst_rate", 0) / 100;
            lines.put(new JSONObject().put("product_id", p.getInt("id")).put("name", p.getString("name")).put("qty", qty).put("unit", p.optString("unit")).put("price", price).put("line_total", line));
        }
        for (int i = 0; i < items.length(); i++) { JSONObject p = known(items.getJSONObject(i)); p.put("stock", p.getInt("stock") - items.getJSONObject(i).optInt("qty")); }
        double discount = Math.min(body.optDouble("discount_amount", 0), subtotal), grand = Math.max(0, subtotal + tax - discount);
        int id = sales.size() + 1;
        JSONObject sale = new JSONObject().put("id", id).put("invoice_no", settings.optString("invoice_prefix", "INV") + "-" + String.format(Locale.ROOT, "%04d", id)).put("sale_date", LocalDate.now().toString())
                .put("due_date", body.optString("due_date")).put("customer_name", body.optString("customer_name")).put("customer_phone", body.optString("customer_phone")).put("subtotal", subtotal).put("discount_amount", discount)
                .put("tax_amount", tax).put("grand_total", grand).put("paid_amount", body.optDouble("paid_amount", 0)).put("payment_method", body.optString("payment_method")).put("items", lines);
        sales.add(sale);
        return new JSONObject().put("sale_id", id).put("invoice_no", sale.getString("invoice_no")).put("grand_total", grand);
    }

    private String shareText(JSONObject sale) throws Exception {
        StringBuilder text = new StringBuilder();
        if (!settings.optString("invoice_share_message").isEmpty()) text.append(settings.optString("invoice_share_message")).append("\n\n");
        text.append(shop.getString("shop_name")).append("\nInvoice: ").append(sale.getString("invoice_no")).append("\nDate: ").append(sale.getString("sale_date")).append("\n------------------------------\n");
        JSONArray items = sale.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); text.append(item.getString("name")).append(" x").append(item.getInt("qty")).append(" @ ").append(money(item.getDouble("price"))).append(" = ").append(money(item.getDouble("line_total"))).append("\n"); }
        text.append("------------------------------\nSubtotal: ").append(money(sale.getDouble("subtotal")));
        if (sale.getDouble("discount_amount") > 0) text.append("\nDiscount: ").append(money(sale.getDouble("discount_amount")));
        if (sale.getDouble("tax_amount") > 0) text.append("\nGST: ").append(money(sale.getDouble("tax_amount")));
        double due = Math.max(0, sale.getDouble("grand_total") - sale.getDouble("paid_amount"));
        text.append("\nTotal: ").append(money(sale.getDouble("grand_total"))).append("\nPaid: ").append(money(sale.getDouble("paid_amount"))).append("\nDue: ").append(money(due));
        if (!settings.optString("thank_you_message").isEmpty()) text.append("\n\n").append(settings.optString("thank_you_message"));
        return text.toString();
    }

    private static JSONArray items(JSONObject body) throws Refusal {
        JSONArray items = body.optJSONArray("items");
        if (items == null || items.length() == 0) throw new Refusal(400, "Kam se kam ek product add karein");
        return items;
    }

    private JSONObject known(JSONObject item) throws Refusal {
        JSONObject p = product(item.optInt("product_id"));
        if (p == null) throw new Refusal(400, "Product " + item.optInt("product_id") + " nahi mila");
        return p;
    }

    private String record(String module, String prefix, String who, String detail) throws Exception {
        List<JSONObject> list = records.computeIfAbsent(module, k -> new ArrayList<>());
        String number = prefix + "-" + String.format(Locale.ROOT, "%04d", list.size() + 1);
        list.add(new JSONObject().put("title", number + " • " + who).put("detail", LocalDate.now() + " • " + detail));
        return number;
    }

    private String file(String name) { return address() + "/files/" + name; }

    private static String money(double value) { return String.format(Locale.US, "\u20b9%,.2f", value); }

    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }
}
