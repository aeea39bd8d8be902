/*
 * Exercises the app's update check against the version.json that StubServer serves from the
 * mutable "version" object in its state. One test raises the served version and waits for a
 * DownloadManager request. One checks that the daily unique work is queued and that a direct run
 * of OtaCheckWorker, with the version as seeded, downloads nothing. The last calls OtaUpdater's
 * private parsers by reflection.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.StubServer;

/** App updates, from the start-up check and the daily worker. */
public class OtaTest extends AppHarness {

    private static final String APK = "https://updates.example/apps/kids-parent/kids-parent-2.apk";

    private static ShadowDownloadManager downloads() {
        return shadowOf(app().getSystemService(DownloadManager.class));
    }

    @Test
    public void startUpCheckDownloadsANewerVersion() throws Exception {
        // The stub builds the version.json reply from this object at request time, so raising
        // versionCode to 2 here changes what the app's check reads.
        StubServer.state().getJSONObject("version").put("versionCode", 2).put("apk", APK);
        openTab("Help");
        // The test polls instead of asserting at once, because the request is not expected to be
        // enqueued by the time openTab returns.
        until(() -> downloads().getRequestCount() > 0);
        ShadowDownloadManager.ShadowRequest req = shadowOf(downloads().getRequest(1));
        assertEquals(APK, req.getUri().toString());
    }

    @Test
    public void dailyCheckIsScheduledAndItsWorkerIgnoresAnEqualVersion() throws Exception {
        openTab("Help");
        List<WorkInfo> daily = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("ota-daily").get();
        assertEquals(1, daily.size());
        // ENQUEUED only shows the work is scheduled and waiting, not that it has run.
        assertEquals(WorkInfo.State.ENQUEUED, daily.get(0).getState());

        OtaCheckWorker worker = TestWorkerBuilder.from(app(), OtaCheckWorker.class,
                Executors.newSingleThreadExecutor()).build();
        // doWork runs on the test thread, so when it returns its whole check is done.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        // With the seeded version, the worker must succeed without enqueuing any download.
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void versionFileParsing() throws Exception {
        // Both parsers are private and static, hence getDeclaredMethod, setAccessible and invoke
        // with a null receiver.
        Method num = OtaUpdater.class.getDeclaredMethod("extractInt", String.class, String.class);
        Method str = OtaUpdater.class.getDeclaredMethod("extractStr", String.class, String.class);
        num.setAccessible(true);
        str.setAccessible(true);
        // Spaces after the colon are skipped. A quoted value or a missing key gives -1.
        assertEquals(42, num.invoke(null, "{\"versionCode\":  42, \"apk\": \"a.apk\"}", "versionCode"));
        assertEquals(-1, num.invoke(null, "{\"versionCode\": \"x\"}", "versionCode"));
        assertEquals(-1, num.invoke(null, "{}", "versionCode"));
        assertEquals("a.apk", str.invoke(null, "{\"versionCode\":  42, \"apk\": \"a.apk\"}", "apk"));
        // A value with no closing quote gives null, not the rest of the text.
        assertEquals(null, str.invoke(null, "{\"apk\": \"a.apk", "apk"));
    }
}
