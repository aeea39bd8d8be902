package org.torravan.dimaseaikidsparent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Parent app -- after the setup and PIN gates, shows a tabbed UI
 * (Ideas, Questions, Kids, Controls, Builds, Apps, Media, Help) above a
 * bottom nav bar.
 */
public class MainActivity extends Activity {
    private android.widget.LinearLayout root;
    /**
     * Kept across onResume re-renders; a newly created activity starts at tab 0 because the value
     * is not saved in the Bundle.
     */
    private int tab = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Setup is checked before the PIN gate. finish() removes this screen so Back doesn't
        // return to an ungated UI.
        if (!Prefs.setupDone(this)) {
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }
        // PIN gate: if the parent hasn't been verified yet, bounce to
        // PinGateActivity.
        if (!Gate.unlocked) {
            startActivity(new Intent(this, PinGateActivity.class));
            finish();
            return;
        }
        Notify.ensureChannel(this);
        Notify.requestPermission(this);
        // Pick the best server route.
        HybridAuto.ensureBestRoute(this);

        // root must exist before showTab, which dereferences it.
        root = NeonParent.column(this);
        NeonParent.fitNav(root);
        setContentView(root);
        showTab(tab);

        // Check for an app update now and schedule a daily check.
        OtaUpdater.check(this);
        scheduleDailyOta();
    }

    /** Schedule a once-per-day OTA-version-check Worker. Idempotent via KEEP policy. */
    private void scheduleDailyOta() {
        try {
            androidx.work.Constraints c = new androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                    .build();
            androidx.work.PeriodicWorkRequest req =
                    new androidx.work.PeriodicWorkRequest.Builder(
                            OtaCheckWorker.class, 24, java.util.concurrent.TimeUnit.HOURS)
                            .setConstraints(c).build();
            // KEEP leaves an existing "ota-daily" schedule untouched, so each launch doesn't
            // restart the 24-hour period.
            androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                    "ota-daily",
                    androidx.work.ExistingPeriodicWorkPolicy.KEEP,
                    req);
        } catch (Exception ignored) {
            // Scheduling failures are ignored.
        }
    }

    /**
     * Re-render the active tab when coming back to the foreground (once
     * the gates are passed and the root exists), then retry any pending
     * OTA install and check for updates again.
     */
    @Override protected void onResume() {
        super.onResume();
        // The showTab call needs root, which stays null when onCreate left early. The OTA calls
        // below run either way.
        if (root != null && Gate.unlocked && Prefs.setupDone(this)) {
            showTab(tab);
        }
        OtaUpdater.retryPendingInstall(this);
        OtaUpdater.check(this);
    }

    /** Switch to a tab: rebuild the content above the bottom nav. */
    public void showTab(int which) {
        tab = which;
        // The nav bar is cleared here too and re-added by navBar below, after the content so it
        // sits underneath.
        root.removeAllViews();

        android.widget.LinearLayout content = new android.widget.LinearLayout(this);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFF050508);
        // Height 0 with weight 1 makes the content take all space above the nav bar.
        root.addView(content, new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        android.widget.LinearLayout col = NeonParent.column(this);
        content.addView(NeonParent.screen(this, col), new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        NeonParent.navBar(this, root, tab);

        switch (tab) {
            case 0: IdeasTab.build(this, col); break;
            case 1: QuestionsTab.build(this, col); break;
            case 2: KidsTab.build(this, col); break;
            case 3: ControlsTab.build(this, col); break;
            case 4: BuildsTab.build(this, col); break;
            case 5: AppsTab.build(this, col); break;
            case 6: MediaTab.build(this, col); break;
            case 7: HelpTab.build(this, col); break;
            // An unknown index leaves the content empty with only the nav bar.
            default: break;
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }
}
