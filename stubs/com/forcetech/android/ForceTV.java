// Stand-in for the native p2p streaming engine (not available). A channel p2p://server/channel is
// fetched over http from that server (through AppConfig.local, so with the ktv.server setting from
// the server stand-in's /p2p/<channel>) and handed to the player by a relay on 127.0.0.1, which
// counts the bytes it moves.
package com.forcetech.android;

import android.os.SystemClock;

import app.playback.AppConfig;

import com.lanvelor.model.ForceTVChannelInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One engine per process: init starts the relay, buildPlayUrl opens a channel, stop closes it. The
 * player reads http://127.0.0.1:port/p2p/channel; each request is passed on to the channel's source
 * (with its Range) and the answer streamed back.
 */
public class ForceTV {

    private static ServerSocket relay;
    private static String openChannel;
    private static String source;
    /** Bytes moved for the open channel: {uptime ms, bytes}, oldest first. */
    private static final List<long[]> moved = new ArrayList<>();
    private static final List<Socket> connections = new ArrayList<>();

    public void init() {
        synchronized (ForceTV.class) {
            if (relay != null) {
                return;
            }
            try {
                relay = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = relay.accept();
                    Thread t = new Thread(() -> serve(socket), "ForceTV relay");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ForceTV");
        accept.setDaemon(true);
        accept.start();
    }

    /** Closes the open channel and the transfers under way. */
    public static void stop() {
        synchronized (ForceTV.class) {
            openChannel = null;
            source = null;
            moved.clear();
            for (Socket socket : connections) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
            connections.clear();
        }
    }

    /** Opens channel (from p2p://server/channel) and answers the http URL the player reads it from. */
    public String buildPlayUrl(String server, String channel) {
        init();
        synchronized (ForceTV.class) {
            openChannel = channel;
            moved.clear();
            source = AppConfig.local("http://" + server + "/p2p/" + channel);
            return "http://127.0.0.1:" + relay.getLocalPort() + "/p2p/" + channel;
        }
    }

    /**
     * The open channel's download rate over the last second in kbit/s, or null when channel is not
     * the one open.
     */
    public ForceTVChannelInfo getChannelInfo(String channel) {
        synchronized (ForceTV.class) {
            if (channel == null || !channel.equals(openChannel)) {
                return null;
            }
            long now = SystemClock.uptimeMillis();
            moved.removeIf(chunk -> chunk[0] <= now - 1000);
            long bytes = 0;
            for (long[] chunk : moved) {
                bytes += chunk[1];
            }
            ForceTVChannelInfo info = new ForceTVChannelInfo();
            info.setDownload_flowkbps(String.valueOf(bytes * 8 / 1000));
            return info;
        }
    }

    /** Answers one player request on the relay from the open channel's source. */
    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] request = readLine(in).split(" ");
            String range = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    range = line.substring(6).trim();
                }
            }
            String url;
            synchronized (ForceTV.class) {
                url = request.length > 1 && openChannel != null && request[1].equals("/p2p/" + openChannel) ? source : null;
                if (url != null) {
                    connections.add(s);
                }
            }
            OutputStream out = s.getOutputStream();
            if (url == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (range != null) {
                conn.setRequestProperty("Range", range);
            }
            int code = conn.getResponseCode();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + conn.getResponseMessage() + "\r\n");
            for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                if (conn.getHeaderField(name) != null) {
                    head.append(name).append(": ").append(conn.getHeaderField(name)).append("\r\n");
                }
            }
            out.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            if (code >= 400) {
                return;
            }
            try (InputStream body = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n = body.read(buffer); n > 0; n = body.read(buffer)) {
                    synchronized (ForceTV.class) {
                        if (!url.equals(source)) {
                            return;
                        }
                        moved.add(new long[]{SystemClock.uptimeMillis(), n});
                    }
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException ignored) {
            // the player or stop() closed the connection
        } finally {
            synchronized (ForceTV.class) {
                connections.remove(socket);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
