/*
 * Checks that MyApplication's keepalive posts one StateEvent when failed checks reach two in a
 * row, and posts none for a third. It also checks that a successful check starts that count over.
 * The test runs the scheduled task by hand against a dead port or the test server, and restores
 * the host and its own subscription afterwards.
 */
package com.lanvelor.application;

import static org.junit.Assert.assertEquals;

import com.lanvelor.TestServer;
import com.lanvelor.jni.NativeConfig;
import com.lanvelor.model.StateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * MyApplication's hourly keepalive. The task MyApplication.onCreate scheduled (its timerTask
 * field) is run directly on the test thread instead of waiting an hour for the Timer; VideoApi's
 * answer is driven by whether NativeConfig.currentHost answers (a dead local port gives 101).
 */
@RunWith(RobolectricTestRunner.class)
public class KeepaliveTest {

    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        // Reading TestServer.SERVER initialises that class before any test runs; the returned
        // address is not used.
        TestServer.SERVER.address();
    }

    @Subscribe
    public void onStateEvent(StateEvent event) {
        // For example, state -1 with code 101 is stored as "-1/101".
        events.add(event.getState() + "/" + event.getCode());
    }

    private void keepalive(String host) throws Exception {
        NativeConfig.currentHost = host;
        // getDeclaredField throws NoSuchFieldException, failing the test, if MyApplication has no
        // field named timerTask.
        Field task = MyApplication.class.getDeclaredField("timerTask");
        task.setAccessible(true);
        ((TimerTask) task.get(MyApplication.getInstance())).run();
    }

    @Test
    public void stateEventIsPostedWhenTheErrorCountReachesTwo() throws Exception {
        // Saved so the finally block can put back the host that later tests use.
        String host = NativeConfig.currentHost;
        String dead = "127.0.0.1:1";
        EventBus.getDefault().register(this);
        try {
            keepalive(dead);
            // One failure alone must not post anything.
            assertEquals(0, events.size());
            keepalive(dead);
            assertEquals(List.of("-1/101"), events);
            keepalive(dead);
            // A third failure in a row adds nothing, so the event marks the count reaching two,
            // not every failure after that.
            assertEquals(1, events.size());

            // An answer resets the count, so two more errors are needed for the next event.
            keepalive(TestServer.SERVER.address());
            keepalive(dead);
            assertEquals(1, events.size());
            keepalive(dead);
            assertEquals(List.of("-1/101", "-1/101"), events);
        } finally {
            // Unregistering in finally stops this instance from collecting events in later tests
            // even when an assertion fails.
            EventBus.getDefault().unregister(this);
            NativeConfig.currentHost = host;
        }
    }
}
