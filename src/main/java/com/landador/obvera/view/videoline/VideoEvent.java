/*
 * Holds one recorded event for the video timeline. The constructor shifts its start and end by the
 * time-zone offset and resolves the event type from its string form. VideoLineDateUtils reads
 * these shifted times to find the event that covers a selected time.
 */
package com.landador.obvera.view.videoline;

import com.bridarex.device.database.EventType;

public class VideoEvent {

	private long startTimeMillis;
	private long endTimeMillis;
	private EventType eventType;
	private String details;
	private float timeZoneNumber; // 时区号

	/**
	 * @param startTimeMillis 开始时间
	 * @param endTimeMillis 结束时间 （时间得用 +时区的毫秒值进行计算）
	 * @param timeZoneNumber 时区号 （-1.0 / 1.0 / 2.0）
	 * @param type 事件类型
	 * @param details 事件描述
	 */
	public VideoEvent(long startTimeMillis, long endTimeMillis, float timeZoneNumber, String type, String details) {
		this.timeZoneNumber = timeZoneNumber; 
		// Hours become milliseconds, truncated toward zero: 8.0 gives 28,800,000, 5.5 gives
		// 19,800,000 and -1.0 gives -3,600,000.
		long currentTimeZoneOffset = (long) (timeZoneNumber * 60f * 60f * 1000f);// 根据时区获取时间差值
		this.startTimeMillis = startTimeMillis + currentTimeZoneOffset;
		this.endTimeMillis = endTimeMillis + currentTimeZoneOffset;
		this.eventType = EventType.Companion.convertType(type);
		this.details = details;
	}
	
	public String getDetails() {
        // A null details value reads as an empty string.
        return details == null ? "" : details;
    }

    public long getEndTimeMillis() {
		return endTimeMillis;
	}

	public EventType getEventType() {
		return eventType;
	}

	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	public float getTimeZoneNumber() {
		return this.timeZoneNumber;
	}
	
}
