package com.dormevio.zhiyue.android.api.provider;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.HttpException;

/**
 * Gets one kind of content either from its stored copy (LOCAL) or from the server (REMOTE); a
 * remote answer is stored as the new copy.
 */
public abstract class ContentProviderTemplateMethod<T> {

	public enum ExcuteType {
		LOCAL, REMOTE
	}

	final File copy;
	final String name;

	protected ContentProviderTemplateMethod(File copy, String name) {
		this.copy = copy;
		this.name = name;
	}

	protected abstract String queryRemote() throws HttpException, NetworkUnusableException, IOException;

	protected abstract T parse(String text) throws DataParserException;

	/**
	 * LOCAL gives null when there is no stored copy; a copy that can't be written is traced and
	 * the remote content still returned.
	 */
	public T excute(ExcuteType excuteType)
			throws HttpException, DataParserException, NetworkUnusableException, IOException {
		if (excuteType == ExcuteType.LOCAL) {
			// File.length is 0 both for a missing file and an empty one, so either gives null.
			if (copy.length() == 0) {
				return null;
			}
			return parse(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
		}
		String text = queryRemote();
		// Parsed before writing, so an unreadable answer never replaces the stored copy.
		T content = parse(text);
		try {
			Files.write(copy.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A failed write does not fail the call; the next LOCAL read sees the older copy, or
			// null.
			e.printStackTrace();
			ZhiyueEventTrace.foundWriteProviderIOException(name);
		}
		return content;
	}
}
