/*
 * Holds two time and timestamp pairs, a base and a last, which update sets and reset zeroes
 * through a bit mask, and which isReset checks through the same mask.
 */
package kr.bratato.network.playback;

import java.math.BigInteger;

class ReferenceTime {
	private long _baseTime = 0;
	private long _lastTime = 0;

	private BigInteger _baseTimeStamp = BigInteger.ZERO;
	private BigInteger _lastTimeStamp = BigInteger.ZERO;

	protected long baseTime() {
		return _baseTime;
	}

	protected BigInteger baseTimeStamp() {
		return _baseTimeStamp;
	}

	protected long lastTime() {
		return _lastTime;
	}

	protected BigInteger lastTimeStamp() {
		return _lastTimeStamp;
	}

	/**
	 * Each bit is tested on its own, so All (3) writes the same time and timestamp into both
	 * pairs, while Base (1) or Last (2) touches only one pair.
	 */
	protected void update(Mask mask, long time, BigInteger timeStamp) {
		if ((mask.value() & Mask.Base.value()) != 0) {
			_baseTime = time;
			_baseTimeStamp = timeStamp;
		}

		if ((mask.value() & Mask.Last.value()) != 0) {
			_lastTime = time;
			_lastTimeStamp = timeStamp;
		}
	}

	protected void reset(final Mask mask) {
		update(mask, 0, BigInteger.ZERO);
	}

	protected boolean isReset(final Mask mask) {
		// A pair counts as reset when either half is zero, not only when both are; the timestamp
		// is compared through longValue, so only its low 64 bits count.
		boolean base = _baseTime == 0 || _baseTimeStamp.longValue() == 0;
		boolean last = _lastTime == 0 || _lastTimeStamp.longValue() == 0;

		if (mask.value() != Mask.Base.value()) {
			if (mask.value() == Mask.Last.value()) {
				return last;
			} else {
				// Reached for any mask other than Base or Last, that is All, which needs both
				// pairs reset.
				if (base && last) {
					return true;
				} else {
					return false;
				}
			}
		}

		return base;
	}

	protected enum Mask {
		Base(1), Last(2), All(3);

		private Mask(final int value) {
			this._value = value;
		}

		protected final int value() {
			return _value;
		}

		private final int _value;
	}
}
