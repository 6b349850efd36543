/*
 * Records a payment voucher for a shop party through a form that talks to the backend. On creation
 * it fetches the party list on a background thread and fills the party spinner. It keeps a
 * parallel list of party ids whose index matches the spinner position. The Save button stays
 * disabled until at least one party has loaded. Saving checks the input, copies the form values on
 * the UI thread, sends them as "payment_save" on the same executor, and shows the result on the UI
 * thread.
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

public class PaymentActivity extends AppCompatActivity {
    /**
     * One worker thread runs the party load and each save in the order they are submitted, keeping
     * network calls off the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Entry i is the id of the party shown at spinner position i, because both lists are filled in
     * the same loop step; save() relies on this to map the selection to an id.
     */
    private final ArrayList<Integer> partyIds = new ArrayList<>();
    private Spinner party, type, method;
    private EditText amount, note;
    private Button save;
    private TextView message;

    /**
     * buildUi must run before loadParties, since loadParties writes to message and the spinners
     * that buildUi creates.
     */
    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); Ui.configureWindow(this); buildUi(); loadParties(); }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BACKGROUND); setContentView(root);
        root.addView(Ui.topBar(this, "Payment Voucher", true), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 64)));
        ScrollView scroll = new ScrollView(this); LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 28));
        // In save(), position 0 becomes voucher type "IN" and any other position becomes "OUT".
        type = spinner(form, new String[]{"Payment In / Received", "Payment Out / Paid"});
        party = spinner(form, new String[]{"Loading parties..."});
        amount = field(form, "Amount", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        method = spinner(form, new String[]{"CASH", "UPI", "OTHER"});
        note = field(form, "Note / reference", InputType.TYPE_CLASS_TEXT);
        // Enabled only when loadParties finds at least one party, so save() is not reached with an
        // empty party list.
        save = Ui.button(this, "Save Voucher", Ui.GREEN); save.setGravity(Gravity.CENTER); save.setEnabled(false); save.setOnClickListener(v -> save());
        form.addView(save); message = Ui.message(this); form.addView(message);
        Button history = Ui.button(this, "View Payment History", Ui.BLUE);
        history.setOnClickListener(v -> startActivity(new Intent(this, ModuleActivity.class).putExtra("module", "payments").putExtra("title", "Payments")));
        form.addView(history); scroll.addView(form); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * Gives each spinner the same 52dp height and 10dp bottom margin as the text fields from
     * field().
     */
    private Spinner spinner(LinearLayout parent, String[] data) { Spinner s = new Spinner(this); s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, data)); s.setBackground(Ui.outlined(Color.WHITE, Ui.BORDER, 10, this)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52)); lp.setMargins(0, 0, 0, Ui.dp(this, 10)); parent.addView(s, lp); return s; }
    private EditText field(LinearLayout parent, String hint, int input) { EditText e = Ui.field(this, hint, input); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52)); lp.setMargins(0, 0, 0, Ui.dp(this, 10)); parent.addView(e, lp); return e; }

    private void loadParties() {
        message.setText("Loading parties...");
        // The id list is cleared before refilling so that a repeated load does not append to stale
        // ids.
        executor.execute(() -> { try { JSONArray arr = ApiClient.call(this, "party_list", new JSONObject()).getJSONArray("parties"); ArrayList<String> labels = new ArrayList<>(); partyIds.clear();
            // Null array entries are skipped for both lists so they stay aligned; a party without
            // an "id" is stored as 0 by optInt.
            for (int i = 0; i < arr.length(); i++) { JSONObject p = arr.optJSONObject(i); if (p != null) { partyIds.add(p.optInt("id")); labels.add(p.optString("name") + " (" + p.optString("party_type") + ")"); } }
            // Replacing the adapter removes the "Loading parties..." placeholder. An empty result
            // keeps Save disabled and shows a prompt instead.
            runOnUiThread(() -> { party.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)); save.setEnabled(!partyIds.isEmpty()); message.setText(partyIds.isEmpty() ? "Pehle customer ya supplier add karein" : ""); });
        } catch (Exception e) { runOnUiThread(() -> message.setText(e.getMessage())); } });
    }
    /**
     * Returns 0 for empty or unparsable text, which save() then rejects as invalid; for example
     * "12.5" gives 12.5, while "abc" gives 0 and "-5" gives -5.
     */
    private double number(){try{return Double.parseDouble(amount.getText().toString().trim());}catch(Exception e){return 0;}}
    /**
     * Every view value is read into locals on the UI thread before the background task runs. Save
     * is disabled while the request is in flight and re-enabled on both success and failure.
     * Success clears only amount and note, so party, type and method stay selected for the next
     * entry.
     */
    private void save(){ if(partyIds.isEmpty()||number()<=0){message.setText("Party aur valid amount required");return;} int id=partyIds.get(party.getSelectedItemPosition());String voucher=type.getSelectedItemPosition()==0?"IN":"OUT",paidBy=String.valueOf(method.getSelectedItem()),remark=note.getText().toString().trim();double value=number();save.setEnabled(false);message.setText("Saving payment...");executor.execute(()->{try{JSONObject r=ApiClient.call(this,"payment_save",new JSONObject().put("party_id",id).put("voucher_type",voucher).put("amount",value).put("payment_method",paidBy).put("note",remark));runOnUiThread(()->{message.setText(r.optString("message"));amount.setText("");note.setText("");save.setEnabled(true);});}catch(Exception e){runOnUiThread(()->{message.setText(e.getMessage());save.setEnabled(true);});}}); }
    /**
     * shutdownNow drops queued tasks and interrupts a running call, so no work continues for a
     * destroyed screen.
     */
    @Override protected void onDestroy(){executor.shutdownNow();super.onDestroy();}
}
