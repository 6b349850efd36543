/*
 * Builds a horizontal row of five equally wide tabs, each starting its screen with a plain Intent.
 * The caller passes the key of its own screen. That tab is filled navy with white text and gets no
 * click listener, so tapping it cannot stack a second copy of the current screen. An unknown key
 * leaves every tab clickable.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The home screen's tab row to every entry screen. The active tab is marked and does nothing.
 */
final class AppBottomNav {
    private AppBottomNav() {}

    static LinearLayout create(Activity activity, String active) {
        LinearLayout nav = new LinearLayout(activity); nav.setOrientation(LinearLayout.HORIZONTAL); nav.setBackgroundColor(Color.WHITE); nav.setElevation(Ui.dp(activity, 8));
        tab(nav, activity, active, "sale", "Sale", NewSaleActivity.class);
        tab(nav, activity, active, "purchase", "Purchase", PurchaseActivity.class);
        tab(nav, activity, active, "quotation", "Quotation", QuotationActivity.class);
        tab(nav, activity, active, "payment", "Payment", PaymentActivity.class);
        tab(nav, activity, active, "godown", "Godown", GodownActivity.class);
        return nav;
    }

    private static void tab(LinearLayout nav, Activity activity, String active, String key, String title, Class<?> screen) {
        boolean on = key.equals(active);
        TextView t = Ui.label(activity, title, 12, on ? Color.WHITE : Ui.NAVY, true); t.setGravity(Gravity.CENTER);
        if (on) t.setBackground(Ui.background(Ui.NAVY, 10, activity)); else t.setOnClickListener(v -> activity.startActivity(new Intent(activity, screen)));
        // Width 0 with weight 1 splits the row evenly among the five tabs.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1); lp.setMargins(Ui.dp(activity, 3), Ui.dp(activity, 6), Ui.dp(activity, 3), Ui.dp(activity, 6)); nav.addView(t, lp);
    }
}
