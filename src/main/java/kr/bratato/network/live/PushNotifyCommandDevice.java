/*
 * Extends the push command with an event bit mask and a DVR name. Fields are read and written in
 * the order OS type, token, mask, name, with the base fields first.
 */
package kr.bratato.network.live;

import java.io.UnsupportedEncodingException;

import kr.bratato.base.BitMask32;
import kr.bratato.network.Packet;

public class PushNotifyCommandDevice extends IPushNotifyCommand {

	private BitMask32 pushEvent = null;
	private String dvrName = null;

	// MARK:-

	public PushNotifyCommandDevice() {
		super(IPushNotifyCommand.PushNotifyCommandType.COMMAND_ID_PUSH_STATUS_ANSWER);
		pushEvent = new BitMask32();
	}

	// MARK:-

	public BitMask32 pushEventMask() {
		return pushEvent;
	}

	// MARK:-

	// @override
	public void readFrom(Packet data) {
		try {
			// The base call handles its own encoding errors, so this catch covers only the name
			// string.
			super.readFrom(data);
			pushEvent.readFrom(data);
			dvrName = data.getString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// @override
	public void writeTo(Packet data) {
		try {
			super.writeTo(data);
			pushEvent.writeTo(data);
			data.putString(dvrName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
