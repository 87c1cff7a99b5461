/*
 * Checks ApiClient's fallback over its base URLs with real requests to the shared TestServer. A
 * helper starts one fetch and waits for its single callback. Between fetches, the test swaps
 * ApiClient's private static url list and index by reflection, then restores them and the
 * ktv.server property afterwards.
 */
package app.playback;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.lanvelor.TestServer;
import com.lanvelor.model.AreaBean;

import app.api.ApiCallback;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** ApiClient's move to the next base URL when one fails, and onError (on the main thread) after the last. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Touching TestServer.SERVER initialises the shared server before any test sends a request.
     */
    @BeforeClass
    public static void startServer() {
        TestServer.SERVER.address();
    }

    /** Fetches the singer areas; the first area's name, or "error: " and the message (marked when off the main thread). */
    private static String fetchAreas() {
        List<String> result = new ArrayList<>();
        ApiClient.fetchData("ktv/api/getSingerAreas", new HashMap<>(), new ApiCallback<List<AreaBean>>() {
            @Override
            public void onSuccess(List<AreaBean> data) {
                result.add(data.get(0).getName());
            }

            @Override
            public void onError(String message) {
                // The prefix makes an error delivered off the main thread fail the equality checks
                // below.
                result.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off the main thread: ") + "error: " + message);
            }
        });
        // Waits up to ten seconds; only the first callback's value is returned.
        TestServer.waitFor("an answer", 10000, () -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void aFailedBaseUrlMovesOnToTheNextAndTheLastFailureGivesOnError() throws Exception {
        // The base URLs are private and the ktv.server setting points them all at the stand-in:
        // for this test the setting is lifted and some point at ports nothing listens on.
        Field urls = ApiClient.class.getDeclaredField("urls");
        Field index = ApiClient.class.getDeclaredField("index");
        urls.setAccessible(true);
        index.setAccessible(true);
        Object written = urls.get(null);
        int was = index.getInt(null);
        String server = System.clearProperty("ktv.server");
        String live = "http://" + server + "/";
        try {
            // Nothing listens on port 1, so success here shows the fetch moved on to the second
            // entry.
            urls.set(null, new String[]{"http://127.0.0.1:1/", live, "http://127.0.0.1:3/"});
            index.setInt(null, 0);
            assertEquals("内地", fetchAreas());

            // A later call starts from the first base URL again.
            urls.set(null, new String[]{live, "http://127.0.0.1:2/", "http://127.0.0.1:3/"});
            // Passing means the fetch began at index 0 again, since both later entries fail.
            assertEquals("内地", fetchAreas());

            // Past the last one (here an answer that is no catalogue reply), onError runs.
            urls.set(null, new String[]{"http://127.0.0.1:1/", "http://127.0.0.1:2/", live + "?"});
            // The appended ? changes the request, so the server's answer is not a catalogue reply;
            // once every entry has failed, the message comes from onError.
            assertEquals("error: 数据异常", fetchAreas());
        } finally {
            // Restoring in finally keeps the other tests pointed at the original list even when an
            // assertion fails.
            System.setProperty("ktv.server", server);
            urls.set(null, written);
            index.setInt(null, was);
        }
    }
}
