/*
 * Builds the Help tab into the given root: fixed text on what each tab does, a button that opens
 * PairingDialog, a button that starts OtaUpdater's manual check, and a home-server form. The
 * status line reads Prefs once, when the tab is built. Submitting a non-empty trimmed URL saves
 * the URL and token through Prefs.switchToHybrid. It then starts HybridAuto's probe and re-shows
 * tab 7, so the status line is rebuilt from the new settings.
 */
package org.torravan.dimaseaikidsparent;

import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Help tab: what each tab is for, pairing a new tablet, the manual update check and the
 *  switch to a home server. */
public final class HelpTab {

    /**
     * Only static members; never instantiated.
     */
    private HelpTab() {}

    public static void build(MainActivity a, LinearLayout root) {
        root.addView(NeonParent.title(a, "DiMase AI for Kids"));
        root.addView(NeonParent.header(a, "HELP"));
        root.addView(NeonParent.body(a,
                "Ideas — the apps your kids dream up; approve one to have it built.\n"
              + "Ask — the questions your kids asked and the answers they got.\n"
              + "Kids — add a child, pick one to focus on, send a message or reset a PIN.\n"
              + "Controls — screen time, bedtime, apps and kiosk mode for each child.\n"
              + "Builds — the apps built from approved ideas.\n"
              + "Apps — greenlight or blacklist each app on the tablets.\n"
              + "Media — photos and videos taken on the tablets."));

        Button pair = NeonParent.button(a, "PAIR NEW TABLET", 0xFF00D4FF);
        pair.setOnClickListener(v -> new PairingDialog(a).show());
        root.addView(pair);

        Button update = NeonParent.button(a, "CHECK FOR UPDATES", 0xFF22C55E);
        update.setOnClickListener(v -> OtaUpdater.checkManual(a));
        root.addView(update);

        root.addView(NeonParent.header(a, "HOME SERVER"));
        // Reflects the route at build time only; it changes when the tab is rebuilt, as after USE
        // HOME SERVER.
        root.addView(NeonParent.body(a, "Connected to the "
                + (Prefs.isCloud(a) ? "cloud" : "home server") + ": " + Prefs.serverBase(a)));
        final EditText url = NeonParent.input(a, "Home dashboard URL");
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        root.addView(url);
        final EditText token = NeonParent.input(a, "Dashboard token");
        root.addView(token);
        Button use = NeonParent.button(a, "USE HOME SERVER", 0xFFF4D03F);
        use.setOnClickListener(v -> {
            String u = url.getText().toString().trim();
            // An empty or all-blank URL stops here with a toast and leaves the saved settings as
            // they were.
            if (u.isEmpty()) {
                Toast.makeText(a, "Enter the home dashboard URL.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Must come before the probe: ensureBestRoute reads the saved URL from Prefs, so the
            // new URL has to be stored first.
            Prefs.switchToHybrid(a, u, token.getText().toString());
            // Returns at once and sets the mode later from its own thread, so the rebuilt tab may
            // still show the mode that switchToHybrid left.
            HybridAuto.ensureBestRoute(a);
            a.showTab(7);
        });
        root.addView(use);
    }
}
