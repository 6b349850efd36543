/*
 * Reuses the module list layout to show sales from a separate sales_list request, one card per
 * sale with invoice number, total, customer and date. It replaces only the title and load; the
 * inherited executor and onDestroy stay as they are.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shop's sales, newest first; a tap opens that invoice.
 */
public class SalesHistoryActivity extends ModuleActivity {
    @Override String title() { return "Invoice History"; }

    /**
     * Replaces the module_list request; the module extra is not read here.
     */
    @Override void load() {
        message.setText("Loading invoices...");
        executor.execute(() -> { try { JSONArray sales = ApiClient.call(this, "sales_list", new JSONObject()).getJSONArray("sales"); runOnUiThread(() -> show(sales)); } catch (Exception e) { runOnUiThread(() -> message.setText(e.getMessage())); } });
    }

    /**
     * Separate from the parent's private show; load here calls this one.
     */
    private void show(JSONArray sales) {
        list.removeAllViews();
        for (int i = 0; i < sales.length(); i++) {
            JSONObject sale = sales.optJSONObject(i); if (sale == null) continue; String customer = sale.optString("customer_name").trim();
            // Grouped in the default locale: 1234.5 shows as ₹1,234.50 in an English locale, and a
            // missing total is NaN, which prints as "NaN".
            LinearLayout card = Ui.card(this); card.addView(Ui.label(this, sale.optString("invoice_no") + "  •  " + String.format(Locale.getDefault(), "₹%,.2f", sale.optDouble("grand_total")), 15, Ui.TEXT, true));
            card.addView(Ui.label(this, (customer.isEmpty() ? "Walk-in customer" : customer) + "  •  " + sale.optString("sale_date"), 13, Ui.MUTED, false));
            // A missing id gives 0, which then opens the invoice screen with sale_id 0.
            int id = sale.optInt("id"); card.setOnClickListener(v -> startActivity(new Intent(this, InvoiceActivity.class).putExtra("sale_id", id)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.setMargins(0, 0, 0, Ui.dp(this, 7)); list.addView(card, lp);
        }
        message.setText(list.getChildCount() == 0 ? "Abhi koi invoice nahi hai" : "");
    }
}
