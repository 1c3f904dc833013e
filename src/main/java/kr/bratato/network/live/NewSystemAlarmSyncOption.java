/*
 * Marks a sync option as the new-system-alarm type. The packet constructor records packetSize as
 * the length but reads no bytes, while the default constructor uses length 0.
 */
package kr.bratato.network.live;

import kr.bratato.network.Packet;
import kr.bratato.network.SyncOption;
import kr.bratato.network.SyncOptionType;

public class NewSystemAlarmSyncOption extends SyncOption {

	public NewSystemAlarmSyncOption() {
		initWithType(SyncOptionType.SyncOptionTypeNewSystemAlarm, 0);
	}
	
	public NewSystemAlarmSyncOption(Packet data, int packetSize) {
		initWithType(SyncOptionType.SyncOptionTypeNewSystemAlarm, packetSize);
	}

}
