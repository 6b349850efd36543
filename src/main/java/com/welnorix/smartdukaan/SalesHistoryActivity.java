package com.welnorix.smartdukaan;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shop's sales, newest first; a tap opens that invoice.
 */
public class SalesHistoryActivity extends AppCompatActivity {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LinearLayout list;
    private TextView message;

    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); Ui.configureWindow(this); buildUi(); load(); }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BACKGROUND); setContentView(root);
        root.addView(Ui.topBar(this, "Invoice History", true), new LinearLayout.LayoutParams(-1, Ui.dp(this, 64)));
        ScrollView scroll = new ScrollView(this); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 28));
        message = Ui.message(this); content.addView(message); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); content.addView(list);
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    private void load() {
        message.setText("Loading invoices...");
        executor.execute(() -> { try { JSONArray sales = ApiClient.call(this, "sales_list", new JSONObject()).getJSONArray("sales"); runOnUiThread(() -> show(sales)); } catch (Exception e) { runOnUiThread(() -> message.setText(e.getMessage())); } });
    }

    private void show(JSONArray sales) {
        list.removeAllViews();
        for (int i = 0; i < sales.length(); i++) {
            JSONObject sale = sales.optJSONObject(i); if (sale == null) continue; String customer = sale.optString("customer_name").trim();
            LinearLayout card = Ui.card(this); card.addView(Ui.label(this, sale.optString("invoice_no") + "  •  " + String.format(Locale.getDefault(), "₹%,.2f", sale.optDouble("grand_total")), 15, Ui.TEXT, true));
            card.addView(Ui.label(this, (customer.isEmpty() ? "Walk-in customer" : customer) + "  •  " + sale.optString("sale_date"), 13, Ui.MUTED, false));
            int id = sale.optInt("id"); card.setOnClickListener(v -> startActivity(new Intent(this, InvoiceActivity.class).putExtra("sale_id", id)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, 0, 0, Ui.dp(this, 7)); list.addView(card, lp);
        }
        message.setText(list.getChildCount() == 0 ? "Abhi koi invoice nahi hai" : "");
    }

    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
