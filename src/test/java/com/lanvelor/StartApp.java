/*
 * Runs start-up end to end under Robolectric, using native graphics and a 960x540 landscape mdpi
 * screen. It starts the LiveService that the Application queued, then MainActivity, and waits
 * until MainActivity starts HomeActivity. It then builds HomeActivity from that intent, prints the
 * texts both screens show and saves the home screen as target/screenshot.png. The main looper's
 * clock moves only through idleFor, so start-up's timed steps happen where this method advances
 * it.
 */
package com.lanvelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvelor.activity.HomeActivity;
import com.lanvelor.activity.MainActivity;
import com.lanvelor.service.LiveService;

import app.playback.PrefStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (README): runs the Application, its LiveService and the launcher activity against
 * the server stand-in until start-up opens the home screen, prints the texts each screen shows and writes
 * target/screenshot.png. Not part of the test run (its name is not a test name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {

    @BeforeClass
    public static void startServer() {
        // Loads TestServer, so the server runs and ktv.server is set before any app class reads
        // it.
        TestServer.SERVER.address();
    }

    @Test
    public void start() throws Exception {
        // The service the Application started, as Android would run it.
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Creates the service from the Application's own intent, then delivers it with flags 0 and
        // start id 1.
        Robolectric.buildService(LiveService.class, service).create().startCommand(0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent[] home = new Intent[1];
        // Each poll drains a recorded start; the HomeActivity intent is kept in the array, since a
        // lambda cannot assign a local, and reused below.
        TestServer.waitFor("HomeActivity", 30000, () -> {
            Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                home[0] = intent;
            }
            return home[0] != null;
        });
        // One second on, the service looks up the public IP; the start-up screen reads it again at 3 s.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // box_ip is stored once the lookup answers, so it must be non-empty before the clock moves
        // on to 3 s.
        TestServer.waitFor("box_ip", 10000, () -> !new PrefStore(main).getString("box_ip").isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("== MainActivity (start-up) ==");
        printTexts(main.getWindow().getDecorView());

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home[0]).setup().get();
        // One real second passes, idling the looper all the while, so background loads can fill
        // the home screen before it is printed.
        long until = System.currentTimeMillis() + 1000;
        TestServer.waitFor("home screen", 5000, () -> System.currentTimeMillis() > until);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== HomeActivity (home screen) ==");
        printTexts(decor);

        // The bitmap takes the decor's laid-out size; createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    /**
     * Walks the tree depth-first, skipping hidden or gone views with all their children. Non-empty
     * TextView texts are printed with line breaks shown as |.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
