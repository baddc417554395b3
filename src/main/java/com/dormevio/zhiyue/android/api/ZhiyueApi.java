/*
 * Fetches clip lists and articles from the content server over HTTP GET. Each public call wraps a
 * ContentProviderTemplateMethod: LOCAL reads the stored JSON copy, while REMOTE calls get, parses
 * the text and stores it as the new copy. get checks the network, requests address plus path and
 * returns the UTF-8 body of a 200 answer.
 */
package com.dormevio.zhiyue.android.api;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMetaList;
import com.dormevio.zhiyue.android.system.SystemManagers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's client of the content server.
 */
public class ZhiyueApi {
	final String address;
	final SystemManagers systemManagers;

	public ZhiyueApi(String address, SystemManagers systemManagers) {
		this.address = address;
		this.systemManagers = systemManagers;
	}

	public ClipMetaList getAppClips(ExcuteType excuteType, final boolean needUserInfo)
			throws HttpException, DataParserException, NetworkUnusableException, IOException {
		// The copy lives in the app cache dir as clips.json, and "clips" is the name traced if it
		// can't be written.
		return new ContentProviderTemplateMethod<ClipMetaList>(new File(systemManagers.getAppCacheDir(), "clips.json"),
				"clips") {
			@Override
			protected String queryRemote() throws HttpException, NetworkUnusableException, IOException {
				// E.g. app id demo with user info gives /clips?app=demo&user=1.
				return get("/clips?app=" + systemManagers.getAppId() + "&user=" + (needUserInfo ? 1 : 0));
			}

			@Override
			protected ClipMetaList parse(String text) throws DataParserException {
				try {
					JSONArray array = new JSONArray(text);
					ClipMetaList list = new ClipMetaList();
					for (int i = 0; i < array.length(); i++) {
						JSONObject clip = array.getJSONObject(i);
						// Each element needs string fields id and name; a missing one throws
						// JSONException, which is reported as DataParserException.
						list.add(new ClipMetaList.ClipMeta(clip.getString("id"), clip.getString("name")));
					}
					return list;
				} catch (JSONException e) {
					throw new DataParserException(e);
				}
			}
		}.excute(excuteType);
	}

	/** The app's articles, newest first, each with an id and a title. */
	public JSONArray getArticles(ExcuteType excuteType, File copy)
			throws HttpException, DataParserException, NetworkUnusableException, IOException {
		// The caller picks the copy file, and write failures are traced as "notify".
		return new ContentProviderTemplateMethod<JSONArray>(copy, "notify") {
			@Override
			protected String queryRemote() throws HttpException, NetworkUnusableException, IOException {
				return get("/articles?app=" + systemManagers.getAppId());
			}

			@Override
			protected JSONArray parse(String text) throws DataParserException {
				try {
					// Only checks that the text is a JSON array; the caller reads the fields.
					return new JSONArray(text);
				} catch (JSONException e) {
					throw new DataParserException(e);
				}
			}
		}.excute(excuteType);
	}

	String get(String path) throws HttpException, NetworkUnusableException, IOException {
		// Checked before any connection is opened, so no request is made without a network.
		if (!systemManagers.netWorkable()) {
			throw new NetworkUnusableException();
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
		try {
			int code = connection.getResponseCode();
			// Any status but 200, including 404, becomes an HttpException that carries the code
			// and path.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HttpException("HTTP " + code + " for " + path);
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			// Runs on every path, including the thrown ones, so the connection is always released.
			connection.disconnect();
		}
	}
}
