// Stand-in for the analytics service's client (not available): it only logs the calls the app makes.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Records page and sign-in events in the log instead of sending them to an analytics service.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onProfileSignIn(String userId) {
        Log.d(TAG, "onProfileSignIn " + userId);
    }
}
