/*
 * Records stock movements between a godown and the shop. On creation it builds the form in code,
 * then fetches products on a background executor; their ids and labels fill the product spinner,
 * and saving is enabled only once at least one product arrives. Save checks the quantity, sends
 * product id, direction, quantity and note to the "godown_transfer" call, and shows the returned
 * message. A separate button opens ModuleActivity to view godown stock.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GodownActivity extends AppCompatActivity {
    /**
     * One worker thread runs the calls in submission order, so a save queued while products are
     * still loading waits for the load to finish.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds product ids in the same order as the product spinner's labels, so a spinner position
     * indexes this list directly.
     */
    private final ArrayList<Integer> productIds = new ArrayList<>();
    private Spinner mode, product; private EditText quantity, note; private Button save; private TextView message;
    /**
     * buildUi must run before loadProducts, because loading writes to message, product and save,
     * which buildUi creates.
     */
    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); Ui.configureWindow(this); buildUi(); loadProducts(); }
    /**
     * Save starts disabled and the product spinner shows a placeholder until loadProducts finds at
     * least one product.
     */
    private void buildUi() { LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BACKGROUND); root.addView(Ui.topBar(this, "Godown / Stock Transfer", true), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 64))); ScrollView scroll = new ScrollView(this); LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 28)); mode = spinner(form, new String[]{"Add stock to Godown", "Transfer Godown to Shop"}); product = spinner(form, new String[]{"Loading products..."}); quantity = field(form, "Quantity", InputType.TYPE_CLASS_NUMBER); note = field(form, "Note", InputType.TYPE_CLASS_TEXT); save = Ui.button(this, "Save Stock Movement", Ui.GREEN); save.setGravity(Gravity.CENTER); save.setEnabled(false); save.setOnClickListener(v -> save()); form.addView(save); message = Ui.message(this); form.addView(message); Button stock = Ui.button(this, "View Godown Stock", Ui.BLUE); stock.setOnClickListener(v -> startActivity(new Intent(this, ModuleActivity.class).putExtra("module", "stock_transfer").putExtra("title", "Godown Stock"))); form.addView(stock); scroll.addView(form); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); setContentView(root); }
    /**
     * Adds a 52dp outlined spinner with a 10dp bottom margin to p and returns it, so callers can
     * keep a reference.
     */
    private Spinner spinner(LinearLayout p, String[] values) { Spinner s = new Spinner(this); s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values)); s.setBackground(Ui.outlined(Color.WHITE, Ui.BORDER, 10, this)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52)); lp.setMargins(0,0,0,Ui.dp(this,10)); p.addView(s,lp); return s; }
    private EditText field(LinearLayout p, String hint, int type) { EditText e = Ui.field(this, hint, type); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52)); lp.setMargins(0,0,0,Ui.dp(this,10)); p.addView(e,lp); return e; }
    /**
     * Entries that are not JSON objects are skipped for both lists, which keeps ids and labels
     * aligned; {"id":7,"name":"Rice","stock":12} becomes id 7 and label "Rice (Shop 12)". Any
     * failure, including a missing "products" array, shows the exception message instead.
     */
    private void loadProducts() { message.setText("Loading products..."); executor.execute(() -> { try { JSONArray arr = ApiClient.call(this, "products", new JSONObject()).getJSONArray("products"); ArrayList<String> labels = new ArrayList<>(); productIds.clear(); for (int i=0;i<arr.length();i++) { JSONObject o = arr.optJSONObject(i); if (o==null) continue; productIds.add(o.optInt("id")); labels.add(o.optString("name") + " (Shop " + o.optInt("stock") + ")"); } runOnUiThread(() -> { product.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)); save.setEnabled(!productIds.isEmpty()); message.setText(productIds.isEmpty()?"Pehle product add karein":""); }); } catch (Exception e) { runOnUiThread(() -> message.setText(e.getMessage())); } }); }
    /**
     * Blank or non-numeric input yields 0, so "" or "12a" give 0, which save rejects along with
     * negative values.
     */
    private int qty(){ try { return Integer.parseInt(quantity.getText().toString().trim()); } catch(Exception e){ return 0; } }
    /**
     * Spinner position 0 maps to ADD_TO_GODOWN and any other position to GODOWN_TO_SHOP. All
     * inputs are read on the UI thread before the background task runs. The button stays disabled
     * until the call returns or fails, which blocks a second submit in the meantime. On success
     * the quantity and note are cleared, but the product and mode selections remain.
     */
    private void save(){ if (productIds.isEmpty() || qty()<=0) { message.setText("Product aur valid quantity required"); return; } int id = productIds.get(product.getSelectedItemPosition()), amount = qty(); String direction = mode.getSelectedItemPosition()==0 ? "ADD_TO_GODOWN" : "GODOWN_TO_SHOP", remark = note.getText().toString().trim(); save.setEnabled(false); message.setText("Saving stock movement..."); executor.execute(() -> { try { JSONObject body = new JSONObject().put("product_id", id).put("mode", direction).put("quantity", amount).put("note", remark); JSONObject response = ApiClient.call(this, "godown_transfer", body); runOnUiThread(() -> { message.setText(response.optString("message")); quantity.setText(""); note.setText(""); save.setEnabled(true); }); } catch (Exception e) { runOnUiThread(() -> { message.setText(e.getMessage()); save.setEnabled(true); }); } }); }
    /**
     * shutdownNow drops queued tasks and interrupts the running one before the activity is torn
     * down.
     */
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
