/*
 * Parses the system-information sync option from a packet: a 6-byte MAC address, a video signal
 * type, five one-byte counts and a description string. The packet constructor reads them in that
 * fixed order, and the accessors expose the results.
 */
package kr.bratato.network;

import java.io.UnsupportedEncodingException;

public class SystemInfoSyncOption extends SyncOption {

    public static final int kMACAddressLength = 6;

	public static enum VideoSignalType {
		VideoSignalTypeUnknown,
		VideoSignalTypeNTSC,
		VideoSignalTypePAL,
		VideoSignalTypeMixed,
		MaxVideoSignalType
	};
	
	/**
	 * Only values 1 to 3 map to their own constant. 0, negatives and 4 or above give
	 * VideoSignalTypeUnknown, so MaxVideoSignalType is never returned.
	 */
	public static VideoSignalType ParseVideoSignalType(short value) {
		VideoSignalType[] types = VideoSignalType.values();
		return (value > 0 && value < VideoSignalType.MaxVideoSignalType.ordinal()) ? types[value] : VideoSignalType.VideoSignalTypeUnknown;
	}
	
	// MARK:-
	
	public byte[] macAddress = new byte[kMACAddressLength];
	
	// MARK:-

    VideoSignalType signalType;
    int videoInCount;
    int audioInCount;
    int audioOutCount;
    int sensorCount;
    int alarmCount;
    String systemDescription;
	
	// MARK:-
	
	public SystemInfoSyncOption() {
		super();
	}
	
	public SystemInfoSyncOption(Packet data, int length) {
		super();
		initWithType(SyncOptionType.SyncOptionTypeSystemInfo, length);
		// Fills the preallocated six-byte macAddress array in place.
		data.get(macAddress, kMACAddressLength);
		signalType = SystemInfoSyncOption.ParseVideoSignalType(data.getUint8()); 
		videoInCount = data.getUint8();
		audioInCount = data.getUint8();
		audioOutCount = data.getUint8();
		sensorCount = data.getUint8();
		alarmCount = data.getUint8();
		// If the string cannot be decoded, the error is printed and systemDescription stays null,
		// while every earlier field has already been set.
		try {
			systemDescription = data.getString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	// MARK:-
	
    public VideoSignalType signalType()  {
    	return signalType;
    }
    
    public int videoInCount() {
    	return videoInCount;
    }
    
    public int audioInCount() {
    	return audioInCount;
    }
    
    public int audioOutCount() {
    	return audioOutCount;
    }
    
    public int sensorCount() {
    	return sensorCount;
    }
    
    public int alarmCount() {
    	return alarmCount;
    }
    
    public String systemDescription() {
    	return systemDescription;
    }
	
}
