/*
 * Entry screen that either forwards a logged-in user straight to the sale screen or collects
 * mobile and password and exchanges them for a session. The start check only looks for a stored
 * token, so no request is made on launch. Login runs on a single-thread executor and posts its
 * result to the UI thread. There the session is saved before the sale screen starts and this
 * screen finishes, so back from the sale screen leaves the app instead of showing the form again.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Launcher: goes straight to the sale screen with a saved session, otherwise shows the login form.
 */
public class MainActivity extends AppCompatActivity {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private EditText mobile, password;
    private Button login;
    private TextView message;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); Ui.configureWindow(this);
        // Returning before buildUi means no content view is ever set; the screen finishes at once.
        if (ApiClient.hasSession(this)) { openHome(); return; }
        buildUi();
    }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BACKGROUND); setContentView(root);
        root.addView(Ui.topBar(this, "SmartDukaan", false), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 64)));
        LinearLayout card = Ui.card(this); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); cp.setMargins(Ui.dp(this, 16), Ui.dp(this, 24), Ui.dp(this, 16), 0); root.addView(card, cp);
        card.addView(Ui.label(this, "Login", 20, Ui.NAVY, true)); card.addView(Ui.label(this, "Apne shop account se login karein", 13, Ui.MUTED, false));
        // The password variation masks input only in combination with TYPE_CLASS_TEXT.
        mobile = field(card, "Mobile number", InputType.TYPE_CLASS_PHONE); password = field(card, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        login = Ui.button(this, "Login", Ui.GREEN); login.setGravity(Gravity.CENTER); login.setOnClickListener(v -> login()); card.addView(login);
        message = Ui.message(this); card.addView(message);
    }

    private EditText field(LinearLayout parent, String hint, int type) { EditText e = Ui.field(this, hint, type); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52)); lp.setMargins(0, Ui.dp(this, 10), 0, 0); parent.addView(e, lp); return e; }

    /**
     * An empty field stops here without a call. On success the session is saved and the sale screen opens.
     */
    private void login() {
        // The mobile number is trimmed, but the password is sent exactly as typed, spaces
        // included.
        String m = mobile.getText().toString().trim(), p = password.getText().toString();
        if (m.isEmpty() || p.isEmpty()) { message.setText("Mobile aur password required"); return; }
        // Disabling the button stops a second tap from queueing another login while one is
        // pending.
        Ui.loading(login, true); message.setText("Login ho raha hai...");
        // On failure the button gets its label back and the server's message is shown, for example
        // "Server error 500" when the reply had none.
        executor.execute(() -> { try { JSONObject r = ApiClient.call(this, "login", new JSONObject().put("mobile", m).put("password", p)); runOnUiThread(() -> { ApiClient.saveSession(this, r); openHome(); }); } catch (Exception e) { runOnUiThread(() -> { Ui.loading(login, false); message.setText(e.getMessage()); }); } });
    }

    private void openHome() { startActivity(new Intent(this, NewSaleActivity.class)); finish(); }

    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
