/*
 * Dialog that leads a parent from a list of children to a time-limited pairing code for one child.
 * loadChildren fetches the list through Api.get and fills the shared body layout with a picker, an
 * empty message or an error; picking a child calls request, which posts the child id and shows the
 * returned code with a countdown that updates once a second. Each step clears body and adds its
 * own views, and the one ticker runnable is cancelled whenever a step starts over and on dismiss,
 * so at most one countdown runs. Endpoints switch between two path sets according to
 * Prefs.isCloud.
 */
package org.torravan.dimaseaikidsparent;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parent-side pairing wizard:
 *   Step 1 — pick which child this tablet belongs to (lists your kids).
 *   Step 2 — show a pairing code locked to that child + countdown.
 *
 * Pair-another-device is just "pick the child again → new code for another tablet".
 */
public class PairingDialog extends Dialog {

    private final Activity act;
    /**
     * Main-looper handler that drives the countdown, so each tick runs on the UI thread and may
     * update views directly.
     */
    private final Handler ticks = new Handler(Looper.getMainLooper());
    /**
     * Container for the current step's views; every step clears it and adds its own.
     */
    private LinearLayout body;
    /**
     * The countdown runnable while a code is shown, otherwise null; kept so it can be removed from
     * ticks.
     */
    private Runnable ticker;

    public PairingDialog(Activity act) {
        super(act);
        this.act = act;
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Scrollable wrapper around the title and the step body.
        LinearLayout content = NeonParent.column(act);
        content.setPadding(0, NeonParent.dp(act, 6), 0, NeonParent.dp(act, 18));
        content.addView(NeonParent.title(act, "Pair new tablet"));
        body = NeonParent.column(act);
        content.addView(body);

        ScrollView sv = new ScrollView(act);
        sv.setBackgroundColor(0xFF050508);
        sv.addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        NeonParent.fitNav(sv);
        setContentView(sv);
        // getWindow can return null; the dark background and full-width layout are applied only
        // when a window exists.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0xFF050508));
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                  ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        loadChildren();
    }

    /**
     * Removes the pending tick so the runnable stops reposting itself after the dialog closes.
     */
    @Override public void dismiss() {
        if (ticker != null) { ticks.removeCallbacks(ticker); ticker = null; }
        super.dismiss();
    }

    // ── paths (legacy vs cloud) ──

    private String childrenPath() {
        return Prefs.isCloud(act) ? "/kids-api/family/children" : "/api/family/children";
    }
    private String generatePath() {
        return Prefs.isCloud(act) ? "/kids-api/pairing/generate" : "/api/pairing/generate";
    }

    /**
     * One selectable child: the id sent to the generate endpoint and the name shown on buttons.
     */
    private static class Kid { long id; String name; Kid(long i, String n) { id = i; name = n; } }

    // ── step 1: pick the child ──

