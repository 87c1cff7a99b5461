/*
 * Runs as a foreground service that, about one second after each start, checks a server for a
 * newer build of a fixed package and looks up the device's public IP. onStartCommand posts the
 * notification and calls scheduleChecks, whose delayed handler messages do one of two things. One
 * posts an AppInfo event that comes back to onEventMainThread and starts fetchAppVersion; the
 * other runs fetchIpAddress. fetchAppVersion walks the configured hosts in order through
 * triedHosts, and handleAppInfo then downloads a newer build or removes a stale download task.
 */
package com.lanvelor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.playback.DownloadManager;
import app.playback.AppLog;
import app.playback.DeviceInfo;
import app.playback.FileUtil;
import app.playback.ParamUtil;
import app.playback.PrefStore;
import app.playback.AppConfig;
import app.http.HttpClient;
import app.http.callback.ResponseCallback;
import app.http.model.Response;
import app.http.request.impl.HttpRequest;

import com.lanvelor.R;
import com.lanvelor.application.MyApplication;
import com.lanvelor.model.AppInfo;
import com.common.util.CryptUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveService extends Service {

	private final AppLog logger = AppLog.getInstance();

	/**
	 * Set in onDestroy and cleared in scheduleChecks. The handler checks it so that messages
	 * arriving after the service is gone do nothing.
	 */
	private boolean	destroyed = false;

	private Context appContext;

	// hosts already tried; its size is the index of the next host to query
	private Set<String> triedHosts = new HashSet<String>();

	private Handler handler = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			logger.info("LiveService handler msg.what=" + msg.what);
			if(destroyed){
				return;
			}

			switch (msg.what) {
			// 10001 does not call fetchAppVersion directly. It posts an AppInfo event that this
			// service receives in onEventMainThread, and any other subscriber gets it too.
			case 10001:
				EventBus.getDefault().post(new AppInfo());
				break;
			case 10004:
				fetchIpAddress();
				break;
			}
			logger.info("LiveService handler end....");
		}
	};

	private void handleAppInfo(AppInfo appInfo) {

		// The local version code is a string and is parsed here; a non-numeric value throws
		// NumberFormatException. Example: local 12 against server 13 starts a download, while
		// local 13 or 14 removes any existing download task for that package.
		int localVersionCode = Integer.parseInt(DeviceInfo.getVersionCode());

		if(localVersionCode >= appInfo.getVersioncode()) {
			FileUtil.removeTask(DownloadManager.getInstance().getTask(appInfo.getPkgname()));
		} else {
			DownloadManager.getInstance().startDownload(appInfo);
		}
	}

	private void fetchAppVersion() {

		// The parameter map is empty; buildQuery turns it into a query string, which is encrypted
		// and URL-encoded before it goes into the URL.
		final HashMap<String, String> paramValues = new HashMap<String, String>();

		String params = ParamUtil.getInstance().buildQuery(paramValues);

		String enUrlEval = null;
		try {
			final CryptUtil cu = new CryptUtil();
			String enc = cu.ifc_encrypt(params);
			enUrlEval = URLEncoder.encode(enc, "UTF-8");
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		// The server host is picked by how many hosts have failed so far. Example: with two
		// failures recorded, this uses hosts[2].
		String beanUrl = String.format(Locale.US,AppConfig.APP_VERSION_URL,AppConfig.hosts[triedHosts.size()],enUrlEval,DeviceInfo.getDeviceId(),DeviceInfo.getDeviceModel(),DeviceInfo.getVersionCode(),DeviceInfo.getChannel());
		logger.info("LiveService getAppVersion--->url=" + beanUrl);
		HttpRequest<String> request = HttpClient.get(beanUrl);

		request.tag(this);

		request.retryCount(2);

		request.execute(new ResponseCallback() {
			@Override
			public void onError(Response<String> response) {
				super.onError(response);
				logger.info("LiveService kmorrow, strMsg="+response.body());
				// Each failure marks the current host as tried and retries with the next one. Once
				// the last host fails, the set is cleared so the next check starts again from
				// hosts[0].
				triedHosts.add(AppConfig.hosts[triedHosts.size()]);
				if(triedHosts.size()<AppConfig.hosts.length){
					fetchAppVersion();
				}else{
					triedHosts.clear();
				}
			}

			@Override
			public void onSuccess(Response<String> response) {

				logger.info("LiveService respone:" + response);

				try {

					final JSONObject valRetObj = new JSONObject(response.body());

					final int errorCode = valRetObj.getInt("code");
                    logger.info("LiveService response errorCode="+errorCode);
					// A non-zero code is an answer from the server, not a host failure, so no
					// other host is tried.
					if(errorCode != 0) {
						triedHosts.clear();
						return;
					}

					final CryptUtil cu = new CryptUtil();

					String content = valRetObj.getString("content");
					// The content field is itself encrypted; once decrypted it must parse as a
					// JSON list of AppInfo entries.
					content = cu.ifc_decrypt(content);

					final Type type = new TypeToken<List<AppInfo>>() {}.getType();
					List<AppInfo> appInfoList = new Gson().fromJson(content, type);

					if(appInfoList != null && appInfoList.size() > 0) {
						// Only the first entry whose package name matches is acted on; all other
						// entries are ignored.
						for(AppInfo appInfo:appInfoList) {
							if("com.miku.klok".equals(appInfo.getPkgname())) {
								handleAppInfo(appInfo);
								break;
							}
						}
					}
					// Clearing after success makes the next check start again from the first host.
					triedHosts.clear();
				} catch (JSONException | JsonParseException e) {
					e.printStackTrace();
					// Malformed JSON, a missing code or content, or content that is no list of
					// apps is handled the same way as a network failure and moves on to the next
					// host.
					triedHosts.add(AppConfig.hosts[triedHosts.size()]);
					if(triedHosts.size()<AppConfig.hosts.length){
						fetchAppVersion();
					}else{
						triedHosts.clear();
					}
				}
			}
		});
	}

	private void scheduleChecks() {

		// Cleared on every start so the handler acts on the messages queued below.
		destroyed = false;

		appContext = getApplicationContext();

		// Only a pending 10001 is removed before a new one is queued, so repeated starts keep one
		// pending version check. 10004 is queued on each start.
		handler.removeMessages(10001);
		handler.sendEmptyMessageDelayed(10001,
				1000L);

		handler.sendEmptyMessageDelayed(10004, 1000L);
	}

	private void fetchIpAddress() {

		// Queries a public IP lookup service that answers with JSON whose query field holds the
		// caller's public address.
		String url = AppConfig.local("http://ip-api.com/json/?lang=en");

		HttpRequest<String> request = HttpClient.get(url);

		request.tag(this);

		request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/109.0.0.0 Safari/537.36");
		request.retryCount(1);

		request.execute(new ResponseCallback() {
			@Override
			public void onError(Response<String> response) {
				// Errors are ignored, so the stored address keeps its previous value.
				super.onError(response);
			}

			@Override
			public void onSuccess(Response<String> response) {

				logger.info("respone=" + response.body());

				String ip = null;

				try {
					JSONObject obj = new JSONObject(response.body());
					ip = obj.getString("query");

					logger.error("ip===" + ip);

					// Overwrites the box_ip preference on each successful lookup. A response
					// without a query field throws JSONException, and nothing is stored.
					new PrefStore(appContext).putString("box_ip", ip);

				} catch (JSONException e) {
					e.printStackTrace();
				}


			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, not bound; returning null refuses binding.
		return null;
	}

	@Override
	public void onCreate() {
		// Registering in onCreate readies the service for the AppInfo event that the handler posts
		// after each start.
		EventBus.getDefault().register(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unregistering and setting destroyed together stop both event delivery and handler work
		// once the service ends.
		EventBus.getDefault().unregister(this);
		destroyed = true;
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AppInfo app) {
		fetchAppVersion();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		logger.verbose("LiveService startCommand");

		// From Android 8, a foreground notification needs a registered channel; older versions
		// take a bare Notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			String NOTIFICATION_CHANNEL_ID = "1005";//通知渠道的id

			String channelName = "miku_ktv";//用户可以看到的通知渠道的名字.

			//重要性级别，从不中断（通知栏不显示）到通知击响动一直通知栏显示
			int importance = NotificationManager.IMPORTANCE_NONE;

			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);

			//LED灯
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); //锁屏显示通知
			//向系统注册通知渠道，注册后不能改变重要性以及其他通知行为
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);

			//调用系统通知
			Notification notification = new Notification.Builder(MyApplication.getInstance(), NOTIFICATION_CHANNEL_ID)
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_notification)
					.setCategory(Notification.CATEGORY_SERVICE)
					.build();
			// Both branches use the same id 1005, so a later start updates the same foreground
			// notification instead of adding another.
			startForeground(1005, notification);

		}else {
			startForeground(1005, new Notification());
		}
		scheduleChecks();

		// The restart behaviour is whatever the base Service returns.
		return super.onStartCommand(intent, flags, startId);
	}
}
