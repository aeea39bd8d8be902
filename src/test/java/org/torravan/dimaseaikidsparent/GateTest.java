/*
 * Walks first launch through to the tabs. With no saved setup, MainActivity starts SetupActivity
 * and finishes itself. After signedIn it starts PinGateActivity instead. There a wrong PIN shows a
 * toast and clears the field, and the right PIN with spaces around it unlocks and opens the tabs
 * on APP IDEAS.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

/** First launch and the PIN gate. */
public class GateTest extends AppHarness {

    @Test
    public void freshInstallOpensSetupThenThePinGateGuardsTheTabs() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        SetupActivity setup = next(first, SetupActivity.class);
        assertTrue(first.isFinishing());
        assertTrue(text(setup).contains("CREATE FAMILY ACCOUNT"));

        signedIn();
        MainActivity locked = Robolectric.buildActivity(MainActivity.class).setup().get();
        PinGateActivity gate = next(locked, PinGateActivity.class);
        type(gate, "Enter PIN", "1357");
        click(gate, "UNLOCK");
        assertEquals("Wrong PIN.", toast());
        assertEquals("", ((EditText) view(gate, "Enter PIN")).getText().toString());

        // Spaces around the digits are accepted.
        type(gate, "Enter PIN", " 2468 ");
        click(gate, "UNLOCK");
        MainActivity tabs = next(gate, MainActivity.class);
        assertTrue(Gate.unlocked);
        waitFor(tabs, "APP IDEAS");
        assertTrue(text(tabs).contains("Help"));
    }
}
