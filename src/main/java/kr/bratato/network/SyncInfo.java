/*
 * Decodes a sync message payload into protocol header fields and a table of options keyed by type.
 * The 8-byte header holds 4 name bytes, then version, backward-compatible flag, current endian and
 * supporting endian as one byte each. Any remaining bytes are type-length-value options. The query
 * methods read these fields, so initWithSyncPacket must run first.
 */
package kr.bratato.network;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kr.bratato.network.live.RTSPStreamingSyncOption;

public class SyncInfo {
	public static String kProtocolName = "ISNP";
	public static int kProtocolLength = 8;
	
	private byte protocolName[] = new byte[4];
	private int protocolVersion;
	private boolean backwardCompatible;
	private int currentEndian;
	private int supportingEndian;
	private Map<SyncOptionType,SyncOption> syncOptions;
	
	/**
	 * Each option is a 1-byte type, a 2-byte length and a body. A later option of the same type
	 * replaces an earlier one, and types CreateSyncOption cannot build are skipped by their
	 * length. An unknown type with fewer than 2 bytes left ends parsing.
	 */
	public void makeSyncOptionListFromPacket(Packet packet)
	{
		this.syncOptions = new HashMap<SyncOptionType,SyncOption>();
		
		while( packet.hasRemaining() )
		{
			SyncOptionType type = SyncOption.ParseSyncOptionType(packet.getUint8());
			
			if(type == SyncOptionType.SyncOptionTypeUnknown)
			{
				if(packet.remaining() < 2)
					break;
			}
			
			int length = packet.getUint16();
			SyncOption option = SyncOption.CreateSyncOption(type, packet, length);
			
	        if(option != null)
	        	this.syncOptions.put(type, option);
	        else
	        	packet.skip(length);
		}
	}
	
	public void initWithSyncPacket(Packet packet)
	{
		assert( packet.messageType() ==  NetworkMessageType.MessageTypeSync.msgType() );
		
		// A shorter payload leaves every field unset, syncOptions included.
		if( packet.payloadSize() >= SyncInfo.kProtocolLength )
		{
	        packet.seekToPayload();
	        
			packet.get(this.protocolName, 4);
			this.protocolVersion = packet.getUint8();
			this.backwardCompatible = ( packet.getUint8() != 0 );
			this.currentEndian = packet.getUint8();
			this.supportingEndian = packet.getUint8();
			
			if(packet.hasRemaining())
				this.makeSyncOptionListFromPacket(packet);
			else
				this.syncOptions = new HashMap<SyncOptionType,SyncOption>();
		}
    }
    
    public boolean isCompatibleProtocol()
    {
    	// Version 0 passes only with the backward-compatible flag set; any version from 1 up
    	// passes if the name bytes match.
    	return ( Arrays.equals(this.protocolName , SyncInfo.kProtocolName.getBytes()) 
    			 && (this.protocolVersion >= 1 || this.backwardCompatible) );
    }
	
    public long encryptionKey()
    {
    	EncryptionKeySyncOption option = (EncryptionKeySyncOption)syncOptionByType(SyncOptionType.SyncOptionTypeEncryptionKey);
        return (option != null) ? option.key:0;
    }
    
    public boolean supportRTSPStreaming()
    {
    	RTSPStreamingSyncOption option = (RTSPStreamingSyncOption)syncOptionByType(SyncOptionType.SyncOptionTypeRTSPStreaming);
        return (option != null) && (option.version() != 0);
    }
    
	public SyncOption syncOptionByType(SyncOptionType type)
	{
		return this.syncOptions.get(type);
	}
	
	public boolean hasSyncOption(SyncOptionType type)
	{
		return this.syncOptions.containsKey(type);
	}
}
