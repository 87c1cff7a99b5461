// Stand-in for the native sign-in client (not available). It signs in against NativeConfig.currentHost:
// a host that answers HTTP counts as a working sign-in server.
package com.lanvelor.jni;

import android.text.TextUtils;

import app.playback.DeviceInfo;

import com.lanvelor.model.UserInfo;
import com.lanvelor.model.UserResp;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * init, login, keepalive and logout of the box. Codes: 0 success, 101 the host does not answer.
 * Calls block, so callers run them off the main thread.
 */
public class VideoApi {

    /** The current host gave no HTTP answer. */
    public static final int ERROR_HOST = 101;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .build();

    /** Result of the last init; login needs it to be 0. */
    private int initResult = ERROR_HOST;
    private UserInfo user;

    /**
     * Connects to NativeConfig.currentHost. hostJson lists every host and IP
     * ({"s_dm":[...],"s_ip":[...]}); the caller picks the one in currentHost.
     */
    public synchronized int init(String hostJson, String code, boolean debug) {
        initResult = hostAnswers() ? 0 : ERROR_HOST;
        return initResult;
    }

    /** Signs the box in on the host init reached and posts the UserInfo on the EventBus. */
    public synchronized UserResp login() {
        UserResp resp = new UserResp();
        if (initResult != 0) {
            resp.setRet_code(initResult);
            return resp;
        }
        user = new UserInfo();
        user.setUsername(DeviceInfo.getMacAddress());
        resp.setRet_code(0);
        EventBus.getDefault().post(user);
        return resp;
    }

    /** Checks that the host still answers; when it does and the box was signed out, signs in again. */
    public synchronized UserResp keepaliveWithRelogin() {
        UserResp resp = new UserResp();
        if (!hostAnswers()) {
            resp.setRet_code(ERROR_HOST);
            return resp;
        }
        initResult = 0;
        if (user == null) {
            return login();
        }
        resp.setRet_code(0);
        return resp;
    }

    public synchronized void logout() {
        user = null;
    }

    private boolean hostAnswers() {
        String host = NativeConfig.currentHost;
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        Request request = new Request.Builder().url("http://" + host + "/").build();
        try (Response response = client.newCall(request).execute()) {
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
