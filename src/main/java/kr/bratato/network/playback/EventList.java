/*
 * Decodes one page of an event-list reply: two flag bytes saying whether earlier and later pages
 * exist, then an int32 count and that many EventListElement records, read in this order from the
 * packet.
 */
package kr.bratato.network.playback;

import java.util.ArrayList;

import kr.bratato.base.ISerializable;
import kr.bratato.network.Packet;

/** 이벤트 목록 객체 */
public class EventList implements ISerializable {
	// 멤버 상수들/////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 3002980894865415385L;
	
	// 멤버 필드들/////////////////////////////////////////////////////////////
	private boolean _hasPrev;
	private boolean _hasNext;
	private ArrayList<EventListElement> _events;
	
	// 생성자 /////////////////////////////////////////////////////////////
	{
		// Created before the constructor runs readFrom, so decoding can append to it.
		_events = new ArrayList<EventListElement>();
	}
	
	public EventList(Packet packet) {
		readFrom(packet);
	}
	
	// properties/////////////////////////////////////////////////////////////	
	public boolean hasPrev() { return _hasPrev; }
	public boolean hasNext() { return _hasNext; }
	public ArrayList<EventListElement> events() { return _events; }
	
	@Override
	public String toString() {
		return _events.toString();
	}
	
	// public override methods/////////////////////////////////////////////////////
	@Override
	public void readFrom(Packet packet) {
		// Any nonzero byte counts as true.
		_hasPrev = packet.get() != 0;
		_hasNext = packet.get() != 0;

		int size = packet.getInt32();
		// Each element consumes its own fields from the same packet, so they must be read back to
		// back.
		for(int i = 0; i < size; ++i) {
			_events.add(new EventListElement(packet));
		}		
	}

	@Override
	public void writeTo(Packet packet) {
	}
}
