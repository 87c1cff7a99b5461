// Stand-in for the native configuration library (not available): the sign-in hosts and spare IPs,
// the host in use and the error texts. Its real values and texts are hidden in native code.
package com.lanvelor.jni;

import android.content.Context;

/**
 * Host lists for sign-in. With the system property ktv.server (host:port) set, both lists hold only
 * that address.
 */
public class NativeConfig {

    public static String[] hosts = {"login-a.example", "login-b.example", "login-c.example"};

    public static String[] ips = {"203.0.113.21", "203.0.113.22"};

    /** The host VideoApi talks to; MainActivity sets it while trying hosts. */
    public static String currentHost = hosts[0];

    static {
        String server = System.getProperty("ktv.server");
        if (server != null && !server.isEmpty()) {
            hosts = new String[]{server};
            ips = new String[]{server};
            currentHost = server;
        }
    }

    /** The message shown for a sign-in error code. */
    public static String errorMessage(Context context, int code) {
        return "错误码：" + code;
    }
}
