/*
 * Each run compares the newest server article with the first entry of the stored copy. It posts
 * one notification only when the ids differ or nothing was stored. The remote fetch overwrites
 * that copy, and any failure is only logged.
 */
package com.dormevio.zhiyue.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifies the app's newest article when it differs from the newest one stored before this run.
 */
public class ArticleNotifyService {

	static final String TAG = "ArticleNotifyService";

	final ZhiyueModel zhiyueModel;
	final SystemManagers systemManagers;
	final Context context;

	public ArticleNotifyService(ZhiyueModel zhiyueModel, SystemManagers systemManagers, Context context) {
		this.zhiyueModel = zhiyueModel;
		this.systemManagers = systemManagers;
		this.context = context;
	}

	public void run() {
		try {
			ZhiyueApi api = zhiyueModel.getZhiyueApi();
			File copy = systemManagers.getNotifyCacheFile();
			// Must be read before the REMOTE call, which rewrites the same file; read after it,
			// the copy would always match and nothing would be posted.
			JSONArray before = api.getArticles(ExcuteType.LOCAL, copy);
			// The new list is stored here, so if a later step fails, this article counts as seen
			// on the next run.
			JSONArray articles = api.getArticles(ExcuteType.REMOTE, copy);
			if (articles.length() == 0) {
				return;
			}
			JSONObject newest = articles.getJSONObject(0);
			String id = newest.getString("id");
			// E.g. stored [1] and remote [2, 1]: ids 2 and 1 differ, so it notifies; remote [1]
			// again returns here.
			if (before != null && before.length() > 0 && id.equals(before.getJSONObject(0).getString("id"))) {
				return;
			}
			String appName = context.getString(R.string.app_name);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(
					new NotificationChannel(context.getPackageName(), appName, NotificationManager.IMPORTANCE_DEFAULT));
			Notification notification = new Notification.Builder(context, context.getPackageName())
					.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(appName)
					.setContentText(newest.getString("title")).setAutoCancel(true).build();
			// The hash of the article id is the notification id, so posting the same article again
			// replaces its notification.
			manager.notify(id.hashCode(), notification);
		} catch (Exception e) {
			Log.d(TAG, "article notify failed: " + e);
		}
	}
}
