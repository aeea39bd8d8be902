package org.torravan.dimaseaikidsparent;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Photos & Videos tab. Loads thumbnail previews from GET /kids-api/media and
 * shows them newest-first in a grid with "NEW" markers, a tap-to-enlarge
 * preview, and one notification for items not yet notified (deduped by
 * media_id against Prefs.mediaNotified). "MARK ALL SEEN" POSTs
 * {"media_ids": [...]} to /kids-api/media/ack.
 *
 * A 404 is shown as "Media monitoring unavailable" rather than as a generic
 * error.
 */
public final class MediaTab {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private MediaTab() {}

    /** One media item parsed from the cloud response. */
    private static final class Item {
        String id;
        String type;
        long takenAtMs;
        boolean isNew;
        String thumbB64;
        Bitmap bmp;            // lazily decoded thumbnail, cached after first show
    }

    /**
     * Adds the title, intro and a loading line, then replaces the loading line with exactly one
     * outcome: unavailable plus retry, HTTP error plus retry, "no items", bad response plus retry,
     * or mark-seen button followed by the grid.
     */
    public static void build(final MainActivity act, final LinearLayout body) {
        body.addView(NeonParent.title(act, "DiMase AI for Kids"));
        body.addView(NeonParent.header(act, "PHOTOS & VIDEOS"));
        body.addView(NeonParent.body(act,
                "Photos and videos taken on the kid's tablet, newest first. "
                        + "Previews are thumbnail resolution."));

        final TextView loading = NeonParent.body(act, "Loading media...");
        body.addView(loading);

        Api.get(act, "/kids-api/media", (status, response) -> {
            // Removed before any branch so every outcome takes its place instead of stacking under
            // "Loading media...".
            body.removeView(loading);
            if (status == 404) {
                // Endpoint unavailable — friendly, not a scary error.
                body.addView(NeonParent.body(act, "Media monitoring unavailable — try again soon."));
                addRetry(act, body);
                return;
            }
            if (status != 200) {
                body.addView(NeonParent.body(act, "Couldn't reach the DiMase cloud (HTTP " + status + ")."));
                addRetry(act, body);
                return;
            }
            try {
                List<Item> items = parse(response);
                if (items.isEmpty()) {
                    body.addView(NeonParent.body(act, "No photos or videos yet."));
                    return;
                }
                // Fire a notification (deduped) for NEW items, THEN render.
                maybeNotify(act, items);
                // Added before the grid so it sits above the tiles; it adds nothing when no item
                // is new.
                addMarkSeen(act, body, items);
                addGrid(act, body, items);
            } catch (Exception e) {
                body.addView(NeonParent.body(act,
                        "Bad response from the DiMase cloud:\n" + e.getMessage()));
                addRetry(act, body);
            }
        });
    }

    private static void addRetry(final MainActivity act, final LinearLayout body) {
        final Button retry = NeonParent.button(act, "RETRY", NeonParent.CYAN);
        // Index 6 is "Media" in NeonParent.TAB_LABELS, so retry rebuilds this tab; the two must
        // stay aligned if tabs are reordered.
        retry.setOnClickListener(v -> act.showTab(6));
        body.addView(retry);
    }

