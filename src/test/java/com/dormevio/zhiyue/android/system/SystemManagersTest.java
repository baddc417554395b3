/*
 * Checks SystemManagers under Robolectric. It covers the network flags derived from the active
 * NetworkInfo, the version and app id, where the cache folders go by storage state, a
 * screen-height correction keyed on Build.DISPLAY, and SDK and intent facts.
 */
package com.dormevio.zhiyue.android.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dormevio.zhiyue.android.ZhiyueApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemManagersTest {

	final ZhiyueApplication app = (ZhiyueApplication) RuntimeEnvironment.getApplication();
	final SystemManagers systemManagers = app.getSystemManager();

	/**
	 * Null means there is no active network.
	 */
	void connect(NetworkInfo info) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
	}

	/**
	 * A connected, available network of the given type and subtype.
	 */
	NetworkInfo network(int type, int subType) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
				NetworkInfo.State.CONNECTED);
	}

	@Test
	public void networkRules() {
		connect(null);
		assertFalse(systemManagers.netWorkable() || systemManagers.isWifiConnected()
				|| systemManagers.isMobileConnected() || systemManagers.is3GConnected());

		connect(network(ConnectivityManager.TYPE_WIFI, 0));
		assertTrue(systemManagers.netWorkable() && systemManagers.isWifiConnected());
		assertFalse(systemManagers.isMobileConnected() || systemManagers.is3GConnected());

		// UMTS is a 3G subtype, so mobile and 3G both hold; EDGE below is mobile but not 3G.
		connect(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
		assertTrue(systemManagers.isMobileConnected() && systemManagers.is3GConnected());
		assertFalse(systemManagers.isWifiConnected());

		connect(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
		assertTrue(systemManagers.isMobileConnected());
		assertFalse(systemManagers.is3GConnected());
	}

	@Test
	public void versionAndAppIdComeFromManifestAndStrings() {
		assertEquals(1, systemManagers.getVerCode());
		assertEquals("1.0", SystemManagers.getVerName(app));
		assertEquals("demo", systemManagers.getAppId());
	}

	@Test
	public void cacheIsInternalWhenExternalStorageIsNotMounted() throws Exception {
		// Storage is not mounted here, so the cache is the app's internal cache dir.
		assertEquals(app.getCacheDir(), systemManagers.getAppCacheDir());
		File gallery = systemManagers.getAppGalleryDir();
		assertEquals(new File(app.getCacheDir(), "gallery"), gallery);
		// The notify file is expected to exist once it is asked for.
		assertTrue(systemManagers.getNotifyCacheFile().isFile());
		// These writes need the gallery and image folders to exist, so those getters are expected
		// to create them.
		Files.write(new File(gallery, "a.jpg").toPath(), new byte[300]);
		Files.write(new File(systemManagers.getAppImageDir(), "b.png").toPath(), new byte[20]);
		// 300 + 20 = 320 bytes: the usage is expected to count the files in both folders, with
		// nothing else under the cache.
		assertEquals(320, systemManagers.getAppCacheUsageSize());
	}

	@Test
	public void cacheIsUnderSharedFolderWhenExternalStorageIsMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A fresh instance is built after the state change, because the app's own one was built
		// while storage was unmounted.
		SystemManagers mounted = new SystemManagers(app);
		File cutt = Environment.getExternalStoragePublicDirectory("cutt");
		assertEquals(new File(cutt, app.getPackageName()), mounted.getAppCacheDir());
		File download = mounted.getDownloadDir();
		assertEquals(new File(cutt, app.getPackageName() + "/download"), download);
		// Expected to be created, not only named.
		assertTrue(download.isDirectory());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void flymeTwoAndLaterLoseTheKeyboardHeight() {
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "Flyme 2.1.0A");
		assertEquals(904, SystemManagers.fixScreenHeightPixel(app, 1000));
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "Flyme 1.5");
		// Before Flyme 2 the height is unchanged.
		assertEquals(1000, SystemManagers.fixScreenHeightPixel(app, 1000));
	}

	@Test
	public void deviceFacts() {
		// 35 is the API level these tests run at.
		assertEquals(35, systemManagers.getSDKVersion());
		assertEquals(35, SystemManagers.sdkVersion());
		// No component answers this action, so it can't be handled.
		assertFalse(SystemManagers.intentCanBeHandled(app, new Intent("com.dormevio.zhiyue.NOTHING")));
	}
}
