/*
 * A time span between two DateTime endpoints, both included. Intervals are ordered by start, then
 * end. union and intersect rely on DateTime.compareTo returning exactly -1, 0 or 1, which holds
 * because Date and Time return only those values. On a Packet it is two DateTimes, from before to.
 */
package kr.bratato.base;

import kr.bratato.network.Packet;

public class Interval implements ISerializable, Comparable<Interval> {
	private DateTime _from, _to;

	private static Interval _wholeInterval = null;
	/**
	 * Created on first use and then shared: every later call returns the same instance.
	 */
	public static Interval wholeInterval() {
		if (_wholeInterval == null)
			_wholeInterval = new Interval(new DateTime(1970, 1, 1, 0, 0, 0),
					new DateTime(2100, 12, 31, 23, 59, 59));
		return _wholeInterval;
	}

	public Interval(Interval interval) {
		this(interval.from(), interval.to());
	}

	public Interval(DateTime from, DateTime to) {
		_from = from;
		_to = to;
	}

	/**
	 * A single instant: both ends are the same DateTime object.
	 */
	public Interval(DateTime datetime) {
		_to = _from = datetime;
	}

	/**
	 * Covers the whole day, from 00:00:00 through 23:59:59.
	 */
	public Interval(Date date) {
		_from = new DateTime(date.year(), date.month(), date.day(), 0, 0, 0);
		_to = new DateTime(date.year(), date.month(), date.day(), 23, 59, 59);
	}

	public Interval(Packet pckt) {
		readFrom(pckt);
	}

	public DateTime from() { return _from; }
	public DateTime to() { return _to; }

	public Interval union(Interval other) {
		// Takes the earlier start and the later end, so disjoint spans also fill the gap between
		// them: 1–2 and 5–6 give 1–6.
		DateTime f = other.from().compareTo(_from) == -1 ? other.from() : _from;
		DateTime t = other.to().compareTo(_to) == 1 ? other.to() : _to;
		return new Interval(f, t);
	}

	public boolean intersect(Interval interval) {
		// Ends are inclusive, so intervals that only touch at an endpoint count as intersecting.
		return _from.compareTo(interval.to()) != 1 &&
				_to.compareTo(interval.from()) != -1;
	}

	private static final long serialVersionUID = 8813970820445556126L;

	@Override
	public boolean equals(Object o) {
		return o instanceof Interval && compareTo((Interval) o) == 0;
	}

	@Override
	public String toString() {
		return String.format("%s ~ %s", _from.toString(), _to.toString());
	}

	@Override
	public int compareTo(Interval otherInterval) {
		int result = _from.compareTo(otherInterval.from());
		if (result == 0) return _to.compareTo(otherInterval.to());
		return result;
	}

	@Override
	public void readFrom(Packet pckt) {
		_from = new DateTime(pckt);
		_to = new DateTime(pckt);
	}

	@Override
	public void writeTo(Packet pckt) {
		_from.writeTo(pckt);
		_to.writeTo(pckt);
	}
}
