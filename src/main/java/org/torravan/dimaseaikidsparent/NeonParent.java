/*
 * Builds the Parent app's dark-themed views in code rather than from layout XML. Each factory
 * creates a new view, styles it with the shared color constants and dp-converted sizes, and
 * returns it for the caller to add. screen() wraps a tab's column in a ScrollView and hands the
 * ScrollView to fitNav() so its bottom padding follows the system bar inset. navBar() draws one
 * button per entry in TAB_LABELS and routes taps to MainActivity.showTab with that entry's index.
 * tappable() makes a layout start an activity when tapped.
 */
package org.torravan.dimaseaikidsparent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Dark theme helpers for the Parent app: backdrop, neon-outlined buttons and
 * cards, text styles and the navigation bar.
 */
public final class NeonParent {
    private NeonParent() {}

    /**
     * Backdrop fill shared by column(), screen() and its ScrollView, so a tab's background looks
     * continuous while scrolling.
     */
    public static final int BG      = 0xFF050808;
    public static final int CARD    = 0xFF0A0A14;
    public static final int CYAN    = 0xFF00D4FF;
    public static final int MAGENTA = 0xFF00D4FF;
    public static final int GOLD    = 0xFF00D4FF;
    public static final int GREEN   = 0xFF22C55E;
    public static final int WHITE   = 0xFFFFFFFF;
    public static final int DIM     = 0xFF8A8FA3;
    public static final int RED     = 0xFFEF4444;
    public static final int YELLOW  = 0xFFF4D03F;

