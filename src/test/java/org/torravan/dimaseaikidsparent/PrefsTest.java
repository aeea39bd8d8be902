/*
 * Checks Prefs' rules directly against the app's shared preferences.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

/** The rules the screens rest on: token clean-up, mode normalisation, the PIN hash check. */
public class PrefsTest extends AppHarness {

    @Test
    public void tokensLoseQuotesAndWhitespace() {
        // Inner spaces go too, as do backticks and curly quotes.
        assertEquals("abcd", Prefs.sanitizeToken(" `ab cd` "));
        assertEquals("tok", Prefs.sanitizeToken("“‘tok’”\n"));
        assertEquals("", Prefs.sanitizeToken(null));
        Prefs.setToken(app(), "\"x y\"");
        assertEquals("xy", Prefs.token(app()));
    }

    @Test
    public void anyModeButCloudReadsAsHybrid() {
        assertEquals(Prefs.MODE_HYBRID, Prefs.mode(app()));
        // A raw "CLOUD" written to parent_prefs still reads as hybrid, so only what setMode stores
        // for MODE_CLOUD counts as cloud.
        app().getSharedPreferences("parent_prefs", Context.MODE_PRIVATE).edit().putString("mode", "CLOUD").commit();
        assertEquals(Prefs.MODE_HYBRID, Prefs.mode(app()));
        Prefs.setMode(app(), Prefs.MODE_CLOUD);
        assertEquals(Prefs.CLOUD_BASE, Prefs.serverBase(app()));
        Prefs.setMode(app(), "weird");
        assertEquals(Prefs.MODE_HYBRID, Prefs.mode(app()));
    }

    @Test
    public void pinCheckNeedsASavedHash() {
        assertFalse(Prefs.checkPin(app(), ""));
        Prefs.saveCloudSetup(app(), "t", null, "0123");
        assertTrue(Prefs.checkPin(app(), "0123"));
        // PINs compare as text, so 123 fails although 0123 has the same numeric value.
        assertFalse(Prefs.checkPin(app(), "123"));
        // A null family ID reads back as empty.
        assertEquals("", Prefs.familyId(app()));
    }
}
