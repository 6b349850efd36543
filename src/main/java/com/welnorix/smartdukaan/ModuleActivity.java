/*
 * Generic list screen: asks the server for one module's records and draws each as a card with a
 * bold title and a muted detail line. The fields, title and load are package-visible;
 * SalesHistoryActivity reuses the layout by overriding title and load. onCreate builds the UI,
 * which calls title, before calling load, so both overrides take effect.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the saved records of one module (extra "module") under the title in extra "title".
 */
public class ModuleActivity extends AppCompatActivity {
    /**
     * AppHarness reads this field by its name through reflection.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    LinearLayout list;
    TextView message;

    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); Ui.configureWindow(this); buildUi(); load(); }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BACKGROUND); setContentView(root);
        root.addView(Ui.topBar(this, title(), true), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 64)));
        ScrollView scroll = new ScrollView(this); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 28));
        message = Ui.message(this); content.addView(message); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); content.addView(list);
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    String title() { String title = getIntent().getStringExtra("title"); return title == null ? "History" : title; }

    void load() {
        message.setText("Loading...");
        // A reply without a rows array throws JSONException inside the try, and its message is
        // shown.
        executor.execute(() -> { try { JSONArray rows = ApiClient.call(this, "module_list", new JSONObject().put("module", getIntent().getStringExtra("module"))).getJSONArray("rows"); runOnUiThread(() -> show(rows)); } catch (Exception e) { runOnUiThread(() -> message.setText(e.getMessage())); } });
    }

    private void show(JSONArray rows) {
        list.removeAllViews();
        // Entries that are not objects are skipped and add no card.
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row == null) continue; LinearLayout card = Ui.card(this); card.addView(Ui.label(this, row.optString("title"), 15, Ui.TEXT, true)); card.addView(Ui.label(this, row.optString("detail"), 13, Ui.MUTED, false)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.setMargins(0, 0, 0, Ui.dp(this, 7)); list.addView(card, lp); }
        // Counting the added cards rather than rows.length() shows the empty text even when every
        // entry was skipped.
        message.setText(list.getChildCount() == 0 ? "Abhi koi record nahi hai" : "");
    }

    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
