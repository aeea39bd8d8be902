/*
 * Builds the parent's apps screen by showing a loading line, fetching the per-device app list with
 * Api.get, and on the UI-thread callback swapping the placeholder for an error with a retry
 * button, an empty-devices note, or one header per device followed by one card per app. parse
 * turns the JSON into Device and AppRow objects, and norm folds unknown states into "none". Each
 * card has three buttons, and a shared paint runnable colors them from the AppRow's state. A tap
 * changes that state and repaints at once, then posts it to the server and rolls it back if the
 * save fails.
 */
package org.torravan.dimaseaikidsparent;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** App greenlight/blacklist. Parse + tri-state the server's GET /kids-api/apps
 *  response so a parent sets every app to GREENLIGHT / BLACKLIST / NOT SET
 *  (= revert to current behavior) in one place. */
public final class AppsTab {

    private AppsTab() {}

    public static void build(final MainActivity act, final LinearLayout root) {
        root.addView(NeonParent.title(act, "Lumora AI for Kids"));
        root.addView(NeonParent.header(act, "APPS"));
        root.addView(NeonParent.body(act,
                "Greenlight = kid can use it, game saves kept. Blacklist = hidden from the kid. Not set = current behavior."));
        final TextView load = NeonParent.body(act, "Loading apps...");
        root.addView(load);

        // Api delivers this callback on the main thread, so views can be touched directly; code is
        // -1 when no response arrived, which falls into the non-200 branch and shows "HTTP -1".
        Api.get(act, "/kids-api/apps", (code, body) -> {
            // The placeholder is removed before any branch runs, so it never stays next to results
            // or errors.
            root.removeView(load);
            if (code == 404) {
                showUnavailable(act, root);  // endpoint missing — show unavailable
                return;
            }
            if (code != 200) {
                root.addView(NeonParent.body(act, "Couldn't reach the Lumora cloud (HTTP " + code + ")."));
                addRetry(act, root);
                return;
            }
            try {
                // A 200 body that is not a JSON object makes parse throw, which lands in the catch
                // below with its message shown.
                List<Device> devices = parse(body);
                if (devices.isEmpty()) {
                    root.addView(NeonParent.body(act,
                            "No devices reporting apps yet. Open the kids app on a device and it will show up here."));
                    return;
                }
                for (Device d : devices) {
                    // For example, token_hint "ab12" gives "DEVICE ab12", and an empty hint gives
                    // "DEVICE ?"; the child's name is appended only when non-empty.
                    String header = "DEVICE " + (d.hint.isEmpty() ? "?" : d.hint);
                    if (d.childName != null && !d.childName.isEmpty())
                        header = header + " — " + d.childName + "’s tablet";
                    root.addView(NeonParent.header(act, header));
                    if (d.apps.isEmpty()) {
                        root.addView(NeonParent.body(act, "No apps reported."));
                        continue;
                    }
                    for (final AppRow a : d.apps) root.addView(appCard(act, d, a));
                }
            } catch (Exception e) {
                root.addView(NeonParent.body(act, "Bad response from the Lumora cloud:\n" + e.getMessage()));
                addRetry(act, root);
            }
        });
    }

    private static void showUnavailable(MainActivity a, LinearLayout root) {
        root.addView(NeonParent.body(a, "App list unavailable — try again soon."));
        addRetry(a, root);
    }

    private static void addRetry(MainActivity act, LinearLayout root) {
        Button b = NeonParent.button(act, "RETRY", 0xFF00D4FF);
        // Retry does not repeat the request here; it hands off to the activity's showTab with
        // index 5.
        b.setOnClickListener(v -> act.showTab(5));
        root.addView(b);
    }

    // ---- model -------------------------------------------------------------

    private static final class Device {
        /**
         * Taken from token_hint, defaulting to an empty string.
         */
        String hint;
        /**
         * Defaults to 0 when child_id is absent, and is sent unchanged as child_id with every save
         * for this device.
         */
        long childId;
        String childName;
        final List<AppRow> apps = new ArrayList<>();
    }

    private static final class AppRow {
        String pkg;
        String label;
        String state;   // none | greenlit | blacklisted
    }

