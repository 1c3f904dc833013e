/*
 * Holds the dates returned in a calendar reply. Decoding happens in the constructor through
 * readFrom, which reads an int32 count and then that many Date values from the packet.
 */
package kr.bratato.network.playback;

import java.util.ArrayList;

import kr.bratato.base.Date;
import kr.bratato.base.ISerializable;
import kr.bratato.network.Packet;

/** 달력정보 객체 */
public class Calendar implements ISerializable {
	// 멤버 상수들/////////////////////////////////////////////////////////////
	private static final long serialVersionUID = -8268012944591330572L;

	// 멤버 필드들/////////////////////////////////////////////////////////////
	private ArrayList<Date> _dates;
	
	// 생성자 /////////////////////////////////////////////////////////////
	{
		// The list is created in an instance initializer, which runs before the constructor body
		// calls readFrom.
		_dates = new ArrayList<Date>();
	}

	public Calendar(Packet packet) {
		readFrom(packet);
	}
	
	// properties/////////////////////////////////////////////////////////////
	public ArrayList<Date> dates() { return _dates; }
	
	// public override methods/////////////////////////////////////////////////////
	@Override
	public void readFrom(Packet packet) {
		int size = packet.getInt32();
		// A count of zero or less leaves the list empty; calling readFrom again appends rather
		// than replaces.
		for(int i = 0; i < size; ++i) {
			_dates.add(new Date(packet));
		}
	}

	@Override
	public void writeTo(Packet packet) {
	}
}
