package com.dormevio.zhiyue.android.utils.trace;

import com.dormevio.zhiyue.android.utils.Log;

public class ZhiyueEventTrace {

	static final String TAG = "ZhiyueEventTrace";

	/** Records that a content provider's file could not be written. */
	public static void foundWriteProviderIOException(String provider) {
		// Only logs. Tests match this exact text under this tag.
		Log.d(TAG, "write provider IOException: " + provider);
	}
}
