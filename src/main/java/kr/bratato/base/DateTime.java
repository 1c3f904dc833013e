/*
 * A date and time of day held as a Date and a Time pair. Ordering, equality and hashing combine
 * the two parts, date first. Formatting and second arithmetic go through java.util.Calendar, and
 * on a Packet the date is followed by the time.
 */
package kr.bratato.base;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import kr.bratato.network.Packet;

public class DateTime implements ISerializable, Comparable<DateTime> {
	private Date _date;
	private Time _time;

	private static final long serialVersionUID = -3480009864228166475L;

	public DateTime(int year, int month, int day,
			int hour, int minute, int second) {
		_date = new Date(year, month, day);
		_time = new Time(hour, minute, second);
	}

	public DateTime(Date date, Time time) {
		_date = date;
		_time = time;
	}

	public DateTime(Packet pckt) {
		readFrom(pckt);
	}

	public int year() { return _date.year(); }
	public int month() { return _date.month(); }
	public int day() { return _date.day(); }

	public int hour() { return _time.hour(); }
	public int minute() { return _time.minute(); }
	public int second() { return _time.second(); }

	public Date date() { return _date; }
	public Time time() { return _time; }

	/**
	 * Calendar normalises the overflow, so adding 15 seconds to 23:59:50 gives 00:00:05 of the
	 * next day. A negative count moves backwards.
	 */
	public DateTime addSeconds(int seconds) {
		Calendar cal = Calendar.getInstance();
		cal.set(year(), month()-1, day(), hour(), minute(), second());
		cal.add(Calendar.SECOND, seconds);

		return new DateTime(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH)+1,
				cal.get(Calendar.DATE),
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DateTime && compareTo((DateTime) o) == 0;
	}

	@Override
	public String toString() {
		Calendar cal = Calendar.getInstance();
        cal.set(year(), month() - 1, day(), hour(), minute(), second());

        // Date part is SHORT for a Korean default locale and MEDIUM otherwise; the time part is
        // always MEDIUM.
        DateFormat df = DateFormat.getDateTimeInstance(
                Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage()) ?
                        DateFormat.SHORT : DateFormat.MEDIUM,
                DateFormat.MEDIUM, Locale.getDefault());

        return df.format(cal.getTime());
	}

	public String toLocalizedString(Context context) {
		return _date.toLocalizedString(context) + " " +
				_time.toLocalizedString(context);
	}

	@Override
	public int hashCode() {
		// Product of the two packed ints, so values equal under compareTo always hash alike.
		return date().hashCode() * time().hashCode();
	}

	@Override
	public int compareTo(DateTime otherDateTime) {
		// The date decides first; the time breaks ties only on the same day.
		int result = _date.compareTo(otherDateTime.date());
		if (result == 0) return _time.compareTo(otherDateTime.time());
		return result;
	}

	@Override
	public void readFrom(Packet pckt) {
		// Consumes four bytes for the date, then four for the time, the order writeTo emits.
		_date = new Date(pckt);
		_time = new Time(pckt);
	}

	@Override
	public void writeTo(Packet pckt) {
		_date.writeTo(pckt);
		_time.writeTo(pckt);
	}
}
