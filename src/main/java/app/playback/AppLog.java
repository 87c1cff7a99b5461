/*
 * Writes log lines under one tag at four Android levels, each prefixed with the calling thread and
 * source position. Every level stays silent unless the static debugEnabled flag is true, and it
 * starts false.
 */
package app.playback;

import android.util.Log;

public class AppLog {

    private String TAG = "GLOBAL_TV";
    private static boolean debugEnabled;

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static AppLog instance = new AppLog();

    private AppLog() {

    }

    private String withCaller(String message) {
        String caller = getCallerInfo();
        // Without a usable frame the message is logged unprefixed.
        if (caller != null) {
            return caller + " - " + message;
        } else {
            return message;
        }
    }

    private String getCallerInfo() {

        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();

        if (stacks == null) {
            return null;
        }

        // Skips native frames, Thread frames such as getStackTrace itself, and all AppLog frames,
        // so the first remaining frame is the code that called debug, error, info or verbose; a
        // result looks like "[main(1): Foo.java:42]".
        for (StackTraceElement stackTraceElement : stacks) {
            if (!stackTraceElement.isNativeMethod() && !stackTraceElement.getClassName().equals(Thread.class.getName())
                    && !stackTraceElement.getClassName().equals(AppLog.class.getName())) {
                return "[" + Thread.currentThread().getName() + "(" + Thread.currentThread().getId()
                        + "): " + stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + "]";
            }
        }

        return null;
    }

    public static AppLog getInstance() {
        return instance;
    }

    public void debug(String message) {
        if (debugEnabled) {
            message = withCaller(message);
            Log.d(TAG, message);
        }
    }

    public void error(String message) {
        if (debugEnabled) {
            message = withCaller(message);
            Log.e(TAG, message);
        }
    }

    public void info(String message) {
        if (debugEnabled) {
            message = withCaller(message);
            Log.i(TAG, message);
        }
    }

    public void verbose(String message) {
        if (debugEnabled) {
            message = withCaller(message);
            Log.v(TAG, message);
        }
    }
}
