/*
 * Decodes one record from a packet: a section id, an interval and the mask of channels it applies
 * to.
 */
package kr.bratato.network.playback;

import kr.bratato.base.BitMask32;
import kr.bratato.base.ISerializable;
import kr.bratato.base.Interval;
import kr.bratato.network.Packet;

public class TimeSlice implements ISerializable
{
	public TimeSlice(Packet packet)
	{
		readFrom(packet);
	}

	public long sectionID() { return _sectionID; }
	public Interval interval() { return _interval; }
	public BitMask32 channelMask() { return _channelMask; }

	@Override
	public String toString()
	{
		// Needs mask and interval to be set by readFrom, which the constructor guarantees; each
		// part is formatted by its own toString.
		return String.format("(section %d, mask %s, %s)", _sectionID, _channelMask.toString(), _interval.toString());
	}

	// ISerializable
	public void readFrom(Packet packet)
	{
		// The read order here (id, interval, mask) differs from SectionList (mask, interval, ids),
		// and each has to match its sender.
		_sectionID = packet.getUint32();
		_interval = new Interval(packet);
		_channelMask = new BitMask32(packet);
	}

	public void writeTo(Packet packet)
	{
	}

	private long _sectionID;
	private Interval _interval;
	private BitMask32 _channelMask;

	private static final long serialVersionUID = -1463862958360593912L;
}
