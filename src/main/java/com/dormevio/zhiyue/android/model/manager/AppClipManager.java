/*
 * Caches one list of app clips loaded through ZhiyueApi and guards it with a single read-write
 * lock: getAppClips takes the read lock, and every other method that touches either list takes the
 * write lock. queryAppClips and setComplierAppClips fill the cache only while it is still null.
 * checkAndUpdateAppClips can replace the cache at any time, preferring a list stored by
 * setStartupAppClips over a remote fetch.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.model.exception.GetAppClipsFailedException;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMetaList;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpException;

public class AppClipManager {
	final ZhiyueApi api;

	/**
	 * Cached list; null means nothing has been loaded yet.
	 */
	ClipMetaList appClips;

	static final String TAG = "AppClipManager";
	ReentrantReadWriteLock rwLocker = new ReentrantReadWriteLock();
	/**
	 * Once non-null, checkAndUpdateAppClips uses this list instead of calling the API.
	 */
	ClipMetaList startupAppClips = null;

	public AppClipManager(ZhiyueApi api) {
		super();
		this.api = api;
	}

	/**
	 * Concurrent readers don't block each other, but they wait while any write-locked method runs;
	 * the result is null until a list has been stored.
	 */
	public ClipMetaList getAppClips() {
		try {
			rwLocker.readLock().lock();
			return appClips;
		} finally {
			rwLocker.readLock().unlock();
		}
	}

	/**
	 * Stores the list under the write lock; the returned boolean is false on every path.
	 */
	public boolean setStartupAppClips(ClipMetaList list) {
		try {
			rwLocker.writeLock().lock();
			startupAppClips = list;
		} finally {
			rwLocker.writeLock().unlock();
		}
		return false;
	}

	public boolean setComplierAppClips(ClipMetaList list) {
		try {
			rwLocker.writeLock().lock();
			// Only the first non-null list is kept; an existing cache or a null argument leaves
			// appClips unchanged.
			if (appClips == null) {
				if (list != null)
					appClips = list;
			}
		} finally {
			rwLocker.writeLock().unlock();
		}

		return false;
	}

	/**
	 * The write lock is held across the API call, so readers wait until the fetch ends; a null
	 * result throws GetAppClipsFailedException and leaves the cache null.
	 */
	public ClipMetaList queryAppClips(ContentProviderTemplateMethod.ExcuteType excuteType, boolean needUserInfo)
			throws GetAppClipsFailedException, HttpException, DataParserException, NetworkUnusableException,
			IOException {
		try {
			rwLocker.writeLock().lock();
			if (appClips == null) {
				ClipMetaList newApplist = api.getAppClips(excuteType, needUserInfo);
				if (newApplist == null) {
					throw new GetAppClipsFailedException("get AppClips failed");
				}

				appClips = newApplist;
			}
			return appClips;
		} finally {
			rwLocker.writeLock().unlock();
		}
	}

	public boolean checkAndUpdateAppClips(boolean needUserInfo) {
		try {
			rwLocker.writeLock().lock();
			ClipMetaList newAppClips = null;
			// The four API exceptions are printed and treated as no result.
			if (startupAppClips != null) {
				newAppClips = startupAppClips;
			} else {
				try {
					newAppClips = api.getAppClips(ContentProviderTemplateMethod.ExcuteType.REMOTE, needUserInfo);
				} catch (DataParserException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (NetworkUnusableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// A null or empty candidate keeps the old cache, and the method reports false.
			if (newAppClips == null || newAppClips.size() == 0) {
				return false;
			}
			Log.d(TAG, "appClips = " + appClips);
			if (appClips != null) {
				Log.d(TAG, "appClips.size() = " + appClips.size());
				Log.d(TAG, "newAppClips.size() = " + newAppClips.size());
			}
			// Lists equal by ClipMetaList.equals count as unchanged; when the cache is null, any
			// non-empty candidate is stored and true is returned.
			if (appClips != null && newAppClips.equals(appClips)) {
				return false;
			}

			Log.d(TAG, "not equal");
			appClips = newAppClips;
			return true;
		} finally {
			rwLocker.writeLock().unlock();
		}
	}

}
