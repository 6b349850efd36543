/*
 * Builds a quotation screen in code: products are fetched through ApiClient on a single background
 * thread, searched by name or SKU, and added to a cart whose total applies the discount and then
 * adds GST. products and quantities are index-aligned lists that are replaced together on the UI
 * thread after a load, and each quantity change rebuilds the cart rows and the total. Saving reads
 * the customer fields and discount on the UI thread, builds the item list on the worker, and posts
 * it to the "quotation_save" call. After a successful save the screen stays open, shows the
 * server's message and resets every quantity to zero, while the text fields keep what was typed.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotationActivity extends AppCompatActivity {
    /**
     * Single worker thread, so loading and saving requests run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Products in server order; the index here identifies a product for quantities, the picker and
     * the cart.
     */
    private final ArrayList<JSONObject> products = new ArrayList<>();
    /**
     * Quantity at the same index as products, never below 0 and with no upper limit; zeroed after
     * each successful save.
     */
    private final ArrayList<Integer> quantities = new ArrayList<>();
    private EditText search;
    private EditText customer;
    private EditText phone;
    private EditText discount;
    private EditText note;
    private LinearLayout picker;
    private LinearLayout cart;
    private TextView empty;
    private TextView total;
    private TextView message;
    private Button save;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        Ui.configureWindow(this);
        // buildUi must come first because loadProducts writes to message immediately.
        buildUi();
        loadProducts();
    }

    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.BACKGROUND);
        page.addView(Ui.topBar(this, "New Quotation", true), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 64)));
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 28));

        Button history = Ui.button(this, "Quotation History", Ui.BLUE);
        // Passes the module key "quotations" and a title to ModuleActivity as intent extras.
        history.setOnClickListener(view -> startActivity(new Intent(this, ModuleActivity.class)
                .putExtra("module", "quotations").putExtra("title", "Quotations")));
        root.addView(history);

        // Created through field, so search gets the same 52dp height and bottom gap as the form
        // inputs.
        search = field(root, "Search products", InputType.TYPE_CLASS_TEXT);
        picker = new LinearLayout(this);
        picker.setOrientation(LinearLayout.VERTICAL);
        root.addView(picker);
        TextView heading = Ui.label(this, "QUOTATION ITEMS", 13, Ui.NAVY, true);
        heading.setPadding(0, Ui.dp(this, 9), 0, Ui.dp(this, 7));
        root.addView(heading);
        cart = new LinearLayout(this);
        cart.setOrientation(LinearLayout.VERTICAL);
        root.addView(cart);
        empty = Ui.label(this, "Product add karein", 14, Ui.MUTED, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 18));
        root.addView(empty);

        LinearLayout totalCard = Ui.card(this);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.label(this, "Quotation Total", 18, Ui.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        total = Ui.label(this, "₹0.00", 20, Ui.GREEN, true);
        total.setGravity(Gravity.END);
        row.addView(total, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        totalCard.addView(row);
        LinearLayout.LayoutParams totalLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        totalLp.setMargins(0, Ui.dp(this, 8), 0, Ui.dp(this, 12));
        root.addView(totalCard, totalLp);

        // Customer name, phone and note are read only in save; among these fields only discount
        // has a watcher that changes the total.
        customer = field(root, "Customer name (optional)", InputType.TYPE_CLASS_TEXT);
        phone = field(root, "Mobile number (optional)", InputType.TYPE_CLASS_PHONE);
        discount = field(root, "Discount", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        note = field(root, "Note", InputType.TYPE_CLASS_TEXT);
        save = Ui.button(this, "Save Quotation", Ui.GREEN);
        save.setGravity(Gravity.CENTER);
        save.setOnClickListener(view -> save());
        root.addView(save);
        message = Ui.message(this);
        root.addView(message);
        scroll.addView(root);
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);
        // Attached after all views exist; search edits re-filter the picker and discount edits
        // recompute the total.
        search.addTextChangedListener(new Watcher() {
            @Override public void afterTextChanged(Editable value) { renderPicker(value.toString()); }
        });
        discount.addTextChangedListener(new Watcher() {
            @Override public void afterTextChanged(Editable value) { updateTotal(); }
        });
    }

    private EditText field(LinearLayout parent, String hint, int type) {
        EditText input = Ui.field(this, hint, type);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52));
        lp.setMargins(0, 0, 0, Ui.dp(this, 9));
        parent.addView(input, lp);
        return input;
    }

    private void loadProducts() {
        // The save button stays enabled during the load.
        message.setText("Loading products...");
        executor.execute(() -> {
            try {
                // getJSONArray throws if the response lacks a "products" array, which ends in the
                // catch and shows only the error text.
                JSONArray rows = ApiClient.call(this, "products", new JSONObject()).getJSONArray("products");
                // Built here and handed to the UI thread whole, where both lists are replaced.
                ArrayList<JSONObject> loaded = new ArrayList<>();
                for (int index = 0; index < rows.length(); index++) {
                    // optJSONObject gives null for entries that are not objects. Those are skipped.
                    JSONObject product = rows.optJSONObject(index);
                    if (product != null) loaded.add(product);
                }
                runOnUiThread(() -> {
                    products.clear();
                    products.addAll(loaded);
                    quantities.clear();
                    // One zero per product keeps quantities the same length as products, which
                    // change, renderCart, subtotal and updateTotal all index into.
                    for (int index = 0; index < loaded.size(); index++) quantities.add(0);
                    message.setText("");
                    renderPicker("");
                    renderCart();
                });
            } catch (Exception error) { runOnUiThread(() -> message.setText(error.getMessage())); }
        });
    }

    private void renderPicker(String query) {
        // Returns early if called before buildUi has created the picker.
        if (picker == null) return;
        picker.removeAllViews();
        // Trimmed and lower-cased with Locale.ROOT, so matching ignores case and does not depend
        // on the device language.
        String filter = query.trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        // At most eight matches, in product-list order.
        for (int index = 0; index < products.size() && shown < 8; index++) {
            JSONObject product = products.get(index);
            // A product matches when its name or its sku contains the filter, and an empty filter
            // matches every product; e.g. the filter "ab12" matches a product with sku "AB123"
            // whatever its name.
            if (!filter.isEmpty()
                    && !product.optString("name").toLowerCase(Locale.ROOT).contains(filter)
                    && !product.optString("sku").toLowerCase(Locale.ROOT).contains(filter)) continue;
            // Each match is one button showing the name and sale price, and tapping it adds one
            // unit through change. The picker is never hidden: with no matches it simply has no
            // children.
            Button entry = Ui.button(this, "+ " + product.optString("name") + "  •  ₹" +
                    String.format(Locale.getDefault(), "%,.2f", product.optDouble("sale_price")), Ui.BLUE);
            entry.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            // Loop index copied for the lambda; it indexes products, not the picker's children.
            int current = index;
            entry.setOnClickListener(view -> change(current, 1));
            picker.addView(entry);
            shown++;
        }
    }

    private TextView action(String label, int color) {
        TextView view = Ui.label(this, label, 18, Color.WHITE, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(Ui.outlined(color, color, 8, this));
        return view;
    }

    private void change(int index, int delta) {
        // Only a lower bound applies: 0 + (−1) stays 0, while increments are unbounded. The whole
        // cart is then rebuilt.
        quantities.set(index, Math.max(0, quantities.get(index) + delta));
        renderCart();
    }

    private void renderCart() {
        // Rebuilds every row from quantities on each call, and rows exist only for quantities
        // above 0.
        cart.removeAllViews();
        int count = 0;
        for (int index = 0; index < products.size(); index++) {
            int quantity = quantities.get(index);
            if (quantity <= 0) continue;
            count++;
            JSONObject product = products.get(index);
            // Line amount is sale_price × quantity before discount and GST, e.g. 250 × 2 = 500.
            double line = product.optDouble("sale_price") * quantity;
            LinearLayout row = Ui.card(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(Ui.label(this, product.optString("name") + "\n₹" +
                    String.format(Locale.getDefault(), "%,.2f × %d = ₹%,.2f", product.optDouble("sale_price"), quantity, line),
                    14, Ui.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView minus = action("−", Ui.NAVY);
            int current = index;
            minus.setOnClickListener(view -> change(current, -1));
            row.addView(minus, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));
            TextView qty = Ui.label(this, String.valueOf(quantity), 14, Ui.TEXT, true);
            qty.setGravity(Gravity.CENTER);
            row.addView(qty, new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 34)));
            TextView plus = action("+", Ui.GREEN);
            plus.setOnClickListener(view -> change(current, 1));
            row.addView(plus, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            layout.setMargins(0, 0, 0, Ui.dp(this, 7));
            cart.addView(row, layout);
        }
        // The placeholder shows only when no product has a positive quantity.
        empty.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        updateTotal();
    }

    private double subtotal() {
        double value = 0;
        for (int index = 0; index < products.size(); index++) {
            // Untaxed sum of sale_price × quantity over all products; zero quantities add nothing.
            value += products.get(index).optDouble("sale_price") * quantities.get(index);
        }
        return value;
    }

    /**
     * Blank or non-numeric text parses to 0, e.g. "abc" gives 0 and " 50 " gives 50.
     */
    private double number(EditText input) {
        try {
            return Double.parseDouble(input.getText().toString().trim());
        } catch (Exception ignored) { return 0; }
    }

    private void updateTotal() {
        if (total == null) return;
        double sale = subtotal();
        double tax = 0;
        // GST is computed per line on the undiscounted amount
        for (int index = 0; index < products.size(); index++) {
            JSONObject product = products.get(index);
            // gst_rate is a percentage: price 100, quantity 2 and rate 18 add 100 × 2 × 18 / 100 =
            // 36.
            tax += product.optDouble("sale_price") * quantities.get(index) * product.optDouble("gst_rate") / 100;
        }
        // Discount is capped at the untaxed subtotal and tax is added afterwards: subtotal 200,
        // tax 36 and discount 50 give 186, while a discount of 300 is cut to 200 and gives 36.
        double value = Math.max(0, sale - Math.min(number(discount), sale) + tax);
        total.setText(String.format(Locale.getDefault(), "₹%,.2f", value));
    }

    private void save() {
        // Disabled right away and re-enabled on both outcomes, so this button can start only one
        // save at a time.
        save.setEnabled(false);
        message.setText("Saving quotation...");
        // Text fields and discount are read here on the UI thread, while the item list is built
        // later on the worker from products and quantities.
        String customerName = customer.getText().toString().trim(), customerPhone = phone.getText().toString().trim();
        String noteText = note.getText().toString().trim();
        double discountAmount = number(discount);
        executor.execute(() -> {
            try {
                JSONArray items = new JSONArray();
                for (int index = 0; index < products.size(); index++) {
                    int quantity = quantities.get(index);
                    if (quantity <= 0) continue;
                    JSONObject product = products.get(index);
                    items.put(new JSONObject().put("product_id", product.optInt("id"))
                            .put("qty", quantity).put("price", product.optDouble("sale_price")));
                }
                // An empty cart is reported through the same catch as a failed request, which also
                // re-enables the button.
                if (items.length() == 0) throw new IllegalArgumentException("At least one product add karein");
                // The GST-inclusive total shown on screen is not sent; the request carries each
                // line's sale_price as "price", plus the discount.
                JSONObject response = ApiClient.call(this, "quotation_save", new JSONObject()
                        .put("customer_name", customerName)
                        .put("customer_phone", customerPhone)
                        .put("discount_amount", discountAmount)
                        .put("note", noteText)
                        .put("items", items));
                runOnUiThread(() -> {
                    // Shows the server's message text, then clears every quantity and redraws the
                    // cart and total; customer, phone, discount and note keep their text.
                    message.setText(response.optString("message"));
                    save.setEnabled(true);
                    for (int index = 0; index < quantities.size(); index++) quantities.set(index, 0);
                    renderCart();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    message.setText(error.getMessage());
                    save.setEnabled(true);
                });
            }
        });
    }

    @Override protected void onDestroy() {
        // Drops queued tasks and tries to interrupt a running one, so nothing new starts after the
        // screen is destroyed.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * No-op adapter, so each text listener only implements afterTextChanged.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
    }
}