    /**
     * Converts density-independent pixels to real pixels for the current display and truncates the
     * float result, e.g. v=4 at density 2.625 gives 10.5, returned as 10.
     */
    public static int dp(Activity a, int v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, a.getResources().getDisplayMetrics());
    }

    /** Vertical container on the dark backdrop. */
    public static LinearLayout column(Activity a) {
        // Unlike screen(), this adds no padding and no scroll, so it suits containers such as the
        // dialog root in MediaTab.showFullscreen.
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(BG);
        return col;
    }

    /** Wrap a tab's content in a scroll view with bottom padding that stays
     * clear of the system bars. */
    public static ScrollView screen(Activity a, LinearLayout col) {
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(BG);
        // The 24dp goes on the column inside the scroll content, so the last view can scroll above
        // the bottom edge; the system bar inset is handled separately on the ScrollView.
        col.setPadding(0, 0, 0, dp(a, 24));
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(BG);
        // ScrollView is a FrameLayout, so its child takes FrameLayout params; a WRAP_CONTENT
        // height lets the column grow taller than the viewport, which is what makes it scroll.
        sv.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fitNav(sv);   // keep content clear of the system navigation bar
        return sv;
    }

    public static TextView title(Activity a, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(WHITE);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(a, 16), dp(a, 20), dp(a, 16), dp(a, 6));
        return t;
    }

    public static TextView header(Activity a, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(GOLD);
        t.setPadding(dp(a, 18), dp(a, 14), dp(a, 18), dp(a, 4));
        return t;
    }

    public static TextView body(Activity a, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        t.setTextColor(DIM);
        // Adds dp(3) extra pixels between lines and keeps the line-height multiplier at 1.
        t.setLineSpacing(dp(a, 3), 1f);
        t.setPadding(dp(a, 18), dp(a, 6), dp(a, 18), dp(a, 6));
        return t;
    }

    public static TextView label(Activity a, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(GOLD);
        t.setPadding(dp(a, 18), dp(a, 10), dp(a, 18), dp(a, 2));
        return t;
    }

    public static EditText input(Activity a, String hint) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setHintTextColor(0xFF64748B);
        e.setTextColor(WHITE);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // A new GradientDrawable is built on each call, so restyling one input's background cannot
        // change another's.
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(dp(a, 10));
        g.setColor(CARD);
        g.setStroke(dp(a, 2), CYAN);
        e.setBackground(g);
        e.setPadding(dp(a, 16), dp(a, 13), dp(a, 16), dp(a, 13));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(a, 16), dp(a, 6), dp(a, 16), dp(a, 6));
        e.setLayoutParams(p);
        return e;
    }

    /** Neon-outline button. */
    public static Button button(Activity a, String text, int neon) {
        Button b = new Button(a);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(WHITE);
        // Keeps the label exactly as passed instead of the default uppercase button style.
        b.setAllCaps(false);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(dp(a, 14));
        g.setColor(0xFF141414);
        g.setStroke(dp(a, 3), neon);
        b.setBackground(g);
        // The 64dp minimum keeps buttons at the same height even when the label is short.
        b.setMinHeight(dp(a, 64));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8));
        b.setLayoutParams(p);
        b.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        return b;
    }

    /** Outlined card for list entries. */
    public static LinearLayout card(Activity a, int stroke) {
        // The stroke color comes from the caller, so each list can give its cards its own outline
        // while fill, corner radius and padding stay shared.
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(dp(a, 12));
        g.setColor(CARD);
        g.setStroke(dp(a, 2), stroke);
        c.setBackground(g);
        c.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(a, 14), dp(a, 6), dp(a, 14), dp(a, 6));
        c.setLayoutParams(p);
        return c;
    }

    public static TextView cardTitle(Activity a, String text, int neon) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(neon);
        return t;
    }

    public static TextView cardLine(Activity a, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        t.setTextColor(DIM);
        t.setLineSpacing(dp(a, 2), 1f);
        t.setPadding(0, dp(a, 2), 0, dp(a, 2));
        return t;
    }

    public static Switch toggle(Activity a, String text, boolean on) {
        Switch s = new Switch(a);
        s.setText(text);
        s.setChecked(on);
        s.setTextColor(WHITE);
        s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        s.setPadding(dp(a, 18), dp(a, 10), dp(a, 18), dp(a, 10));
        return s;
    }

    /**
     * The array position is the tab index passed to showTab, e.g. "Media" is 6, which matches
     * MediaTab's RETRY and re-render calls to showTab(6); reordering or inserting labels shifts
     * these indexes.
     */
    private static final String[] TAB_LABELS = {
            "Ideas", "Ask", "Kids", "Controls", "Builds", "Apps", "Media", "Help"};

    /**
     * Navigation bar — one horizontally scrollable row of tab buttons, the
     * selected tab drawn with a thicker cyan outline and filled background.
     */
    public static void navBar(final MainActivity act, LinearLayout col, int selected) {
        HorizontalScrollView hsv = new HorizontalScrollView(act);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setBackgroundColor(0xFF080808);
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(act, 4), dp(act, 8), dp(act, 4), dp(act, 8));
        // A selected value outside 0..7 matches no button, so the whole bar draws unselected.
        for (int i = 0; i < TAB_LABELS.length; i++) {
            final int idx = i;
            boolean on = (i == selected);
            Button b = new Button(act);
            b.setText(TAB_LABELS[i]);
            b.setAllCaps(false);
            b.setSingleLine(true);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            // An 88dp minimum width gives short labels such as "Ask" roughly the same button width
            // as longer ones.
            b.setMinWidth(dp(act, 88));
            b.setTextColor(on ? CYAN : DIM);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(act, 10));
            // The selected tab gets a filled background and a 2dp cyan stroke; the rest get a
            // transparent fill and a 1dp grey stroke.
            bg.setColor(on ? 0xFF1A1A1A : 0x00000000);
            bg.setStroke(dp(act, on ? 2 : 1), on ? CYAN : 0xFF2A2A2A);
            b.setBackground(bg);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p.setMargins(dp(act, 3), 0, dp(act, 3), 0);
            b.setLayoutParams(p);
            // Captures the final copy idx, because the lambda cannot capture the changing loop
            // variable i.
            b.setOnClickListener(v -> act.showTab(idx));
            row.addView(b);
        }
        // WRAP_CONTENT width lets the row grow wider than the screen, so the HorizontalScrollView
        // can scroll it when all eight buttons don't fit.
        hsv.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(hsv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Make any layout tappable → launches the given activity. */
    public static void tappable(final Activity a, LinearLayout box, final Intent target) {
        box.setClickable(true);
        box.setFocusable(true);
        // Each tap starts the same Intent instance that was passed in, so any extras on it are
        // fixed when tappable() is called.
        box.setOnClickListener(v -> a.startActivity(target));
    }

    /**
     * Keep the view's bottom padding at least as large as the system bar inset
     * so content isn't drawn behind the navigation bar.
     */
    public static void fitNav(View v) {
        // The original padding is read once, at call time, so repeated inset dispatches compute
        // from these values instead of stacking onto padding an earlier dispatch already set.
        final int pl = v.getPaddingLeft(), pt = v.getPaddingTop(),
                pr = v.getPaddingRight(), pb = v.getPaddingBottom();
        v.setOnApplyWindowInsetsListener((view, insets) -> {
            // API 30+ reads the system-bar inset through WindowInsets.Type; older versions fall
            // back to the system-window bottom inset.
            int bottom = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                    ? insets.getInsets(android.view.WindowInsets.Type.systemBars()).bottom
                    : insets.getSystemWindowInsetBottom();
            // Uses the larger of the two values, e.g. original bottom 0 with a 48px bar inset
            // gives 48, while an original 60 stays 60.
            view.setPadding(pl, pt, pr, Math.max(pb, bottom));
            // Returns the insets unconsumed, so child views still receive them.
            return insets;
        });
    }
}
