/*
 * Decodes one event record from a packet in a fixed order: type byte, event id byte, int32 channel
 * mask, DateTime, int64 media id and MediaPosition. The constructor decodes at once, so every
 * field is set before the accessors or toString are used.
 */
package kr.bratato.network.playback;

import java.math.BigInteger;

import kr.bratato.base.BitMask32;
import kr.bratato.base.DateTime;
import kr.bratato.base.ISerializable;
import kr.bratato.media.MediaPosition;
import kr.bratato.network.Packet;

/** 이벤트 목록 요소 */
public class EventListElement implements ISerializable {
	// 멤버 상수들/////////////////////////////////////////////////////////////
	private static final long serialVersionUID = -8840311921838568929L;

	// 멤버 필드들/////////////////////////////////////////////////////////////
	private EventMask.EventMaskType _type; 
	/**
	 * Raw event id byte as received.
	 */
	private byte _eventID;
	/**
	 * One bit per channel the event applies to.
	 */
	private BitMask32 _channelMask;
	private DateTime _dateTime;
	/**
	 * Media identifier and position that locate the recorded footage for this event.
	 */
	private BigInteger _mediaID;
	private MediaPosition _mediaPosition;

	// 생성자 /////////////////////////////////////////////////////////////
	public EventListElement(Packet packet) {
		readFrom(packet);
	}
	
	// properties/////////////////////////////////////////////////////////////	
	public EventMask.EventMaskType type() { return _type; }
	public DateTime dateTime() { return _dateTime; }
	public BitMask32 channelMask() { return _channelMask; }
	public MediaPosition mediaPosition() { return _mediaPosition; }
	public BigInteger mediaID() { return _mediaID; }
	public byte eventID() { return _eventID; }
	
	@Override
	public String toString() {
		// Relies on every field having been decoded, since each is dereferenced.
		return String.format("(%s, mask %s, %s, id %d, mediaID %s, position %s)", 
				_type, _channelMask.toString(), _dateTime.toString(), _eventID, 
				_mediaID.toString(), _mediaPosition.toString());
	}
	
	// public override methods/////////////////////////////////////////////////////
	@Override
	public void readFrom(Packet packet) {
		// Only an exact single-bit value maps to a named type; any other byte becomes
		// MaskTypeUnknown.
		_type = EventMask.EventMaskType.parseEventMaskType(packet.get());
		_eventID = packet.get();
		_channelMask = new BitMask32(packet.getInt32());
		// DateTime and MediaPosition read their own bytes, so their sizes set where the next field
		// starts.
		_dateTime = new DateTime(packet);
		_mediaID = packet.getInt64();
		_mediaPosition = new MediaPosition(packet);
	}

	@Override
	public void writeTo(Packet packet) {
	}
}
