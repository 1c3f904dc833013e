/*
 * Reads an OEM sync option from a packet: a four-byte OEM type code, then a company string.
 * ParseOEMType maps codes 1 up to, but not including, MaxOEMType to their constants.
 */
package kr.bratato.network;

import java.io.UnsupportedEncodingException;

public class OEMSyncOption extends SyncOption {

	public static enum OEMType {
		OEMTypeUnknown,
		OEMTypeIndigoSecurity,
		MaxOEMType
	};
	
	OEMType type;
	String company;
	
	/**
	 * Codes 0, negative codes and codes of 2 or more all return MaxOEMType.
	 */
	public static OEMType ParseOEMType(long oem) {		
		OEMType[] oemType = OEMType.values();
		
		if(0 < oem && oem < OEMType.MaxOEMType.ordinal()) {
			return oemType[(int)oem];
		} else {
			return OEMType.MaxOEMType;
		}
	}
	
	public OEMSyncOption() {
	
	}
	
	/**
	 * The type is read before the company, matching their order in the packet. If decoding the
	 * string throws, company is left null.
	 */
	public OEMSyncOption(Packet packet, int payloadSize) {
		this.initWithType(SyncOptionType.SyncOptionTypeOEMInfo, payloadSize);
		
		this.type = ParseOEMType(packet.getUint32());
		
		try {
			this.company = packet.getString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
