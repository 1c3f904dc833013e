/*
 * A fixed 32-bit set of flags stored in one int, with bit i meaning index i. Static combinators
 * return new masks, while the instance mutators change this mask and return it for chaining. It
 * also iterates over the set indexes in ascending order and goes into or out of a Packet as one
 * 32-bit integer.
 */
package kr.bratato.base;

import java.util.Iterator;

import kr.bratato.network.Packet;

public class BitMask32 implements ISerializable, Iterable<Integer> {
	protected int _mask;

	public static BitMask32 and(BitMask32 mask1, BitMask32 mask2) {
		return new BitMask32(mask1._mask & mask2._mask);
	}

	public static BitMask32 or(BitMask32 mask1, BitMask32 mask2) {
		return new BitMask32(mask1._mask | mask2._mask);
	}

	public static boolean isExclusive(BitMask32 mask1, BitMask32 mask2) {
		return ((mask1._mask & mask2._mask) == 0);
	}

	/**
	 * Unlike set(), there is no range check here; Java uses only the low five bits of a shift
	 * count, so index 32 yields the same mask as index 0.
	 */
	public static BitMask32 singleMask(int index) {
		return new BitMask32(1 << index);
	}

	/**
	 * Both cached masks are created on first use and then shared, so changing one through set,
	 * and, or or resetAll changes what every later zero() or full() call returns.
	 */
	private static BitMask32 _zero = null;
	private static BitMask32 _full = null;

	public static BitMask32 zero() {
		if (_zero == null) {
			_zero = new BitMask32(0);
		}
		return _zero;
	}

	public static BitMask32 full() {
		if (_full == null) {
			_full = (new BitMask32()).setAll();
		}
		return _full;
	}


	private static final long serialVersionUID = 3261819641640250679L;

	public BitMask32() { this._mask = 0; }
	public BitMask32(int mask) { this._mask = mask; }
	public BitMask32(Packet pckt) { this.readFrom(pckt); }

	public boolean equal(BitMask32 mask) { return mask._mask == this._mask; }

	public BitMask32 and(BitMask32 mask) {
		_mask &= mask._mask;
		return this;
	}

	public BitMask32 or(BitMask32 mask) {
		_mask |= mask._mask;
		return this;
	}

	public BitMask32 set(int index) {
		Assertion.assertTrue(index >= 0 && index < size());
		_mask |= (1 << index);
		return this;
	}

	public BitMask32 setAll() {
		// -1 in two's complement has all 32 bits set.
		_mask = -1;
		return this;
	}

	public BitMask32 reset(int index) {
		Assertion.assertTrue(index >= 0 && index < size());
		_mask &= ~(1 << index);
		return this;
	}

	public BitMask32 resetAll() {
		_mask = 0;
		return this;
	}

	public boolean isSet(int index) {
		// An out-of-range index reads as false instead of failing the assertion that set and reset
		// make.
		return (index >= 0 && index < size()) ?
				((_mask & (1 << index)) != 0) : false;
	}

	public boolean isEmpty() {
		return (_mask == 0);
	}

	public int asInt() { return _mask; }

	public int setCount() {
		int result = 0;
		for (int i=0; i < size(); ++i) {
			if (isSet(i)) ++result;
		}
		return result;
	}

	public int first() {
		for (int i=0; i < size(); ++i) if (isSet(i)) return i;
		return -1;
	}

	public int last() {
		for (int i=size()-1; i >= 0; --i) if (isSet(i)) return i;
		return -1;
	}

	public int size() { return 32; }

	@Override
	public String toString() {
		// Hex of the raw int, for example "11" for indexes 0 and 4, or "ffffffff" for a full mask.
		return String.format("%x", _mask);
	}

	public String toReadableString() {
		int from = -1;
		int prev = -1;
		String result = "";
		// Runs one step past the last index so a run that reaches bit 31 is still written out.
		// Output is 1-based: bits 0,1,2,5,7,8 give "1 ~ 3, 6, 8, 9", since a run of two is listed
		// rather than ranged.
		for (int i=0; i < size()+1; ++i) {
			if ((i < size()) && isSet(i)) {
				if (from < 0) from = i;
				prev = i;
			} else if (from >= 0) {
				if (result.length() != 0) result += ", ";

				if (from == prev) {
					result += ((from+1)+"");
				} else if (from == (prev-1)) {
					result += String.format("%d, %d", from+1, prev+1);
				} else {
					result += String.format("%d ~ %d", from+1, prev+1);
				}
				from = -1;
			}
		}
		return result;
	}

	@Override
	public void readFrom(Packet pckt) {
		_mask = pckt.getInt32();
	}

	@Override
	public void writeTo(Packet pckt) {
		pckt.putInt(_mask);
	}

	public class BitMaskIterator implements Iterator<Integer> {
		/**
		 * Holds the next set index still to be returned, or -1 once none remain.
		 */
		private int _index = -1;

		private int findNext() {
			for (int i=_index+1; i < size(); ++i) if (isSet(i)) return i;
			return -1;
		}

		public BitMaskIterator() {
			_index = findNext();
		}

	    @Override
	    public boolean hasNext() {
	        return _index != -1;
	    }

	    @Override
	    public Integer next() {
	    	// Does not check hasNext(); on an exhausted iterator it returns -1.
	    	int result = _index;
	        _index = findNext();
	        return result;
	    }

	    @Override
	    public void remove() {
	    	// Removal is unsupported; with assertions off this call does nothing.
	    	Assertion.assertFail();
	    }
	}

	@Override
	public Iterator<Integer> iterator() {
		return new BitMaskIterator();
	}
}
