// Stand-in for the request class of the OkGo-like HTTP client the app was built with (not served),
// on OkHttp.
package app.http.request.impl;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.http.HttpClient;
import app.http.cache.CacheMode;
import app.http.callback.ResponseCallback;
import app.http.model.FormParams;
import app.http.model.HttpHeaders;
import app.http.model.Response;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * A GET or form POST request. execute() runs it on the calling thread; execute(callback) enqueues it
 * on OkHttp and calls the callback on the main thread. An IOException is retried up to retryCount
 * more times. T is the body type the callback receives; this client delivers String bodies.
 */
public class HttpRequest<T> {

    /** Bodies of successful requests by cache key, for the cache modes other than NO_CACHE. */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private final String method;
    private final String url;
    private Object tag;
    private int retryCount;
    private final HttpHeaders headers = new HttpHeaders();
    private FormParams formParams = new FormParams();
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private String cacheKey;

    public HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
        this.cacheKey = url;
        this.retryCount = HttpClient.getInstance().getRetryCount();
    }

    public HttpRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public HttpRequest<T> retryCount(int retryCount) {
        this.retryCount = Math.max(0, retryCount);
        return this;
    }

    public HttpRequest<T> addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** The form body of a POST request. */
    public HttpRequest<T> setFormParams(FormParams formParams) {
        this.formParams = formParams;
        return this;
    }

    public HttpRequest<T> setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public HttpRequest<T> setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return this;
    }

    private Request buildRequest() {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        for (Map.Entry<String, String> header : HttpClient.getInstance().getCommonHeaders().toMap().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : headers.toMap().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if ("POST".equals(method)) {
            builder.post(formParams.toFormBody());
        } else {
            builder.get();
        }
        return builder.build();
    }

    /** Runs the request on this thread; the caller closes the returned response. */
    public okhttp3.Response execute() throws IOException {
        OkHttpClient client = HttpClient.getInstance().getOkHttpClient();
        Request request = buildRequest();
        for (int attempt = 0; ; attempt++) {
            try {
                return client.newCall(request).execute();
            } catch (IOException e) {
                if (attempt >= retryCount) {
                    throw e;
                }
            }
        }
    }

    /** Enqueues the request; with FIRST_CACHE_THEN_REQUEST a cached body is delivered first. */
    public void execute(ResponseCallback callback) {
        Handler delivery = new Handler(Looper.getMainLooper());
        if (cacheMode == CacheMode.FIRST_CACHE_THEN_REQUEST) {
            String cached = CACHE.get(cacheKey);
            if (cached != null) {
                Response<String> cachedResponse = new Response<>();
                cachedResponse.setBody(cached);
                delivery.post(() -> callback.onCacheSuccess(cachedResponse));
            }
        }
        enqueue(HttpClient.getInstance().getOkHttpClient(), buildRequest(), 0, callback, delivery);
    }

    private void enqueue(OkHttpClient client, Request request, int attempt, ResponseCallback callback, Handler delivery) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (attempt < retryCount) {
                    enqueue(client, request, attempt + 1, callback, delivery);
                } else {
                    deliverError(callback, delivery, e, null);
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                String body;
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody == null ? "" : responseBody.string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (!response.isSuccessful()) {
                    deliverError(callback, delivery,
                            new IOException("HTTP " + response.code() + " " + request.url()), body);
                    return;
                }
                // Cached bodies live only in this stub's static in-memory map and are gone when
                // the process ends, unlike the real client, which keeps its cache in a database.
                if (cacheMode != CacheMode.NO_CACHE && cacheKey != null) {
                    CACHE.put(cacheKey, body);
                }
                Response<String> result = new Response<>();
                result.setBody(body);
                delivery.post(() -> callback.onSuccess(result));
            }
        });
    }

    private static void deliverError(ResponseCallback callback, Handler delivery, Throwable e, String body) {
        Response<String> result = new Response<>();
        result.setException(e);
        result.setBody(body);
        delivery.post(() -> callback.onError(result));
    }
}
