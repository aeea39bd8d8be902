/*
 * Tests the Apps and Media tabs against StubServer's family data, checking both the screen and
 * what the server stored. The Apps tests tap a state button inside one app's row. They then check
 * the toast, the stored state, and whether each button's text colour equals LIT. The Media test
 * checks the NEW markers, a single notification across visits, marking all seen, and opening a
 * preview.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;

import stubs.StubServer;

/** The Apps and Media tabs. */
public class AppsMediaTest extends AppHarness {

    /**
     * The text colour the tests expect on the button that matches an app's current state; the
     * other buttons in the row must differ from it.
     */
    private static final int LIT = 0xFF050508;

    /**
     * The app record as the server holds it: devices[device].apps[index].
     */
    private static JSONObject app(int device, int index) throws Exception {
        return StubServer.family().getJSONArray("devices").getJSONObject(device)
                .getJSONArray("apps").getJSONObject(index);
    }

    @Test
    public void appsTabBlacklistsAnAppAndTheServerKeepsIt() throws Exception {
        MainActivity a = openTab("Apps");
        waitFor(a, "DEVICE a1b2 — Mia’s tablet");
        // The label's parent is the app's row, so the click below reaches this row's button and
        // not the same label in another row.
        View chatter = (View) view(a, "Chatter").getParent();
        click(chatter, "BLACKLIST");
        waitToast("Saved.");
        assertEquals("blacklisted", app(0, 1).getString("state"));
        assertEquals(LIT, view(chatter, "BLACKLIST").getCurrentTextColor());
    }

    @Test
    public void aSaveRefusedOrNeverReceivedRollsTheButtonsBack() throws Exception {
        MainActivity a = openTab("Apps");
        waitFor(a, "Blocks");
        View blocks = (View) view(a, "Blocks").getParent();
        // With the first app of device 1 gone from the server, the greenlight is expected to be
        // refused, and the row must fall back to NOT SET.
        StubServer.family().getJSONArray("devices").getJSONObject(1).getJSONArray("apps").remove(0);
        click(blocks, "GREENLIGHT");
        waitToast("App list unavailable — try again soon.");
        assertEquals(LIT, view(blocks, "NOT SET").getCurrentTextColor());

        View paint = (View) view(a, "Paint Box").getParent();
        // Routing to the dashboard and then stopping it makes the save get no HTTP answer, which
        // the toast shows as -1; the stored state must stay greenlit.
        Prefs.switchToHybrid(a, StubServer.DASHBOARD_URL, "tok-dana");
        StubServer.stopDashboard();
        click(paint, "BLACKLIST");
        waitToast("Couldn't save (HTTP -1).");
        assertEquals(LIT, view(paint, "GREENLIGHT").getCurrentTextColor());
        assertTrue(LIT != ((Button) view(paint, "BLACKLIST")).getCurrentTextColor());
        assertEquals("greenlit", app(0, 0).getString("state"));
    }

    @Test
    public void mediaTabMarksNewItemsNotifiesOnceAndMarksThemSeen() throws Exception {
        MainActivity a = openTab("Media");
        waitFor(a, "MARK ALL SEEN (2)");
        String shown = text(a);
        // Counts lines that read exactly NEW: splitting with a limit of -1 keeps every piece, so
        // the piece count minus one is the count.
        assertEquals(2, shown.split("\nNEW\n", -1).length - 1);
        // taken_at in seconds and in milliseconds both read as December 2026.
        assertTrue(shown, shown.contains("PHOTO · 12/1") && shown.contains("VIDEO · 12/1"));
        assertFalse(shown, shown.contains(" · 1/2"));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("2 new items since you last checked.",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());

        // Opening Media again with the same new items must not post a second notification.
        click(a, "Media");
        waitFor(a, "MARK ALL SEEN (2)");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        click(a, "MARK ALL SEEN (2)");
        waitToast("Marked as seen.");
        waitFor(a, "PHOTO · ");
        assertFalse(text(a).contains("NEW"));
        assertFalse(StubServer.family().getJSONArray("media").getJSONObject(0).getBoolean("is_new"));

        // Takes the video row's label from the screen instead of spelling out its date, then
        // checks that tapping it opens the preview dialog.
        click(a, "VIDEO · " + text(a).split("VIDEO · ")[1].split("\n")[0]);
        assertTrue(text(dialog()).contains("Preview (thumbnail resolution)."));
    }
}
