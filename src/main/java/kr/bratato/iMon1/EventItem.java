/*
 * Describes one received event as a numeric id, a category and an optional timestamp, and gives
 * display text for both. The nested enum maps each category to a fixed English label, and
 * dateString turns the timestamp into text, falling back to the device's current time when none
 * was given.
 */
package kr.bratato.iMon1;

import android.content.Context;

import java.util.Date;

import kr.bratato.base.DateTime;

public class EventItem {

	/**
	 * Event categories; EventItemTypeUnknown and any unmatched value both display as "Unknown".
	 */
	public enum EventItemType { 
		EventItemTypeMotion,
		EventItemTypeSensor,
		EventItemTypeTextIn,
		EventItemTypeSMARTBad,
		EventItemTypeSMARTTemperature,
		EventItemTypeDiskBad,
		EventItemTypeDiskFull,
		EventItemTypeGSENSOR,
		EventItemTypeFANFAILURE,
		EventItemTypeNOSTORAGE,
		EventItemTypeIPCamera,
		EventItemTypeVideoLoss,
		EventItemTypeUnknown;
		
		/**
		 * Static lookup from category to its English label, so the label does not depend on the
		 * enum constant's name.
		 */
		public static String eventTypeName(EventItemType eventType) {
			String eventName;
			switch (eventType) {
				case EventItemTypeMotion:
					eventName = "Motion";
					break;
				case EventItemTypeSensor:
					eventName = "Sensor";
					break;
				case EventItemTypeTextIn:
					eventName = "Text In";
					break;
				case EventItemTypeSMARTBad:
					eventName = "S.M.A.R.T. bad";
					break;
				case EventItemTypeSMARTTemperature:
					eventName = "S.M.A.R.T. Temperature";
					break;
				case EventItemTypeDiskBad:
					eventName = "Disk Bad";
					break;
				case EventItemTypeDiskFull:
					eventName = "Disk Full";
					break;
				case EventItemTypeGSENSOR:
					eventName = "G Sensor";
					break;
				case EventItemTypeFANFAILURE:
					eventName = "FanFailure";
					break;
				case EventItemTypeNOSTORAGE:
					eventName = "No Storage";
					break;
				case EventItemTypeIPCamera:
					eventName = "IP Camera";
					break;
				case EventItemTypeVideoLoss:
					eventName = "Video Loss";
					break;
				default:
					eventName = "Unknown";
					break;
			}
			return eventName;
		}
	};
	
	public int eventID;
	public EventItemType type;
	/**
	 * May stay null; dateString then shows the current device time instead.
	 */
	public DateTime dateTime = null;
	
	public EventItem(int eventID, EventItemType type, DateTime datetime) {
		super();
		this.eventID = eventID;
		this.type = type;
		this.dateTime = datetime;
	}
	
	/**
	 * The two branches format differently: a missing timestamp yields a localized string of now,
	 * while a stored one uses DateTime.toString() without the context.
	 */
	public String dateString(Context context) {
		String timeStamp = null;
		if (this.dateTime == null) {
			Date date = new Date();
			// java.util.Date counts years from 1900 and months from 0, hence the +1900 and +1 to
			// get a calendar year and a 1-based month.
			DateTime dt = new DateTime(date.getYear() + 1900, date.getMonth() + 1, date.getDate(),  date.getHours(), date.getMinutes(), date.getSeconds());
			timeStamp = dt.toLocalizedString(context);
		} else
			timeStamp = this.dateTime.toString();
		
		return timeStamp;
	}
}
