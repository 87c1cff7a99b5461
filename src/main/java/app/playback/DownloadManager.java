/*
 * Keeps one task per package name in a map guarded by this object's lock, and runs each download
 * on its own thread. The stored DownloadInfo is the task's identity: update() and forget() compare
 * it by reference. Replacing or forgetting a task therefore makes the running thread stop at its
 * next progress step and post nothing more. Subscribers only ever get copies, so they never see a
 * task mid-change. Data is written to a ".part" file and renamed at the end, because getTask
 * treats any file at the final path as a finished download.
 */
package app.playback;

import android.content.Context;

import app.playback.util.AppInitializer;

import com.lanvelor.model.AppInfo;
import com.lanvelor.model.DownloadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

/**
 * Downloads the update APK of a package to "<pkg>.apk" in the app's files dir, one download per
 * package, on a background thread. Each change is posted on EventBus as a copy of the task
 * (DownloadInfo): status 3 started, 2 progress (0..1), 1 finished (filePath set), 0 failed.
 */
public class DownloadManager {

    private static final DownloadManager instance = new DownloadManager();

    /**
     * Maps a package name to its latest task. Entries stay after a download finishes or fails,
     * until forget removes them.
     */
    private final Map<String, DownloadInfo> tasks = new HashMap<>();
    private OkHttpClient client;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * The package's download, or a finished one for an APK left on disk by an earlier run, or null.
     */
    public synchronized DownloadInfo getTask(String pkg) {
        DownloadInfo task = tasks.get(pkg);
        if (task == null) {
            File file = apkFile(pkg);
            if (file != null && file.isFile()) {
                // A task restored from disk has no version code or MD5, only the path, progress 1
                // and status 1.
                task = new DownloadInfo();
                task.setPkgName(pkg);
                task.setFilePath(file.getPath());
                task.setProgress(1f);
                task.setDownloadStatus(1);
                tasks.put(pkg, task);
            }
        }
        return task;
    }

    /**
     * Starts downloading the AppInfo's APK; does nothing while that package is already downloading.
     */
    public void startDownload(AppInfo appInfo) {
        final String pkg = appInfo.getPkgname();
        final DownloadInfo task;
        synchronized (this) {
            DownloadInfo old = tasks.get(pkg);
            // Statuses 2 and 3 mean a thread is running. A finished (1) or failed (0) task is
            // replaced by a fresh one.
            if (old != null && (old.getDownloadStatus() == 2 || old.getDownloadStatus() == 3)) {
                return;
            }
            File file = apkFile(pkg);
            // apkFile is null before AppInitializer.init has run, and then nothing is stored or
            // posted.
            if (file == null) {
                AppLog.getInstance().error("startDownload: no context for " + pkg);
                return;
            }
            task = new DownloadInfo();
            task.setPkgName(pkg);
            task.setVersioncode(appInfo.getVersioncode());
            task.setMd5(appInfo.getMd5());
            task.setFilePath(file.getPath());
            task.setProgress(0f);
            task.setDownloadStatus(3);
            tasks.put(pkg, task);
        }
        // Posted outside the lock so that subscribers run without blocking other callers.
        EventBus.getDefault().post(copy(task));
        // The URL is rewritten for a local server here, on the caller's thread, before the
        // download thread starts.
        final String url = AppConfig.local(appInfo.getUrl());
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(task, url);
            }
        }, "apk-download-" + pkg).start();
    }

    /** Drops the task if it is still the package's current one (FileUtil.removeTask). */
    synchronized void forget(DownloadInfo task) {
        // Reference check: a stale task must not remove a newer task of the same package.
        if (tasks.get(task.getPkgName()) == task) {
            tasks.remove(task.getPkgName());
        }
    }

    private void download(DownloadInfo task, String url) {
        File file = new File(task.getFilePath());
        File part = new File(file.getPath() + ".part");
        try {
            // A missing URL takes the same failure path as a network error and ends with status 0.
            if (url == null || url.isEmpty()) {
                throw new IOException("no APK url for " + task.getPkgName());
            }
            Request request = new Request.Builder().url(url).header("User-Agent", AppConfig.userAgent).build();
            try (Response response = client().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                // contentLength is -1 when the server sends no length. In that case no progress
                // events are posted; only the started and finished events appear.
                long total = body.contentLength();
                long done = 0;
                int lastPercent = -1;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0) {
                            // Progress is posted only when the whole percent changes, at most 101
                            // times. For example, total 200000 and done 8192 give percent 4 and
                            // progress 0.04096.
                            int percent = (int) (done * 100 / total);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                // A false return means the task was forgotten or replaced.
                                // Throwing ends the copy and deletes the part file.
                                if (!update(task, 2, done / (float) total)) {
                                    throw new IOException("download removed: " + task.getPkgName());
                                }
                            }
                        }
                    }
                }
            }
            // Removes an earlier APK before the part file takes its name, so a failed delete is
            // reported as its own error.
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot replace " + file);
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot rename " + part);
            }
            // Status 1 is reported only after the rename, so a finished event always names a
            // complete file.
            update(task, 1, 1f);
        } catch (IOException | IllegalArgumentException e) {
            AppLog.getInstance().error("download failed: " + e);
            part.delete();
            // The last progress is kept so that a failure shows how far the download got. If the
            // task was removed, update posts nothing.
            update(task, 0, task.getProgress());
        }
    }

    /**
     * Sets the task's state and posts a copy; false when the task was removed meanwhile.
     */
    private boolean update(DownloadInfo task, int status, float progress) {
        DownloadInfo event;
        synchronized (this) {
            if (tasks.get(task.getPkgName()) != task) {
                return false;
            }
            task.setProgress(progress);
            task.setDownloadStatus(status);
            event = copy(task);
        }
        EventBus.getDefault().post(event);
        return true;
    }

    private static DownloadInfo copy(DownloadInfo task) {
        DownloadInfo info = new DownloadInfo();
        info.setPkgName(task.getPkgName());
        info.setVersioncode(task.getVersioncode());
        info.setMd5(task.getMd5());
        info.setFilePath(task.getFilePath());
        info.setProgress(task.getProgress());
        info.setDownloadStatus(task.getDownloadStatus());
        return info;
    }

    /**
     * One OkHttpClient is created on first use and shared by all download threads.
     */
    private synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    private static File apkFile(String pkg) {
        Context context = AppInitializer.getInstance().getContext();
        if (context == null) {
            return null;
        }
        // Uses external app storage when it is available, else the internal files dir. A given
        // package always maps to one file name in that dir.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, pkg + ".apk");
    }
}
