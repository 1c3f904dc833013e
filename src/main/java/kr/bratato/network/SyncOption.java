/*
 * Holds the type and length header shared by sync options and builds concrete options from a
 * packet. ParseSyncOptionType maps a byte to the type with that ordinal, and CreateSyncOption
 * picks the class for that type. writeTo emits the same 1-byte type and 2-byte length header that
 * SyncInfo's parser reads.
 */
package kr.bratato.network;

import kr.bratato.network.live.MobileStreamingSyncOption;
import kr.bratato.network.live.NewSystemAlarmSyncOption;
import kr.bratato.network.live.PushNotifyOption;
import kr.bratato.network.live.RTSPStreamingSyncOption;

public class SyncOption {
	public SyncOptionType optionType;
	public int optionLength;
	
	/**
	 * Only values strictly between 0 (SyncOptionTypeUnknown) and 24 (MaxSyncOptionType) map to a
	 * type. For example, 12 gives SyncOptionTypeRTSPStreaming, while 0, or 24 and above, give
	 * SyncOptionTypeUnknown.
	 */
	public static SyncOptionType ParseSyncOptionType(short dataByte)
	{
		SyncOptionType[] syncOptionTypes = SyncOptionType.values();
		
		if( dataByte > SyncOptionType.SyncOptionTypeUnknown.ordinal() && dataByte < SyncOptionType.MaxSyncOptionType.ordinal() )
			return syncOptionTypes[dataByte];
			
		return SyncOptionType.SyncOptionTypeUnknown;
	}
	
	/**
	 * Nine types have a concrete class. Every other type, Unknown included, is logged and yields
	 * null, and the caller then skips the body by its length.
	 */
	public static SyncOption CreateSyncOption(SyncOptionType type, Packet packet, int length)
	{
		SyncOption option;
		
		switch (type) 
		{
	        case SyncOptionTypeProfileList:
	        	option = new ProfileListSyncOption().initWithPacket(packet, length);
	            break;
	        case SyncOptionTypeProductInfo:
	        	option = new ProductInfoSyncOption(packet, length);
	            break;
	        case SyncOptionTypeOEMInfo:
	        	option = new OEMSyncOption(packet, length);
	            break;
	        case SyncOptionTypeEncryptionKey:
	        	option = new EncryptionKeySyncOption(packet, length);
	            break;
	        case SyncOptionTypeSystemInfo:
	        	option = new SystemInfoSyncOption(packet, length);
	            break;
	        case SyncOptionTypeRTSPStreaming:
	        	option = new RTSPStreamingSyncOption(packet, length);
	            break;
	        case SyncOptionTypeMobileStreaming:
	        	option = new MobileStreamingSyncOption(packet, length);
	            break;
	        case SyncOptionTypeNewSystemAlarm:
	        	option = new NewSystemAlarmSyncOption(packet, length);
	        	break;
	        case SyncOptionTypePushNotify:
	        	option = new PushNotifyOption(packet, length);
	        	break;
	        default:
	        {
	            System.out.println("unknown sync option id - " + type.ordinal() + " length - " + length);
	        	option = null;
	        }
	            break;
	    }
		
		return option;
	}
	
	public void initWithType(SyncOptionType type, int length)
	{
		this.optionType = type;
		this.optionLength = length;
	}
	
	public void writeTo(Packet packet)
	{
		packet.putUint8( this.optionType.ordinal() );
		packet.putUint16( this.optionLength );
	}
}
