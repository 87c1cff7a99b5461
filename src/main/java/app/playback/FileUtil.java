/*
 * Static helpers for downloads. removeTask deletes a download's file and detaches the task so that
 * its thread stops posting. getMd5 hashes a file in 8 KB chunks into a 32-character hex string.
 */
package app.playback;

import com.lanvelor.model.DownloadInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers of the update download: dropping a download and the MD5 of a file.
 */
public class FileUtil {

    /**
     * Deletes the task's file and makes DownloadManager forget the task. A null task does nothing.
     */
    public static void removeTask(DownloadInfo task) {
        if (task == null) {
            return;
        }
        if (task.getFilePath() != null) {
            File file = new File(task.getFilePath());
            // A failed delete is only logged; the task is still forgotten.
            if (file.exists() && !file.delete()) {
                AppLog.getInstance().error("removeTask: cannot delete " + file);
            }
        }
        // After this, the download thread's next update fails and the thread stops without posting
        // another event.
        DownloadManager.getInstance().forget(task);
    }

    /** Lower-case hex MD5 of the file, or null when it is missing or unreadable. */
    public static String getMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff stops negative bytes from being sign-extended. Each of the 16
                // digest bytes becomes two hex digits, 32 in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            AppLog.getInstance().error("getMd5: " + e);
            return null;
        }
    }
}
