/*
 * Sets up a home route but forces cloud mode, then expects starting MainActivity to probe and
 * switch back to the dashboard. It then stops the dashboard, probes again and expects cloud mode.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StubServer;

/** The home dashboard while it answers, the cloud host when it doesn't. */
public class HybridAutoTest extends AppHarness {

    @Test
    public void usesTheHomeDashboardWhileItAnswersAndTheCloudOtherwise() {
        signedIn();
        Prefs.switchToHybrid(app(), StubServer.DASHBOARD_URL, "tok-dana");
        // Forced to cloud so the later switch shows the probe ran.
        Prefs.setMode(app(), Prefs.MODE_CLOUD);
        Gate.unlocked = true;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> !Prefs.isCloud(app()));

        click(a, "Kids");
        waitFor(a, "Leo");
        assertFalse(text(a).contains("ADD A CHILD"));

        StubServer.stopDashboard();
        HybridAuto.ensureBestRoute(a);
        until(() -> Prefs.isCloud(app()));
    }
}
