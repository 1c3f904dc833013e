/*
 * Represents one system alarm, either parsed from a packet (a subtype byte, a status flag and a
 * timestamp) or built locally with init and setAlarmType. The constructor sets mainType to
 * EventInfoTypeSystem.
 */
package kr.bratato.network.live;

import java.util.Calendar;

import kr.bratato.base.DateTime;
import kr.bratato.network.Packet;

public class NewSystemAlarm {

	public static enum EventInfoType {
		SYSTEM_ALARM_UNKNOWN,
		SYSTEM_ALARM_SMART_BAD,
		SYSTEM_ALARM_SMART_TEMPERATURE,
		SYSTEM_ALARM_DISK_BAD,
		SYSTEM_ALARM_RECORD_BAD,
		SYSTEM_ALARM_RECORD_DISKFULL,
		SYSTEM_ALARM_ARCHIVE_DISKFULL,
		SYSTEM_ALARM_GRAVITY,
		SYSTEM_ALARM_FANFAILURE,
		SYSTEM_ALARM_NONE_STORAGE,
		SYSTEM_VIDEO_LOSS,
		MAX_SYSTEM_ALARM
	};
	
	public static EventInfoType ParseEventInfoType(int value) {
		EventInfoType[] types = EventInfoType.values();
		// Values 1 to 10 map to their constants; 0 and anything else give SYSTEM_ALARM_UNKNOWN.
		return (value > 0 && value < EventInfoType.MAX_SYSTEM_ALARM.ordinal()) ? types[value] : EventInfoType.SYSTEM_ALARM_UNKNOWN;
	}
	
	// MARK:-
	
	public EventInfo.EventInfoType mainType;
	private EventInfoType subType;
	private boolean alarmStatus;
	private DateTime alarmTime;
	private int alarmIndex;
	
	// MARK:-
	
	public NewSystemAlarm() {
		mainType = EventInfo.EventInfoType.EventInfoTypeSystem;
	}
	
	// MARK:-
	
	public NewSystemAlarm initWithPacket(Packet data) {
		subType = NewSystemAlarm.ParseEventInfoType(data.getUint8());
		alarmStatus = data.getBool();
		alarmTime = new DateTime(data);
		// No index is read from the packet, so the index is reset to 0.
		alarmIndex = 0;
		return this;
	}
	
	public void init() {
		Calendar calendar = Calendar.getInstance();
		// Stamps the alarm with the current local time. Calendar months start at 0, so March (2)
		// is stored as 3.
		alarmTime = new DateTime(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
	}
	
	// MARK:-
	
	public EventInfoType type() {
		return subType;
	}
	
	public boolean status() {
		return alarmStatus;
	}
	
	public DateTime dateTime() {
		return alarmTime;
	}
	
	public int index() {
		return alarmIndex;
	}
	
	public void setAlarmType(EventInfoType event, int index) {
		subType = event;
		alarmIndex = index;
		// Setting a type also marks the alarm as active.
		alarmStatus = true;
	}
	
}
