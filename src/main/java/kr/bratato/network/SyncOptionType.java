/*
 * Lists the sync option types. Each constant's ordinal is its one-byte wire code, read by
 * SyncOption.ParseSyncOptionType and written by SyncOption.writeTo, so inserting or reordering
 * constants changes the codes.
 */
package kr.bratato.network;

public enum SyncOptionType {
	 /**
	  * Ordinal 0; the parser also returns it for any out-of-range byte.
	  */
	 SyncOptionTypeUnknown          ,               
	 SyncOptionTypeProfileList      ,    
	 SyncOptionTypeProductInfo      ,
	 SyncOptionTypeOEMInfo          ,
	 SyncOptionTypeEncryptionKey    ,
	 SyncOptionTypeSystemInfo             ,
	 SyncOptionTypeSessionInfo            ,
	 SyncOptionTypeProductImage           ,
	 SyncOptionTypeRequestOptionList      ,
	 SyncOptionTypeTimeZone               ,
	 SyncOptionTypeLocale                 ,
	 SyncOptionTypeHTTPStreaming          ,
	 SyncOptionTypeRTSPStreaming          ,
	 SyncOptionTypeNewAliveCheck          ,
	 SyncOptionTypeMobileStreaming		  ,
	 SyncOptionTypeDigitalSignageImport   ,
	 SyncOptionTypeOemInfo                ,
	 SyncOptionTypeAudioInfo              ,
	 SyncOptionTypeMaxMediaSize		      ,
	 SyncOptionTypeLiveQuery		      ,
	 SyncOptionTypeMotionZone		      ,
	 SyncOptionTypeProductVersion         ,
	 SyncOptionTypeNewSystemAlarm         ,
	 SyncOptionTypePushNotify             ,
	 /**
	  * Ordinal 24, the exclusive upper bound for parsing rather than an option.
	  */
	 MaxSyncOptionType                    ;
}
