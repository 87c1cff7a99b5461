/*
 * Robolectric tests that drive AboutActivity's update row against the shared TestServer.
 * clickUpdate sets up the activity and clicks the row, after which the check either shows the
 * no-update toast or starts a DownloadManager task that downloadDialog follows to completion;
 * idling the main looper then lets the activity start either the install intent or the
 * unknown-sources settings request. The server's offered version code is static state, so every
 * test that raises it relies on tearDown to restore it, and FileProvider's root cache is cleared
 * before each test.
 */
package com.lanvelor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanvelor.R;
import com.lanvelor.TestServer;
import com.lanvelor.model.DownloadInfo;

import app.playback.AppConfig;
import app.playback.DownloadManager;
import app.playback.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** About's version text and update check (toast, or download, dialog and install), and its host fallback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Read when each test instance is built, before any test changes it; this is the code the
     * check treats as no update needed.
     */
    private final int sameVersion = TestServer.SERVER.getOfferedVersionCode();
    private ActivityController<AboutActivity> controller;

    @BeforeClass
    public static void startServer() {
        // Touches the shared server once per class so it is up before the first activity asks it
        // for a version.
        TestServer.SERVER.address();
    }

    /**
     * FileProvider caches each authority's roots in its static sCache; Robolectric gives every test
     * new directories, so a root cached by an earlier test would not contain this test's APK.
     */
    @Before
    public void clearFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        // SERVER is shared by every test, so a raised version code left here would turn the next
        // test's check into a download.
        TestServer.SERVER.setOfferedVersionCode(sameVersion);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private AboutActivity clickUpdate() {
        // setup() runs create, start and resume, so the update row exists and is clickable.
        controller = Robolectric.buildActivity(AboutActivity.class).setup();
        controller.get().findViewById(R.id.update_app_layout).performClick();
        return controller.get();
    }

    /** Offers a newer version, clicks update and waits until BaseActivity's dialog has the finished download. */
    private AboutActivity downloadNewerVersion() {
        // One above the app's own code is enough to count as newer: with an offered code of 100,
        // the server now offers 101.
        TestServer.SERVER.setOfferedVersionCode(sameVersion + 1);
        AboutActivity about = clickUpdate();
        // downloadDialog stays null until the check has answered, so the null test must come
        // first.
        TestServer.waitFor("the finished download", 10000, () -> about.downloadDialog != null && about.downloadDialog.isDownloaded());
        return about;
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Null for no toast or a toast without a custom view, so the waitFor predicates keep
        // polling instead of throwing.
        return toast == null || toast.getView() == null ? null
                : ((TextView) toast.getView().findViewById(R.id.toast_tv)).getText().toString();
    }

    @Test
    public void sameVersionShowsNoUpdateNeeded() {
        AboutActivity about = clickUpdate();
        assertEquals("20260305V100", ((TextView) about.findViewById(R.id.version)).getText().toString());
        String expected = about.getString(R.string.new_no_need_update);
        TestServer.waitFor("the no-update toast", 10000, () -> expected.equals(toastText()));
    }

    @Test
    public void newerVersionDownloadsShowsProgressAndInstalls() throws Exception {
        // Granting install permission first makes the install go straight to ACTION_VIEW rather
        // than to the settings request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        AboutActivity about = downloadNewerVersion();

        assertTrue(about.downloadDialog.isShowing());
        TextView progress = about.downloadDialog.findViewById(R.id.update_progress);
        assertEquals(about.getString(R.string.update_progress) + "100%", progress.getText().toString());
        // The task is found by package name; its file must match the served APK byte for byte.
        File apk = new File(DownloadManager.getInstance().getTask("com.miku.klok").getFilePath());
        assertArrayEquals(TestServer.SERVER.apkBytes(), Files.readAllBytes(apk.toPath()));

        // The install step is posted with a delay, and two seconds of looper time are enough to
        // run it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        assertEquals("com.miku.klok.fileProvider", install.getData().getAuthority());
        assertEquals(apk.getName(), install.getData().getLastPathSegment());
    }

    @Test
    public void aFinishedDownloadNotMatchingItsMd5IsDroppedAndNotInstalled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Drops any task an earlier test left, so only the record posted below can reach the
        // install path.
        FileUtil.removeTask(DownloadManager.getInstance().getTask("com.miku.klok")); // one an earlier test left
        controller = Robolectric.buildActivity(AboutActivity.class).setup();
        File apk = new File(controller.get().getExternalFilesDir(null), "com.miku.klok.apk");
        Files.write(apk.toPath(), "not the update".getBytes());
        DownloadInfo finished = new DownloadInfo();
        finished.setPkgName("com.miku.klok");
        finished.setFilePath(apk.getPath());
        finished.setDownloadStatus(1);
        // the MD5 the version check gave, which this file does not have
        finished.setMd5("0123456789abcdef0123456789abcdef");

        // Clears earlier starts so the final null check sees only what follows the post.
        shadowOf(controller.get()).clearNextStartedActivities();
        EventBus.getDefault().post(finished);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The file's content does not match the MD5, so it must be deleted and no install intent
        // must be started.
        assertFalse(apk.exists());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void installWaitsForTheUnknownSourcesGrant() {
        // No install permission is granted here, so the activity has to ask for it before it can
        // install.
        AboutActivity about = downloadNewerVersion();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ShadowActivity.IntentForResult ask = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.getAction());
        assertEquals(257, ask.requestCode);
        assertEquals(ask.intent, shadowOf(about).getNextStartedActivity()); // recorded as started too
        shadowOf(about.getPackageManager()).setCanRequestPackageInstalls(true);
        // Only after the grant does a RESULT_OK for that request make the activity start the
        // install.
        shadowOf(about).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(APK_TYPE, install.getType());
        assertEquals("com.miku.klok.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void aFailingHostOrAnAnswerThatIsNoAppListMovesTheCheckToTheNextHost() {
        String[] hosts = AppConfig.hosts;
        // the last host's list holds an entry without package before this app's
        AppConfig.hosts = new String[]{"127.0.0.1:1", TestServer.versionCheckAnswering("{}"), TestServer.versionCheckAnswering(
                "[{\"versioncode\":99},{\"pkgname\":\"com.miku.klok\",\"versioncode\":" + sameVersion + "}]")};
        // The first host should fail to connect, the second answers an object where a list is
        // expected, and only the third has this app's version, so the toast can only come from the
        // third.
        try {
            AboutActivity about = clickUpdate();
            String expected = about.getString(R.string.new_no_need_update);
            TestServer.waitFor("the no-update toast from the last host", 10000, () -> expected.equals(toastText()));
        } finally {
            // Restored even on failure, because AppConfig.hosts is static and shared with other
            // tests.
            AppConfig.hosts = hosts;
        }
    }
}
