/*
 * Drives LiveService the way MyApplication starts it and checks four things: its foreground
 * notification, the version check it makes one second after starting, the box_ip preference, and
 * how the version answer decides whether an APK is downloaded or removed. Each test takes the
 * service intent MyApplication queued and builds the service with Robolectric. It then advances
 * the paused main looper with idleFor to reach the one-second mark, and polls with
 * TestServer.waitFor for the results. Tests that change AppConfig.hosts or the offered version
 * code put them back in finally, so later tests see the shared TestServer unchanged.
 */
package com.lanvelor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanvelor.R;
import com.lanvelor.TestServer;
import com.lanvelor.activity.MainActivity;
import com.lanvelor.model.DownloadInfo;

import app.playback.AppConfig;
import app.playback.DownloadManager;
import app.playback.FileUtil;
import app.playback.PrefStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** LiveService started by MyApplication: notification, version check after 1 s, box_ip. */
@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {

    @BeforeClass
    public static void startServer() {
        // Reading TestServer.SERVER initialises that class before any test; the address is
        // discarded.
        TestServer.SERVER.address();
    }

    private static long versionChecks() {
        // Counts every request in the shared server log whose line starts with "appVersion?". The
        // log also holds earlier tests' requests, so callers compare a count taken before with one
        // taken after.
        return TestServer.SERVER.requestLog().stream().filter(r -> r.startsWith("appVersion?")).count();
    }

    /** The service as MyApplication starts it. */
    private static ServiceController<LiveService> startService() {
        // getNextStartedService removes the intent from the queue, so a test can take it only
        // once; calling it again returns null, and the next line then throws NullPointerException.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LiveService.class.getName(), started.getComponent().getClassName());
        // create() followed by startCommand(0, 1) runs the lifecycle the system would run for a
        // first start, with start id 1.
        return Robolectric.buildService(LiveService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void serviceShowsItsNotificationChecksAfterOneSecondAndStoresTheBoxIp() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<LiveService> service = startService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1005, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(2131165340, notification.getSmallIcon().getResId());

        // Baseline taken just before the delay, so exactly one new check is expected afterwards.
        long checks = versionChecks();
        // At 999 ms the delayed check has not run yet, so box_ip still reads as empty; one more
        // millisecond reaches the 1000 ms mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals("", new PrefStore(app).getString("box_ip"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // Polls for up to 10000 ms until the log shows one more appVersion? request and box_ip
        // holds 127.0.0.1.
        TestServer.waitFor("the version check and box_ip", 10000,
                () -> versionChecks() == checks + 1 && "127.0.0.1".equals(new PrefStore(app).getString("box_ip")));

        // MainActivity reads the IP line again 3 s after it was created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView ipLine = main.get().findViewById(R.id.ver_name);
        // Passing the text as the message shows the actual line when the prefix check fails.
        assertTrue(ipLine.getText().toString(), ipLine.getText().toString().startsWith("IP:127.0.0.1\n"));
        // Destroying the service and taking the activity through pause, stop and destroy ends both
        // lifecycles inside this test.
        service.destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void anAnswerThatIsNoAppListMovesOnAndAnEntryWithoutPackageIsSkipped() throws Exception {
        // AppConfig.hosts is static and shared, so it is saved here and restored in finally.
        String[] hosts = AppConfig.hosts;
        // The first host answers {}, an object rather than an app list, so the service has to move
        // on to the second host. That host's list holds an entry with no pkgname, followed by one
        // for com.miku.klok at the offered version code.
        AppConfig.hosts = new String[]{TestServer.versionCheckAnswering("{}"), TestServer.versionCheckAnswering(
                "[{\"versioncode\":99},{\"pkgname\":\"com.miku.klok\",\"versioncode\":" + TestServer.SERVER.getOfferedVersionCode() + "}]")};
        FileUtil.removeTask(DownloadManager.getInstance().getTask("com.miku.klok")); // one an earlier test left
        // an APK left on disk goes once the answer shows the installed version is current
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "com.miku.klok.apk");
        Files.write(apk.toPath(), TestServer.SERVER.apkBytes());
        ServiceController<LiveService> service = startService();
        try {
            // One second on the main looper reaches the delayed version check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The APK goes only if the entry without pkgname was skipped and the matching entry
            // after it was still processed.
            TestServer.waitFor("the APK removed", 10000, () -> !apk.exists());
        } finally {
            AppConfig.hosts = hosts;
            service.destroy();
        }
    }

    @Test
    public void aNewerVersionIsDownloadedAndRemovedOnceTheInstalledOneIsCurrent() throws Exception {
        // same is the offered code the other tests treat as current; offering same + 1 makes the
        // answer newer, which should start a download.
        int same = TestServer.SERVER.getOfferedVersionCode();
        TestServer.SERVER.setOfferedVersionCode(same + 1);
        ServiceController<LiveService> service = startService();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestServer.waitFor("the downloaded APK", 10000, () -> {
                // getTask gives null until the service has registered the download, so the null
                // check comes before the status test.
                DownloadInfo task = DownloadManager.getInstance().getTask("com.miku.klok");
                return task != null && task.getDownloadStatus() == 1;
            });
            File apk = new File(DownloadManager.getInstance().getTask("com.miku.klok").getFilePath());
            // The downloaded file must match the server's APK byte for byte.
            assertArrayEquals(TestServer.SERVER.apkBytes(), Files.readAllBytes(apk.toPath()));

            // Going back to the current code and delivering a second start command, with start id
            // 2, makes the service check again one second later, and that check should delete the
            // file.
            TestServer.SERVER.setOfferedVersionCode(same);
            service.startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestServer.waitFor("the APK removed", 10000, () -> !apk.exists());
        } finally {
            // Repeated here so the offered code is reset even when an assertion fails before the
            // reset inside the try block.
            TestServer.SERVER.setOfferedVersionCode(same);
            service.destroy();
        }
    }
}
