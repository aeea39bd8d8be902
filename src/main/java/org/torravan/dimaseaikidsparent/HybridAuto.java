package org.torravan.dimaseaikidsparent;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/** Picks the server route: the saved home dashboard while it answers, the cloud host when it
 *  doesn't. */
public final class HybridAuto {

    private HybridAuto() {}

    /** Probes the saved server URL off the UI thread and sets the mode from the answer. */
    public static void ensureBestRoute(Context ctx) {
        final Context c = ctx.getApplicationContext();
        final String url = Prefs.serverUrl(c);
        // Cloud setups save the cloud host as their URL: there is nothing to pick.
        if (Prefs.CLOUD_BASE.equals(url)) return;
        new Thread(() -> {
            boolean answers;
            HttpURLConnection h = null;
            try {
                h = (HttpURLConnection) new URL(url).openConnection();
                h.setConnectTimeout(3000);
                h.setReadTimeout(3000);
                // Any HTTP status means the dashboard is there.
                h.getResponseCode();
                answers = true;
            } catch (Exception e) {
                answers = false;
            } finally {
                if (h != null) h.disconnect();
            }
            Prefs.setMode(c, answers ? Prefs.MODE_HYBRID : Prefs.MODE_CLOUD);
        }).start();
    }
}
