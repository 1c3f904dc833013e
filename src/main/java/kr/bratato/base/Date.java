/*
 * A calendar date packed into one int: year in bits 16 to 31, month in bits 8 to 15, day in bits 0
 * to 7. Because the fields go from most to least significant, comparing the packed ints orders
 * dates by year, then month, then day. Equality, hashing and ordering all use that int.
 */
package kr.bratato.base;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import kr.bratato.network.Packet;

public class Date implements ISerializable, Comparable<Date> {
	private int _data;

	private static final int MASK_YEAR = (((1 << 16) - 1) << 16);
	private static final int MASK_MONTH = (((1 << 8) - 1) << 8);
	private static final int MASK_DAY = ((1 << 8)-1);
	private static final long serialVersionUID = -1329001136175219633L;

	public Date(int year, int month, int day) {
		// Fields are not range-checked; a month or day above 255 spills into the field above it.
		_data = year << 16 | month << 8 | day;
	}

	public Date(Packet pckt) {
		readFrom(pckt);
	}

	public int year() { return (_data & MASK_YEAR) >> 16; }
	public int month() { return (_data & MASK_MONTH) >> 8; }
	public int day() { return (_data & MASK_DAY); }

	@Override
	public boolean equals(Object o) {
		return o instanceof Date && compareTo((Date) o) == 0;
	}

	@Override
	public String toString() {
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, hence month()-1.
		cal.set(year(), month()-1, day());

		// A Korean default locale gets the SHORT style and any other locale gets MEDIUM.
		DateFormat df = DateFormat.getDateInstance(Locale.getDefault().
				getLanguage().equals(Locale.KOREAN.getLanguage()) ?
						DateFormat.SHORT : DateFormat.MEDIUM, Locale.getDefault());

		return df.format(cal.getTime());
	}

	public String toLocalizedString(Context context) {
		Calendar cal = Calendar.getInstance();
		cal.set(year(), month()-1, day());

		return android.text.format.DateFormat.getDateFormat(context)
				.format(cal.getTime());
	}

	@Override
	public int hashCode() {
		return _data;
	}

	@Override
	public int compareTo(Date otherDate) {
		return (_data < otherDate._data) ? -1
				: (_data == otherDate._data) ? 0 : 1;
	}

	@Override
	public void readFrom(Packet pckt) {
		_data = pckt.getInt32();
	}

	@Override
	public void writeTo(Packet pckt) {
		// Emits four bytes: year (2), month (1), day (1); readFrom takes the same four bytes back
		// as one int through getInt32.
		pckt.putShort((short)year());
		pckt.put((byte)month());
		pckt.put((byte)day());
	}
}
