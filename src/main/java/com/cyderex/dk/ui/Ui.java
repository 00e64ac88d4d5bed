/*
 * Static helpers that build Android views in code from a shared colour palette and dp-based sizes:
 * styled text, 46dp input fields and buttons, white padded vertical cards, and vertically centred
 * horizontal rows, plus two-decimal money formatting. Every size goes through dp, which turns
 * density-independent pixels into whole pixels. The field, button and card helpers attach
 * LinearLayout.LayoutParams, so they are meant to be added to LinearLayout parents such as card
 * and row.
 */
package com.cyderex.dk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyderex.dk.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** 共用 UI 构造工具：文字 / 输入框 / 按钮 / 白卡片 / 行 */
final class Ui {

    /**
     * Palette colours are parsed once, when the class loads, into packed ARGB ints.
     */
    static final int PRIMARY = Color.parseColor("#2657D6");
    static final int ACCENT = Color.parseColor("#FF7A2F");
    static final int GREEN = Color.parseColor("#16A34A");
    static final int TEXT = Color.parseColor("#22304D");
    static final int MUTED = Color.parseColor("#7A87A3");

    private Ui() {}

    static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(s);
        // TextView.setTextSize(float) reads the value as scaled pixels, so text follows the user's
        // font scale.
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    static EditText edit(Context c, String hint, boolean numeric) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setTextSize(15);
        // The decimal flag allows digits and a decimal point; without the signed flag no minus
        // sign is offered.
        if (numeric) e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The field is full width and a fixed 46dp tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 46));
        lp.topMargin = dp(c, 8);
        e.setLayoutParams(lp);
        e.setBackgroundResource(R.drawable.edit_bg);
        // Padding is set after the background because setting a background drawable can replace
        // the view's padding; vertical padding is zeroed here.
        e.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        return e;
    }

    static Button button(Context c, String label, int bgColor) {
        Button b = new Button(c);
        b.setText(label);
        b.setTextColor(Color.WHITE);
        // A plain colour replaces the default button background drawable.
        b.setBackgroundColor(bgColor);
        b.setTextSize(15);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 46));
        lp.topMargin = dp(c, 12);
        b.setLayoutParams(lp);
        return b;
    }

    static LinearLayout card(Context c) {
        LinearLayout ll = new LinearLayout(c);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(Color.WHITE);
        ll.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin spaces stacked cards apart.
        lp.bottomMargin = dp(c, 10);
        ll.setLayoutParams(lp);
        return ll;
    }

    static LinearLayout row(Context c) {
        LinearLayout ll = new LinearLayout(c);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        return ll;
    }

    /**
     * Parses the value's string form and rounds half-up to two places, e.g. 2.345 gives "2.35" and
     * 1E+3 gives "1000.00"; non-numeric input, including null, comes back unchanged as its string.
     */
    static String money(Object v) {
        try {
            return new BigDecimal(String.valueOf(v)).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            return String.valueOf(v);
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 46dp at density 2.625 gives
     * 120.75 + 0.5 = 121.25, so 121.
     */
    static int dp(Context c, float d) {
        return (int) (d * c.getResources().getDisplayMetrics().density + 0.5f);
    }
}
