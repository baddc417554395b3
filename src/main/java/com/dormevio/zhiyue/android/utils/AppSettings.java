package com.dormevio.zhiyue.android.utils;

public class AppSettings {

	/** The gallery folder under the app cache dir. */
	public static final String CONTRIB_GALLERY_DIR = "gallery";
}
