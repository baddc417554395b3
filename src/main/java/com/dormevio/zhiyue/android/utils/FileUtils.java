package com.dormevio.zhiyue.android.utils;

import java.io.File;

public class FileUtils {

	/** The bytes of a file, or of every file under a folder. */
	public static long getLength(File file) {
		// listFiles is null for a plain file or an unlistable path. A missing path counts 0.
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long length = 0;
		for (File child : children) {
			length += getLength(child);
		}
		return length;
	}
}
