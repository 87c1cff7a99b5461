/*
 * Fetches data from a remote API with encrypted form parameters and a cache-first policy, retrying
 * a failed call against the next of three base URLs. fetchData builds the request and registers
 * one ResponseCallback. Cached and network bodies both end in onCacheSuccess, which decodes off
 * the main thread and posts results to the caller's ApiCallback through mainHandler. The static
 * index carries the next URL into a retry, and firstSuccess records cache keys whose body already
 * decoded, so a later network body for the same key is dropped.
 */
package app.playback;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvelor.model.HttpData;
import com.common.util.CryptUtil;
import com.google.gson.Gson;

import app.api.ApiCallback;
import app.http.HttpClient;
import app.http.cache.CacheMode;
import app.http.callback.ResponseCallback;
import app.http.model.FormParams;
import app.http.model.Response;
import app.http.request.impl.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ApiClient {
    /**
     * Tried in order: position 0 first, then 1 and 2 only through the retry path in onError.
     */
    private static String[] urls = new String[]{"https://api-one.example/", "https://api-two.example/", "http://203.0.113.10:7080/ktvcms/"};
    /**
     * Hands the next base URL from a failed call to its retry; every other call starts from the
     * first one.
     */
    private static int index;

    /**
     * Per cache key, true once a response with code 0 and non-empty data was decoded; nothing in
     * this class removes entries, so the mark lasts for the process.
     */
    private static ConcurrentHashMap<String, Boolean> firstSuccess = new ConcurrentHashMap<>();
    private static Gson gson = new Gson();
    /**
     * Bound to the main looper, so every ApiCallback method runs on the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static <T> void fetchData(String apiPath, HashMap<String, String> params, ApiCallback<T> callback) {
        // Read and then reset at once, so a plain call after a retry still starts at the first
        // URL; only the retry that set index just before recursing sees a higher value.
        final int current = index;
        index = 0;
        String path = AppConfig.local(urls[current]) + apiPath;

        FormParams formParams = new FormParams();
        // Stays empty when params is null, so the cache key is then the bare path and no content
        // field is sent.
        String key = "";
        if (params != null) {
            // 获取一个query string
            String query = ParamUtil.getInstance().buildQuery(params);
            try {
                // The query is encrypted first and the ciphertext is then URL-encoded as UTF-8; an
                // encoding failure leaves fetchData as an unchecked exception.
                query = URLEncoder.encode(new CryptUtil().ifc_encrypt(query), "UTF-8");
                // 传入一个字段content，内部存放加密后的密文
                formParams.add("content", query);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            // Built from the form's string, so different parameters on one path get different
            // cache keys.
            key = formParams.toString();
        }

        // 生成一个cacheKey，用于缓存
        final String cacheKey = path + key;
        HttpRequest<String> stringHttpRequest = HttpClient.createRequest(path);
        stringHttpRequest.setFormParams(formParams);
        stringHttpRequest.addHeader("pkg", "com.example.app");
        stringHttpRequest.addHeader("mac", DeviceInfo.getMacAddress());
        stringHttpRequest.addHeader("model", Build.MODEL);
        stringHttpRequest.addHeader("ver", "20260305");
        // A cached body, when present, arrives first through onCacheSuccess, followed by the
        // network result.
        stringHttpRequest.setCacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST);
        stringHttpRequest.setCacheKey(cacheKey);
        stringHttpRequest.execute(new ResponseCallback(){
            @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    // Trace: urls[0] fails, index becomes 1, and the recursive call uses urls[1]
                    // and resets index to 0; a failure there sets 2; a failure at urls[2] has
                    // current equal to length minus one and reports the exception message.
                    if (current < urls.length - 1) {
                        index = current + 1;

                        fetchData(apiPath, params, callback);
                    } else {
                        callback.onError(response.getException().getMessage());
                    }
                }

                @Override
                public void onSuccess(Response<String> response) {
                    AppLog.getInstance().error("onSuccess");

                    // A cached body for this key already produced a success, so the network body
                    // is ignored instead of notifying the caller twice.
                    if (firstSuccess.containsKey(cacheKey) && firstSuccess.get(cacheKey)) {
                        return;
                    }
                    // Network bodies take the same decode path as cached ones, including the super
                    // call.
                    onCacheSuccess(response);
                }

                @Override
                public void onCacheSuccess(Response<String> response) {
                    super.onCacheSuccess(response);
                    AppLog.getInstance().error("onCacheSuccess");

                    // Each response is decoded on its own new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 根据网络响应内容确定是否请求成功
                                HttpData httpData = gson.fromJson(response.body(), HttpData.class);
                                if (httpData != null && httpData.getCode() == 0) {
                                    // A success code with empty data ends here with no callback at
                                    // all and leaves firstSuccess unmarked.
                                    if (TextUtils.isEmpty((String) httpData.getData())) {
                                        return;
                                    }
                                    // 标记这个响应是成功的
                                    firstSuccess.put(cacheKey, true);
                                    // 对响应的data内容进行解密
                                    String decrypt = new CryptUtil().ifc_decrypt((String) httpData.getData());
                                    saveToCache(decrypt);
                                    // 解析出我们真正想要的JavaBean
                                    T data = gson.fromJson(decrypt, callback.getType());
                                    // Posted so onSuccess runs on the main thread even though
                                    // decoding ran on the worker.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess(data);
                                        }
                                    });
                                } else {
                                    // A null parse or any non-zero code reports straight to the
                                    // caller without trying another URL.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onError("请求失败");
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // Any parse or decrypt failure takes the onError path, including
                                // the switch to the next URL, on the main thread as the others.
                                Response<String> failure = new Response<>();
                                failure.setException(new Exception("数据异常"));
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onError(failure);
                                    }
                                });
                            }

                        }
                    }).start();

                }
            });
    }

    private static void saveToCache(String decrypt) {

    }

}
