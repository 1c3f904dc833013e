/*
 * A time of day packed into one int: hour in bits 16 to 23, minute in bits 8 to 15, second in bits
 * 0 to 7. Comparing the packed ints orders times chronologically. Formatting follows the default
 * locale, or the device's 12/24-hour setting for toLocalizedString. On a Packet the value is four
 * bytes that readFrom takes back as one int.
 */
package kr.bratato.base;

import android.content.Context;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kr.bratato.network.Packet;

public class Time implements ISerializable, Comparable<Time> {
	private int _data;

	private static final int MASK_HOUR = ((1 << 8)-1) << 16;
	private static final int MASK_MINUTE = ((1 << 8)-1) << 8;
	private static final int MASK_SECOND = (1 << 8)-1;
	private static final long serialVersionUID = -1863761715387378995L;
	/**
	 * One formatter instance shared by every Time.
	 */
	private static final SimpleDateFormat _format24hours =
			new SimpleDateFormat("HH:mm:ss");

	public Time(int hour, int minute, int second) {
		_data = hour << 16 | minute << 8 | second;
	}

	public Time(int totalSeconds) {
		// For example, 3725 gives 1 h, 2 min, 5 s. Hours do not wrap at 24, so 90000 gives hour
		// 25.
		int h = totalSeconds / 3600;
		int m = totalSeconds % 3600 / 60;
		int s = totalSeconds % 60;

		_data = h << 16 | m << 8 | s;
	}

	public Time(Packet pckt) {
		readFrom(pckt);
	}

	public int hour() { return (_data & MASK_HOUR) >> 16; }
	public int minute() { return (_data & MASK_MINUTE) >> 8; }
	public int second() { return (_data & MASK_SECOND); }

	public int totalSeconds() {
		// Inverse of the totalSeconds constructor for values whose fields each fit in eight bits.
		return (this.hour() * 60 + this.minute()) * 60 + this.second();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Time && compareTo((Time) o) == 0;
	}

	@Override
	public String toString() {
		Calendar cal = Calendar.getInstance();
        // Only the time fields are used; the date set here never reaches the formatted output.
        cal.set(0, 0, 0, hour(), minute(), second());

        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());

        return df.format(cal.getTime());
	}

	public String toLocalizedString(Context context) {
		Calendar cal = Calendar.getInstance();
        cal.set(0, 0, 0, hour(), minute(), second());

        boolean is24hoursFormat = false;
		try {
			// A missing TIME_12_24 setting leaves the flag false, and the locale's MEDIUM time
			// format is used.
			is24hoursFormat = Settings.System.getInt(context.getContentResolver(),
			        Settings.System.TIME_12_24) == 24;
		} catch (Settings.SettingNotFoundException e) {}

		String s;
		if (is24hoursFormat)
        	s = _format24hours.format(cal.getTime());
        else {
	        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
	        s = df.format(cal.getTime());
        }
        return s;
	}

	@Override
	public int hashCode() {
		return _data;
	}

	@Override
	public int compareTo(Time otherTime) {
		return (_data < otherTime._data) ? -1
				: (_data == otherTime._data) ? 0 : 1;
	}

	@Override
	public void readFrom(Packet pckt) {
		_data = pckt.getInt32();
	}

	@Override
	public void writeTo(Packet pckt) {
		// The leading zero byte fills bits 24 to 31, so the four bytes line up with the packed int
		// that readFrom gets through getInt32.
		pckt.put((byte) 0);
		pckt.put((byte) hour());
		pckt.put((byte) minute());
		pckt.put((byte) second());
	}
}
