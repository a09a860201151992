/*
 * Value pair for the clock display: a formatted time string and a weekday string, both set by the
 * caller and shown exactly as given.
 */
package com.teltafen.bmh.entity;

/** 时钟时间 */
public class ClockTime {
	/** 时间, 如 09:05 */
	private String timeFormat;
	/** 星期 */
	private String dateFormat;

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
}
