/*
 * Edits the shop's invoice print settings and runs a test print. It loads the settings from
 * "invoice_settings" on a background thread and copies them into the form. The response's
 * "is_owner" flag decides whether Save is shown and the fields stay editable. Save sends the
 * current form as "invoice_settings_save". Test Print builds a sample invoice from the current
 * form values, whether saved or not, and hands it to InvoicePrinter. show() and formatCode() must
 * use the same mapping between spinner positions and format codes.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PrinterSetupActivity extends AppCompatActivity {
    /**
     * One worker thread runs the settings load and saves in submission order, off the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Spinner format;
    private EditText title, prefix, upiId, payeeName, shareMessage, thanks, terms;
    private Switch qr;
    private Button save, test;
    private TextView message;
    /**
     * Set on the worker thread in load() before show() is posted, so show() sees the loaded value.
     * It defaults to false, which keeps Save hidden until the server confirms ownership.
     */
    private boolean owner;

    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); Ui.configureWindow(this); buildUi(); load(); }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BACKGROUND); setContentView(root);
        root.addView(Ui.topBar(this, "Printer Setup", true), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 64)));
        ScrollView scroll=new ScrollView(this); LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(Ui.dp(this,15),Ui.dp(this,14),Ui.dp(this,15),Ui.dp(this,28));
        // Hero card with a heading and a fixed explanatory note, added with the same bottom
        // spacing as the settings card.
        LinearLayout hero=Ui.card(this); hero.addView(Ui.label(this,"Invoice Print Settings",19,Ui.NAVY,true)); TextView note=Ui.label(this,"Yahi settings website Shop Settings aur APK dono invoices par apply hongi. Print button Android ka printer dialog kholega; wahan installed Bluetooth, Wi-Fi ya PDF print service select karein.",13,Ui.MUTED,false); note.setPadding(0,Ui.dp(this,6),0,0); hero.addView(note); content.addView(hero,spaced());

        // Spinner positions 0, 1 and 2 stand for the format codes "THERMAL_58", "THERMAL" and "A4"
        // in show() and formatCode().
        LinearLayout card=Ui.card(this); card.addView(label("Paper size / format")); format=new Spinner(this); format.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"58mm Thermal","80mm Thermal","A4 Invoice"})); card.addView(format,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,52)));
        // The last three flags are true, so those fields become multi-line with sentence
        // capitalisation.
        title=field(card,"Invoice title",false); prefix=field(card,"Invoice number prefix",false); upiId=field(card,"UPI ID for unpaid bill QR",false); payeeName=field(card,"UPI Payee / Shop name",false); shareMessage=field(card,"Share / SMS starting message",true); thanks=field(card,"Thank you message",true); terms=field(card,"Invoice terms / note",true);
        // The card is added to content only after the switch, so the switch appears as the card's
        // last row.
        qr=new Switch(this); qr.setText("Show UPI QR on unpaid invoice"); qr.setPadding(0,Ui.dp(this,8),0,Ui.dp(this,4)); card.addView(qr); content.addView(card, spaced());

        // Starts hidden and is made visible by show() only for the owner.
        save=Ui.button(this,"Save Invoice Settings",Ui.GREEN); save.setGravity(Gravity.CENTER); save.setVisibility(View.GONE); save.setOnClickListener(v->save()); content.addView(save);
        // Available to staff as well as owners, and even before loading finishes, in which case it
        // prints whatever the form currently holds.
        test=Ui.button(this,"Test Print",Ui.BLUE); test.setGravity(Gravity.CENTER); test.setOnClickListener(v->testPrint()); content.addView(test);
        Button history=Ui.button(this,"Open Invoice History",Ui.NAVY); history.setGravity(Gravity.CENTER); history.setOnClickListener(v->startActivity(new Intent(this,SalesHistoryActivity.class))); content.addView(history);
        message=Ui.message(this); message.setGravity(Gravity.CENTER); content.addView(message); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    }
    private TextView label(String s){TextView t=Ui.label(this,s,13,Ui.TEXT,true);t.setPadding(0,Ui.dp(this,7),0,Ui.dp(this,4));return t;}
    /**
     * Adds a bold label above each input. Multi-line fields allow up to 3 lines at 68dp height;
     * single-line fields are 52dp.
     */
    private EditText field(LinearLayout p,String hint,boolean multi){p.addView(label(hint));EditText e=Ui.field(this,hint,InputType.TYPE_CLASS_TEXT|(multi?InputType.TYPE_TEXT_FLAG_CAP_SENTENCES:0));if(multi){e.setSingleLine(false);e.setMaxLines(3);}p.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,multi?68:52)));return e;}
    /**
     * Returns a new params object on each call, because one LayoutParams instance should not be
     * shared across several views.
     */
    private LinearLayout.LayoutParams spaced(){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.setMargins(0,0,0,Ui.dp(this,10));return lp;}
    private void load(){message.setText("Loading settings...");executor.execute(()->{try{JSONObject r=ApiClient.call(this,"invoice_settings",new JSONObject());JSONObject s=r.getJSONObject("settings");owner=r.optBoolean("is_owner",false);runOnUiThread(()->show(s));}catch(Exception e){runOnUiThread(()->message.setText(e.getMessage()));}});}
    /**
     * Format mapping: "THERMAL_58" selects 0, "A4" selects 2, and anything else, including the
     * default "THERMAL" or an unknown code, selects 1. A missing "show_upi_qr" counts as 1, so the
     * switch starts on. Non-owners get every input disabled and an explanatory message.
     */
    private void show(JSONObject s){String f=s.optString("default_invoice_format","THERMAL");format.setSelection("THERMAL_58".equals(f)?0:("A4".equals(f)?2:1));title.setText(s.optString("invoice_title","Invoice"));prefix.setText(s.optString("invoice_prefix","INV"));upiId.setText(s.optString("upi_id"));payeeName.setText(s.optString("payee_name"));shareMessage.setText(s.optString("invoice_share_message"));thanks.setText(s.optString("thank_you_message"));terms.setText(s.optString("invoice_terms"));qr.setChecked(s.optInt("show_upi_qr",1)==1);save.setVisibility(owner?View.VISIBLE:View.GONE);if(!owner)disableOwnerFields();message.setText(owner?"":"Only shop owner can change settings. Staff can test the current print format.");}
    private void disableOwnerFields(){format.setEnabled(false);title.setEnabled(false);prefix.setEnabled(false);upiId.setEnabled(false);payeeName.setEnabled(false);shareMessage.setEnabled(false);thanks.setEnabled(false);terms.setEnabled(false);qr.setEnabled(false);}    
    /**
     * Inverse of the mapping in show(); for example, position 1 gives "THERMAL".
     */
    private String formatCode(){return format.getSelectedItemPosition()==0?"THERMAL_58":(format.getSelectedItemPosition()==2?"A4":"THERMAL");}
    /**
     * Text values are trimmed, and the switch state is sent as a JSON boolean under "show_upi_qr".
     */
    private JSONObject payload()throws Exception{return new JSONObject().put("default_invoice_format",formatCode()).put("invoice_title",title.getText().toString().trim()).put("invoice_prefix",prefix.getText().toString().trim()).put("upi_id",upiId.getText().toString().trim()).put("payee_name",payeeName.getText().toString().trim()).put("invoice_share_message",shareMessage.getText().toString().trim()).put("thank_you_message",thanks.getText().toString().trim()).put("invoice_terms",terms.getText().toString().trim()).put("show_upi_qr",qr.isChecked());}
    /**
     * The payload is built on the UI thread before the task is queued, so view reads never happen
     * on the worker thread. The response body is not read, and the loading state is cleared on
     * both success and failure.
     */
    private void save(){JSONObject body;try{body=payload();}catch(Exception e){message.setText(e.getMessage());return;}Ui.loading(save,true);message.setText("Saving...");executor.execute(()->{try{ApiClient.call(this,"invoice_settings_save",body);runOnUiThread(()->{Ui.loading(save,false);message.setText("Invoice and printer settings saved");});}catch(Exception e){runOnUiThread(()->{Ui.loading(save,false);message.setText(e.getMessage());});}});}
    /**
     * Builds a print payload from the current form, whether or not it was saved. The sale holds
     * only invoice_no "TEST-001", and share_text is a fixed test page that includes the selected
     * paper label (for example "80mm Thermal") and the thank-you text.
     */
    private void testPrint(){try{JSONObject s=payload();InvoicePrinter.print(this,new JSONObject().put("settings",s).put("sale",new JSONObject().put("invoice_no","TEST-001")).put("share_text","SMARTDUKAAN PRINTER TEST\n\nPaper: "+format.getSelectedItem()+"\nDate/Time: Test page\n------------------------------\nPrinter setup is working.\n\n"+thanks.getText().toString().trim()));}catch(Exception e){message.setText(e.getMessage());}}
    /**
     * Drops queued loads or saves and interrupts a running one when the screen is destroyed.
     */
    @Override protected void onDestroy(){executor.shutdownNow();super.onDestroy();}
}
