/*
 * Wraps the cause when server or stored text can't be parsed, such as a JSONException.
 */
package com.dormevio.zhiyue.android.api.io.exception;

public class DataParserException extends Exception {

	public DataParserException(Throwable cause) {
		super(cause);
	}
}
