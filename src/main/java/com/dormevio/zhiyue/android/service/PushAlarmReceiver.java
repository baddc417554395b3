/*
 * On each alarm broadcast, starts a new thread that checks the application's push state. Only when
 * that state is PushStat.READY does it rename the app to "push", close the image cache and run
 * ArticleNotifyService directly on that thread.
 */
package com.dormevio.zhiyue.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.Log;

public class PushAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "ZhiyuePushService";

	@Override
	public void onReceive(final Context context, Intent intent) {
		// onReceive returns at once, and the service work continues on this separate thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "the time is up,start the alarm...");

				ZhiyueApplication zhiyueApplication = (ZhiyueApplication) context.getApplicationContext();

				if (zhiyueApplication.getPushLoaded() != PushStat.READY) {
					Log.d(TAG, "service do not need push, skip alarm");
					// NOTE 如果PUSH还没有初始化成功, 则不执行PUSH部分.
				} else {
					zhiyueApplication.resetAppName("push");
					zhiyueApplication.closeImageCache();
					new ArticleNotifyService(zhiyueApplication.getZhiyueModel(), zhiyueApplication.getSystemManager(),
							context).run();
					Log.d(TAG, "after execute by the alarm...");
				}
			}
		}).start();
	}

}
