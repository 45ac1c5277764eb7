/*
 * Builds the app's styled views from a fixed dark palette. dp converts density-independent sizes
 * to pixels, rounded makes filled rounded backgrounds, and button adds centring, padding and a
 * rounded fill to the plain label from text.
 */
package cn.elteren.teleprompter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/** A small design system: one dark canvas, one elevated card, one blue action. */
final class Ui {
    /**
     * Opaque ARGB colours, usable directly with setColor and setTextColor.
     */
    static final int BG = 0xFF141519, CARD = 0xFF202126, BLUE = 0xFF3349FF, WHITE = 0xFFF5F5F8, MUTED = 0xFF97999F;

    /**
     * Scales by the screen density and rounds, so 16 becomes 32 pixels at density 2.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable rounded(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * The single-argument setTextSize reads the size as scaled pixels. Font padding is removed so
     * that layout follows the text bounds.
     */
    static TextView text(Context context, String value, float sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    static TextView button(Context context, String value, int fill) {
        TextView view = text(context, value, 16, WHITE);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 50));
        view.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        view.setBackground(rounded(context, fill, 16));
        view.setClickable(true);
        view.setFocusable(true);
        // The label also serves as the accessibility description.
        view.setContentDescription(value);
        return view;
    }
}
