/*
 * Fetches the ideas list and, once the answer arrives, swaps a loading line for one card per idea.
 * While Prefs holds a selected kid name, the list is narrowed with filterByKid, and a button
 * clears the selection and rebuilds tab 0. Pending ideas get an APPROVE button that posts the id.
 * On success tab 0 is rebuilt so the new status shows; on failure the button comes back. str,
 * fmtTime and filterByKid are stateless public helpers.
 */
package org.torravan.dimaseaikidsparent;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ideas tab: the kids' app ideas from GET /api/ideas, only the selected kid's while one is
 *  selected. APPROVE on a pending idea POSTs /api/ideas/approve, which queues its build. Also
 *  holds the JSON and time helpers the other screens share. */
public final class IdeasTab {

    private IdeasTab() {}

    public static void build(MainActivity a, LinearLayout root) {
        root.addView(NeonParent.title(a, "DiMase AI for Kids"));
        root.addView(NeonParent.header(a, "APP IDEAS"));
        final TextView loading = NeonParent.body(a, "Loading ideas...");
        root.addView(loading);

        // Any status other than 200 ends the tab with the code and raw body shown, and no cards.
        Api.get(a, "/api/ideas", (code, body) -> {
            root.removeView(loading);
            if (code != 200) {
                root.addView(NeonParent.body(a, "Couldn't reach the dashboard (HTTP " + code + ").\n" + body));
                return;
            }
            try {
                // optJSONArray gives null when "ideas" is absent or not an array; the count below
                // treats that as zero ideas.
                JSONArray ideas = new JSONObject(body).optJSONArray("ideas");
                String selKid = Prefs.selectedKidName(a);
                if (!selKid.isEmpty()) {
                    root.addView(NeonParent.body(a, "Viewing ideas for: " + selKid));
                    final Button showAll = NeonParent.button(a, "SHOW ALL KIDS", 0xFFF4D03F);
                    showAll.setOnClickListener(v -> {
                        Prefs.clearSelectedKid(a);
                        a.showTab(0);
                    });
                    root.addView(showAll);
                    // The match is exact, so a name that differs only in case is dropped.
                    ideas = filterByKid(ideas, selKid);
                }
                int n = ideas == null ? 0 : ideas.length();
                if (n == 0) {
                    root.addView(NeonParent.body(a, "No ideas yet — the kids send them from their tablets."));
                    return;
                }
                for (int i = 0; i < n; i++) {
                    JSONObject idea = ideas.getJSONObject(i);
                    // Lowercased so any casing of "pending" counts; shown upper-cased, for example
                    // "Status: PENDING".
                    String status = str(idea, "status").toLowerCase();
                    boolean pending = status.equals("pending");
                    LinearLayout card = NeonParent.card(a, pending ? 0xFFF4D03F : 0xFF22C55E);
                    card.addView(NeonParent.cardTitle(a, str(idea, "kid"), 0xFF00D4FF));
                    card.addView(NeonParent.cardLine(a, str(idea, "idea")));
                    card.addView(NeonParent.cardLine(a, "Sent: " + fmtTime(str(idea, "submitted_at"))
                            + "   •   Status: " + status.toUpperCase()));
                    if (pending) {
                        // A missing id becomes -1 and is still posted as {"id":-1}.
                        final long id = idea.optLong("id", -1);
                        final Button approve = NeonParent.button(a, "APPROVE", 0xFF22C55E);
                        approve.setOnClickListener(v -> {
                            // Disabled so a second tap can't post again while the first is in
                            // flight; it is re-enabled only on failure.
                            approve.setEnabled(false);
                            Api.post(a, "/api/ideas/approve", "{\"id\":" + id + "}", (s, resp) -> {
                                // Success needs HTTP 200 and the raw text "ok":true in the body;
                                // the reply is matched as text, not parsed.
                                if (s == 200 && resp.contains("\"ok\":true")) {
                                    Toast.makeText(a, "Approved — the build is queued.", Toast.LENGTH_SHORT).show();
                                    a.showTab(0);
                                } else {
                                    approve.setEnabled(true);
                                    Toast.makeText(a, "Couldn't approve (HTTP " + s + ").", Toast.LENGTH_LONG).show();
                                }
                            });
                        });
                        card.addView(approve);
                    }
                    root.addView(card);
                }
            } catch (Exception e) {
                root.addView(NeonParent.body(a, "Bad response from dashboard:\n" + e.getMessage()));
                Toast.makeText(a, "Parse error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The value as text; "" when the key is missing or JSON null. */
    public static String str(JSONObject o, String key) {
        // isNull is true for both a missing key and JSON null; optString turns other values into
        // text, so 5 gives "5".
        return o == null || o.isNull(key) ? "" : o.optString(key, "");
    }

    /** A server timestamp (ISO-8601, or "yyyy-MM-dd HH:mm:ss" in UTC) as a short local time;
     *  "" stays "", and text that can't be read is shown as it came. */
    public static String fmtTime(String ts) {
        if (ts == null || ts.isEmpty()) return "";
        try {
            Instant t;
            try {
                // Text with an offset parses here, for example "2026-12-17T15:30:00Z".
                t = OffsetDateTime.parse(ts).toInstant();
            } catch (Exception noOffset) {
                // Without an offset, the space becomes a T and the time is taken as UTC, so
                // "2026-12-17 15:30:00" gives the same instant as the example above.
                t = LocalDateTime.parse(ts.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
            }
            // Formatted in the device's zone and default locale; in a UTC zone the example reads
            // "Dec 17, 3:30 PM".
            return DateTimeFormatter.ofPattern("MMM d, h:mm a")
                    .withZone(ZoneId.systemDefault()).format(t);
        } catch (Exception e) {
            // Text neither parse accepts comes back unchanged, so "soon" stays "soon".
            return ts;
        }
    }

    /** A new array of the entries whose "kid" is that name; a null array gives an empty one. */
    public static JSONArray filterByKid(JSONArray arr, String kid) {
        JSONArray out = new JSONArray();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            // optJSONObject gives null for entries that aren't objects, such as a bare 7, and
            // those are skipped.
            JSONObject o = arr.optJSONObject(i);
            if (o != null && str(o, "kid").equals(kid)) out.put(o);
        }
        return out;
    }
}
