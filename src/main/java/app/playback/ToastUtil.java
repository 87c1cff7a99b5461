/*
 * Static helpers that show a short toast. AppInitializer.init must have run first, since the toast
 * is made on the context it stores.
 */
package app.playback;

import android.widget.Toast;

import app.playback.util.AppInitializer;

/**
 * Short toasts on the application context kept by AppInitializer.
 */
public class ToastUtil {

    public static void show(int resId) {
        Toast.makeText(AppInitializer.getInstance().getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(String message) {
        Toast.makeText(AppInitializer.getInstance().getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
