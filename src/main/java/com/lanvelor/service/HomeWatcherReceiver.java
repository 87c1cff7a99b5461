/*
 * Listens for the broadcast sent when system dialogs close. When the reason is a home-key press or
 * a screen lock, it logs the user out of the video API and then force-stops a fixed package
 * through a root shell. Other reasons are only logged.
 */
package com.lanvelor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.playback.AppLog;

import com.lanvelor.application.MyApplication;

public class HomeWatcherReceiver extends BroadcastReceiver {
	AppLog logger = AppLog.getInstance();
	
	private void logoutAndForceStop() {
		MyApplication.getInstance().getVideoApi().logout();
		HomeWatcherReceiver.forceStopApp("com.miku.klok");
	}

	public static void forceStopApp(String packageName) {

		try {

			// Needs root: su runs am force-stop, and waitFor blocks the calling thread until the
			// shell exits. If the exec throws, for example when su is missing, the error is only
			// printed.
			Runtime.getRuntime().exec("su root am force-stop " + packageName).waitFor();

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		logger.info("HomeWatcherReceiver-----------------   onReceive: action: " + action);
		
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra("reason");
			logger.info("HomeWatcherReceiver-----------------   reason: " + reason);

			if ("homekey".equals(reason)) {
				// 短按Home键
				logger.info("HomeWatcherReceiver-----------------   homekey");
				logoutAndForceStop();
			}

			else if ("recentapps".equals(reason)) {
				// 长按Home键 或者 activity切换键
				logger.info("HomeWatcherReceiver-----------------   long press home key or activity switch");
			}

			else if ("lock".equals(reason)) {
				// 锁屏
				logger.info("HomeWatcherReceiver-----------------   lock");
				logoutAndForceStop();
			}

			else if ("assist".equals(reason)) {
				logger.info("HomeWatcherReceiver-----------------   assist");
			}
		}
	}
}
