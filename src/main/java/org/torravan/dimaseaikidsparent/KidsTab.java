/*
 * Builds the Kids tab into MainActivity's content column: in cloud mode an add-child form, then
 * the current selection, then the list of children fetched from the server. Adding a child,
 * selecting one or clearing the selection all call showTab(2), which clears the screen and runs
 * build again, so the list is refetched and the highlight redrawn rather than updated in place.
 * The selected kid's id and name are stored through Prefs. Each card's button opens
 * KidDetailActivity with the id and name plus empty placeholder data for the other sections.
 */
package org.torravan.dimaseaikidsparent;

import android.content.Intent;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * KIDS tab -- add children (cloud mode), view each child's info + message, and
 * select a kid. The SELECTED kid is used by the Ideas / Ask and Controls tabs.
 */
public final class KidsTab {

    public static void build(MainActivity a, LinearLayout root) {
        root.addView(NeonParent.title(a, "DiMase AI for Kids"));
        root.addView(NeonParent.header(a, "KIDS"));
        // Read once per build; it decides whether the add form is shown, which endpoint lists
        // children and which wording the errors use.
        final boolean cloud = Prefs.isCloud(a);

        // ===== ADD A CHILD (cloud mode only) =====
        if (cloud) {
            root.addView(NeonParent.header(a, "ADD A CHILD"));
            final EditText nameBox = NeonParent.input(a, "Child's name");
            nameBox.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            root.addView(nameBox);
            final EditText pinBox = NeonParent.input(a, "Child PIN (4+ digits)");
            pinBox.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            root.addView(pinBox);
            final Button addBtn = NeonParent.button(a, "ADD CHILD", 0xFF00D4FF);
            addBtn.setOnClickListener(v -> {
                final String name = nameBox.getText().toString().trim();
                final String pin = pinBox.getText().toString().trim();
                if (name.isEmpty()) { toast(a, "Enter the child's name."); return; }
                // Any all-digit string of length four or more passes, with no upper limit: "0042"
                // is accepted, while "123" and "12a4" are rejected.
                if (pin.length() < 4 || !pin.matches("\\d+")) {
                    toast(a, "Child PIN must be 4+ digits."); return;
                }
                // Disabled while the request is in flight so repeated taps cannot post the same
                // child twice; both the callback and the catch re-enable it.
                addBtn.setEnabled(false);
                try {
                    // Building the body with JSONObject lets org.json escape quotes or backslashes
                    // in the name.
                    final JSONObject obj = new JSONObject();
                    obj.put("name", name);
                    obj.put("pin", pin);
                    Api.post(a, "/kids-api/family/children", obj.toString(),
                            (code, resp) -> {
                                addBtn.setEnabled(true);
                                // 200 means success; 404, 403 and -1 get specific advice, and any
                                // other code is shown as a number.
                                if (code == 200) {
                                    toast(a, "Added " + name + ".");
                                    // Rebuilding the tab refetches the list, so the new child
                                    // appears without any manual refresh.
                                    a.showTab(2);
                                } else if (code == 404) {
                                    toast(a, "Server updating — try again soon.");
                                } else if (code == 403) {
                                    toast(a, "Sign-in expired. Run setup again.");
                                } else if (code == -1) {
                                    toast(a, "Couldn't reach the server. Try again.");
                                } else {
                                    toast(a, "Couldn't add child (HTTP " + code + ").");
                                }
                            });
                } catch (Exception e) {
                    // Reached when building the JSON throws, before any request is sent, so the
                    // button must be re-enabled here.
                    addBtn.setEnabled(true);
                    toast(a, "Couldn't add child. Try again.");
                }
            });
            root.addView(addBtn);
        }

        // Compared with each child's id below to decide which card is drawn as selected.
        final long selected = Prefs.selectedKidId(a);
        String selName = Prefs.selectedKidName(a);
        if (!selName.isEmpty()) {
            root.addView(NeonParent.body(a, "Currently viewing: " + selName));
            Button clear = NeonParent.button(a, "SHOW ALL KIDS", 0xFFF4D03F);
            clear.setOnClickListener(v -> {
                // Clearing the stored selection and rebuilding the tab removes the highlight and
                // switches the header text back to "Showing all kids".
                Prefs.clearSelectedKid(a);
                Toast.makeText(a, "Showing all kids.", Toast.LENGTH_SHORT).show();
                a.showTab(2);
            });
            root.addView(clear);
        } else {
            root.addView(NeonParent.body(a,
                    "Tap a kid to view their info. Showing all kids."));
        }
        // Placeholder kept in a variable so the callback can remove it before adding results or an
        // error.
        TextView wait = NeonParent.body(a, "Loading kids...");
        root.addView(wait);

        // Cloud and local modes use different endpoints, but both responses are read as an object
        // holding a "children" array.
        String kidsPath = cloud ? "/kids-api/family/children" : "/api/family/children";
        Api.get(a, kidsPath, (code, resp) -> {
            root.removeView(wait);
            // Any non-200 result shows the code and the raw response body, and no list is drawn.
            if (code != 200) {
                root.addView(NeonParent.body(a,
                        cloud ? "Couldn't reach the DiMase cloud (HTTP " + code + ").\n" + resp
                              : "Couldn't reach the dashboard (HTTP " + code + ").\n" + resp));
                return;
            }
            try {
                JSONObject j = new JSONObject(resp);
                // A missing or non-array "children" gives null, which is treated the same as an
                // empty list.
                org.json.JSONArray kids = j.optJSONArray("children");
                int n = (kids == null) ? 0 : kids.length();
                if (n == 0) {
                    root.addView(NeonParent.body(a, cloud
                            ? "No children yet — add one above."
                            : "No children yet — add them in the parent dashboard."));
                    return;
                }
                for (int i = 0; i < n; i++) {
                    JSONObject k = kids.getJSONObject(i);
                    // A child with no id gets -1, which still produces a card but can never match
                    // the selection.
                    final long kidId = k.optLong("id", -1L);
                    final String kidName = IdeasTab.str(k, "name");
                    // The kidId >= 0 check means a kid without an id never shows as selected, even
                    // if the stored selection is also -1.
                    final boolean sel = kidId >= 0 && kidId == selected;

                    // The selected kid is drawn in green and every other kid in cyan, on both the
                    // border and the title.
                    android.widget.LinearLayout card = NeonParent.card(a,
                            sel ? 0xFF22C55E : 0xFF00D4FF);
                    card.addView(NeonParent.cardTitle(a, (sel ? "● " : "") + kidName,
                            sel ? 0xFF22C55E : 0xFF00D4FF));
                    card.addView(NeonParent.cardLine(a,
                            sel ? "Selected — Ideas, Ask and Controls show this kid."
                                : "Tap to view this kid's info."));
                    card.setClickable(true);
                    card.setFocusable(true);
                    // Tapping the card body selects this kid and rebuilds the tab so the green
                    // highlight moves to it.
                    card.setOnClickListener(v -> {
                        Prefs.setSelectedKid(a, kidId, kidName);
                        Toast.makeText(a, "Now viewing: " + kidName,
                                Toast.LENGTH_SHORT).show();
                        a.showTab(2);
                    });

                    // The button sits inside the card and takes its own taps, so pressing it opens
                    // details without changing the selection.
                    Button info = NeonParent.button(a, "DETAILS / MESSAGE", 0xFF00D4FF);
                    info.setOnClickListener(v -> {
                        Intent it = new Intent(a, KidDetailActivity.class);
                        it.putExtra("kid_id", kidId);
                        it.putExtra("name", kidName);
                        // Only the id and name are real here; screen time is 0, controls are an
                        // empty object and history is an empty array, so the detail screen shows
                        // its defaults.
                        it.putExtra("screen_min", 0);
                        it.putExtra("controls_json", "{}");
                        it.putExtra("browser_json", "[]");
                        a.startActivity(it);
                    });
                    card.addView(info);
                    root.addView(card);
                }
            } catch (Exception e) {
                // Parse failures are reported both inline with the exception message and as a
                // short toast.
                root.addView(NeonParent.body(a, cloud
                        ? "Bad response from the DiMase cloud:\n" + e.getMessage()
                        : "Bad response from dashboard:\n" + e.getMessage()));
                Toast.makeText(a, "Parse error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the long duration so the error and status messages stay on screen long enough to read.
     */
    private static void toast(MainActivity a, String msg) {
        Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * KidsTab only provides static helpers, and the private constructor keeps it from being
     * instantiated.
     */
    private KidsTab() {}
}
