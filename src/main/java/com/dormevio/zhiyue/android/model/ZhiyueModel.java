/*
 * Holds the app's single ZhiyueApi and an AppClipManager built on that same api; both are fixed at
 * construction.
 */
package com.dormevio.zhiyue.android.model;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.model.manager.AppClipManager;

public class ZhiyueModel {
	final ZhiyueApi zhiyueApi;
	final AppClipManager appClipManager;

	public ZhiyueModel(ZhiyueApi zhiyueApi) {
		this.zhiyueApi = zhiyueApi;
		this.appClipManager = new AppClipManager(zhiyueApi);
	}

	public ZhiyueApi getZhiyueApi() {
		return zhiyueApi;
	}

	public AppClipManager getAppClipManager() {
		return appClipManager;
	}
}
