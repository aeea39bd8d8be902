/*
 * Fills the Builds tab by adding a title and a loading line, then fetching /api/builds through
 * Api.get. In the callback the loading line is swapped for an error message, an empty-state hint
 * or one card per build. Each card's colour follows the build status, and a download button
 * appears only when apk_url is non-empty. Deleting goes through a confirm dialog and Api.delete.
 * After a confirmed success the root is cleared and build runs again, so the list is fetched fresh
 * rather than patched in place.
 */
package org.torravan.dimaseaikidsparent;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds tab: lists the kids' app builds from GET /api/builds with status, timestamps,
 *  a DOWNLOAD button when an APK URL is present and a DELETE action. */
public final class BuildsTab {

    private BuildsTab() {}

    /**
     * Appends to root and never clears it, so any caller that rebuilds, like the delete callback
     * below, must empty root first or the title and header appear twice.
     */
    public static void build(MainActivity act, LinearLayout root) {
        root.addView(NeonParent.title(act, "Sunbeam AI for Kids"));
        root.addView(NeonParent.header(act, "KID APP BUILDS"));

        TextView loading = NeonParent.body(act, "Loading builds...");
        root.addView(loading);

        Api.get(act, "/api/builds", (status, body) -> {
            // Removed first on every response, so the loading line goes away whether the result is
            // an error, an empty list or cards.
            root.removeView(loading);
            if (status != 200) {
                // Non-200 replies show the status and the raw body unparsed, then stop before any
                // JSON handling.
                root.addView(NeonParent.body(act, "Couldn't reach the dashboard (HTTP "
                        + status + ").\n" + body));
                return;
            }
            try {
                // optJSONArray yields null when "builds" is missing or not an array, and the count
                // below treats that as zero builds.
                JSONArray builds = new JSONObject(body).optJSONArray("builds");
                int count = builds == null ? 0 : builds.length();
                if (count == 0) {
                    root.addView(NeonParent.body(act, "No builds yet — approve an idea first."));
                    return;
                }
                for (int i = 0; i < count; i++) {
                    final JSONObject b = builds.getJSONObject(i);
                    // Lower-casing makes the colour comparisons below case-insensitive; the status
                    // line later shows the same value upper-cased.
                    String st = IdeasTab.str(b, "status").toLowerCase();
                    // Colour rule: "failed" is red, "published" and "built" stay green, and any
                    // other status string turns yellow.
                    int statusColor = NeonParent.GREEN;
                    if (st.equals("failed")) statusColor = NeonParent.RED;
                    else if (!st.equals("published") && !st.equals("built")) statusColor = NeonParent.YELLOW;
                    LinearLayout card = NeonParent.card(act, statusColor);
                    card.addView(NeonParent.cardTitle(act, IdeasTab.str(b, "app_name")
                            + "  v" + IdeasTab.str(b, "version"), NeonParent.CYAN));
                    card.addView(NeonParent.cardLine(act, "Kid: " + IdeasTab.str(b, "kid")
                            + "   •   Status: " + st.toUpperCase()));
                    // Only the integer 1 counts as shared; a missing field defaults to 0 and adds
                    // no line.
                    if (b.optInt("shared_with_siblings", 0) == 1)
                        card.addView(NeonParent.cardLine(act, "💌 Shared with siblings"));
                    card.addView(NeonParent.cardLine(act, "Started: "
                            + IdeasTab.fmtTime(IdeasTab.str(b, "started_at"))
                            + "   •   Finished: "
                            + IdeasTab.fmtTime(IdeasTab.str(b, "finished_at"))));
                    String apk = IdeasTab.str(b, "apk_url");
                    if (!apk.isEmpty()) {
                        Button dl = NeonParent.button(act, "DOWNLOAD APK", NeonParent.GREEN);
                        dl.setOnClickListener(v -> {
                            try {
                                // ACTION_VIEW hands the URL to whatever app handles it; the catch
                                // turns a missing handler into a toast instead of a crash.
                                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)));
                            } catch (Exception e) {
                                Toast.makeText(act, "Can't open browser.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        card.addView(dl);
                    }
                    Button del = NeonParent.button(act, "DELETE", NeonParent.RED);
                    // A missing id becomes -1, which the click handler rejects before any dialog,
                    // so no request to /api/builds/-1 is sent.
                    long bid = b.optLong("id", -1);
                    del.setOnClickListener(v -> {
                        if (bid < 0) {
                            Toast.makeText(act, "Bad build id.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        new AlertDialog.Builder(act)
                                .setTitle("Delete build")
                                .setMessage("Delete " + IdeasTab.str(b, "app_name") + "? "
                                        + "This removes the build and its APK permanently.")
                                .setPositiveButton("DELETE", (d, w) ->
                                        Api.delete(act, "/api/builds/" + bid, (s, bdy) -> {
                                            // Success needs HTTP 200 and the literal text
                                            // "deleted":true in the body. A 200 whose body lacks
                                            // that exact text, or has spaces around the colon,
                                            // counts as a failure.
                                            if (s == 200 && bdy.contains("\"deleted\":true")) {
                                                Toast.makeText(act, "Build deleted.", Toast.LENGTH_SHORT).show();
                                                // Clearing and calling build again re-fetches the
                                                // list so the deleted card disappears; skipping
                                                // removeAllViews would duplicate the header and the
                                                // old cards.
                                                root.removeAllViews();
                                                build(act, root);
                                            } else {
                                                Toast.makeText(act, "Delete failed (HTTP " + s + ").",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }))
                                .setNegativeButton("CANCEL", null)
                                .show();
                    });
                    card.addView(del);
                    root.addView(card);
                }
            } catch (Exception e) {
                // Any JSON error lands here, for example a body that is not an object or a builds
                // entry that is not an object; cards added before the failing entry stay on
                // screen.
                root.addView(NeonParent.body(act, "Bad response from dashboard:\n" + e.getMessage()));
                Toast.makeText(act, "Parse error", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