    /** Parse {"items":[{"media_id","type","taken_at","thumb_b64","is_new"}]}.
     * taken_at values below 1e12 are treated as seconds and converted to ms. */
    private static List<Item> parse(String response) throws Exception {
        List<Item> out = new ArrayList<>();
        JSONArray arr = new JSONObject(response).optJSONArray("items");
        // A missing or non-array "items" gives an empty list, which is shown as "No photos or
        // videos yet." rather than as an error.
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            // A non-object entry throws here and aborts the whole parse, so the user sees the
            // bad-response message instead of a partial grid.
            JSONObject o = arr.getJSONObject(i);
            Item it = new Item();
            it.id = o.optString("media_id", "");
            // Position-based ids depend on list order, and they are the ids sent in the ack and
            // recorded in mediaNotified.
            if (it.id.isEmpty()) it.id = "idx-" + i;          // fallback id by position
            it.type = o.optString("type", "image");
            long ts = o.optLong("taken_at", 0L);
            // Example: 1_700_000_000 (seconds) becomes 1_700_000_000_000 ms, and values already at
            // or above 1e12 pass through. A missing value stays 0, which fmtDate renders as "".
            if (ts < 1_000_000_000_000L) ts = ts * 1000L; // sec→ms
            it.takenAtMs = ts;
            it.thumbB64 = o.optString("thumb_b64", "");
            it.isNew = o.optBoolean("is_new", false);
            out.add(it);
        }
        return out;
    }

    /** Fire one on-device alert for the genuinely-new items (is_new && id not
     * already in Prefs.mediaNotified), then record all is_new ids into
     * mediaNotified so later renders don't re-notify. */
    private static void maybeNotify(MainActivity act, List<Item> items) {
        List<String> newIds = new ArrayList<>();
        // Ids keep response order, and duplicates are kept as well.
        for (Item it : items) if (it.isNew) newIds.add(it.id);
        if (newIds.isEmpty()) return;

        List<String> fresh = new ArrayList<>();
        for (String id : newIds) {
            // Checked before this load records anything, so ids recorded below cannot suppress
            // their own first notification.
            if (!Prefs.mediaNotified(act).contains(id)) fresh.add(id);
        }

        // Record before notifying; the recorded set is the de-dupe gate.
        Prefs.addMediaNotified(act, newIds);

        if (!fresh.isEmpty()) {
            // Example: 3 fresh ids give "3 new items since you last checked."
            String text = (fresh.size() == 1)
                    ? "1 new item since you last checked."
                    : fresh.size() + " new items since you last checked.";
            Notify.send(act, "New photos/videos on the kid's tablet.", text);
        }
        // The grid still shows every is_new=true item with its unread marker;
        // only the notification is suppressed for ids already notified.
    }

    /** "MARK ALL SEEN": POST the current unseen (is_new) media_ids to
     * /kids-api/media/ack. Hidden when there's nothing unseen. On 200 each
     * item's local isNew is cleared and the tab is re-rendered; 404 maps to
     * "Media monitoring unavailable — try again soon". */
    private static void addMarkSeen(final MainActivity act, final LinearLayout body,
                                    final List<Item> items) {
        // A snapshot taken at build time; the click posts these ids, not whatever isNew holds
        // later.
        final List<String> unseen = new ArrayList<>();
        for (Item it : items) if (it.isNew) unseen.add(it.id);
        if (unseen.isEmpty()) return;

        final Button ack = NeonParent.button(act, "MARK ALL SEEN (" + unseen.size() + ")",
                NeonParent.GREEN);
        ack.setOnClickListener(v -> {
            // Disabled while the POST is in flight so repeated taps can't send duplicate acks;
            // every failure path re-enables it.
            ack.setEnabled(false);
            try {
                JSONObject payload = new JSONObject();
                JSONArray ids = new JSONArray();
                for (String id : unseen) ids.put(id);
                payload.put("media_ids", ids);
                Api.post(act, "/kids-api/media/ack", payload.toString(), (status, response) -> {
                    if (status == 200) {
                        for (Item it : items) it.isNew = false;   // flip unread markers off
                        // Recording acked ids as notified keeps a later load from alerting on
                        // them.
                        Prefs.addMediaNotified(act, unseen);
                        Toast.makeText(act, "Marked as seen.", Toast.LENGTH_SHORT).show();
                        act.showTab(6);  // re-render grid so the markers clear
                    } else if (status == 404) {
                        ack.setEnabled(true);
                        Toast.makeText(act, "Media monitoring unavailable — try again soon.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        ack.setEnabled(true);
                        Toast.makeText(act, "Couldn't save (HTTP " + status + ").",
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                ack.setEnabled(true);
                Toast.makeText(act, "Couldn't save. Try again.", Toast.LENGTH_LONG).show();
            }
        });
        body.addView(ack);
    }

    /** 3-column grid. Each cell: thumbnail, a NEW badge when unread, type +
     * date, a red outline when unread, and tap to open the fullscreen
     * preview. */
    private static void addGrid(final MainActivity act, final LinearLayout body,
                                final List<Item> items) {
        // A new row starts at every multiple of 3. Example: 7 items give rows of 3, 3 and 1. Each
        // cell has weight 1 and width 0 with no weightSum, so a lone last cell stretches to the
        // full row width.
        final int cols = 3;
        // Never null when used, because i == 0 always creates the first row.
        LinearLayout row = null;           // current horizontal row
        for (int i = 0; i < items.size(); i++) {
            if (i % cols == 0) {
                row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                body.addView(row);
            }
            final Item it = items.get(i);
            LinearLayout cell = new LinearLayout(act);
            cell.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            int pad = NeonParent.dp(act, 4);
            clp.setMargins(pad, pad, pad, pad);
            cell.setLayoutParams(clp);

            ImageView iv = new ImageView(act);
            LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, NeonParent.dp(act, 110));
            iv.setLayoutParams(ivlp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The bitmap is cached on the Item, so the fullscreen preview reuses it without
            // decoding again.
            Bitmap bmp = decode(it);
            if (bmp != null) iv.setImageBitmap(bmp);
            else iv.setBackgroundColor(0xFF14141C);   // dark placeholder
            cell.addView(iv);

            if (it.isNew) {
                TextView badge = new TextView(act);
                badge.setText("NEW");
                badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                badge.setTypeface(Typeface.DEFAULT_BOLD);
                badge.setTextColor(NeonParent.RED);
                cell.addView(badge);
            }
            TextView meta = new TextView(act);
            // Any type other than "video", including the "image" default, is labelled PHOTO.
            meta.setText(("video".equals(it.type) ? "VIDEO" : "PHOTO") + " · " + fmtDate(it.takenAtMs));
            meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            meta.setTextColor(NeonParent.DIM);
            cell.addView(meta);

            cell.setClickable(true);
            cell.setFocusable(true);
            cell.setOnClickListener(v -> showFullscreen(act, it));

            // Unread cells get a red outline; read cells get no background.
            if (it.isNew) {
                GradientDrawable halo = new GradientDrawable();
                halo.setShape(GradientDrawable.RECTANGLE);
                halo.setCornerRadius(NeonParent.dp(act, 8));
                halo.setStroke(NeonParent.dp(act, 2), NeonParent.RED);
                halo.setColor(0x00000000);
                cell.setBackground(halo);
            }
            row.addView(cell);
        }
    }

    /** Decode (and cache) the base64 thumbnail into a Bitmap. Returns null
     * on missing or undecodable content so the tile shows a plain block. */
    private static Bitmap decode(Item it) {
        // Only successful decodes are cached; a null result is retried on every show.
        if (it.bmp != null) return it.bmp;
        if (it.thumbB64 == null || it.thumbB64.isEmpty()) return null;
        try {
            byte[] raw = Base64.decode(it.thumbB64, Base64.DEFAULT);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decodes at the thumbnail's full stored size with no downsampling.
            opts.inSampleSize = 1;
            it.bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
            return it.bmp;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Preview of one item in a Dialog: the thumbnail enlarged, its type and
     * date, and a CLOSE button. */
    private static void showFullscreen(final MainActivity act, Item it) {
        final Dialog dlg = new Dialog(act);
        LinearLayout root = NeonParent.column(act);
        root.addView(NeonParent.header(act,
                ("video".equals(it.type) ? "VIDEO" : "PHOTO") + " · " + fmtDate(it.takenAtMs)));
        ImageView iv = new ImageView(act);
        Bitmap bmp = decode(it);
        if (bmp != null) iv.setImageBitmap(bmp);
        else iv.setBackgroundColor(0xFF14141C);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(iv);
        root.addView(NeonParent.body(act, "Preview (thumbnail resolution)."));
        final Button close = NeonParent.button(act, "CLOSE", NeonParent.CYAN);
        close.setOnClickListener(v -> dlg.dismiss());
        root.addView(close);
        dlg.setContentView(root);
        dlg.show();
    }

    /** Format epoch-ms as a short local date, e.g. "6/30 5:04 PM". */
    private static String fmtDate(long ms) {
        // Zero or negative (a missing taken_at) yields "", so the label reads "PHOTO · ".
        if (ms <= 0) return "";
        try {
            java.time.format.DateTimeFormatter f =
                    java.time.format.DateTimeFormatter.ofPattern("M/d h:mm a")
                            .withZone(java.time.ZoneId.systemDefault());
            return f.format(java.time.Instant.ofEpochMilli(ms));
        } catch (Exception e) {
            return "";
        }
    }
}