    /**
     * A body without a "devices" array yields an empty list, which shows the no-devices note; a
     * device or app entry that is not an object throws.
     */
    private static List<Device> parse(String body) throws Exception {
        List<Device> out = new ArrayList<>();
        JSONArray devices = new JSONObject(body).optJSONArray("devices");
        if (devices == null) return out;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            Device dev = new Device();
            dev.hint = d.optString("token_hint", "");
            dev.childId = d.optLong("child_id", 0);
            dev.childName = IdeasTab.str(d, "child_name");
            JSONArray apps = d.optJSONArray("apps");
            if (apps != null) for (int j = 0; j < apps.length(); j++) {
                JSONObject a = apps.getJSONObject(j);
                AppRow row = new AppRow();
                row.pkg = a.optString("package", "");
                // The label falls back to the package only when the key is absent; an empty label
                // string stays empty and appCard falls back again.
                row.label = a.optString("label", row.pkg);
                // Matching is case-sensitive, so "GREENLIT" or any other value becomes "none".
                row.state = norm(a.optString("state", "none"));
                dev.apps.add(row);
            }
            out.add(dev);
        }
        return out;
    }

    /** Any state other than greenlit / blacklisted counts as "none". */
    private static String norm(String s) {
        return ("greenlit".equals(s) || "blacklisted".equals(s)) ? s : "none";
    }

    // ---- UI ----------------------------------------------------------------

    private static LinearLayout appCard(final MainActivity act, final Device dev, final AppRow app) {
        LinearLayout card = NeonParent.card(act, 0xFF00D4FF);
        card.addView(NeonParent.cardTitle(act, app.label.isEmpty() ? app.pkg : app.label, 0xFF00D4FF));
        // The package is shown as a second line only when a distinct, non-empty label is used as
        // the title.
        if (!app.label.isEmpty() && !app.label.equals(app.pkg))
            card.addView(NeonParent.body(act, app.pkg));

        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        final Button green = triButton(act, row, "GREENLIGHT");
        final Button black = triButton(act, row, "BLACKLIST");
        final Button none  = triButton(act, row, "NOT SET");
        card.addView(row);

        // paint reads the same AppRow that setState mutates, so one runnable keeps the buttons in
        // sync; since state is always one of the three normalized values, exactly one button is
        // lit.
        final Runnable paint = () -> {
            paintTri(green, "greenlit".equals(app.state),     0xFF22C55E);
            paintTri(black, "blacklisted".equals(app.state),  0xFFEF4444);
            paintTri(none,  "none".equals(app.state),         0xFF8A8FA3);
        };
        paint.run();

        green.setOnClickListener(v -> setState(act, dev, app, "greenlit", paint));
        black.setOnClickListener(v -> setState(act, dev, app, "blacklisted", paint));
        none.setOnClickListener(v -> setState(act, dev, app, "none", paint));
        return card;
    }

    private static Button triButton(MainActivity act, LinearLayout row, String text) {
        Button b = new Button(act);
        b.setText(text);
        b.setAllCaps(true);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 splits the row into three equal thirds.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(NeonParent.dp(act, 3), NeonParent.dp(act, 4), NeonParent.dp(act, 3), 0);
        b.setLayoutParams(lp);
        row.addView(b);
        return b;
    }

    /**
     * On means filled with the state color and dark text; off means dark fill, grey stroke and
     * grey text.
     */
    private static void paintTri(Button b, boolean on, int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(12f);
        gd.setColor(on ? color : 0xFF14141C);
        gd.setStroke(2, on ? color : 0xFF2A2A2A);
        b.setBackground(gd);
        b.setTextColor(on ? 0xFF050508 : 0xFF8A8FA3);
    }

    private static void setState(final MainActivity act, final Device dev, final AppRow app, final String newState, final Runnable repaint) {
        // Tapping the already-lit button sends no request.
        if (newState.equals(app.state)) return;             // no-op tap
        final String prev = app.state;
        // The state is set and repainted before the network call so the tap shows immediately;
        // prev is kept for rollback.
        app.state = newState;
        repaint.run();
        try {
            JSONObject body = new JSONObject();
            body.put("package", app.pkg);
            body.put("state", newState);
            // This may be 0 when the server gave no child_id.
            body.put("child_id", dev.childId);              // scope to this device's kid
            // Any non-200, including -1 when offline, restores prev unless a newer tap followed.
            Api.post(act, "/kids-api/apps/state", body.toString(), (code, resp) -> {
                // On success the optimistic state stays, and the response body is not read.
                if (code == 200) {
                    Toast.makeText(act, "Saved.", Toast.LENGTH_SHORT).show();
                } else if (code == 404) {
                    // A newer tap since this one keeps its own state; only this tap is undone.
                    if (newState.equals(app.state)) { app.state = prev; repaint.run(); }
                    Toast.makeText(act, "App list unavailable — try again soon.", Toast.LENGTH_LONG).show();
                } else {
                    // For example, tap GREENLIGHT from none, then BLACKLIST before the reply:
                    // app.state is now blacklisted, so the failed green save leaves it alone
                    // instead of restoring none.
                    if (newState.equals(app.state)) { app.state = prev; repaint.run(); }  // rollback + toast
                    Toast.makeText(act, "Couldn't save (HTTP " + code + ").", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // Reached only if building the JSON fails, before any request is sent, so the revert
            // here is unconditional.
            app.state = prev; repaint.run();
            Toast.makeText(act, "Couldn't save. Try again.", Toast.LENGTH_LONG).show();
        }
    }
}
