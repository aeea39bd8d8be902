/*
 * Fills the Controls tab by fetching /api/controls via Api.get, then replacing the loading line
 * with an error, an empty message or one card per child. When Prefs holds both a selected kid name
 * and a non-negative id, the list is narrowed to that child_id. A button clears the selection and
 * calls act.showTab(3). Each card shows the current limits and switches and opens
 * ControlEditActivity with the same values as Intent extras, which are that editor's only source
 * of starting state.
 */
package org.torravan.dimaseaikidsparent;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Controls tab: cards with each kid's current control values from GET /api/controls,
 *  optionally filtered to the selected kid; tapping a card opens the editor. */
public final class ControlsTab {

    private ControlsTab() {}

    public static void build(MainActivity act, LinearLayout root) {
        root.addView(NeonParent.title(act, "Sunbeam AI for Kids"));
        root.addView(NeonParent.header(act, "PARENTAL CONTROLS"));

        TextView loading = NeonParent.body(act, "Loading controls...");
        root.addView(loading);

        Api.get(act, "/api/controls", (status, body) -> {
            // Removed on every response, so the loading line never lingers beside the result.
            root.removeView(loading);
            if (status != 200) {
                root.addView(NeonParent.body(act, "Couldn't reach the dashboard (HTTP "
                        + status + ").\n" + body));
                return;
            }
            try {
                JSONArray controls = new JSONObject(body).optJSONArray("controls");
                long selectedKidId = Prefs.selectedKidId(act);
                String selectedKidName = Prefs.selectedKidName(act);
                // Filtering needs both a non-empty name and an id of at least 0; a name with id
                // -1, or an id with an empty name, shows every child.
                if (!selectedKidName.isEmpty() && selectedKidId >= 0) {
                    root.addView(NeonParent.body(act, "Viewing controls for: " + selectedKidName));
                    Button showAll = NeonParent.button(act, "SHOW ALL KIDS", NeonParent.YELLOW);
                    showAll.setOnClickListener(v -> {
                        // Clearing the selection before showTab(3) means the rebuilt view takes
                        // the unfiltered path.
                        Prefs.clearSelectedKid(act);
                        act.showTab(3);
                    });
                    root.addView(showAll);
                    JSONArray filtered = new JSONArray();
                    if (controls != null) {
                        for (int i = 0; i < controls.length(); i++) {
                            JSONObject control = controls.optJSONObject(i);
                            // Entries that are not objects, or that lack child_id and so read as
                            // -1, are dropped; selectedKidId is at least 0 here, so -1 never
                            // matches.
                            if (control != null && control.optLong("child_id", -1) == selectedKidId)
                                filtered.put(control);
                        }
                    }
                    // The filtered array replaces controls, so the empty check and card loop below
                    // work the same for one child or for all.
                    controls = filtered;
                }
                int count = controls == null ? 0 : controls.length();
                if (count == 0) {
                    if (!selectedKidName.isEmpty() && selectedKidId >= 0)
                        root.addView(NeonParent.body(act, "No controls found for " + selectedKidName + "."));
                    else
                        root.addView(NeonParent.body(act, "No controls found."));
                    return;
                }
                for (int i = 0; i < count; i++) {
                    JSONObject c = controls.getJSONObject(i);
                    // A true staged flag adds a check mark to the title and the pickup note
                    // further down.
                    boolean staged = c.optBoolean("staged", false);
                    LinearLayout card = NeonParent.card(act, NeonParent.CYAN);
                    String name = IdeasTab.str(c, "name");
                    card.addView(NeonParent.cardTitle(act, staged ? "✓ " + name : name,
                            NeonParent.CYAN));
                    card.addView(NeonParent.cardLine(act,
                            "Daily limit: " + c.optInt("daily_minutes_limit", 0)
                                    + " min   •   Bedtime: "
                                    + IdeasTab.str(c, "bedtime_start")
                                    + "–" + IdeasTab.str(c, "bedtime_end")));
                    card.addView(NeonParent.cardLine(act,
                            "YouTube Kids: " + onOff(c, "youtube_kids_enabled")
                                    + "   •   Browser: " + onOff(c, "browser_enabled")
                                    + "   •   Build-an-App: " + onOff(c, "build_app_enabled")));
                    String kioskMode = c.optString("kiosk_mode", "standard");
                    // The mode appears in brackets only when kiosk_enabled is exactly 1. onOff
                    // defaults a missing field to ON while this check defaults it to 0, so an
                    // absent kiosk_enabled shows "Kiosk: ON" with no mode.
                    card.addView(NeonParent.cardLine(act, "Kiosk: " + onOff(c, "kiosk_enabled")
                            + (c.optInt("kiosk_enabled", 0) == 1 ? " (" + kioskMode + ")" : "")));
                    if (staged)
                        card.addView(NeonParent.cardLine(act,
                                "Saved — the tablet picks it up within a minute when it's online."));

                    // These extras are the editor's only input, so the key names must match what
                    // ControlEditActivity reads. The defaults here (180 minutes, switches on,
                    // standard mode) mirror the editor's own.
                    Intent edit = new Intent(act, ControlEditActivity.class);
                    // Put as a long so the editor's getLongExtra finds it; an int extra under this
                    // key would read as the -1 default.
                    edit.putExtra("child_id", c.optLong("child_id", -1));
                    edit.putExtra("name", IdeasTab.str(c, "name"));
                    edit.putExtra("daily_minutes_limit", c.optInt("daily_minutes_limit", 180));
                    edit.putExtra("bedtime_start", IdeasTab.str(c, "bedtime_start"));
                    edit.putExtra("bedtime_end", IdeasTab.str(c, "bedtime_end"));
                    edit.putExtra("youtube_kids_enabled", c.optInt("youtube_kids_enabled", 1));
                    edit.putExtra("browser_enabled", c.optInt("browser_enabled", 1));
                    edit.putExtra("build_app_enabled", c.optInt("build_app_enabled", 1));
                    edit.putExtra("kiosk_enabled", c.optInt("kiosk_enabled", 0));
                    edit.putExtra("kiosk_mode", c.optString("kiosk_mode", "standard"));
                    NeonParent.tappable(act, card, edit);
                    root.addView(card);
                }
            } catch (Exception e) {
                root.addView(NeonParent.body(act, "Bad response from dashboard:\n" + e.getMessage()));
                Toast.makeText(act, "Parse error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any value other than 1 reads OFF, and a missing key reads ON because the default is 1; for
     * example youtube_kids_enabled 0 gives OFF, and an absent key gives ON.
     */
    private static String onOff(JSONObject o, String key) {
        return o.optInt(key, 1) == 1 ? "ON" : "OFF";
    }
}
