package com.lanvelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvelor.activity.HomeActivity;
import com.lanvelor.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): runs the Application and the launcher activity against the server
 * stand-in until start-up opens the home screen, prints the texts each screen shows and writes
 * target/screenshot.png. Not part of the test run (its name is not a test name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {

    @BeforeClass
    public static void startServer() {
        TestServer.SERVER.address();
    }

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== MainActivity (start-up) ==");
        printTexts(main.getWindow().getDecorView());

        Intent[] home = new Intent[1];
        TestServer.waitFor("HomeActivity", 30000, () -> {
            Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                home[0] = intent;
            }
            return home[0] != null;
        });
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home[0]).setup().get();
        long until = System.currentTimeMillis() + 1000;
        TestServer.waitFor("home screen", 5000, () -> System.currentTimeMillis() > until);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== HomeActivity (home screen) ==");
        printTexts(decor);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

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
