package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** ApiClient's move to the next base URL when one fails, and onError after the last. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @BeforeClass
    public static void startServer() {
        TestServer.SERVER.address();
    }

    /** Fetches the singer areas; the first area's name, or "error: " and the message. */
    private static String fetchAreas() {
        List<String> result = new ArrayList<>();
        ApiClient.fetchData("ktv/api/getSingerAreas", new HashMap<>(), new ApiCallback<List<AreaBean>>() {
            @Override
            public void onSuccess(List<AreaBean> data) {
                result.add(data.get(0).getName());
            }

            @Override
            public void onError(String message) {
                result.add("error: " + message);
            }
        });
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
            urls.set(null, new String[]{"http://127.0.0.1:1/", live, "http://127.0.0.1:3/"});
            index.setInt(null, 0);
            assertEquals("内地", fetchAreas());
            assertEquals(1, index.getInt(null));

            // Later calls start from the second base URL; past the last one, onError runs.
            urls.set(null, new String[]{live, "http://127.0.0.1:2/", "http://127.0.0.1:3/"});
            assertTrue(fetchAreas().startsWith("error: "));
            assertEquals(2, index.getInt(null));
        } finally {
            System.setProperty("ktv.server", server);
            urls.set(null, written);
            index.setInt(null, was);
        }
    }
}
