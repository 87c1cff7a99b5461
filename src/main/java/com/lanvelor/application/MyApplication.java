/*
 * Application class that sets up shared services once per process and exposes them through a
 * static instance. onCreate records the instance, initialises device info, the database and the
 * HTTP client, starts the background service, and fills the headers used for media requests. It
 * then starts an hourly keepalive task that posts a StateEvent on the EventBus when its failure
 * count reaches two. Players obtain ExoPlayer data source factories that carry those headers.
 */
package com.lanvelor.application;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.playback.AppConfig;
import app.playback.util.AppInitializer;
import app.playback.AppLog;
import app.playback.DbManager;
import app.playback.DeviceInfo;

import app.http.HttpClient;
import app.http.cookie.MemoryCookieJar;
import app.http.interceptor.LoggingInterceptor;
import app.http.model.HttpHeaders;

import com.lanvelor.jni.VideoApi;
import com.lanvelor.model.StateEvent;
import com.lanvelor.model.UserInfo;
import com.lanvelor.model.UserResp;
import com.lanvelor.service.LiveService;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

public class MyApplication extends MultiDexApplication {

    private static MyApplication instance;

    private final AppLog logger = AppLog.getInstance();

    private VideoApi videoApi;

    private Map<String, String> requestHeaders = new HashMap<String, String>();

    private Timer timer;
    private TimerTask timerTask;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any other setup so getInstance returns this object from here on; before
        // onCreate runs it is null.
        instance = this;
        videoApi = new VideoApi();

        AppInitializer.getInstance().init(this);
        DeviceInfo.initDevice(this);
        DbManager.getInstance().init(this);

        initNetwork();
        startLiveService();

        requestHeaders.put("pkg", "com.miku.klok");
        requestHeaders.put("mac", DeviceInfo.getMacAddress());
        requestHeaders.put("vcode", "20260305");

        startTimer();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installing multidex right after the base context is attached lets classes from secondary
        // dex files load before onCreate.
        MultiDex.install(this);
    }

    private void initNetwork() {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.put("User-Agent", AppConfig.userAgent);
        httpHeaders.put("pkg", "com.miku.klok");
        httpHeaders.put("mac", DeviceInfo.getMacAddress());
        httpHeaders.put("model", Build.MODEL);
        httpHeaders.put("ver", "20260305");

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        LoggingInterceptor loggingInterceptor = new LoggingInterceptor("OkGo");
        loggingInterceptor.setPrintLevel(LoggingInterceptor.PrintLevel.NONE);
        loggingInterceptor.setLogLevel(Level.INFO);
        builder.addInterceptor(loggingInterceptor);

        builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(60000L, TimeUnit.MILLISECONDS);

        MemoryCookieJar cookieJar = new MemoryCookieJar();
        builder.cookieJar(cookieJar);

        builder.proxy(Proxy.NO_PROXY);

        HttpClient client = HttpClient.getInstance();
        client.init(this);
        client.setOkHttpClient(builder.build());
        client.setRetryCount(0);
        client.addCommonHeaders(httpHeaders);
    }

    private void startLiveService() {
        Intent liveService = new Intent(this, LiveService.class);
        // From Android O a service started from the background must go through
        // startForegroundService, and the service then has to call startForeground promptly or the
        // system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(instance, liveService);
        }else {
            startService(liveService);
        }
    }

    public void onUserInfo(UserInfo info) {
    }

    private int errorCount = 0;

    /**
     * One hour is 60 × 60 × 1000 = 3 600 000 ms. It serves as both the first delay and the period,
     * so the first keepalive runs an hour after start.
     */
    private long intervalMs = 60 * 60 * 1000;

    private boolean isReportableError(int code){
        // Only these four codes count as reportable; 203, and any code above 205, return false.
        if(code==201 || code==202 || code==204 || code==205){
            return true;
        } else {
            return false;
        }
    }

    public void startTimer() {
        // The Timer is made once, but every call schedules another new TimerTask on it.
        if(timer == null) {
            timer = new Timer();
            logger.info("new Timer()......");
        }
        logger.info("new TimerTask()......");
        timerTask = new TimerTask() {
            @Override
            public void run() {
                UserResp userResp = null;
                logger.info("TimerTask run......");
                userResp = getVideoApi().keepaliveWithRelogin();
                // ret_code = 0, normal keepalive response
                if(userResp.getRet_code() == 0) {
                    // Success clears the streak and returns before logging or posting.
                    errorCount = 0;
                    return;
                }else if(userResp.getRet_code() < 201){
                    errorCount++;
                }else if (isReportableError(userResp.getRet_code())){
                    errorCount = 2;
                }
                logger.info("TimerTask stateErrorCount......"+errorCount);
                // Only a count of exactly 2 posts. Two runs returning 100 post StateEvent(-1, 100)
                // on the second run; a third such run makes the count 3 and posts nothing. A
                // reportable code posts at once.
                if(errorCount == 2) {  // error count = 2, post the error state
                    EventBus.getDefault().post(new StateEvent(-1, userResp.getRet_code()));
                }
            }
        };

        timer.schedule(timerTask, intervalMs, intervalMs);
    }


    public static synchronized MyApplication getInstance() {
        return instance;
    }

    public synchronized VideoApi getVideoApi() {
        return videoApi;
    }

    public DataSource.Factory createDataSourceFactory() {
        return new DefaultDataSourceFactory(this,  createHttpDataSourceFactory());
    }

    public HttpDataSource.Factory createHttpDataSourceFactory() {
        // requestHeaders is filled in onCreate, so factories made afterwards send the pkg, mac and
        // vcode headers with each media request.
        return new DefaultHttpDataSource.Factory().setDefaultRequestProperties(requestHeaders);
    }

}