    private void loadChildren() {
        body.removeAllViews();
        if (ticker != null) { ticks.removeCallbacks(ticker); ticker = null; }
        body.addView(NeonParent.body(act, "Loading your kids..."));

        // Code 200 parses the list, -1 is treated as a transport failure with resp holding the
        // error text, and any other code is shown as an HTTP error.
        Api.get(act, childrenPath(), (code, resp) -> {
            if (code == 200) {
                try {
                    // A reply without a children array gives null and falls through to the
                    // no-children message.
                    JSONArray arr = new JSONObject(resp).optJSONArray("children");
                    List<Kid> kids = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject k = arr.getJSONObject(i);
                            long id = k.optLong("id", -1);
                            String nm = k.optString("name", "").trim();
                            // Entries with a missing or negative id (optLong default -1) or a
                            // blank name are skipped; e.g. id 3 with name "  " is dropped.
                            if (id >= 0 && !nm.isEmpty()) kids.add(new Kid(id, nm));
                        }
                    }
                    if (kids.isEmpty()) showNoKids();
                    else showChildPicker(kids);
                } catch (Exception ex) {
                    showLoadError("Couldn't read the kids list. Try again.");
                }
            } else if (code == -1) {
                showLoadError("Couldn't reach the server.\n" + shortErr(resp));
            } else {
                showLoadError("Server error (HTTP " + code + "). Try again.");
            }
        });
    }

    private void showNoKids() {
        body.removeAllViews();
        body.addView(NeonParent.body(act,
            "No children yet - add one in the KIDS tab first, then pair their device."));
        Button close = NeonParent.button(act, "CLOSE", NeonParent.CYAN);
        close.setOnClickListener(v -> dismiss());
        body.addView(close);
    }

    private void showLoadError(String msg) {
        body.removeAllViews();
        body.addView(NeonParent.body(act, msg));
        Button retry = NeonParent.button(act, "RETRY", NeonParent.CYAN);
        retry.setOnClickListener(v -> loadChildren());
        body.addView(retry);
    }

    private void showChildPicker(List<Kid> kids) {
        body.removeAllViews();
        if (ticker != null) { ticks.removeCallbacks(ticker); ticker = null; }

        body.addView(NeonParent.header(act, "WHICH CHILD IS THIS DEVICE FOR?"));
        body.addView(NeonParent.body(act,
            "Each pairing code is tied to one child. For a second device for the "
          + "same child, just generate another code."));

        // Each button captures its own Kid, so a tap requests a code for that child only.
        for (Kid k : kids) {
            Button b = NeonParent.button(act, "PAIR " + k.name.toUpperCase() + "'S DEVICE", NeonParent.CYAN);
            b.setOnClickListener(v -> request(k));
            body.addView(b);
        }
    }

    // ── step 2: request the code ──

    private void showWorking(String msg) {
        body.removeAllViews();
        if (ticker != null) { ticks.removeCallbacks(ticker); ticker = null; }
        body.addView(NeonParent.body(act, msg));
    }

    private void request(Kid k) {
        showWorking("Generating a code for " + k.name + "...");
        String json;
        // JSONObject builds {"child_id": id}; the string fallback yields the same shape if put
        // throws.
        try {
            JSONObject p = new JSONObject();
            p.put("child_id", k.id);
            json = p.toString();
        } catch (Exception ex) {
            json = "{\"child_id\":" + k.id + "}";
        }
        Api.post(act, generatePath(), json, (code, resp) -> {
            // A dialog closed while the request was out shows nothing and starts no countdown.
            if (!isShowing()) return;
            if (code == 200) {
                try {
                    JSONObject j = new JSONObject(resp);
                    String pairingCode = j.optString("code", "");
                    // A missing or unreadable expires_at becomes ten minutes from now in
                    // parseExpiry, so the countdown always has an end.
                    long expiresAtMs = parseExpiry(j.optString("expires_at", ""));
                    // Prefers the server's child name, falling back to the name that was picked.
                    String childName = j.optString("child_name", k.name);
                    if (pairingCode.isEmpty()) {
                        showGenError(k, "The server answered oddly. Try again.");
                    } else {
                        showCode(k, childName, pairingCode, expiresAtMs);
                    }
                } catch (Exception ex) {
                    showGenError(k, "Bad response from server. Try again.");
                }
            } else if (code == 400) {
                showGenError(k, "That child wasn't found. Pick again.");
            } else if (code == 404) {
                showGenError(k, "Server update pending - try again shortly.");
            } else if (code == 403) {
                // 403 also shows a toast, since fixing it needs setup outside this dialog.
                Toast.makeText(act, "Sign-in expired. Run setup again.", Toast.LENGTH_LONG).show();
                showGenError(k, "Sign-in expired. Run setup again, then retry.");
            } else if (code == -1) {
                showGenError(k, "Couldn't reach the server.\n" + shortErr(resp));
            } else {
                showGenError(k, "Server error (HTTP " + code + ").");
            }
        });
    }

    /**
     * RETRY asks again for the same child; the second button goes back to step 1 with a fresh
     * list.
     */
    private void showGenError(Kid k, String msg) {
        body.removeAllViews();
        body.addView(NeonParent.body(act, msg));
        Button retry = NeonParent.button(act, "RETRY", NeonParent.CYAN);
        retry.setOnClickListener(v -> request(k));
        body.addView(retry);
        Button back = NeonParent.button(act, "CHOOSE DIFFERENT CHILD", NeonParent.YELLOW);
        back.setOnClickListener(v -> loadChildren());
        body.addView(back);
    }

    // ── the code + countdown ──

    private void showCode(Kid k, String childName, String code, long expiresAtMs) {
        // The previous countdown is cancelled first, so a newly generated code never leaves two
        // tickers writing to the screen.
        body.removeAllViews();
        if (ticker != null) { ticks.removeCallbacks(ticker); ticker = null; }

        body.addView(NeonParent.header(act, "PAIRING CODE FOR " + childName.toUpperCase()));

        TextView codeView = new TextView(act);
        codeView.setText(code);
        codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 84);
        codeView.setTypeface(Typeface.DEFAULT_BOLD);
        codeView.setTextColor(NeonParent.CYAN);
        codeView.setLetterSpacing(0.18f);
        codeView.setGravity(Gravity.CENTER);
        codeView.setPadding(0, NeonParent.dp(act, 10), 0, 0);
        body.addView(codeView);

        body.addView(NeonParent.body(act,
            "Enter this on " + childName + "'s device. Valid 10 minutes. "
          + "The tablet will be linked to " + childName + " only."));

        final TextView count = NeonParent.header(act, "");
        count.setGravity(Gravity.CENTER);
        count.setTextColor(NeonParent.GREEN);
        body.addView(count);

        // Formats the end time as hour, minutes and AM/PM in the device time zone; expiresAtMs is
        // epoch milliseconds.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault());
        String endLocal = fmt.format(Instant.ofEpochMilli(expiresAtMs));
        TextView exact = NeonParent.body(act, "Expires at " + endLocal + " local time.");
        exact.setGravity(Gravity.CENTER);
        body.addView(exact);

        ticker = new Runnable() {
            @Override public void run() {
                // Recomputed from the clock on each tick rather than decremented, so late posts
                // don't drift; e.g. 125,000 ms left shows 02:05 (125000 / 60000 = 2, 125 % 60 =
                // 5).
                long left = expiresAtMs - System.currentTimeMillis();
                // At or after expiry it switches to the expired screen and does not post itself
                // again.
                if (left <= 0) { showExpired(k); return; }
                count.setText("Expires in " + String.format("%02d:%02d",
                    left / 60000, (left / 1000) % 60));
                ticks.postDelayed(this, 1000);
            }
        };
        // Posted at once so the first value appears without a one-second wait.
        ticks.post(ticker);

        Button another = NeonParent.button(act, "GENERATE NEW CODE", NeonParent.CYAN);
        another.setOnClickListener(v -> request(k));
        body.addView(another);
        Button back = NeonParent.button(act, "CHOOSE DIFFERENT CHILD", NeonParent.YELLOW);
        back.setOnClickListener(v -> loadChildren());
        body.addView(back);
    }

    private void showExpired(Kid k) {
        if (ticker != null) { ticks.removeCallbacks(ticker); ticker = null; }
        body.removeAllViews();
        body.addView(NeonParent.body(act, "Code expired - generate a new one."));
        Button retry = NeonParent.button(act, "GENERATE NEW CODE", NeonParent.CYAN);
        retry.setOnClickListener(v -> request(k));
        body.addView(retry);
        Button back = NeonParent.button(act, "CHOOSE DIFFERENT CHILD", NeonParent.YELLOW);
        back.setOnClickListener(v -> loadChildren());
        body.addView(back);
    }

    private long parseExpiry(String iso) {
        // Empty or unparsable text falls back to now plus 600,000 ms, ten minutes, matching the
        // validity shown to the user.
        if (iso == null || iso.isEmpty()) return System.currentTimeMillis() + 600_000L;
        try { return Instant.parse(iso).toEpochMilli(); }
        catch (Exception ignored) { return System.currentTimeMillis() + 600_000L; }
    }

    /**
     * Trims and caps at 120 characters plus "..." so a long error body stays short in the dialog;
     * null gives an empty string.
     */
    private static String shortErr(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.length() > 120) s = s.substring(0, 120) + "...";
        return s;
    }
}
