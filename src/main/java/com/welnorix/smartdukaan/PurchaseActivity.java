/*
 * Builds a purchase-entry screen in code: it fetches the product list through ApiClient on a
 * single background thread, lets the user search it and add quantities, shows a running total
 * after discount, and posts the purchase to the "purchase_save" call. The products and quantities
 * lists are index-aligned and only changed on the UI thread, and every quantity change rebuilds
 * the cart rows and the total from them. onCreate must build the views before loadProducts runs,
 * since loading writes to message and passes save to Ui.loading. On a successful save a
 * non-cancelable dialog shows the returned purchase number and total, and its Done button closes
 * the screen.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity {
    /**
     * One worker thread, so the product load and any save request run one after another in the
     * order they were submitted; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Products in the order the server returned them; a product's index in this list identifies it
     * for quantities, the picker and the cart.
     */
    private final ArrayList<JSONObject> products = new ArrayList<>();
    /**
     * Quantity for the product at the same index; loadProducts fills it with one zero per product,
     * and change keeps each value within 0 to 9999.
     */
    private final ArrayList<Integer> quantities = new ArrayList<>();
    /**
     * Holds up to five search results, rebuilt on every search edit.
     */
    private LinearLayout picker;
    /**
     * One row per product with a quantity above zero, rebuilt wholesale by renderCart.
     */
    private LinearLayout cart;
    /**
     * Shown only while the cart has no rows.
     */
    private TextView empty;
    private TextView total;
    private TextView message;
    private Button save;
    private EditText search;
    private EditText supplier;
    private EditText discount;
    private EditText paid;
    private EditText note;
    /**
     * Its selected label is sent as payment_method, except for the first entry; see save.
     */
    private Spinner payment;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        Ui.configureWindow(this);
        // Must run before loadProducts, which uses message and save straight away.
        buildUi();
        loadProducts();
    }

    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.BACKGROUND);
        page.addView(Ui.topBar(this, "New Purchase", true), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 64)));
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 28));

        Button history = Ui.button(this, "Purchase History", Ui.BLUE);
        history.setGravity(Gravity.CENTER);
        // Hands the module key "purchases" and a title to ModuleActivity through intent extras.
        history.setOnClickListener(view -> startActivity(new Intent(this, ModuleActivity.class)
                .putExtra("module", "purchases").putExtra("title", "Purchases")));
        root.addView(history);
        search = Ui.field(this, "Search products to purchase", InputType.TYPE_CLASS_TEXT);
        root.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52)));
        picker = new LinearLayout(this);
        picker.setOrientation(LinearLayout.VERTICAL);
        root.addView(picker);
        TextView heading = Ui.label(this, "PURCHASE ITEMS", 13, Ui.NAVY, true);
        heading.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 7));
        root.addView(heading);
        cart = new LinearLayout(this);
        cart.setOrientation(LinearLayout.VERTICAL);
        root.addView(cart);
        empty = Ui.label(this, "Product add karein", 14, Ui.MUTED, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 20));
        root.addView(empty);

        LinearLayout totalCard = Ui.card(this);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.label(this, "Purchase Total", 18, Ui.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        total = Ui.label(this, "₹0.00", 20, Ui.GREEN, true);
        total.setGravity(Gravity.END);
        row.addView(total, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        totalCard.addView(row);
        LinearLayout.LayoutParams totalLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        totalLp.setMargins(0, Ui.dp(this, 8), 0, Ui.dp(this, 12));
        root.addView(totalCard, totalLp);

        // Of these fields only discount has a watcher that changes the displayed total; supplier,
        // paid and note are read once in save.
        supplier = field(root, "Supplier name", InputType.TYPE_CLASS_TEXT);
        discount = field(root, "Discount", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        paid = field(root, "Paid amount", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        note = field(root, "Note", InputType.TYPE_CLASS_TEXT);
        payment = new Spinner(this);
        payment.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Unpaid / Due", "CASH", "UPI", "OTHER"}));
        payment.setBackground(Ui.outlined(Color.WHITE, Ui.BORDER, 10, this));
        root.addView(payment, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52)));
        save = Ui.button(this, "Save Purchase", Ui.GREEN);
        save.setGravity(Gravity.CENTER);
        save.setOnClickListener(view -> save());
        root.addView(save);
        message = Ui.message(this);
        root.addView(message);
        scroll.addView(root);
        // Height 0 with weight 1 lets the scroll area take all the height left under the 64dp top
        // bar.
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);
        // Watchers are attached last, after every view they touch exists; each search edit
        // re-filters the picker and each discount edit recomputes the total.
        search.addTextChangedListener(new Watcher() {
            @Override public void afterTextChanged(Editable value) { renderPicker(value.toString()); }
        });
        discount.addTextChangedListener(new Watcher() {
            @Override public void afterTextChanged(Editable value) { updateTotal(); }
        });
    }

    /**
     * Creates a 52dp-high input with a 9dp bottom gap and appends it to parent, so the order of
     * calls sets the on-screen order of the form fields.
     */
    private EditText field(LinearLayout parent, String hint, int type) {
        EditText input = Ui.field(this, hint, type);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52));
        lp.setMargins(0, 0, 0, Ui.dp(this, 9));
        parent.addView(input, lp);
        return input;
    }

    private void loadProducts() {
        // save is passed to Ui.loading with true before the request and with false afterwards, on
        // both the success and failure paths.
        Ui.loading(save, true);
        message.setText("Products loading...");
        executor.execute(() -> {
            try {
                // getJSONArray throws when the response has no "products" array, and getJSONObject
                // throws on any entry that is not an object; either sends the whole load to the
                // catch, so products stays empty.
                JSONArray array = ApiClient.call(this, "products", new JSONObject()).getJSONArray("products");
                ArrayList<JSONObject> loaded = new ArrayList<>();
                for (int index = 0; index < array.length(); index++) loaded.add(array.getJSONObject(index));
                // Both lists are replaced together on the UI thread, so the renderers never see
                // products and quantities of different lengths.
                runOnUiThread(() -> {
                    products.clear();
                    products.addAll(loaded);
                    quantities.clear();
                    for (int index = 0; index < loaded.size(); index++) quantities.add(0);
                    // An empty query shows the first five products.
                    renderPicker("");
                    renderCart();
                    message.setText("");
                    Ui.loading(save, false);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    message.setText(error.getMessage());
                    Ui.loading(save, false);
                });
            }
        });
    }

    private void renderPicker(String query) {
        // Returns early if called before buildUi has created the picker.
        if (picker == null) return;
        picker.removeAllViews();
        // Case-insensitive substring match on the name only; for example the query " Rice "
        // becomes "rice" and matches "Basmati Rice".
        String filter = query.trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        // Stops after five matches, taken in product-list order; later matches stay out of view
        // until the query narrows.
        for (int index = 0; index < products.size() && shown < 5; index++) {
            JSONObject product = products.get(index);
            if (!filter.isEmpty() && !product.optString("name").toLowerCase(Locale.ROOT).contains(filter)) continue;
            LinearLayout row = Ui.card(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(Ui.label(this, product.optString("name") + "\nPurchase ₹" +
                    String.format(Locale.getDefault(), "%,.2f", product.optDouble("purchase_price")), 14, Ui.TEXT, true),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView plus = action("+", Ui.GREEN);
            // Copies the loop index into an effectively final local for the click lambda; it is
            // the product's index in products, not the row's position in the picker.
            int current = index;
            plus.setOnClickListener(view -> change(current, 1));
            row.addView(plus, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.setMargins(0, Ui.dp(this, 6), 0, 0);
            picker.addView(row, lp);
            shown++;
        }
        // The picker is hidden when nothing matches, including before products have loaded.
        picker.setVisibility(shown == 0 ? View.GONE : View.VISIBLE);
    }

    private TextView action(String text, int background) {
        TextView view = Ui.label(this, text, 20, Color.WHITE, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(Ui.background(background, 8, this));
        return view;
    }

    private void change(int index, int delta) {
        // Clamps to 0..9999: 0 + (−1) stays 0 and 9999 + 1 stays 9999. The whole cart is then
        // rebuilt rather than the one row updated.
        quantities.set(index, Math.max(0, Math.min(9999, quantities.get(index) + delta)));
        renderCart();
    }

    private void renderCart() {
        // Each row's buttons call change with the product index, which calls back here to redraw
        // everything.
        cart.removeAllViews();
        int visibleItems = 0;
        for (int index = 0; index < products.size(); index++) {
            int qty = quantities.get(index);
            if (qty <= 0) continue;
            visibleItems++;
            JSONObject product = products.get(index);
            LinearLayout row = Ui.card(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Line amount is purchase_price × qty, e.g. 45.50 × 3 = 136.50, formatted with
            // grouping in the device locale.
            double line = product.optDouble("purchase_price") * qty;
            row.addView(Ui.label(this, product.optString("name") + "\n₹" +
                    String.format(Locale.getDefault(), "%,.2f × %d = ₹%,.2f", product.optDouble("purchase_price"), qty, line),
                    14, Ui.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView minus = action("−", Ui.NAVY);
            int current = index;
            minus.setOnClickListener(view -> change(current, -1));
            row.addView(minus, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));
            TextView count = Ui.label(this, String.valueOf(qty), 14, Ui.TEXT, true);
            count.setGravity(Gravity.CENTER);
            row.addView(count, new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 34)));
            TextView plus = action("+", Ui.GREEN);
            plus.setOnClickListener(view -> change(current, 1));
            row.addView(plus, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.setMargins(0, 0, 0, Ui.dp(this, 7));
            cart.addView(row, lp);
        }
        empty.setVisibility(visibleItems == 0 ? View.VISIBLE : View.GONE);
        // Refreshing the total here means every quantity change updates it as well.
        updateTotal();
    }

    private double subtotal() {
        double value = 0;
        for (int index = 0; index < products.size(); index++) {
            // Products with quantity 0 add nothing, so the sum matches the cart lines shown.
            value += quantities.get(index) * products.get(index).optDouble("purchase_price");
        }
        return value;
    }

    private void updateTotal() {
        if (total == null) return;
        double sub = subtotal();
        // Discount is capped at the subtotal so the total stays at or above zero: subtotal 500
        // with discount 700 gives 500 − 500 = 0, and with discount 120 gives 380.
        double value = Math.max(0, sub - Math.min(number(discount), sub));
        total.setText(String.format(Locale.getDefault(), "₹%,.2f", value));
    }

    /**
     * Items and fields are read on the UI thread before the worker starts, so the request carries
     * this snapshot of the form.
     */
    private void save() {
        // Only lines with a positive quantity are sent.
        JSONArray items = new JSONArray();
        for (int index = 0; index < products.size(); index++) {
            int qty = quantities.get(index);
            if (qty <= 0) continue;
            // JSONObject.put declares a checked JSONException, hence the try. The rate sent is the
            // product's purchase_price as loaded, 0 when it is missing.
            try {
                items.put(new JSONObject().put("product_id", products.get(index).optInt("id"))
                        .put("qty", qty).put("rate", products.get(index).optDouble("purchase_price", 0)));
            } catch (Exception ignored) {}
        }
        // With an empty cart no request is made and save is left as it was.
        if (items.length() == 0) {
            message.setText("Product add karein");
            return;
        }
        // The first spinner entry means no payment was made yet
        String method = payment.getSelectedItemPosition() == 0 ? "" : String.valueOf(payment.getSelectedItem());
        String supplierName = supplier.getText().toString().trim(), noteText = note.getText().toString().trim();
        // Blank or unparseable amounts become 0 through number().
        double discountAmount = number(discount), paidAmount = number(paid);
        // On success save is not passed to Ui.loading with false again; the dialog's Done button
        // finishes the activity instead.
        Ui.loading(save, true);
        message.setText("Purchase save ho raha hai...");
        executor.execute(() -> {
            try {
                // JSONObject.put can throw here too, which lands in the same catch as a failed
                // request.
                JSONObject result = ApiClient.call(this, "purchase_save", new JSONObject()
                        .put("supplier_name", supplierName)
                        .put("discount_amount", discountAmount)
                        .put("paid_amount", paidAmount)
                        .put("payment_method", method)
                        .put("note", noteText)
                        .put("items", items));
                // Showing a dialog needs a live activity window, so the result is dropped if the
                // screen is finishing or destroyed by the time the response arrives; the dialog
                // cannot be cancelled, so only Done dismisses it and closes the screen.
                runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; new AlertDialog.Builder(this)
                        .setTitle("Purchase Saved")
                        .setMessage(result.optString("purchase_no") + "\nTotal ₹" +
                                String.format(Locale.getDefault(), "%,.2f", result.optDouble("grand_total")))
                        .setPositiveButton("Done", (dialog, which) -> finish())
                        .setCancelable(false)
                        .show(); });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // The exception text from the network call or JSON handling is shown as it is,
                    // and save is released for another try.
                    message.setText(error.getMessage());
                    Ui.loading(save, false);
                });
            }
        });
    }

    /**
     * Trims and parses; blank or non-numeric text gives 0, e.g. " 12.5 " gives 12.5 and "" gives
     * 0.
     */
    private double number(EditText input) {
        try {
            return Double.parseDouble(input.getText().toString().trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override protected void onDestroy() {
        // shutdownNow discards queued tasks and tries to interrupt a running one, so no new
        // request starts after the screen is gone.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * No-op adapter, so each listener above only implements afterTextChanged.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
    }
}
