/*
 * Decodes, from a packet, a channel bit mask, an interval and a count-prefixed list of section
 * ids, and exposes them through getters.
 */
package kr.bratato.network.playback;

import java.util.ArrayList;

import kr.bratato.base.BitMask32;
import kr.bratato.base.ISerializable;
import kr.bratato.base.Interval;
import kr.bratato.network.Packet;

public class SectionList implements ISerializable {
	public SectionList(Packet packet) {
		readFrom(packet);
	}

	public BitMask32 channelMask() {
		return _channelMask;
	}

	public Interval interval() {
		return _interval;
	}

	public ArrayList<Long> sections() {
		return _sections;
	}

	@Override
	public void readFrom(Packet packet) {
		// Fields are read in the order mask, interval, count, then ids, and this order has to
		// match the sender.
		_channelMask = new BitMask32(packet);
		_interval = new Interval(packet);

		// The count is signed, and a zero or negative value leaves the list empty because the loop
		// never runs.
		int size = packet.getInt32();
		for (int i = 0; i < size; i++) {
			// readFrom appends, so calling it again on the same object adds to the ids already
			// held.
			_sections.add(new Long(packet.getUint32()));
		}
	}

	@Override
	public void writeTo(Packet packet) {
	}

	private BitMask32 _channelMask;
	private Interval _interval;
	private ArrayList<Long> _sections = new ArrayList<Long>();

	private static final long serialVersionUID = 8315084260127334539L;
}
