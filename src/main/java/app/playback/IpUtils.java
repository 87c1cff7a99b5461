/*
 * Scans network interfaces in the order the system lists them and returns the first usable IPv4
 * address as dotted text.
 */
package app.playback;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The box's address on the local network.
 */
public class IpUtils {

    /** The first IPv4 address of an interface that is up and not loopback, or "0.0.0.0". */
    public static String getLocalIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces; the loop then
            // falls through to the default.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses are skipped, so an interface that has only IPv6 yields
                    // nothing and the scan moves on.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A SocketException ends the scan early, and the default is returned.
            AppLog.getInstance().error("getLocalIp: " + e);
        }
        return "0.0.0.0";
    }
}
