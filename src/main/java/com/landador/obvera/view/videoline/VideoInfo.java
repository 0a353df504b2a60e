/*
 * Holds one recorded video segment; both ends are shifted once by the zone offset here, so the
 * getters return adjusted times while the hour number is kept as given.
 */
package com.landador.obvera.view.videoline;

public class VideoInfo {
	private long startTimeMillis;
	private long endTimeMillis;
	private float timeZoneNumber; // 时区号

	/**
	 * @param startTimeMillis 开始时间
	 * @param endTimeMillis 结束时间 （时间得用 +时区的毫秒值进行计算）
	 * @param timeZoneNumber 时区号 （-1.0 / 1.0 / 2.0）
	 */
	public VideoInfo(long startTimeMillis, long endTimeMillis, float timeZoneNumber) {
		this.timeZoneNumber = timeZoneNumber;
		// An hour number of 2.0 adds 7,200,000 ms to both ends.
		long currentTimeZoneOffset = (long) (timeZoneNumber * 60.0f * 60.0f * 1000.0f);// 根据时区获取时间差值
		this.startTimeMillis = startTimeMillis + currentTimeZoneOffset;
		this.endTimeMillis = endTimeMillis + currentTimeZoneOffset;
	}

	public long getEndTimeMillis() {
		return endTimeMillis;
	}

	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	public float getTimeZoneNumber() {
		return this.timeZoneNumber;
	}
}
