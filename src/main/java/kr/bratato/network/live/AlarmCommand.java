/*
 * Holds one alarm channel's state as parsed by initWithPacket: a channel number, enable and on
 * flags, and a title taken from a fixed 32-byte field. It also offers a copy constructor and a
 * setter for the on flag.
 */
package kr.bratato.network.live;

import kr.bratato.network.INetworkItem;
import kr.bratato.network.Packet;

public class AlarmCommand  implements INetworkItem {

	public static final int kMaxAlarmTitleLength = 0x0020;
	
	public static enum AlarmCommandType {
		AlarmCommandTypeUnknown,
		AlarmCommandTypeChannel,
		AlarmCommandTypeChannelList,
		MaxAlarmCommandType
	}
	
	public static AlarmCommandType ParseAlarmCommandType(short value) {
		AlarmCommandType[] types = AlarmCommandType.values();
		// Values 1 and 2 map to their constants; anything else gives AlarmCommandTypeUnknown.
		return (value > 0 && value < AlarmCommandType.MaxAlarmCommandType.ordinal()) ? types[value] : AlarmCommandType.AlarmCommandTypeUnknown;
	}
	
	// MARK:-
	
	private int channel;
	private boolean enable;
	private boolean on;
	private String alarmTitle;
	
	// MARK:-
	
	public AlarmCommand() {
	}
	
	public AlarmCommand(AlarmCommand right) {
		channel = right.channel;
		enable = right.enable;
		on = right.on;
		// right.alarmTitle must be non-null here, since new String rejects a null argument.
		alarmTitle = new String(right.alarmTitle);
	}
	
	public AlarmCommand initWithPacket(Packet data) {
		channel = data.getUint8();
		enable = data.getBool();
		on = data.getBool();
		// A fourth boolean byte is read and discarded, so the title starts after it.
		data.getBool();
		alarmTitle = data.getStringFixedSize(kMaxAlarmTitleLength);
		return this;
	}
	
	// MARK:-

	public int channel() {
		return channel;
	}
	
	public boolean channelOn() {
		return on;
	}
	
	public String title() {
		return alarmTitle;
	}
	
	public void setChannelOn(boolean on) {
		this.on = on;
	}
	
}
