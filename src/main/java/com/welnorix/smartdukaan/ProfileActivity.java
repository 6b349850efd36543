/*
 * Shows the user and shop names stored at login, with buttons to printer setup and logout. It
 * makes no server call. The names are read once when the screen is built, so a screen opened
 * without a stored session shows empty labels.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class ProfileActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); Ui.configureWindow(this); buildUi(); }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BACKGROUND); setContentView(root);
        root.addView(Ui.topBar(this, "Profile", true), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 64)));
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(Ui.dp(this, 15), Ui.dp(this, 14), Ui.dp(this, 15), Ui.dp(this, 28)); root.addView(content);
        // These values come from preferences, so they reflect the last saved login reply.
        LinearLayout card = Ui.card(this); card.addView(Ui.label(this, ApiClient.userName(this), 19, Ui.NAVY, true)); card.addView(Ui.label(this, ApiClient.shopName(this), 14, Ui.MUTED, false)); content.addView(card);
        // Printer setup opens on top of this screen; back returns here.
        Button printer = Ui.button(this, "Printer Setup", Ui.BLUE); printer.setGravity(Gravity.CENTER); printer.setOnClickListener(v -> startActivity(new Intent(this, PrinterSetupActivity.class))); content.addView(printer);
        Button logout = Ui.button(this, "Logout", Ui.RED); logout.setGravity(Gravity.CENTER); logout.setOnClickListener(v -> logout()); content.addView(logout);
    }

    /**
     * Clears the saved session and returns to the login with the task cleared, so back cannot reopen a screen.
     */
    private void logout() { ApiClient.clearSession(this); startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish(); }
}
