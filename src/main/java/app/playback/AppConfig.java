/*
 * Static settings read by the update check, the download and the QR sign-in. The static block runs
 * once, when the class is first used, and rewrites hosts, apiPrefix and imageUrl for a local
 * server. The two format strings keep their own text because they take the host from hosts. Other
 * URLs, such as an APK address, go through local() where they are used.
 */
package app.playback;

import android.Manifest;

/**
 * Fixed addresses and values of the app: storage permissions, the DNS-over-HTTPS prefix, the QR
 * image prefix, the user agent and the version-check hosts and URL formats. When the system
 * property "ktv.server" (host:port) is set, every address points at that server instead.
 */
public class AppConfig {

    /** Setting that points every address at a local server, e.g. "127.0.0.1:8080". */
    private static final String SERVER_PROPERTY = "ktv.server";

    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** DNS-over-HTTPS query, the host name is appended; answers {"Answer":[{"data":ip}]}. */
    public static String apiPrefix = "https://dns.example.com/resolve?type=A&name=";

    /** QR image of the sign-in page, the query ("pkg=...&t...") is appended. */
    public static String imageUrl = "https://qr.example.com/qrcode?";

    public static String userAgent = "Mozilla/5.0 (Linux; Android 9; TV Box Build/PPR1) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/74.0.3729.136 Safari/537.36";

    /** Version-check hosts, tried in order. */
    public static String[] hosts = {"update.example.com", "update.example.net"};

    /** AboutActivity: host, content, vername, channel, vercode, deviceid. */
    public static String urlFormat = "http://%s/ktv/api/appVersion?content=%s&vername=%s&channel=%s&vercode=%s&deviceid=%s";

    /** LiveService: host, content, deviceid, model, vercode, channel. */
    public static String APP_VERSION_URL = "http://%s/ktv/api/appVersion?content=%s&deviceid=%s&model=%s&vercode=%s&channel=%s";

    static {
        // Read only at class load: setting the property later changes what local() returns but not
        // the fields rewritten here.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.isEmpty()) {
            hosts = new String[]{server};
            apiPrefix = local(apiPrefix);
            imageUrl = local(imageUrl);
        }
    }

    /**
     * Returns url unchanged when "ktv.server" is unset, else the same path and query on
     * "http://" + the property's host:port.
     */
    public static String local(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        // A URL without a scheme ignores the property and is returned as is.
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        int end = start + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return "http://" + server + url.substring(end);
    }
}
