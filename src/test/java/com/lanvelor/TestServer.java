/*
 * Holds the helpers shared by the Robolectric tests. Loading the class starts one KtvServer and
 * sets its address as the ktv.server property, so each test class touches SERVER before the app
 * reads that setting. started drains an activity's recorded activity starts, and
 * versionCheckAnswering runs a small HTTP server with one fixed answer. waitFor polls a condition
 * while running the main looper.
 */
package com.lanvelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.common.util.CryptUtil;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Shadows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.KtvServer;

/**
 * Starts the server stand-in once and points the app at it (system property ktv.server) before any
 * app class reads the setting; waits for the app's background work while idling the main looper.
 */
public final class TestServer {

    /**
     * Created once per JVM, when the class first loads.
     */
    public static final KtvServer SERVER = KtvServer.start(0);

    static {
        System.setProperty("ktv.server", SERVER.address());
    }

    private TestServer() {
    }

    /** Whether the activity has started an activity of the given class (other intents are dropped). */
    public static boolean started(Activity activity, Class<?> target) {
        Intent intent;
        // Each call consumes the recorded starts, so a later call sees only starts made after it.
        while ((intent = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a server on 127.0.0.1 that answers every request as the version check does, with the
     * given content encrypted; returns its "host:port".
     */
    public static String versionCheckAnswering(String content) {
        try {
            // Port 0 binds any free port, and a backlog of 0 takes the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The encrypted body is built once and sent unchanged for every request and path.
            byte[] body = ("{\"code\":0,\"content\":\"" + new CryptUtil().ifc_encrypt(content) + "\"}").getBytes(StandardCharsets.UTF_8);
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            // The server is never stopped; it runs until the JVM exits.
            server.start();
            return "127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Idles the main looper until the condition holds, or fails after the given time. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling first runs what background threads posted to the main thread. The condition
            // is still checked once after the deadline before failing, and polls are 20 ms of real
            // time apart.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
