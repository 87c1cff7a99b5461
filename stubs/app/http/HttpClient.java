// Stand-in for the client singleton of the OkGo-like HTTP client the app was built with (not served),
// on OkHttp.
package app.http;

import android.app.Application;

import app.http.model.HttpHeaders;
import app.http.request.impl.HttpRequest;

import okhttp3.OkHttpClient;

/**
 * Holds what every request shares: the OkHttpClient, the default retry count and the common
 * headers. get/createRequest make requests that use them.
 */
public class HttpClient {

    private static final HttpClient INSTANCE = new HttpClient();

    private Application context;
    private OkHttpClient okHttpClient;
    private int retryCount = 3;
    private final HttpHeaders commonHeaders = new HttpHeaders();

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public static HttpRequest<String> get(String url) {
        return new HttpRequest<>("GET", url);
    }

    /** A form POST request, the kind every catalogue call makes. */
    public static HttpRequest<String> createRequest(String url) {
        return new HttpRequest<>("POST", url);
    }

    public HttpClient init(Application app) {
        this.context = app;
        return this;
    }

    public HttpClient setOkHttpClient(OkHttpClient client) {
        this.okHttpClient = client;
        return this;
    }

    /** The client set by setOkHttpClient, or a default one when none was set. */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    /** Extra attempts a new request makes after an IOException. */
    public HttpClient setRetryCount(int retryCount) {
        this.retryCount = Math.max(0, retryCount);
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /** Headers sent with every request; a request's own header of the same name wins. */
    public HttpClient addCommonHeaders(HttpHeaders headers) {
        commonHeaders.putAll(headers);
        return this;
    }

    public HttpHeaders getCommonHeaders() {
        return commonHeaders;
    }
}
