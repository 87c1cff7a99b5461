/*
 * Static focus-change handler that animates a cell's scale and elevation over 150 ms.
 */
package app.core.playback;

import android.view.View;

/**
 * Focus effect of a grid cell: the focused cell grows a little and comes to the front, and
 * shrinks back when it loses focus.
 */
public class FocusHelper {

    private static final float FOCUSED_SCALE = 1.1f;
    private static final long DURATION_MS = 150;

    public static void onFocusChange(View v, boolean hasFocus) {
        float scale = hasFocus ? FOCUSED_SCALE : 1.0f;
        // Stops a running grow or shrink so that a quick focus change starts from the current
        // scale, for example from 1.05 back towards 1.0.
        v.animate().cancel();
        // Raised above its neighbours so the grown cell is drawn over them.
        v.animate().scaleX(scale).scaleY(scale).translationZ(hasFocus ? 1f : 0f)
                .setDuration(DURATION_MS).start();
    }
}
