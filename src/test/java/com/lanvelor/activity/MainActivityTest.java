/*
 * Covers MainActivity start-up. Normally the app signs in against the KtvServer and starts
 * HomeActivity. With no active network, an error view appears after five seconds of looper time.
 * With every host unreachable, the message for code 101 is shown, and a network drop and return
 * runs start-up again. The last test swaps static NativeConfig and AppConfig fields that live for
 * the whole JVM, and restores them in finally.
 */
package com.lanvelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvelor.R;
import com.lanvelor.TestServer;
import com.lanvelor.jni.NativeConfig;

import app.playback.AppConfig;
import app.playback.PrefStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Start-up and sign-in, and its two error paths. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startServer() {
        TestServer.SERVER.address();
    }

    @Test
    public void startUpSignsInAndOpensHome() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The version label already begins with MAC: when setup returns.
        assertTrue(((TextView) activity.findViewById(R.id.version_disp_tv)).getText().toString().startsWith("MAC:"));

        // started drains recorded starts on each poll; afterwards, finishing shows that
        // MainActivity closes itself once home opens.
        TestServer.waitFor("HomeActivity", 20000, () -> TestServer.started(activity, HomeActivity.class));
        assertTrue(activity.isFinishing());
    }

    /** Sets the network on (the given info) or off (null) and broadcasts the change. */
    private static void network(MainActivity activity, NetworkInfo info) {
        // The shadow reports info as the active network (null means offline). The broadcast lets
        // the activity see the change, and idling delivers it.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noNetworkShowsTheErrorScreenAfterFiveSeconds() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before the activity exists, so start-up finds no network at its first check.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View error = activity.findViewById(R.id.error_tv);
        assertEquals(View.INVISIBLE, error.getVisibility());

        // The error appears only after the looper clock has moved five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadView).getVisibility());
    }

    @Test
    public void noHostAnsweringShowsTheMessageForCode101() {
        String[] hosts = NativeConfig.hosts, ips = NativeConfig.ips;
        String prefix = AppConfig.apiPrefix;
        // Every host, IP and the resolving prefix point at local ports nothing in the test listens
        // on, so every attempt fails.
        NativeConfig.hosts = new String[]{"127.0.0.1:1", "127.0.0.1:2"};
        NativeConfig.ips = new String[]{"127.0.0.1:3"};
        AppConfig.apiPrefix = "http://127.0.0.1:4/resolve?name=";
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView message = activity.findViewById(R.id.message);
            String expected = NativeConfig.errorMessage(activity, 101);
            TestServer.waitFor("code 101", 30000, () -> expected.equals(message.getText().toString()));
            assertFalse(TestServer.started(activity, HomeActivity.class));

            // the network lost and back, start-up runs again from the dtinfo.dat download
            PrefStore prefs = new PrefStore(activity);
            // Emptying dtinfo lets the wait below tell that the download ran again.
            prefs.putString("dtinfo", "");
            // The current network info is kept so it can be restored after going offline.
            NetworkInfo online = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            network(activity, null);
            network(activity, online);
            TestServer.waitFor("dtinfo.dat again", 10000, () -> !prefs.getString("dtinfo").isEmpty());
            // The new run must end at the same code 101 message.
            TestServer.waitFor("code 101 again", 30000, () -> expected.equals(message.getText().toString()));
        } finally {
            NativeConfig.hosts = hosts;
            NativeConfig.ips = ips;
            AppConfig.apiPrefix = prefix;
        }
    }
}
