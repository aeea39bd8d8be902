/*
 * Tests the Help tab: the pairing dialog from child choice to code and its error path, the manual
 * update toast, and the home-server form switching the route and the status line.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;

import stubs.StubServer;

/** The Help tab and what it starts: pairing, the manual update check, the home server. */
public class HelpTest extends AppHarness {

    @Test
    public void pairingWizardGivesAKidACodeAndOffersAnotherChildOnAnUnknownOne() throws Exception {
        MainActivity a = openTab("Help");
        click(a, "PAIR NEW TABLET");
        Dialog d = dialog();
        waitFor(d, "PAIR LEO'S DEVICE");
        click(d, "PAIR MIA'S DEVICE");
        waitFor(d, "PAIRING CODE FOR MIA");
        String shown = text(d);
        // (?s) lets .* cross lines; the code line is six characters from A–Z and 2–9, and the
        // expiry allows up to ten seconds already gone.
        assertTrue(shown, shown.matches("(?s).*\n[A-Z2-9]{6}\n.*Expires in (10:00|09:5\\d)\n.*"));

        click(d, "CHOOSE DIFFERENT CHILD");
        waitFor(d, "PAIR LEO'S DEVICE");
        // A child removed on the server after the list is shown makes pairing fail, and the dialog
        // must offer RETRY and another choice.
        StubServer.family().getJSONArray("children").remove(1);
        click(d, "PAIR LEO'S DEVICE");
        waitFor(d, "That child wasn't found. Pick again.");
        assertTrue(text(d).contains("RETRY\nCHOOSE DIFFERENT CHILD"));
    }

    @Test
    public void manualCheckSaysUpToDate() {
        MainActivity a = openTab("Help");
        click(a, "CHECK FOR UPDATES");
        waitToast("You’re up to date.");
    }

    @Test
    public void homeServerFormSwitchesToTheDashboard() {
        MainActivity a = openTab("Help");
        waitFor(a, "Connected to the cloud: " + Prefs.CLOUD_BASE);
        // A trailing slash and a padded token go in; the status line must show the URL without the
        // slash, and the saved token must be trimmed.
        type(a, "Home dashboard URL", StubServer.DASHBOARD_URL + "/");
        type(a, "Dashboard token", " tok-dana ");
        click(a, "USE HOME SERVER");
        waitFor(a, "Connected to the home server: " + StubServer.DASHBOARD_URL);
        assertFalse(Prefs.isCloud(a));
        assertEquals("tok-dana", Prefs.token(a));
    }
}
