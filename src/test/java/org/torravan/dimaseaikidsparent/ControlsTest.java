/*
 * Tests the Controls tab and ControlEditActivity against StubServer. An edit saved in the editor
 * must show on the tab once it is rebuilt. The full-lockdown switch must pass a confirmation, the
 * parent PIN and a typed WIPE before the server records a wipe for the child.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/** The Controls tab, its editor and the full-lockdown chain. */
public class ControlsTest extends AppHarness {

    /** On a device whose locale writes other digits, the bedtime is still sent as HH:MM. */
    @Test
    @Config(qualifiers = "ar")
    public void editorSavesALimitAndBedtimeThatTheTabShowsStaged() {
        MainActivity a = openTab("Controls");
        waitFor(a, "Daily limit: 120 min   •   Bedtime: 20:30–07:00");
        click(a, "Mia");
        ControlEditActivity e = next(a, ControlEditActivity.class);
        type(e, "e.g. 180", "75");
        // Tapping the bedtime start opens a time picker; 21 and 5 give 21:05, which the tab must
        // show even under the ar locale.
        click(e, "20:30");
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(21, 5);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        click(e, "SAVE");
        waitToast("Saved — the tablet picks it up within a minute when it's online.");
        // The editor closes itself after a successful save.
        assertTrue(e.isFinishing());

        click(a, "Controls");
        waitFor(a, "✓ Mia");
        assertTrue(text(a).contains("Daily limit: 75 min   •   Bedtime: 21:05–07:00"));
    }

    @Test
    public void fullLockdownNeedsTheParentPinAndWipe() throws Exception {
        MainActivity a = openTab("Controls");
        waitFor(a, "Leo");
        click(a, "Leo");
        ControlEditActivity e = next(a, ControlEditActivity.class);
        Switch full = (Switch) view(e, "Full lockdown mode (NUCLEAR)");

        full.setChecked(true);
        // The first alert is a plain confirmation; the second takes the PIN, and a wrong one
        // leaves the switch off.
        answerAlert(null);
        answerAlert("1111");
        assertEquals("Wrong PIN.", toast());
        assertFalse(full.isChecked());

        full.setChecked(true);
        answerAlert(null);
        // 2468 is the parent PIN that signedIn saves; it leads to a last alert that needs WIPE
        // typed.
        answerAlert("2468");
        assertEquals("💥 LAST CHANCE", shadowOf((AlertDialog) dialog()).getTitle().toString());
        answerAlert("WIPE");
        waitToast("Wipe armed — the tablet will factory-reset on its next sync.");
        assertTrue(full.isChecked());
        // Leo is child 2, as IdeasTabTest selects him.
        assertEquals(2, StubServer.family().getJSONArray("wipes").getJSONObject(0).getLong("child_id"));
    }
}
