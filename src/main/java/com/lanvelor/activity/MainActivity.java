/*
 * Runs an Android startup screen that checks the network, picks a server host, then initializes
 * and logs in a native video API before opening HomeActivity. Work is split between two handlers.
 * VideoHandler runs on a background HandlerThread made in onStart and does the blocking steps: the
 * data download, init, login and ForceTV init. mainHandler, on the UI thread, turns result codes
 * into navigation, host failover, switching wifi on or an on-screen message. Startup begins when
 * onNetworkChanged finds a connection and queues 1009; this leads to 1010, which picks a host
 * through tryNextHost and queues 0 for init, which on success queues 1 for login.
 */
package com.lanvelor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.playback.AppConfig;
import app.playback.AppLog;
import app.playback.DeviceInfo;
import app.playback.ImageLoader;
import app.playback.NetworkUtils;
import app.playback.PrefStore;
import app.playback.IpUtils;
import app.http.HttpClient;
import app.http.callback.ResponseCallback;
import app.http.request.impl.HttpRequest;

import com.lanvelor.R;
import com.lanvelor.application.MyApplication;
import com.lanvelor.dialog.InitAppLoadView;
import com.lanvelor.jni.NativeConfig;
import com.lanvelor.model.UserInfo;
import com.lanvelor.model.UserResp;
import com.forcetech.android.ForceTV;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends BaseActivity {

	private AppLog log = AppLog.getInstance();
	private Activity activity;


	private TextView macText;
	private TextView ipText;
	private ImageView qrImage;
	private RelativeLayout backgroundLayout;
	private TextView errorText;
	private InitAppLoadView loadView;

	private HandlerThread videoThread;
	private VideoHandler videoHandler;

	private boolean networkOnline = false;
	private boolean loggedIn ;
	/**
	 * Runs on the looper of videoThread, so the download wait, native init and login stay off the
	 * UI thread; UI changes go through showMessage or mainHandler.
	 */
	class VideoHandler extends Handler {
		VideoHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			log.info("videoHandler what=" + msg.what);
			// Messages that arrive once the activity is finishing are dropped, so a late message
			// can't start init or login.
			if(!finished&&videoHandler!=null&&!isFinishing()) {
				int resultCode = -1;
				switch (msg.what) {
					// 0 is a normal attempt on NativeConfig.currentHost and 5 is a retry after
					// wifi comes up; pending 0s are removed first so a queued duplicate doesn't
					// run init again straight after.
					case 0:
					case 5:
						videoHandler.removeMessages(0);
						// This is only queued, so ForceTV init runs after this message returns,
						// which is after the init call below and ahead of a login message queued
						// on success.
						videoHandler.sendEmptyMessage(1002);
						// Init receives every host and spare IP in one JSON object, shaped as
						// {"s_dm":[hosts],"s_ip":[ips]}; a JSONException is only printed and init
						// still runs with what was built.
						JSONObject params = new JSONObject();
						try {
							JSONArray hostArray = new JSONArray();
							for (String domain : NativeConfig.hosts) {
								hostArray.put(domain);
							}
							params.put("s_dm", hostArray);

							JSONArray ipArray = new JSONArray();
							for (String ip : NativeConfig.ips) {
								ipArray.put(ip);
							}
							params.put("s_ip", ipArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						log.info("hostJson =" + params);
						resultCode = MyApplication.getInstance().getVideoApi().init(params.toString(), "15207", false);
						log.info("initResult=" + resultCode);
						if (resultCode == 0) {
							videoHandler.sendEmptyMessage(1);
						} else {
							// A failed retry after wifi ends with the message shown. A failed
							// normal attempt hands the code to mainHandler, where 101 moves to the
							// next host and 107 tries to switch wifi on.
							if (msg.what == 5) {
								showMessage(NativeConfig.errorMessage(activity, resultCode));
							} else {
								mainHandler.sendEmptyMessage(resultCode);
							}
						}
						break;
					case 1:
						log.info("Login....");
						// Login blocks this thread; like init, a failure code goes to mainHandler,
						// and success reaches gotoHome through 1006.
						UserResp userResp = MyApplication.getInstance().getVideoApi().login();
						log.info("Login result=" + userResp.getRet_code());
						if (userResp.getRet_code() == 0) {
							loggedIn = true;
							mainHandler.sendEmptyMessageDelayed(1006, 0);
						} else {
							mainHandler.sendEmptyMessage(userResp.getRet_code());
						}
						break;

					case 1002:
						// ForceTV is set up once per activity instance, even when init runs for
						// several hosts.
						if (!forceTvInited) {
							log.info("isInitForceTv");
							new ForceTV().init();
							forceTvInited = true;
						}
						break;
					case 1009:
						// Runs on this thread once the download ends: it moves on only while the
						// timeout is still pending, so that completion and timeout don't both
						// move on.
						final Runnable downloadDone = new Runnable() {
							@Override
							public void run() {
								if (videoHandler.hasMessages(1010)) {
									videoHandler.removeMessages(1010);
									videoHandler.sendEmptyMessage(1010);
								}
							}
						};
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Runs on a plain thread so the blocking call doesn't hold up
									// videoHandler; the body is stored under "dtinfo", and any
									// failure, including a null body, still reaches downloadDone.
									Response response = HttpClient.get(AppConfig.local("https://dl.streamhost.example/dl/dtinfo.dat")).execute();
									ResponseBody body = response.body();
									String src = body.string();
									new PrefStore(activity).putString("dtinfo", src);
									videoHandler.post(downloadDone);
								} catch (Exception e) {
									videoHandler.post(downloadDone);
								}
							}
						}).start();
						// For example, a download that ends at 0.5 s sends 1010 at once and
						// removes the delayed one. A download taking 5 s is overtaken by the
						// delayed 1010 at 2 s, and its callback then finds none pending.
						videoHandler.sendEmptyMessageDelayed(1010, 2000);
						break;
					case 1010:
						tryNextHost();
						break;
				}
			}
		}
	}

	private boolean finished = false;
	private boolean wifiOpenedByApp = false;
	private boolean forceTvInited = false;
	/**
	 * Hosts already tried directly in the first phase of tryNextHost.
	 */
	private final Set<String> domainSet = new HashSet<>();
	/**
	 * Hosts already picked for HTTP lookup in the second phase.
	 */
	private final Set<String> domainIpSet = new HashSet<>();
	/**
	 * Addresses already used: answers parsed by requestDomainIp and spare IPs taken in the third
	 * phase, so a spare IP equal to a parsed answer is not tried again.
	 */
	private final Set<String> usedIpSet = new HashSet<>();

	/**
	 * Spare IPs already looked at in the third phase, whether used or skipped.
	 */
	private final Set<String> spareIpSet = new HashSet<>();

	/**
	 * Built while the activity is constructed on the main thread, so it runs there; it receives
	 * result codes from VideoHandler and maps them to the next step.
	 */
	private final Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			log.info("videoResultHandler what=" + msg.what);
			if(finished||videoHandler==null||isFinishing()){
				return;
			}
			switch (msg.what) {
				case 1006:
					gotoHome();
					break;
				case 101:
					tryNextHost();
					break;
				case 107:
					openWifi();
					break;
				case 1005:
					showMessage(getResources().getString(R.string.initializing));
					break;
				default:
					showMessage(NativeConfig.errorMessage(activity, msg.what));
					break;
			}
		}
	};

	/**
	 * Tries the root shell command first and falls back to WifiManager only when starting the
	 * command throws IOException.
	 */
	private void closeWifi() {
		log.info("closeWifi....");
		try {
			Runtime.getRuntime().exec("su root svc wifi disable");
		} catch (IOException ignored) {
			WifiManager mWifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			mWifiManager.setWifiEnabled(false);
		}
	}

	/**
	 * Back is only logged, so the user can't leave the startup screen with it.
	 */
	@Override
	public void onBackPressed() {
		log.info("onBackPressed... ");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		activity = this;
		// networkReceiver is tied to onCreate and onDestroy, while the wifi receiver and video
		// thread are set up in onStart.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, intentFilter);
		initViews();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(wifiStateReceiver);
		// Both queues are cleared so no delayed init, 1010 or 1006 runs after destruction.
		if(videoHandler!=null) {
			videoHandler.getLooper().quit();
			videoHandler.removeCallbacksAndMessages(null);
		}
		mainHandler.removeCallbacksAndMessages(null);

		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
		super.onDestroy();
	}
	/**
	 * EventBus delivers UserInfo on the main thread; it is handed to the application and, when a
	 * username is present, used to sign in the analytics profile.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(UserInfo info) {
		if (info != null) {
			MyApplication.getInstance().onUserInfo(info);
			if(!TextUtils.isEmpty(info.getUsername())){
				MobclickAgent.onProfileSignIn(info.getUsername());
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both permission requests here use code 1, so storage and wifi results are logged alike;
		// denials are not acted on.
		if (requestCode == 1){
			for (int i = 0; i < permissions.length; i++) {
				log.info("申请的权限为：" + permissions[i] + ",申请结果：" + grantResults[i]);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The thread of an earlier start is ended, as onDestroy ends the last one.
		if (videoThread != null) {
			videoThread.quit();
		}
		videoThread = new HandlerThread("Video_Handler");
		videoThread.start();
		videoHandler = new VideoHandler(videoThread.getLooper());
		// The thread is made before startUp because onNetworkChanged sends to videoHandler.
		requestWifiPermission();
		registerWifiReceiver();
		startUp();
	}

	@Override
	protected void onStop() {
		if(wifiOpenedByApp) {
			closeWifi();
		}
		super.onStop();
	}

	public void startUp() {
		onNetworkChanged();
		// Storage permission is asked for after startup is queued, so init does not wait for the
		// user's answer.
		if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, AppConfig.storagePermissions, 1);
		}
	}

	/**
	 * Sets networkOnline, which onNetworkChanged reads right after. When offline, the error view
	 * appears only if the network is still down 5 s later; a connection restored at 3 s sets the
	 * flag through networkReceiver and leaves the loader showing.
	 */
	private void checkNetwork() {
		log.info("doCheckNet...");
		if (NetworkUtils.isConnected(activity)) {
			networkOnline = true;
			errorText.setVisibility(View.INVISIBLE);
			backgroundLayout.setBackground(activity.getResources().getDrawable(R.drawable.main_loading_background));
		} else {
			networkOnline = false;
			loadView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!networkOnline&&errorText != null) {
						loadView.setVisibility(View.INVISIBLE);
						errorText.setVisibility(View.VISIBLE);
						backgroundLayout.setBackground(activity.getResources().getDrawable(R.drawable.main_error_background));
					}
				}
			}, 5000);
		}
	}

	/**
	 * Asks AppConfig.apiPrefix plus the current host over HTTP with two retries and expects JSON
	 * whose Answer[0].data becomes the new currentHost. On both success and error, videoHandler is
	 * rebuilt if it is missing and init is queued with 0; after an error, init runs on the
	 * unresolved name.
	 */
	private void requestDomainIp() {
		HttpRequest<String> request = HttpClient.get(AppConfig.apiPrefix+ NativeConfig.currentHost);
		request.tag(this);
		request.retryCount(2);
		request.execute(new ResponseCallback() {

			@Override
			public void onError(app.http.model.Response<String> response) {
				super.onError(response);
				if(isFinishing()||isDestroyed()){
					return;
				}
				if(videoHandler==null) {
					videoThread = new HandlerThread("Video_Handler");
					videoThread.start();
					videoHandler = new VideoHandler(videoThread.getLooper());
				}
				videoHandler.removeMessages(0);
				videoHandler.sendEmptyMessage(0);
			}

			@Override
			public void onSuccess(app.http.model.Response<String> response) {
				if(isFinishing()||isDestroyed()){
					return;
				}
				// An empty body or bad JSON keeps the name as currentHost; a parsed address goes
				// into usedIpSet so the spare-IP phase skips it.
				if (!TextUtils.isEmpty(response.body())) {
					try {
						NativeConfig.currentHost = new JSONObject(response.body()).getJSONArray("Answer").getJSONObject(0).getString("data");
						usedIpSet.add(NativeConfig.currentHost);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(videoHandler==null) {
					videoThread = new HandlerThread("Video_Handler");
					videoThread.start();
					videoHandler = new VideoHandler(videoThread.getLooper());
				}
				videoHandler.removeMessages(0);
				videoHandler.sendEmptyMessage(0);
			}
		});
	}
	/**
	 * Stays on this screen while the download dialog is showing and blocking; otherwise it opens
	 * HomeActivity and finishes this activity.
	 */
	private void gotoHome() {
		if (downloadDialog != null && downloadDialog.isShowing()&&downloadDialog.isBlocking()) {
			return;
		}
		if(!finished) {
			Intent intent = new Intent();
			intent.setClass(activity, HomeActivity.class);
			startActivity(intent);
			finish();
		}
	}

	// Tries the domains first, then the domains resolved over HTTP, then the spare IPs.
	private void tryNextHost(){
		log.info("domainSet.size()="+domainSet.size());
		log.info("domainIpSet.size()="+domainIpSet.size());
		log.info("spareDomain.size()="+spareIpSet.size());
		// Reached from 1010 on videoThread and from code 101 on the main thread. Each phase picks
		// at random and calls itself again when the pick was already tried, until its set holds as
		// many entries as NativeConfig.hosts. With 3 hosts, for example, there are up to 3 direct
		// init attempts, then up to 3 HTTP lookups, then the spare IPs in array order.
		if(domainSet.size()!= NativeConfig.hosts.length){
			String domain = NativeConfig.hosts[new Random().nextInt(NativeConfig.hosts.length)];
			log.info("domain="+domain);
			if(domainSet.contains(domain)){
				tryNextHost();
			}else{
				NativeConfig.currentHost = domain;
				domainSet.add(domain);
				videoHandler.removeMessages(0);
				videoHandler.sendEmptyMessage(0);
			}
		}else{
			if(domainIpSet.size()!= NativeConfig.hosts.length){
				String domainIp = NativeConfig.hosts[new Random().nextInt(NativeConfig.hosts.length)];
				log.info("domainIp="+domainIp);
				if(domainIpSet.contains(domainIp)){
					tryNextHost();
				}else{
					NativeConfig.currentHost = domainIp;
					domainIpSet.add(domainIp);
					requestDomainIp();
				}
			}else{
				if(spareIpSet.size()!= NativeConfig.ips.length){
					for (String spareIp:NativeConfig.ips) {
						log.info("Ip=" + spareIp);
						if(spareIpSet.contains(spareIp)){
							continue;
						}
						spareIpSet.add(spareIp);
						// A spare IP already used is marked as looked at but skipped; if the loop
						// ends without finding one, error 101 is shown and no more hosts are
						// tried.
						if(!usedIpSet.contains(spareIp)){
							usedIpSet.add(spareIp);
							NativeConfig.currentHost = spareIp;
							videoHandler.sendEmptyMessage(0);
							return;
						}
					}
					showMessage(NativeConfig.errorMessage(activity, 101));
				}else{
					showMessage(NativeConfig.errorMessage(activity, 101));
				}
			}
		}
	}
	private void initViews() {
		log.info("initWidget...");
        macText = findViewById(R.id.version_disp_tv);
		ipText = findViewById(R.id.ver_name);
		qrImage = findViewById(R.id.load_iv);
		macText.setText("MAC:"+ DeviceInfo.getMacAddress()+"\n"+getString(R.string.tv_version)+ "20260305V100");
		ipText.setText("IP:"+new PrefStore(activity).getString("box_ip")+"\n"+getString(R.string.local_ip)+":"+IpUtils.getLocalIp());
        backgroundLayout = findViewById(R.id.root_background);
		errorText = findViewById(R.id.error_tv);
		loadView = findViewById(R.id.loadView);
		// The current time is added to the query so each start requests a distinct URL; ic_logo is
		// passed for both placeholder arguments.
		String downUrl = AppConfig.imageUrl + "pkg=com.miku.klok&t" + System.currentTimeMillis();
		ImageLoader.loadImageWithPlaceholders(this, qrImage, downUrl, R.drawable.ic_logo, R.drawable.ic_logo);
		// The IP line is rebuilt after 3 s, so a box_ip or local address set by then is shown.
		ipText.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(ipText!=null){
					ipText.setText("IP:"+new PrefStore(activity).getString("box_ip")+"\n"+getString(R.string.local_ip)+":"+IpUtils.getLocalIp());
				}
			}
		},3000);
	}

	/**
	 * Reached from mainHandler code 107. If exec throws, WifiManager is used instead, and a radio
	 * that is still disabled ends with error 107.
	 */
	private void openWifi() {
		log.info("openWifi....");
		WifiManager mWifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		try {
			Runtime.getRuntime().exec("su root svc wifi enable");
			// Set so onStop switches wifi off again. Unless wifi is on already, the retry waits
			// for wifiStateReceiver to see it enabled.
			wifiOpenedByApp = true;
			if (mWifiManager.isWifiEnabled()) {
				videoHandler.sendEmptyMessage(5);
			}
		} catch (Exception ignored) {
			mWifiManager.setWifiEnabled(true);
			wifiOpenedByApp = true;
			log.error("mWifiManager.isWifiEnabled()=" + mWifiManager.isWifiEnabled());
			if (mWifiManager.isWifiEnabled()) {
				videoHandler.sendEmptyMessage(5);
			} else {
				showMessage(NativeConfig.errorMessage(activity,107));
			}
		}
	}
	class WifiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only WIFI_STATE_CHANGED_ACTION is registered, so the scan case never fires here.
			switch (intent.getAction()) {
				case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
					break;
				case WifiManager.WIFI_STATE_CHANGED_ACTION:
					int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
					log.info("onReceive...wifiState=" + wifiState);
					// Wifi that openWifi switched on is up: init is retried.
					if (wifiState == WifiManager.WIFI_STATE_ENABLED && wifiOpenedByApp) {
						videoHandler.sendEmptyMessage(5);
					}
					break;
			}
		}
	}

	private WifiStateReceiver wifiStateReceiver;
	private void registerWifiReceiver() {
		// Registered once; onDestroy unregisters it.
		if (wifiStateReceiver != null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiStateReceiver = new WifiStateReceiver();
		registerReceiver(wifiStateReceiver, filter);
	}

	private void requestWifiPermission(){
		// Asks for both wifi permissions only when CHANGE_WIFI_STATE is missing and no rationale
		// is due.
		if (!hasPermission(activity, Manifest.permission.CHANGE_WIFI_STATE) && !ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CHANGE_WIFI_STATE)){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE},1);
		}
	}

	private boolean hasPermission(Context context, String permission) {
		// From API 23 the Context check is called directly; below that ContextCompat answers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		}
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Callers run on videoThread as well as the main thread, so the text is always set through
	 * runOnUiThread.
	 */
	private void showMessage(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadView.setMessage(msg);
			}
		});
	}

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a change from offline to online restarts startup; a drop just clears
			// networkOnline, so the next reconnect runs onNetworkChanged again, and connected
			// broadcasts while already online do nothing.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				log.error("监听到网络变化了");
				if (NetworkUtils.isConnected(activity)) {
					if (!networkOnline) {
						//当前网络为没有网络
						onNetworkChanged();
					}
				} else {
					networkOnline = false;
				}
			}
		}
	};
	private void onNetworkChanged() {
		checkNetwork();
		// Called from startUp and networkReceiver. Startup continues only when checkNetwork found
		// a connection, and then always with the data download (1009), which leads on to host
		// selection.
		if(!networkOnline){
			return;
		}
		showMessage(getString(R.string.initializing));
		videoHandler.sendEmptyMessage(1009);
	}
}
