/*
 * Wraps an Android Context to provide system services, network checks, version info, cache
 * directories and screen and text measurements. The constructor fetches the services and display
 * metrics once and records the external storage state. getAppCacheDir and the directory getters
 * use that recorded state to choose between a public external folder and the internal cache,
 * creating folders on demand. The static helpers need only a Context, or nothing at all.
 */
package com.dormevio.zhiyue.android.system;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.utils.AppSettings;
import com.dormevio.zhiyue.android.utils.DensityUtil;
import com.dormevio.zhiyue.android.utils.FileUtils;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

public class SystemManagers {

	static final String TAG = "SystemManagers";

	final Context context;
	LocationManager locationManager;
	TelephonyManager telephony;
	WifiManager wifi;
	ConnectivityManager connectivity;
	WindowManager manager;
	DisplayMetrics displayMetrics;

	/**
	 * Both flags are set only by checkAndUpdate-free checkExternalStorage in the constructor, so a
	 * later change in mount state is not seen.
	 */
	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;

	/**
	 * With a null context, every manager field and displayMetrics stay null and both storage flags
	 * stay false.
	 */
	public SystemManagers(Context context) {
		this.context = context;
		if (this.context != null) {
			this.displayMetrics = new DisplayMetrics();

			this.telephony = (TelephonyManager) this.getManager(Context.TELEPHONY_SERVICE);
			this.wifi = (WifiManager) this.getManager(Context.WIFI_SERVICE);
			this.connectivity = (ConnectivityManager) this.getManager(Context.CONNECTIVITY_SERVICE);
			this.locationManager = (LocationManager) this.getManager(Context.LOCATION_SERVICE);
			this.manager = (WindowManager) this.getManager(Context.WINDOW_SERVICE);
			// The metrics are filled once here; getStatBarHeight's fallback and getUserFrameHeight
			// read them.
			this.manager.getDefaultDisplay().getMetrics(displayMetrics);

			if (this.context != null) {
				checkExternalStorage();
			}
		}
	}

