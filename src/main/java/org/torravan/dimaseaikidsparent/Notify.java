package org.torravan.dimaseaikidsparent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/** On-device parent alert notifications: channel setup, the notification
 * permission prompt, and sending a notification that opens MainActivity. */
public final class Notify {
    private Notify() {}

    public static final String CHANNEL_ID = "parent-alerts";
    /**
     * Request code passed to requestPermissions for the notification prompt.
     */
    private static final int REQ_NOTIFY = 9147;

    /** Create the channel (idempotent — safe to call every time). */
    public static void ensureChannel(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // An existing channel is left untouched, so settings the user changed on it survive.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "Parent alerts",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("Alerts when your kids ask questions or finish builds.");
                nm.createNotificationChannel(ch);
            }
        } catch (Exception ignored) {}
    }

    /** Explain-first runtime-permission ask (the runtime prompt only exists on
     * API 33+): a dialog says what we're asking and why before the system
     * prompt appears; either choice records that we asked so we never nag.
     * No-op if already granted / already asked / below 33. */
    public static void requestPermission(final Activity act) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return; // runtime perm is 33+
        try {
            if (act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return;
            if (Prefs.notifAsked(act)) return;                  // asked once already
            // Not cancelable, so the user must pick a button and the asked flag is always
            // recorded.
            new AlertDialog.Builder(act)
                    .setTitle("Stay in the loop?")
                    .setMessage("Allow notifications so you get alerts when your "
                            + "kids ask questions or finish builds.")
                    .setPositiveButton("Allow", (d, which) -> {
                        // Recorded before the system prompt, so dismissing that prompt still
                        // counts as asked.
                        Prefs.setNotifAsked(act);
                        act.requestPermissions(new String[] {
                                Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIFY);
                    })
                    .setNegativeButton("Not now", (d, which) -> Prefs.setNotifAsked(act))
                    .setCancelable(false)
                    .show();
        } catch (Exception ignored) {}
    }

    /** Post a notification that opens MainActivity when tapped. Never throws. */
    public static void send(Context ctx, String title, String body) {
        ensureChannel(ctx);
        try {
            Intent open = new Intent(ctx, MainActivity.class);
            // Request code 0 and an identical Intent make every notification share one
            // PendingIntent; FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE satisfies the
            // mutability flag required on API 31+.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A time-based id makes each alert a separate notification instead of replacing the
            // previous one. Two sends in the same millisecond share an id, and the later one
            // replaces the earlier.
            if (nm != null) nm.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), n);
        } catch (Exception ignored) {}
    }
}
