// Stand-in for the string callback of the OkGo-like HTTP client the app was built with (not served).
package app.http.callback;

import java.util.logging.Level;
import java.util.logging.Logger;

import app.http.model.Response;

/**
 * Receives the body of an asynchronous request as a String. Every method runs on the main thread.
 */
public abstract class ResponseCallback {

    private static final Logger LOG = Logger.getLogger("HttpClient");

    /** The network answered with a 2xx code; response.body() is the body text. */
    public abstract void onSuccess(Response<String> response);

    /** A body stored by an earlier request with the same cache key (CacheMode.FIRST_CACHE_THEN_REQUEST). */
    public void onCacheSuccess(Response<String> response) {
        LOG.log(Level.FINE, "cached body delivered, " + (response.body() == null ? 0 : response.body().length()) + " chars");
    }

    /** The request failed after its retries, or the server answered with a non-2xx code. */
    public void onError(Response<String> response) {
        LOG.log(Level.WARNING, "request failed", response.getException());
    }
}
