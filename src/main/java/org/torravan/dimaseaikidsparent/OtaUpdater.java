/*
 * Checks a remote JSON file for a higher versionCode, downloads that APK with the system
 * DownloadManager, confirms it is this app's own package signed with the same certificates, and
 * then offers one install dialog. State is kept in a private SharedPreferences file: the highest
 * version already downloaded, the highest version already offered, and the path of an APK waiting
 * for install permission. check and checkManual run doCheck on a new thread, checkBackground runs
 * it on the caller's thread, and all three share one busy flag. The download-complete broadcast
 * records the version and, when an Activity was passed in, shows the prompt.
 */
package org.torravan.dimaseaikidsparent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Silent OTA: compare JSON versionCode, download APK in background (DownloadManager),
 * then prompt install (Android requires user confirmation for install).
 */
public final class OtaUpdater {

    /**
     * Endpoint read by both doCheck and checkManual; the body must hold a numeric versionCode and,
     * for doCheck, a quoted apk string.
     */
    private static final String VERSION_URL =
        "https://updates.example/apps/kids-parent/version.json";
    private static final String PREFS = "ota";
    /**
     * Highest version whose verified APK is on disk; maybePromptDownloaded compares it with
     * KEY_PROMPTED so each version is offered once.
     */
    private static final String KEY_DOWNLOADED = "downloaded_version";
    /**
     * Highest version the user has already been asked about; doCheck stops for any remote version
     * at or below it.
     */
    private static final String KEY_PROMPTED   = "prompted_version";
    /**
     * Absolute APK path saved when INSTALL is tapped without install permission;
     * retryPendingInstall consumes it.
     */
    private static final String KEY_PENDING_APK = "pending_apk";

    /**
     * One flag guards check, checkBackground and checkManual. Each takes it in one atomic step, so
     * two checks starting together can't both run, and clears it in finally, so a failed check
     * never leaves it set.
     */
    private static final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * The single download-complete receiver currently registered; enqueueDownload unregisters the
     * previous one before storing a new one, and the receiver clears this slot when it fires.
     */
    private static BroadcastReceiver downloadReceiver = null;

    private OtaUpdater() {}

    /**
     * Offers any APK already on disk first, even while another check is running, then starts a
     * background doCheck with prompting enabled unless the busy flag is already taken.
     */
    public static void check(Activity host) {
        maybePromptDownloaded(host);
        if (!checking.compareAndSet(false, true)) return;
        new Thread(() -> {
            try { doCheck(host.getApplicationContext(), host, true); }
            catch (Exception ignored) {}
            finally { checking.set(false); }
        }).start();
    }

    /**
     * Runs doCheck on the calling thread with no Activity, so it can download and record a version
     * but never prompt; the offer comes later through check. Returns at once if another check
     * holds the flag.
     */
    public static void checkBackground(Context ctx) {
        if (!checking.compareAndSet(false, true)) return;
        final Context c = ctx.getApplicationContext();
        try { doCheck(c, null, false); }
        catch (Exception ignored) {}
        finally { checking.set(false); }
    }

