/*
 * On any broadcast it receives, restarts both automatic update schedules through SettingManager:
 * the periodic one first, then the on-time one.
 */
package com.prinevia.toy.GrouponChecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {
	private static final String TAG = "GrouponChecker";
	private static final boolean DEBUG = BuildConfig.DEBUG;
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// 自動更新をセット
		SettingManager.autoUpdateStart(context);
		SettingManager.autoOnTimeUpdateStart(context);
	}
}
