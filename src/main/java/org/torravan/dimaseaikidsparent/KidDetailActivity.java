/*
 * Shows one child's detail screen, built entirely from Intent extras, and offers two server
 * actions: sending a message to the tablet and staging a new login PIN. onCreate reads the extras
 * once, keeping the name and id in fields that the two dialog methods later put into JSON bodies,
 * quoted with jq and sent through Api.post. Each section falls back to placeholder text when its
 * JSON extra fails to parse, so callers may pass minimal data. The outcome of both posts is
 * reported only through toasts.
 */
package org.torravan.dimaseaikidsparent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-kid view: screen time, current controls, PIN reset, message and
 * recent browser history.
 */
public class KidDetailActivity extends Activity {
    /**
     * Read from the "name" extra and used in titles, toasts and as the key for the PIN reset
     * request.
     */
    private String kidName;
    /**
     * Stays -1 when the "kid_id" extra is absent; showMessageDialog refuses to send while it is
     * negative.
     */
    private long kidId;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent in = getIntent();
        kidName = in.getStringExtra("name");
        kidId = in.getLongExtra("kid_id", -1L);
        android.widget.LinearLayout root = NeonParent.column(this);
        root.addView(NeonParent.title(this, kidName));

        root.addView(NeonParent.header(this, "TODAY"));
        // KidsTab always passes 0 here, so a detail screen opened from the Kids list shows "0
        // min".
        int minutes = in.getIntExtra("screen_min", 0);
        android.widget.LinearLayout todayCard = NeonParent.card(this, 0xFF00D4FF);
        todayCard.addView(NeonParent.cardTitle(this, minutes + " min", 0xFF00D4FF));
        todayCard.addView(NeonParent.cardLine(this, "screen time today"));
        root.addView(todayCard);

        root.addView(NeonParent.header(this, "CONTROLS"));
        try {
            // Any parse failure, including a missing extra, falls through to the catch and shows
            // the "No controls data" line instead of the card.
            JSONObject c = new JSONObject(in.getStringExtra("controls_json"));
            android.widget.LinearLayout controlsCard = NeonParent.card(this, 0xFF00D4FF);
            // A missing key reads as a 0-minute limit; KidsTab passes "{}", so that is what
            // appears when the screen is opened from the Kids list.
            controlsCard.addView(NeonParent.cardLine(this,
                    "Daily limit: " + c.optInt("daily_minutes_limit", 0) + " min"));
            controlsCard.addView(NeonParent.cardLine(this,
                    "Bedtime: " + IdeasTab.str(c, "bedtime_start")
                            + " – " + IdeasTab.str(c, "bedtime_end")));
            // The toggles default to 1, so a key missing from the JSON displays as ON rather than
            // OFF.
            controlsCard.addView(NeonParent.cardLine(this,
                    "YouTube Kids: " + onOff(c.optInt("youtube_kids_enabled", 1))
                            + "   •   Browser: " + onOff(c.optInt("browser_enabled", 1))
                            + "   •   Build-an-App: " + onOff(c.optInt("build_app_enabled", 1))));
            root.addView(controlsCard);
        } catch (Exception e) {
            root.addView(NeonParent.body(this, "No controls data on the tablet yet."));
        }

        // ============================================================
        // KID PIN RESET
        // Parent stages a new PIN here; the tablet picks it up on its next
        // sync. For a kid who forgot their login PIN.
        // ============================================================
        root.addView(NeonParent.header(this, "KID PIN"));
        root.addView(NeonParent.body(this,
                "If " + kidName + " forgot their login PIN, set a new one here. "
                        + "The tablet picks it up on its next sync."));
        android.widget.Button resetBtn =
                NeonParent.button(this, "RESET KID PIN", 0xFFF4D03F);
        // The dialog is built on each click, so every tap starts with an empty PIN field.
        resetBtn.setOnClickListener(v -> showResetPinDialog());
        root.addView(resetBtn);

        // ============================================================
        // SEND MESSAGE
        // ============================================================
        root.addView(NeonParent.header(this, "MESSAGE"));
        root.addView(NeonParent.body(this,
                "Send a message straight to " + kidName + "'s tablet. "
                        + "It pops up on their screen."));
        android.widget.Button msgBtn = NeonParent.button(this, "SEND MESSAGE", 0xFF00D4FF);
        msgBtn.setOnClickListener(v -> showMessageDialog());
        root.addView(msgBtn);

