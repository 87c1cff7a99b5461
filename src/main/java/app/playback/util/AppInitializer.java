/*
 * Eager singleton holding the application context. getContext returns null until init has run, and
 * a later init replaces the stored context.
 */
package app.playback.util;

import android.app.Application;
import android.content.Context;

/**
 * First start-up step of MyApplication: keeps the application context for helpers that have no
 * context of their own (ToastUtil, DownloadManager).
 */
public class AppInitializer {

    private static final AppInitializer instance = new AppInitializer();

    private Context context;

    private AppInitializer() {
    }

    public static AppInitializer getInstance() {
        return instance;
    }

    public void init(Application application) {
        // The application context lives as long as the process, so keeping it in a static holds no
        // Activity.
        context = application.getApplicationContext() != null ? application.getApplicationContext() : application;
    }

    public Context getContext() {
        return context;
    }
}
