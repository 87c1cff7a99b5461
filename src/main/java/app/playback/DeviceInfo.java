/*
 * Static device and app facts. initDevice stores the application context and caches the version
 * code and name. getChannel and getDeviceId read through that context, while the MAC is read
 * lazily from sysfs and kept for the life of the process. Both lazy getters are synchronized, so
 * the first read happens once. Before initDevice, getDeviceId falls back to the MAC and getChannel
 * answers "default" without caching it.
 */
package app.playback;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Facts about this box and this app: MAC address, version code and name (from PackageInfo),
 * device id, model and release channel. initDevice(Context) must run first (MyApplication.onCreate).
 */
public class DeviceInfo {

    private static final String DEFAULT_MAC = "00:00:00:00:00:00";

    private static Context context;
    private static String macAddress;
    private static String versionCode = "0";
    private static String versionName = "";
    private static String channel;

    public static void initDevice(Context ctx) {
        // The application context is kept so that this static field holds no Activity.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        try {
            // If the package lookup fails, versionCode stays "0", versionName stays "" and only a
            // log line is written.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(info.versionCode);
            versionName = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.getInstance().error("initDevice: " + e);
        }
    }

    /**
     * The wired address, else the wireless one, else all zeros; read once.
     */
    public static synchronized String getMacAddress() {
        // Cached after the first call, including the all-zeros fallback, so a network interface
        // that appears later is not seen.
        if (macAddress == null) {
            macAddress = readMac("eth0");
            if (macAddress == null) {
                macAddress = readMac("wlan0");
            }
            if (macAddress == null) {
                macAddress = DEFAULT_MAC;
            }
        }
        return macAddress;
    }

    private static String readMac(String iface) {
        // Each sysfs address file holds one line of colon-separated hex. A missing or unreadable
        // file means the interface is absent.
        File file = new File("/sys/class/net/" + iface + "/address");
        if (!file.canRead()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            // Upper-cased so that all callers see one spelling. An empty or all-zero address
            // counts as unknown, so the next interface is tried.
            line = line.trim().toUpperCase();
            return line.isEmpty() || line.equals(DEFAULT_MAC) ? null : line;
        } catch (IOException e) {
            return null;
        }
    }

    /** A decimal integer, e.g. "100". */
    public static String getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return versionName;
    }

    /** ANDROID_ID, or the MAC address without colons when there is none. */
    public static String getDeviceId() {
        String id = null;
        if (context != null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // TextUtils.isEmpty covers both a null and an empty ANDROID_ID. For example, MAC
        // "AA:BB:CC:DD:EE:FF" gives "AABBCCDDEEFF".
        if (TextUtils.isEmpty(id)) {
            id = getMacAddress().replace(":", "");
        }
        return id;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** The manifest meta-data "UMENG_CHANNEL", or "default". */
    public static synchronized String getChannel() {
        if (channel == null) {
            String value = null;
            if (context != null) {
                try {
                    ApplicationInfo info = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (info.metaData != null) {
                        Object v = info.metaData.get("UMENG_CHANNEL");
                        // A non-string meta-data value, such as a number, is turned into text by
                        // String.valueOf.
                        value = v == null ? null : String.valueOf(v);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    AppLog.getInstance().error("getChannel: " + e);
                }
            }
            // Returning here leaves channel null, so a call made after initDevice still reads the
            // manifest.
            if (context == null) {
                return "default";
            }
            channel = TextUtils.isEmpty(value) ? "default" : value;
        }
        return channel;
    }
}
