/*
 * Checks that the first start creates the alerts channel and shows the notification prompt, that
 * dismissing it is recorded, and that a later start shows no prompt.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The alerts channel and the one-time notification prompt. */
public class NotifyTest extends AppHarness {

    @Test
    public void firstStartCreatesTheChannelAndPromptsOnce() {
        MainActivity a = openTab("Ideas");
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(Notify.CHANNEL_ID));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stay in the loop?", shadowOf(ask).getTitle().toString());
        click(ask, "Not now");
        assertTrue(Prefs.notifAsked(a));

        // Cleared so that only an alert from the second start could be found.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
