/*
 * Message-only failure; the tests expect it from a LOCAL clip query when no copy is stored.
 */
package com.dormevio.zhiyue.android.model.exception;

public class GetAppClipsFailedException extends Exception {

	public GetAppClipsFailedException(String message) {
		super(message);
	}
}
