/*
 * Boots the app: onCreate builds the shared SystemManagers, then the model over a ZhiyueApi
 * pointed at the configured server address, then schedules the push alarm. The api needs
 * systemManager, so that order must hold. The getters hand out these single instances, and
 * pushLoaded tells other threads whether the alarm has been set.
 */
package com.dormevio.zhiyue.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.LruCache;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.service.PushAlarmReceiver;
import com.dormevio.zhiyue.android.service.PushStat;
import com.dormevio.zhiyue.android.system.SystemManagers;

public class ZhiyueApplication extends Application {

	SystemManagers systemManager;
	ZhiyueModel zhiyueModel;
	/**
	 * Volatile so a READY written on the main thread is seen by threads that call getPushLoaded.
	 */
	volatile PushStat pushLoaded = PushStat.UNLOADED;
	String appName;
	/**
	 * With LruCache's default entry size of one, this holds at most 32 bitmaps and evicts the
	 * least recently used.
	 */
	final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(32);

	@Override
	public void onCreate() {
		super.onCreate();
		appName = getString(R.string.app_name);
		systemManager = new SystemManagers(this);
		zhiyueModel = new ZhiyueModel(new ZhiyueApi(getString(R.string.server_address), systemManager));
		startPush();
	}

	/** Sets the repeating alarm that runs PushAlarmReceiver; push is READY once it is set. */
	void startPush() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent operation = PendingIntent.getBroadcast(this, 0, new Intent(this, PushAlarmReceiver.class),
				PendingIntent.FLAG_IMMUTABLE);
		// First fires 15 minutes after boot on the elapsed clock, then about every 15 minutes; the
		// timing is inexact and does not wake the device.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, operation);
		pushLoaded = PushStat.READY;
	}

	public SystemManagers getSystemManager() {
		return systemManager;
	}

	public ZhiyueModel getZhiyueModel() {
		return zhiyueModel;
	}

	public PushStat getPushLoaded() {
		return pushLoaded;
	}

	public void resetAppName(String name) {
		appName = name;
	}

	public void closeImageCache() {
		imageCache.evictAll();
	}
}
