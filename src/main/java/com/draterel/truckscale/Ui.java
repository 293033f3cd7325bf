/*
 * Static builders for screens assembled in code: a dark colour palette, a dp-to-pixel conversion,
 * vertical and horizontal LinearLayouts, rounded bordered cards, bold monospace centred text,
 * plain buttons, common layout params and the number formatter lb. Card corner radius, stroke
 * width, padding and margins all pass through dp, so they scale with screen density.
 */
package com.draterel.truckscale;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Programmatic UI helpers.
 */
public final class Ui {
    private Ui() {}

    /**
     * Colours are packed ARGB ints with full opacity, usable directly with setColor, setStroke and
     * setTextColor.
     */
    public static final int CARD = 0xFF111111;
    public static final int BORDER = 0xFF262626;
    public static final int GREEN = 0xFF00E676;
    public static final int AMBER = 0xFFFFAB00;
    public static final int RED = 0xFFFF1744;
    public static final int MUTED = 0xFF8A8F96;
    public static final int BLUE = 0xFF2196F3;
    public static final Typeface MONO = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    /**
     * Example: on a display with density 2.0, dp(c, 14) gives 28 pixels; fractional results are
     * rounded to the nearest pixel.
     */
    public static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics()));
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * border is the stroke colour; setCardBorder can recolour an existing card later and replaces
     * its whole background drawable.
     */
    public static LinearLayout card(Context c, int border) {
        LinearLayout l = column(c);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        setCardBorder(l, border);
        int p = dp(c, 14); l.setPadding(p, p, p, p);
        return l;
    }

    public static void setCardBorder(View v, int border) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(v.getContext(), 16));
        g.setColor(CARD);
        g.setStroke(dp(v.getContext(), 2), border);
        v.setBackground(g);
    }

    public static TextView text(Context c, CharSequence s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        // setTextSize(float) takes scaled pixels, so the size follows the user's font-scale
        // setting.
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(MONO);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    public static Button button(Context c, String label, View.OnClickListener click) {
        Button b = new Button(c);
        b.setText(label);
        // Labels keep the case they were given instead of being forced to capitals.
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setOnClickListener(click);
        return b;
    }

    public static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams weight() {
        // Zero width with weight 1 makes siblings built this way share the row's width equally.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    public static LinearLayout.LayoutParams gapBelow(Context c, int dp) {
        LinearLayout.LayoutParams lp = matchWrap();
        // The margin argument is in dp and is converted to pixels here.
        lp.bottomMargin = dp(c, dp);
        return lp;
    }

    public static String lb(double v) {
        // Rounds to the nearest whole number and groups thousands with commas whatever the device
        // locale: lb(12345.6) gives "12,346".
        return String.format(Locale.US, "%,d", Math.round(v));
    }
}