	public DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}

	/**
	 * Maps the state to the flags: mounted sets both true, read-only sets only available, and
	 * anything else sets both false.
	 */
	private void checkExternalStorage() {
		// Get the external storage state
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Available and writable
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Available but not writable
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Not available or writable
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}
	}

	/**
	 * Uses the public "cutt" directory only when storage is both available and writable. A missing
	 * file is created empty; an IOException is printed and reported to ZhiyueEventTrace, and the
	 * File is still returned.
	 */
	public File getNotifyCacheFile() {
		File rootCacheDir;
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			rootCacheDir = Environment.getExternalStoragePublicDirectory("cutt");
		} else {
			rootCacheDir = context.getCacheDir();
		}

		File notifyFile = new File(rootCacheDir, ".zhiyue-json");
		if (!notifyFile.exists()) {
			try {
				notifyFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				ZhiyueEventTrace.foundWriteProviderIOException("notify");
			}
		}
		return notifyFile;
	}

	public String getMacAddress() {
		WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
		// Returns an empty string when there is no connection info.
		return wifiInfo == null ? "" : wifiInfo.getMacAddress();
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	/**
	 * Asks for the best enabled provider that meets fine accuracy, altitude and speed, with cost
	 * and high power allowed.
	 */
	public String getBestLocationProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		criteria.setSpeedRequired(true);
		criteria.setAltitudeRequired(true);
		return this.locationManager.getBestProvider(criteria, true);
	}

	/**
	 * True only when an active network exists and is both available and connected.
	 */
	public boolean netWorkable() {

		NetworkInfo info = this.getConnectivityManager().getActiveNetworkInfo();
		return info != null && info.isAvailable() && info.isConnected();
	}

	public TelephonyManager getTelephonyManager() {
		return telephony;
	}

	public WifiManager getWifiManager() {
		return wifi;
	}

	public ConnectivityManager getConnectivityManager() {
		return connectivity;
	}

	public boolean isWifiConnected() {
		NetworkInfo wifi = this.connectivity.getActiveNetworkInfo();
		if (wifi != null) {
			return wifi.isAvailable() && wifi.getType() == ConnectivityManager.TYPE_WIFI && wifi.isConnected();
		} else {
			return false;
		}
	}

	public int getVerCode() {
		return getVerCode(context);
	}

	/**
	 * Returns -1 when the package name is blank or the package is not found.
	 */
	public static int getVerCode(Context context) {
		int verCode = -1;
		try {
			String pkName = context.getPackageName();
			if (StringUtils.isNotBlank(pkName))
				verCode = context.getPackageManager().getPackageInfo(pkName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}

	public String getVerName() {
		return getVerName(context);
	}

	/**
	 * Returns an empty string when the package name is blank or the package is not found.
	 */
	public static String getVerName(Context context) {
		String verName = "";
		try {
			String pkName = context.getPackageName();
			if (StringUtils.isNotBlank(pkName))
				verName = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}

	public boolean isMobileConnected() {

		NetworkInfo activeNetwork = this.connectivity.getActiveNetworkInfo();
		if (activeNetwork != null) {
			return activeNetwork.isAvailable() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
					&& activeNetwork.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * Counts as 3G only for mobile connections whose subtype is EVDO_0, EVDO_A, HSDPA or UMTS; any
	 * other subtype returns false.
	 */
	public boolean is3GConnected() {
		NetworkInfo activeNetwork = this.connectivity.getActiveNetworkInfo();
		if (activeNetwork != null) {
			return activeNetwork.isAvailable() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
					&& activeNetwork.isConnected()
					&& (activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0
							|| activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A
							|| activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA
							|| activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS);
		} else {
			return false;
		}
	}

	private Object getManager(String manager) {
		return context != null ? context.getSystemService(manager) : null;
	}

	/**
	 * The external path is cutt/<packageName>. A regular file at that path is deleted and
	 * recreated as a directory. The method is synchronized, so concurrent callers don't race on
	 * creating the folder.
	 */
	public synchronized File getAppCacheDir() {
		File file;
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			File rootCacheDir = Environment.getExternalStoragePublicDirectory("cutt");
			file = new File(rootCacheDir, context.getPackageName());
		} else {
			file = context.getCacheDir();
		}
		if (file != null) {
			if (!file.exists()) {
				file.mkdirs();
			} else if (!file.isDirectory()) {
				file.delete();
				file.mkdirs();
			}
		}

		return file;
	}

	public long getAppCacheUsageSize() {
		return FileUtils.getLength(getAppCacheDir());
	}

	public String getAppId() {
		return context.getString(R.string.app);
	}

	public File getAppGalleryDir() {
		return getDir(AppSettings.CONTRIB_GALLERY_DIR);
	}

	public File getAppImageDir() {
		return getDir(".images");
	}

	public File getAppImageHttpDir() {
		return getDir("https");
	}

	public File getAppAudioDir() {
		return getDir("audios");
	}

	public File getDownloadDir() {
		return getDir("download");
	}

	public Context getContext() {
		return context;
	}

	public int getSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Creates a subfolder under getAppCacheDir if it is missing. Calling getAppCacheDir re-enters
	 * the same monitor, which is allowed because Java monitors are reentrant.
	 */
	private synchronized File getDir(String dir) {
		File file = getAppCacheDir();
		if (file != null) {
			file = new File(file, dir);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return file;
	}

	/**
	 * Reads the internal status_bar_height resource id through reflection. On any failure, it
	 * falls back to ceil(density × 25); for example, density 1.5 gives 37.5, which rounds up to
	 * 38.
	 */
	public int getStatBarHeight() {
		int statBarHeight;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int statusBarHeightId = Integer.parseInt(field.get(obj).toString());
			statBarHeight = context.getResources().getDimensionPixelSize(statusBarHeightId);

		} catch (Exception e) {
			e.printStackTrace();
			statBarHeight = (int) Math.ceil(displayMetrics.density * 25);
		}
		return statBarHeight;

	}

	/**
	 * For example, a height of 1920 with no offset and a status bar of 75 gives 1845.
	 */
	public int getUserFrameHeight() {

		return fixScreenHeightPixel(context, displayMetrics.heightPixels) - getStatBarHeight();
	}

	public int getDimensionPixelSize(int id) {
		return context.getResources().getDimensionPixelSize(id);
	}

	public float getDimension(int id) {
		return context.getResources().getDimension(id);
	}

	public static int getDimensionPixelSize(Context context, int id) {
		return context.getResources().getDimensionPixelSize(id);
	}

	/**
	 * The height comes only from the font metrics at the given size (bottom − top + leading), so
	 * the string and color do not change the result.
	 */
	public static int getTextHeight(String str, float size, int color) {
		Paint paint = new Paint();
		paint.setTextSize(size);
		paint.setColor(color);
		paint.measureText(str);
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		return fontMetrics.bottom - fontMetrics.top + fontMetrics.leading;
	}

	/**
	 * The width is truncated by the int cast; for example, 57.8 becomes 57.
	 */
	public static int getTextLength(String str, int size, int color) {
		Paint paint = new Paint();
		paint.setTextSize(size);
		paint.setColor(color);
		return (int) paint.measureText(str);
	}

	/**
	 * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
	 */
	public static boolean intentCanBeHandled(Context ctx, Intent intent) {
		PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (activities != null && activities.size() > 0);
	}

	/**
	 * Parses the string SDK field and returns -1 if it is not numeric.
	 */
	public static int sdkVersion() {
		String apiVersion = android.os.Build.VERSION.SDK;
		int version;
		try {
			version = Integer.parseInt(apiVersion);
		} catch (Exception e) {
			version = -1;
		}
		return version;
	}

	/**
	 * 修复魅族的状态栏导致页面可显示区域变大的问题，返回修正的值
	 */
	public static int fixScreenHeightPixel(Context context, int pixelHeight) {
		// The offset stays 0 unless the display string contains the marker.
		int offset = 0;
		if (Build.DISPLAY.contains("Flyme")) {// 需要修复魅族的底部小键盘
			try {
				// Takes the second space-separated token and keeps the part before its first dot;
				// for example, "Name 3.5.1" gives 3, so 48 dp is subtracted. A missing token or a
				// non-number leaves the offset at 0.
				String version = Build.DISPLAY.trim().split(" ")[1].split("\\.")[0];
				int ver = Integer.parseInt(version);
				if (ver >= 2) {
					offset = DensityUtil.dp2px(context, 48);
				}
			} catch (Exception e) {
			}
		}
		return pixelHeight - offset;
	};
}
