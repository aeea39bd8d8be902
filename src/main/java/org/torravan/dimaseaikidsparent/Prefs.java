package org.torravan.dimaseaikidsparent;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Stores the parent app's server config in SharedPreferences. The PIN is stored only as a
 *  SHA-256 hash. */
public final class Prefs {
    /**
     * Renaming this file name makes every stored setting (mode, URL, token, PIN hash, setup flag)
     * read back as its default.
     */
    private static final String FILE = "parent_prefs";
    // Connection modes. Hybrid uses the saved server URL; cloud uses the fixed cloud host.
    public static final String MODE_HYBRID = "hybrid";
    public static final String MODE_CLOUD = "cloud";
    public static final String CLOUD_BASE = "https://ai.brightway.example";
    private static final String PIN_SALT = "brightwayaikidsparent::";
    public static final String DEFAULT_URL = "http://100.71.237.45:8999";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The active mode; defaults to hybrid. */
    public static String mode(Context c) {
        String m = sp(c).getString("mode", MODE_HYBRID);
        // Any stored value other than "cloud", including unknown strings, reads back as hybrid, so
        // callers only ever see the two constants.
        return MODE_CLOUD.equals(m) ? MODE_CLOUD : MODE_HYBRID;
    }

    public static void setMode(Context c, String mode) {
        // Normalized the same way on write: anything not exactly MODE_CLOUD is saved as hybrid.
        sp(c).edit().putString("mode", MODE_CLOUD.equals(mode) ? MODE_CLOUD : MODE_HYBRID).apply();
    }

    public static boolean isCloud(Context c) { return MODE_CLOUD.equals(mode(c)); }

    /** The base URL every request should target for the current mode: the fixed cloud host when
     *  in cloud mode, otherwise the saved URL. */
    public static String serverBase(Context c) {
        if (isCloud(c)) return CLOUD_BASE;
        return serverUrl(c);
    }

    public static String serverUrl(Context c) {
        String u = sp(c).getString("server_url", DEFAULT_URL);
        if (u == null || u.trim().isEmpty()) return DEFAULT_URL;
        return u.trim().replaceAll("/+$", "");
    }

    public static String token(Context c) {
        // Strip any quote/backtick wrappers or whitespace a stored token may carry.
        String raw = sp(c).getString("token", "");
        return sanitizeToken(raw);
    }

    public static void setToken(Context c, String t) {
        sp(c).edit().putString("token", sanitizeToken(t)).apply();
    }

    /** Drop any quote/backtick decoration and whitespace a token was pasted with, leaving the
     *  bare secret. */
    public static String sanitizeToken(String t) {
        if (t == null) return "";
        // Removes backticks, straight and curly quotes, then every whitespace run, including
        // inside the token: " `ab cd` " becomes "abcd".
        return t.replace("`", "").replace("‘", "").replace("’", "")
                .replace("“", "").replace("”", "").replace("\"", "").replace("'", "")
                .replaceAll("\\s+", "");
    }

    /** The signed-in family's id (cloud sign-in). Empty when none is stored. */
    public static String familyId(Context c) {
        String f = sp(c).getString("family_id", "");
        return f == null ? "" : f;
    }

    public static boolean setupDone(Context c) {
        return sp(c).getBoolean("setup_done", false);
    }

    /** The kid the user chose to focus the app on. -1 ⇒ no selection (show everything). */
    public static long selectedKidId(Context c) { return sp(c).getLong("sel_kid_id", -1L); }
    public static String selectedKidName(Context c) {
        String n = sp(c).getString("sel_kid_name", "");
        return n == null ? "" : n;
    }
    public static void setSelectedKid(Context c, long kidId, String kidName) {
        sp(c).edit().putLong("sel_kid_id", kidId).putString("sel_kid_name", kidName == null ? "" : kidName).apply();
    }
    public static void clearSelectedKid(Context c) {
        sp(c).edit().remove("sel_kid_id").remove("sel_kid_name").apply();
    }

    /** Save freshly-entered config and mark setup complete. */
    public static void saveSetup(Context c, String url, String token, String pin) {
        // url must be non-null because trim() is called on it. family_id is left untouched.
        sp(c).edit()
                .putString("mode", MODE_HYBRID)
                .putString("server_url", url.trim().replaceAll("/+$", ""))
                .putString("token", sanitizeToken(token))
                .putString("pin_hash", sha256(PIN_SALT + pin))
                .putBoolean("setup_done", true)
                .apply();
    }

    /** Save a cloud sign-in: the cloud host as server URL, the parent's bearer token, and their
     *  family id (empty when null). */
    public static void saveCloudSetup(Context c, String token, String familyId, String pin) {
        // Stores CLOUD_BASE as server_url too, so serverUrl and serverBase agree after a cloud
        // sign-in.
        sp(c).edit()
                .putString("mode", MODE_CLOUD)
                .putString("server_url", CLOUD_BASE)
                .putString("token", sanitizeToken(token))
                .putString("family_id", familyId == null ? "" : familyId)
                .putString("pin_hash", sha256(PIN_SALT + pin))
                .putBoolean("setup_done", true)
                .apply();
    }

    /** Update connection config without resetting the PIN or setup flag. */
    public static void switchToHybrid(Context c, String url, String token) {
        // pin_hash, setup_done and family_id keep their current values.
        sp(c).edit()
                .putString("mode", MODE_HYBRID)
                .putString("server_url", url.trim().replaceAll("/+$", ""))
                .putString("token", sanitizeToken(token))
                .apply();
    }

    /** Whether the notification prompt has been shown yet (so we prompt once, not on every open). */
    public static boolean notifAsked(Context c) { return sp(c).getBoolean("notif_asked", false); }
    public static void setNotifAsked(Context c) { sp(c).edit().putBoolean("notif_asked", true).apply(); }

    /** Media ids already notified. Capped so it can't grow without bound. */
    public static Set<String> mediaNotified(Context c) {
        Set<String> v = sp(c).getStringSet("media_notified", null);
        // Returns a fresh copy because the set from getStringSet must not be modified; callers may
        // change the result freely.
        return v == null ? new HashSet<>() : new HashSet<>(v);
    }

    /** Merge newly-notified ids in, keeping the set bounded: once it passes 500 entries, only the
     *  newly added ids are kept. */
    public static void addMediaNotified(Context c, Collection<String> ids) {
        Set<String> cur = mediaNotified(c);
        cur.addAll(ids);
        // When the merged set passes 500, all older ids are dropped and only this batch is kept. A
        // single batch over 500 is still stored whole.
        if (cur.size() > 500) cur = new HashSet<>(ids);
        sp(c).edit().putStringSet("media_notified", cur).apply();
    }

    /** Check the parent-settings gate PIN. */
    public static boolean checkPin(Context c, String pin) {
        String stored = sp(c).getString("pin_hash", "");
        // An empty stored hash, whether from no setup or a failed hash, rejects every PIN instead
        // of matching an empty digest.
        return !stored.isEmpty() && stored.equals(sha256(PIN_SALT + pin));
    }

    static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            // Two lowercase hex digits per byte, so the 32-byte digest gives a 64-character
            // string.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Any failure yields "", which checkPin treats as no PIN set.
            return "";
        }
    }

    private Prefs() {}
}
