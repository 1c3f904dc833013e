/*
 * A position in storage given by storage ID, page number and page offset. readFrom and writeTo
 * exchange it as three unsigned 32-bit values in that order.
 */
package kr.bratato.media;

import kr.bratato.base.ISerializable;
import kr.bratato.network.Packet;

public class MediaPosition implements ISerializable {
	private static final long serialVersionUID = -8044989120849266711L;
	
	private static MediaPosition NULL_POSITION = null;
	
	private long _storageID;
	private long _pageNumber;
	private long _pageOffset;
	
	/**
	 * Lazily creates one shared all-zero position and returns that same instance on every later
	 * call.
	 */
	public static MediaPosition NullPosition() {
		if (NULL_POSITION == null) {
			NULL_POSITION = new MediaPosition(0, 0, 0);
		}
		
		return NULL_POSITION;
	}
	
	public MediaPosition(long storageID, long pageNumber, long pageOffset)
	{
		_storageID = storageID; 
		_pageNumber = pageNumber;
		_pageOffset = pageOffset;
	}
	
	public MediaPosition(Packet packet) {
		readFrom(packet);
	}
	
	public long storageID() { return _storageID; }
	public long pageNumber() { return _pageNumber; }
	public long pageOffset() { return _pageOffset; }
	
	@Override
	public String toString() {
		return String.format("(%d : %d, %d)", _storageID, _pageNumber, _pageOffset);
	}
	
	@Override
	public void readFrom(Packet packet) {
		// The order must mirror writeTo so that a written position reads back unchanged.
		_storageID = packet.getUint32();
		_pageNumber = packet.getUint32();
		_pageOffset = packet.getUint32();
		
	}
	
	@Override
	public void writeTo(Packet packet) {
		packet.putUint32(_storageID);
		packet.putUint32(_pageNumber);
		packet.putUint32(_pageOffset);
	}
	
}
