/*
 * Edits one child's parental controls, seeding a minutes field, two bedtime buttons, three app
 * switches and a full-lockdown switch from the launching Intent's extras. The bedtime values live
 * in the bedStart and bedEnd fields rather than in views, because the time picker writes them and
 * the save handler reads them. Saving posts a JSON payload to /api/controls and finishes the
 * activity only on a confirmed ok. Turning the lockdown switch on starts a chain of three dialogs:
 * a warning, a PIN and a typed WIPE. The chain ends in a post to /api/parent/wipe, and every
 * cancel or failure along it switches the toggle back off.
 */
package org.torravan.dimaseaikidsparent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/** Parental-control editor for one kid: daily limit, bedtime start/end (HH:MM pickers),
 *  app toggles and the full-lockdown switch. Saves through POST /api/controls. */
public class ControlEditActivity extends Activity {

    /**
     * -1 marks a missing child id; the save handler refuses to post while it is negative.
     */
    private long childId = -1L;
    /**
     * Current bedtime as HH:MM, updated by pickTime and sent by Save; onCreate replaces these
     * initial values.
     */
    private String bedStart = "21:00";
    private String bedEnd = "07:00";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLongExtra returns the -1 default when the extra is absent or was not stored as a
        // long.
        childId = getIntent().getLongExtra("child_id", -1);

        LinearLayout col = NeonParent.column(this);
        col.addView(NeonParent.title(this, getIntent().getStringExtra("name")));
        col.addView(NeonParent.header(this, "EDIT CONTROLS"));

        col.addView(NeonParent.label(this, "Daily screen-time limit (minutes)"));
        final EditText minutes = NeonParent.input(this, "e.g. 180");
        minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
        // 180 applies only when the extra is missing; ControlsTab also passes 180 when the server
        // omits the value.
        minutes.setText(String.valueOf(getIntent().getIntExtra("daily_minutes_limit", 180)));
        col.addView(minutes);

        // A null or empty extra falls back to the default, so the buttons and payload never carry
        // an empty time. A malformed non-empty value is kept as it is, and only pickTime falls
        // back from it.
        bedStart = nonEmpty(getIntent().getStringExtra("bedtime_start"), "21:00");
        bedEnd = nonEmpty(getIntent().getStringExtra("bedtime_end"), "07:00");

        col.addView(NeonParent.label(this, "Bedtime start"));
        final Button startBtn = NeonParent.button(this, bedStart, NeonParent.CYAN);
        startBtn.setOnClickListener(v -> pickTime(true, startBtn));
        col.addView(startBtn);

        col.addView(NeonParent.label(this, "Bedtime end"));
        final Button endBtn = NeonParent.button(this, bedEnd, NeonParent.CYAN);
        endBtn.setOnClickListener(v -> pickTime(false, endBtn));
        col.addView(endBtn);

        // Each app switch starts on unless the extra is present and not 1; an absent extra counts
        // as enabled.
        final Switch tYT = NeonParent.toggle(this, "YouTube Kids",
                getIntent().getIntExtra("youtube_kids_enabled", 1) == 1);
        col.addView(tYT);
        final Switch tBrowser = NeonParent.toggle(this, "Browser",
                getIntent().getIntExtra("browser_enabled", 1) == 1);
        col.addView(tBrowser);
        final Switch tBuilder = NeonParent.toggle(this, "Build-an-App wizard",
                getIntent().getIntExtra("build_app_enabled", 1) == 1);
        col.addView(tBuilder);

        col.addView(NeonParent.header(this, "KIOSK MODE"));
        col.addView(NeonParent.body(this,
                "Kiosk (Standard): ON — automatic screen pinning. No toggle needed."));
        // The switch starts checked only for the exact string "full"; calling equals on the
        // literal handles a null extra.
        final Switch tFull = NeonParent.toggle(this, "Full lockdown mode (NUCLEAR)",
                "full".equals(getIntent().getStringExtra("kiosk_mode")));
        col.addView(tFull);
        col.addView(NeonParent.body(this,
                "⚠️ NUCLEAR OPTION: turning this on will FACTORY RESET the tablet. "
                        + "All apps, game saves, and data will be WIPED. Only use this for "
                        + "maximum lockdown after backing up everything."));

