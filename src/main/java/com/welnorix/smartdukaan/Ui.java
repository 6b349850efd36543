/*
 * Holds the app's colour palette and static factories for the views that screens build in code.
 * Screens combine them: topBar for the header, card for white rounded boxes, and label, field and
 * button for contents, with message for status lines. Sizes given in dp are converted with the
 * display density, so layouts scale across devices. loading stores a button's own label in its
 * tag, so nothing else may use the tag of a button passed to it.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared colours and the small view builders every screen draws itself with.
 */
final class Ui {
    static final int BACKGROUND = Color.rgb(243, 246, 250);
    static final int NAVY = Color.rgb(16, 42, 84);
    static final int BLUE = Color.rgb(25, 118, 210);
    static final int GREEN = Color.rgb(46, 125, 50);
    static final int ORANGE = Color.rgb(230, 120, 0);
    static final int RED = Color.rgb(198, 40, 40);
    static final int TEXT = Color.rgb(33, 33, 33);
    static final int MUTED = Color.rgb(110, 117, 125);
    static final int BORDER = Color.rgb(206, 212, 220);

    private Ui() {}

    static void configureWindow(Activity activity) { activity.getWindow().setStatusBarColor(NAVY); }

    /**
     * Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, which gives 39.
     */
    static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    /**
     * With back set, the arrow on the left finishes the screen.
     */
    static LinearLayout topBar(Activity activity, String title, boolean back) {
        // 8 dp left padding suits the back arrow; without one, the branch below widens it to 16
        // dp.
        LinearLayout bar = new LinearLayout(activity); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(NAVY); bar.setPadding(dp(activity, 8), 0, dp(activity, 14), 0);
        // A 44 dp square gives the arrow a tap target larger than the glyph.
        if (back) { TextView arrow = label(activity, "←", 24, Color.WHITE, true); arrow.setGravity(Gravity.CENTER); arrow.setContentDescription("Back"); arrow.setOnClickListener(v -> activity.finish()); bar.addView(arrow, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44))); }
        else bar.setPadding(dp(activity, 16), 0, dp(activity, 14), 0);
        // Weight 1 lets the title fill the rest of the row.
        bar.addView(label(activity, title, 20, Color.WHITE, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return bar;
    }

    static Button button(Context context, String text, int colour) {
        Button b = new Button(context); b.setText(text); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setTextSize(15); b.setTypeface(Typeface.DEFAULT_BOLD);
        // The tint replaces the drawable's colour: grey when disabled, the given colour in every
        // other state. The first matching state set wins, so the disabled entry must come before
        // the empty catch-all.
        b.setBackground(background(colour, 10, context)); b.setBackgroundTintList(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{Color.rgb(176, 184, 194), colour}));
        // The params sit on the button itself, so addView without params keeps full width, 50 dp
        // height and the 8 dp top gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(context, 50)); lp.setMargins(0, dp(context, 8), 0, 0); b.setLayoutParams(lp);
        return b;
    }

    static EditText field(Context context, String hint, int inputType) {
        EditText e = new EditText(context); e.setHint(hint); e.setInputType(inputType); e.setSingleLine(true); e.setTextSize(15); e.setTextColor(TEXT); e.setHintTextColor(MUTED);
        e.setBackground(outlined(Color.WHITE, BORDER, 10, context)); e.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        return e;
    }

    static TextView message(Context context) { TextView t = label(context, "", 13, NAVY, false); t.setPadding(0, dp(context, 8), 0, dp(context, 8)); return t; }

    /**
     * setTextSize with one argument takes the value as sp, so it follows the user's font scale.
     */
    static TextView label(Context context, String text, int sp, int colour, boolean bold) {
        TextView t = new TextView(context); t.setText(text); t.setTextSize(sp); t.setTextColor(colour); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    static LinearLayout card(Context context) {
        LinearLayout c = new LinearLayout(context); c.setOrientation(LinearLayout.VERTICAL); c.setBackground(outlined(Color.WHITE, BORDER, 12, context));
        c.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        return c;
    }

    /**
     * Draws a 1 dp outline over the filled rounded background.
     */
    static GradientDrawable outlined(int fill, int stroke, float radiusDp, Context context) { GradientDrawable d = background(fill, radiusDp, context); d.setStroke(dp(context, 1), stroke); return d; }

    /**
     * The radius is scaled by density as a float and not rounded the way dp is.
     */
    static GradientDrawable background(int colour, float radiusDp, Context context) { GradientDrawable d = new GradientDrawable(); d.setColor(colour); d.setCornerRadius(radiusDp * context.getResources().getDisplayMetrics().density); return d; }

    static ImageView icon(Context context, int drawable, int tint, int sizeDp) {
        ImageView i = new ImageView(context); i.setImageResource(drawable); i.setImageTintList(ColorStateList.valueOf(tint)); i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Padding is a fifth of the size in pixels: 40 dp at density 2 is 80 px, giving 16 px on
        // each side.
        int pad = dp(context, sizeDp) / 5; i.setPadding(pad, pad, pad, pad); i.setBackground(outlined(Color.WHITE, BORDER, 10, context));
        return i;
    }

    /**
     * While true the button is disabled and shows a wait label; its own label is kept in the tag and put back on
     * false, so repeated calls with true keep the first label.
     */
    static void loading(Button button, boolean busy) {
        if (busy && button.getTag() == null) button.setTag(button.getText());
        // With no saved tag, a false call only re-enables the button and leaves its text
        // unchanged.
        if (!busy && button.getTag() != null) { button.setText((CharSequence) button.getTag()); button.setTag(null); }
        // Set only after the label is saved, so the tag never holds the wait text.
        if (busy) button.setText("Please wait...");
        button.setEnabled(!busy);
    }
}