        // ============================================================
        // RECENT BROWSER
        // ============================================================
        root.addView(NeonParent.header(this, "RECENT BROWSER"));
        try {
            // KidsTab passes "[]", so from there the list is empty and only the placeholder line
            // appears.
            JSONArray arr = new JSONArray(in.getStringExtra("browser_json"));
            // For an empty array this adds the placeholder and the loop below runs zero times, so
            // the message appears exactly once.
            if (arr.length() == 0) {
                root.addView(NeonParent.body(this, "No browser history."));
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                android.widget.LinearLayout card = NeonParent.card(this, 0xFF2A2A2A);
                String t = IdeasTab.str(o, "title");
                // An empty title is replaced with "(no title)" so the card never has a blank
                // heading.
                card.addView(NeonParent.cardTitle(this, t.isEmpty() ? "(no title)" : t, 0xFFFFFFFF));
                card.addView(NeonParent.cardLine(this, IdeasTab.str(o, "url")));
                String ts = IdeasTab.str(o, "visited_at");
                card.addView(NeonParent.cardLine(this, IdeasTab.fmtTime(ts)));
                root.addView(card);
            }
        } catch (Exception e) {
            // Covers both an unparseable extra and a malformed entry; cards already added before
            // the failing entry stay on screen.
            root.addView(NeonParent.body(this, "No browser history."));
        }
        // The finished column is passed to NeonParent.screen, and that result becomes the
        // activity's content.
        setContentView(NeonParent.screen(this, root));
    }

    /**
     * Only the exact value 1 counts as enabled; 0, 2 or -1 all display OFF.
     */
    private static String onOff(int v) { return v == 1 ? "ON" : "OFF"; }

    // ================================================================
    // SEND MESSAGE -- POST /api/parent/message {child_id, message_text}.
    // ================================================================
    private void showMessageDialog() {
        final android.widget.EditText et = new android.widget.EditText(this);
        et.setHint("Type your message...");
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setLines(3);
        et.setMaxLines(5);
        new AlertDialog.Builder(this)
                .setTitle("Message to " + kidName)
                .setMessage("This pops up on their tablet screen.")
                .setView(et)
                .setPositiveButton("SEND", (d, w) -> {
                    // Trimming means a message of only spaces or newlines counts as empty and is
                    // rejected.
                    String text = et.getText().toString().trim();
                    if (text.isEmpty()) {
                        Toast.makeText(this, "Type a message first.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Guards against the -1 default from onCreate, so no request is sent without a
                    // real child id.
                    if (kidId < 0) {
                        Toast.makeText(this, "Unknown child ID.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The id goes in unquoted as a JSON number and the text through jq; for id 7
                    // and text Hi "Sam" the body is {"child_id":7,"message_text":"Hi \"Sam\""}.
                    String body = "{\"child_id\":" + kidId
                            + ",\"message_text\":" + jq(text) + "}";
                    Api.post(this, "/api/parent/message", body,
                            (code, resp) -> {
                                // Success is a plain substring match, so the response must contain
                                // "ok":true with no space after the colon; any other code or body
                                // shows the HTTP code.
                                if (code == 200 && resp.contains("\"ok\":true")) {
                                    Toast.makeText(this, "Message sent to " + kidName + "!",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this,
                                            "Couldn't send (HTTP " + code + ").",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    // ================================================================
    // KID PIN RESET -- POST /api/kid-pin/reset {kid_name, new_pin}. The
    // PIN must be 4-12 digits; the tablet applies it on its next sync.
    // ================================================================
    private void showResetPinDialog() {
        final android.widget.EditText et = new android.widget.EditText(this);
        et.setHint("New 4-digit PIN");
        // Numeric-password input shows the digit keypad and masks the PIN as it is typed.
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle("Reset " + kidName + "'s PIN")
                .setMessage("Enter a new 4-digit login PIN. It syncs to the tablet automatically.")
                .setView(et)
                .setPositiveButton("SET PIN", (d, w) -> {
                    String pin = et.getText().toString().trim();
                    // The regex demands four or more digits and the length test caps the PIN at
                    // twelve: "123" and "12a4" fail, while "0042" and "123456789012" pass.
                    if (!pin.matches("\\d{4,}") || pin.length() > 12) {
                        Toast.makeText(this, "PIN must be 4-12 digits.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // This request identifies the child by kidName rather than kidId, so it does
                    // not depend on the id extra being present.
                    String body = "{\"kid_name\":" + jq(kidName)
                            + ",\"new_pin\":" + jq(pin) + "}";
                    // The callback reports success or failure with a toast; nothing on the screen
                    // changes either way.
                    Api.post(this, "/api/kid-pin/reset", body,
                            (code, resp) -> {
                                if (code == 200 && resp.contains("\"ok\":true")) {
                                    Toast.makeText(this, kidName + "'s new PIN will sync to the tablet.",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this,
                                            "Couldn't stage the PIN reset (HTTP " + code + ").",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /** Manual JSON-string quoter. */
    private static String jq(String s) {
        // Backslashes are escaped first so the backslashes added for quotes and control characters
        // are not doubled again; a"b\c becomes "a\"b\\c".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
    }
}
