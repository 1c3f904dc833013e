/*
 * Decodes an event notice made of a camera count, a 32-bit per-camera mask and an optional
 * timestamp, or builds one directly from a count and a mask. on() answers whether one camera's bit
 * is set.
 */
package kr.bratato.network.live;

import kr.bratato.base.DateTime;
import kr.bratato.network.Packet;

public class EventInfo {

	public static enum EventInfoType {
		EventInfoTypeUnknown,
		EventInfoTypeAll,
		EventInfoTypeMotion,
		EventInfoTypeSensor,
		EventInfoTypeTextIn,
		EventInfoTypeSystem,
		EventInfoTypeSystemNew,
		EventInfoTypeIPCamera,
		MaxEventInfoType
	}
	
	public static EventInfoType ParseEventInfoType(short value) {
		EventInfoType[] types = EventInfoType.values();
		return (value > 0 && value < EventInfoType.MaxEventInfoType.ordinal()) ? types[value] : EventInfoType.EventInfoTypeUnknown; 
	}
	
	// MARK:-

	private int cameraCount;
	private long mask;
    private DateTime dateTime;
    
    // MARK:-
    
    public EventInfo() {
    	dateTime = null;
    }

    public EventInfo initWithCameraCount(int inCameraCount, long inMask) {
    	cameraCount = inCameraCount;
    	mask = inMask;
    	return this;
    }
    
    public EventInfo initWithPacket(Packet data) {
        cameraCount = data.getUint8();
        // Three bytes after the count are skipped, so the mask comes from the four bytes that
        // follow.
        data.skip(3);
        mask = data.getUint32();
        // The timestamp is optional: it is read only when at least 8 bytes remain, otherwise
        // dateTime stays null.
        if (data.remaining() >= 8) {
        	dateTime = new DateTime(data);
        }
        return this;
    }
    
    // MARK:-
    
    public int cameraCount() {
    	return cameraCount;
    }
    
    public long cameraMask() {
    	return mask;
    }
    
    public boolean on(int camera) {
    	// A camera is on only if its index is below cameraCount and its bit is set. With count 4
    	// and mask 0x45, on(2) is true and on(1) is false, and on(6) is false even though bit 6 is
    	// set.
    	return (camera < cameraCount) && ((mask & (1 << camera)) != 0);
    }
    
    public DateTime dateTime() {
    	return dateTime;
    }

}