        // The listener is attached after the initial state is set, so opening a child already in
        // full mode shows no warning. Only switching on starts the dialogs; switching off just
        // changes what Save sends. Unchecking from the cancel paths re-enters here with isChecked
        // false and does nothing more.
        tFull.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                new AlertDialog.Builder(this)
                        .setTitle("Full lockdown?")
                        .setMessage("This will FACTORY RESET the tablet and wipe all apps, "
                                + "game saves, and data. Are you sure?")
                        .setPositiveButton("YES, WIPE IT", (d, w) -> requestWipePin(tFull))
                        .setNegativeButton("CANCEL", (d, w) -> tFull.setChecked(false))
                        .setCancelable(false)
                        .show();
            }
        });

        Button save = NeonParent.button(this, "SAVE", NeonParent.GREEN);
        save.setOnClickListener(v -> {
            if (childId < 0) {
                Toast.makeText(this, "Bad child id.", Toast.LENGTH_SHORT).show();
                return;
            }
            int dailyMinutes;
            try {
                // The trimmed text must parse as an int: empty input or "1.5" lands in the catch,
                // while any int, including 0, is accepted.
                dailyMinutes = Integer.parseInt(minutes.getText().toString().trim());
            } catch (NumberFormatException nfe) {
                Toast.makeText(this, "Enter minutes as a number.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Standard kiosk is always on; the switch only chooses between standard and full mode.
            try {
                // Bedtime comes from the fields, not the buttons, and each switch becomes 1 or 0.
                JSONObject payload = new JSONObject()
                        .put("child_id", childId)
                        .put("daily_minutes_limit", dailyMinutes)
                        .put("bedtime_start", bedStart)
                        .put("bedtime_end", bedEnd)
                        .put("youtube_kids_enabled", tYT.isChecked() ? 1 : 0)
                        .put("browser_enabled", tBrowser.isChecked() ? 1 : 0)
                        .put("build_app_enabled", tBuilder.isChecked() ? 1 : 0)
                        .put("kiosk_enabled", 1)
                        .put("kiosk_mode", tFull.isChecked() ? "full" : "standard");
                Api.post(this, "/api/controls", payload.toString(), (status, body) -> {
                    // Success needs HTTP 200 plus the literal "ok":true in the body. Otherwise the
                    // activity stays open, so the edits are kept for another try.
                    boolean ok = status == 200 && body.contains("\"ok\":true");
                    Toast.makeText(this,
                            ok ? "Saved — the tablet picks it up within a minute when it's online."
                               : "Server said no (HTTP " + status + ").",
                            Toast.LENGTH_LONG).show();
                    if (ok) finish();
                });
            } catch (Exception e) {
                // Reached only if building the JSON throws; no request is sent then.
                Toast.makeText(this, "Couldn't build request.", Toast.LENGTH_SHORT).show();
            }
        });
        col.addView(save);

        setContentView(NeonParent.screen(this, col));
    }

    /** 24-hour time picker for the bedtime start or end; falls back to 21:00 on bad input. */
    private void pickTime(boolean isStart, Button target) {
        String current = isStart ? bedStart : bedEnd;
        // The picker opens at 21:00 when the stored value has no colon or a non-numeric hour. A
        // partial parse such as "08:xx" keeps h=8 and leaves m at 0.
        int h = 21, m = 0;
        try {
            String[] parts = current.split(":");
            h = Integer.parseInt(parts[0]);
            m = Integer.parseInt(parts[1]);
        } catch (Exception ignored) { }
        // The final true selects 24-hour mode, so hourOfDay arrives as 0–23 and fits the HH:MM
        // form.
        new TimePickerDialog(this, (view, hourOfDay, minute) -> {
            // Zero-padded ASCII digits whatever the device's locale, so 7:05 becomes "07:05",
            // matching the HH:MM defaults.
            String formatted = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
            if (isStart) {
                bedStart = formatted;
            } else {
                bedEnd = formatted;
            }
            // Only the field and the button text change; nothing is sent until Save.
            target.setText(formatted);
        }, h, m, true).show();
    }

    /** Full lockdown confirmation: parent PIN + typed "WIPE", then arms
     *  POST /api/parent/wipe. Cancelling reverts the mode switch. */
    private void requestWipePin(Switch tFull) {
        final EditText pinInput = new EditText(this);
        // The number-password variation masks the digits as they are typed.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setHint("Parent PIN");
        // Not cancelable, so back or an outside tap cannot dismiss the dialog and leave the switch
        // on without the PIN step.
        new AlertDialog.Builder(this)
                .setTitle("⚠️ Confirm parent PIN")
                .setMessage("Enter your parent PIN to arm the remote wipe.")
                .setView(pinInput)
                .setPositiveButton("NEXT", (d, w) -> {
                    // A wrong PIN turns the switch off, so the parent must start again from the
                    // warning dialog.
                    if (Prefs.checkPin(this, pinInput.getText().toString().trim())) {
                        requestWipeTypedConfirm(tFull);
                    } else {
                        Toast.makeText(this, "Wrong PIN.", Toast.LENGTH_SHORT).show();
                        tFull.setChecked(false);
                    }
                })
                .setNegativeButton("CANCEL", (d, w) -> tFull.setChecked(false))
                .setCancelable(false)
                .show();
    }

    /**
     * Second gate after the PIN: only the exact text WIPE, after trimming, proceeds. Input such as
     * "wipe" or "WIPE it" reverts the switch.
     */
    private void requestWipeTypedConfirm(Switch tFull) {
        final EditText confirm = new EditText(this);
        confirm.setHint("Type WIPE to confirm");
        new AlertDialog.Builder(this)
                .setTitle("💥 LAST CHANCE")
                .setMessage("Type WIPE in the box to factory-reset this child's tablet. "
                        + "This cannot be undone.")
                .setView(confirm)
                .setPositiveButton("WIPE THE TABLET", (d, w) -> {
                    if (!"WIPE".equals(confirm.getText().toString().trim())) {
                        Toast.makeText(this, "You must type WIPE exactly.",
                                Toast.LENGTH_SHORT).show();
                        tFull.setChecked(false);
                        return;
                    }
                    fireRemoteWipe(tFull);
                })
                .setNegativeButton("CANCEL", (d, w) -> tFull.setChecked(false))
                .setCancelable(false)
                .show();
    }

    /**
     * Posts only the child id. After a success the switch stays on, so a later Save also sends
     * kiosk_mode "full". A non-ok reply or a failure building the JSON turns the switch off again.
     */
    private void fireRemoteWipe(Switch tFull) {
        try {
            Api.post(this, "/api/parent/wipe",
                    new JSONObject().put("child_id", childId).toString(),
                    (status, body) -> {
                boolean ok = status == 200 && body.contains("\"ok\":true");
                Toast.makeText(this,
                        ok ? "Wipe armed — the tablet will factory-reset on its next sync."
                           : "Server said no (HTTP " + status + ").",
                        Toast.LENGTH_LONG).show();
                if (!ok) tFull.setChecked(false);
            });
        } catch (Exception e) {
            Toast.makeText(this, "Couldn't build request.", Toast.LENGTH_SHORT).show();
            tFull.setChecked(false);
        }
    }

    /**
     * Treats null and empty alike; a whitespace-only string is kept as it is.
     */
    private static String nonEmpty(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