    /**
     * Consumes the path saved by the INSTALL button. A vanished file just drops the key; without
     * install permission the key is kept so a later call can try again, and with permission it is
     * removed before installing so the install fires once.
     */
    public static void retryPendingInstall(Activity host) {
        try {
            SharedPreferences p = prefs(host);
            String path = p.getString(KEY_PENDING_APK, null);
            if (path == null) return;
            File f = new File(path);
            if (!f.exists()) { p.edit().remove(KEY_PENDING_APK).apply(); return; }
            if (canInstall(host)) {
                p.edit().remove(KEY_PENDING_APK).apply();
                fireInstall(host, f);
            }
        } catch (Exception ignored) {}
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** If an update installer was already downloaded, surface ONE install prompt. */
    private static void maybePromptDownloaded(Activity host) {
        try {
            SharedPreferences p = prefs(host);
            // Both default to 0, so with nothing stored the method returns; e.g. downloaded 42 and
            // prompted 41 goes on, while 42 and 42 stops here.
            int downloaded = p.getInt(KEY_DOWNLOADED, 0);
            int prompted   = p.getInt(KEY_PROMPTED, 0);
            if (downloaded <= prompted) return;
            File apk = destFile(host, downloaded);
            // A file of 1 MiB (1,048,576 bytes) or less counts as incomplete; clearing
            // KEY_DOWNLOADED lets the next doCheck download it again.
            if (!apk.exists() || apk.length() <= 1024 * 1024) {
                p.edit().remove(KEY_DOWNLOADED).apply();
                return;
            }
            // A file that fails the package and signature match is deleted together with its
            // record, so it is never offered.
            if (!isOwnUpdate(host, apk)) {
                apk.delete();
                p.edit().remove(KEY_DOWNLOADED).apply();
                return;
            }
            // The prompt is recorded before it is shown, so tapping LATER still keeps this version
            // from being offered again.
            p.edit().putInt(KEY_PROMPTED, downloaded).apply();
            promptInstallOnUi(host, apk);
        } catch (Exception ignored) {}
    }

    /**
     * Fetches the version JSON and acts only when versionCode is above the installed one.
     * canPrompt with a non-null host decides whether a ready APK is offered now; otherwise only
     * the download and its KEY_DOWNLOADED record happen.
     */
    private static void doCheck(Context ctx, Activity host, boolean canPrompt) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(VERSION_URL).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        // Any non-200 answer ends the check quietly, releasing the connection.
        if (c.getResponseCode() != 200) { c.disconnect(); return; }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getInputStream(), "UTF-8"))) {
            // readLine drops line breaks, so the JSON is joined into one line; the field scanners
            // below don't depend on them.
            String ln; while ((ln = r.readLine()) != null) sb.append(ln);
        }
        String json = sb.toString();
        int remote = extractInt(json, "versionCode");
        String apkUrl = extractStr(json, "apk");
        // extractInt gives -1 and extractStr null for a missing or unreadable field, so any
        // malformed reply ends the check here.
        if (remote <= 0 || apkUrl == null || apkUrl.isEmpty()) return;
        int current = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        // Only strictly newer builds go on; e.g. installed 41 and remote 42 continues, remote 41
        // returns.
        if (remote <= current) return;

        SharedPreferences p = prefs(ctx);
        // A version already offered is neither downloaded nor offered again through this path.
        if (p.getInt(KEY_PROMPTED, 0) >= remote) return;
        // Already downloaded and verified, so no network download is started; only the prompt is
        // tried.
        if (p.getInt(KEY_DOWNLOADED, 0) >= remote) {
            if (canPrompt && host != null) maybePromptDownloaded(host);
            return;
        }
        File dest = destFile(ctx, remote);
        // A complete, verified file already at this version's path is recorded instead of
        // downloaded again.
        if (dest.exists() && dest.length() > 1024 * 1024 && isOwnUpdate(ctx, dest)) {
            p.edit().putInt(KEY_DOWNLOADED, remote).apply();
            if (canPrompt && host != null) maybePromptDownloaded(host);
            return;
        }
        enqueueDownload(ctx, host, canPrompt, apkUrl, dest, remote);
    }

    /**
     * One file name per version, so different versions never share a path; falls back to internal
     * storage when app-specific external storage returns null.
     */
    private static File destFile(Context ctx, int version) {
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = ctx.getFilesDir();
        return new File(dir, "lumen-parent-update-v" + version + ".apk");
    }

    /**
     * Queues the download straight to dest and registers a one-shot receiver for its completion.
     * The receiver keeps dest, remote and host, and the callers release the busy flag as soon as
     * this returns, before the download ends.
     */
    private static void enqueueDownload(Context ctx, Activity host, boolean canPrompt, String url, File dest, int remote) {
        try {
            // Removes a partial or rejected file so the download writes to a clean path.
            if (dest.exists()) dest.delete();
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return;
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle("Lumen AI for Kids update");
            req.setDescription("Downloading the new version...");
            req.setMimeType("application/vnd.android.package-archive");
            req.setDestinationUri(Uri.fromFile(dest));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            final long dlId = dm.enqueue(req);

            BroadcastReceiver recv = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    // The broadcast arrives for every finished system download; any other id is
                    // ignored and the receiver stays registered.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != dlId) return;
                    // Unregisters itself first so it handles its download only once.
                    try { c.getApplicationContext().unregisterReceiver(this); } catch (Exception ignored) {}
                    // Clears the static slot only when it still holds this receiver, so a newer
                    // receiver is not lost.
                    if (downloadReceiver == this) downloadReceiver = null;
                    // A failed or short download leaves KEY_DOWNLOADED unchanged, so the next
                    // check downloads again.
                    if (!dest.exists() || dest.length() <= 1024 * 1024) return;
                    if (!isOwnUpdate(c, dest)) { dest.delete(); return; }
                    prefs(c).edit().putInt(KEY_DOWNLOADED, remote).apply();
                    if (canPrompt && host != null) maybePromptDownloaded(host);
                }
            };
            // Only one receiver is kept: the previous one is removed before the new one is stored,
            // so an older pending download is no longer recorded through it.
            try { if (downloadReceiver != null) ctx.unregisterReceiver(downloadReceiver); } catch (Exception ignored) {}
            downloadReceiver = recv;

            // With a host, registration is posted to the UI thread; without one it happens on the
            // current thread.
            if (canPrompt && host != null) {
                host.runOnUiThread(() -> {
                    try {
                        ctx.registerReceiver(recv, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    } catch (Exception ignored) {}
                });
            } else {
                ctx.registerReceiver(recv, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        } catch (Exception ignored) {}
    }

    /**
     * INSTALL starts the installer when permission is granted; otherwise it saves the path under
     * KEY_PENDING_APK and opens the system screen that grants this app install permission. LATER
     * only closes, since KEY_PROMPTED is already set.
     */
    private static void promptInstallOnUi(Activity host, File apk) {
        host.runOnUiThread(() -> {
            try {
                new AlertDialog.Builder(host)
                    .setTitle("Update available")
                    .setMessage("A new version of Lumen AI Parent Control is ready. Install it now?")
                    .setPositiveButton("INSTALL", (d, w) -> {
                        if (canInstall(host)) {
                            fireInstall(host, apk);
                        } else {
                            prefs(host).edit().putString(KEY_PENDING_APK, apk.getAbsolutePath()).apply();
                            try {
                                host.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + host.getPackageName())));
                            } catch (Exception ignored) {}
                        }
                    })
                    .setNegativeButton("LATER", null)
                    .show();
            } catch (Exception ignored) {}
        });
    }

    private static boolean canInstall(Context ctx) {
        // Any exception from the permission query counts as no permission.
        try { return ctx.getPackageManager().canRequestPackageInstalls(); } catch (Exception e) { return false; }
    }

    /** True if the archive is this app's package and is signed with the installed app's certificates. */
    private static boolean isOwnUpdate(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // GET_SIGNATURES reads the archive's signing certificates; null means the file
            // couldn't be parsed as a package.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !ctx.getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals matches the certificate arrays in order, element by element; an
            // archive with no certificates is always rejected.
            return archive.signatures != null && archive.signatures.length > 0
                && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) { return false; }
    }

    private static void fireInstall(Activity host, File apk) {
        try {
            // Package and signatures are checked again right before install, since the file may
            // have changed after it was recorded.
            if (!isOwnUpdate(host, apk)) return;
            // getUriForFile uses the authority package name plus .fileprovider; the read grant
            // flag lets the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(host, host.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            host.startActivity(intent);
        } catch (Exception ignored) {}
    }

    // ── manual check ───────────────────────────────────────────────────────────
    private static void toast(Activity host, String msg) {
        // Posts to the UI thread so it can be called from the worker thread below.
        try { host.runOnUiThread(() -> Toast.makeText(host, msg, Toast.LENGTH_LONG).show()); }
        catch (Exception ignored) {}
    }

    /** Manual update check — shows a toast every step so nothing is invisible. */
    public static void checkManual(Activity host) {
        // Unlike check, a busy flag is reported to the user instead of being ignored silently.
        if (!checking.compareAndSet(false, true)) { toast(host, "Already checking…"); return; }
        toast(host, "Checking for updates…");
        new Thread(() -> {
            try {
                Context ctx = host.getApplicationContext();
                HttpURLConnection c = (HttpURLConnection)
                    new URL(VERSION_URL).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                if (c.getResponseCode() != 200) {
                    c.disconnect();
                    toast(host, "Couldn’t reach the update server."); return;
                }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    String ln; while ((ln = r.readLine()) != null) sb.append(ln);
                }
                // versionCode is read here only to choose the message; doCheck fetches the file
                // again to do the work.
                int remote = extractInt(sb.toString(), "versionCode");
                int current = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionCode;
                // An unreadable versionCode is reported before the comparison, so -1 is never
                // mistaken for up to date.
                if (remote <= 0) { toast(host, "Couldn’t read the update info."); return; }
                if (remote <= current) { toast(host, "You’re up to date."); return; }
                toast(host, "Update found — downloading…");
                // Runs inside this worker while the flag is held; it can still return quietly,
                // e.g. when this version was already offered.
                doCheck(ctx, host, true);   // downloads + prompts install
            } catch (Exception e) {
                // Any failure, including a package lookup error, shows the same server message.
                toast(host, "Couldn’t reach the update server.");
            } finally { checking.set(false); }
        }).start();
    }

    // ── tiny JSON helpers (no dependency) ──────────────────────────────────────
    private static int extractInt(String json, String key) {
        // Finds the first quoted key in the text, skips whitespace after the next colon and takes
        // the run of digits and minus signs; e.g. "versionCode": 42, gives 42. A missing key, no
        // digits, or text Integer.parseInt rejects gives -1.
        try {
            int k = json.indexOf("\"" + key + "\"");
            if (k < 0) return -1;
            int colon = json.indexOf(":", k);
            int s = colon + 1;
            while (s < json.length() && Character.isWhitespace(json.charAt(s))) s++;
            int e = s;
            while (e < json.length() && (Character.isDigit(json.charAt(e)) || json.charAt(e) == '-')) e++;
            if (e <= s) return -1;
            return Integer.parseInt(json.substring(s, e).trim());
        } catch (Exception e) { return -1; }
    }

    /**
     * Returns the text between the first two double quotes after the colon that follows the key;
     * e.g. "apk":"a.apk" gives a.apk. A missing key, or no closing quote so substring throws,
     * gives null.
     */
    private static String extractStr(String json, String key) {
        try {
            int k = json.indexOf("\"" + key + "\"");
            if (k < 0) return null;
            int colon = json.indexOf(":", k);
            int q1 = json.indexOf("\"", colon) + 1;
            int q2 = json.indexOf("\"", q1);
            return json.substring(q1, q2);
        } catch (Exception e) { return null; }
    }
}
