/*
 * Whether the push alarm is set; ZhiyueApplication moves it to READY once the alarm is scheduled.
 */
package com.dormevio.zhiyue.android.service;

public enum PushStat {
	UNLOADED, READY
}
