/*
 * Base for push-notification commands. It stores a command type and serializes an int32 OS type
 * followed by a device-token string, reading and writing the same two fields in the same order.
 */
package kr.bratato.network.live;

import java.io.UnsupportedEncodingException;

import kr.bratato.network.Packet;

public class IPushNotifyCommand {

	public static enum PushNotifyCommandType {
		COMMAND_ID_PUSH_STATUS_QUERY,
        COMMAND_ID_PUSH_STATUS_ANSWER,
        COMMAND_ID_PUSH_UPDATE_DEVICE,
        COMMAND_ID_PUSH_REMOVE_DEVICE,
        COMMAND_ID_PUSH_CHANGE_TOKENID,
        COMMAND_ID_PUSH_RECENT_EVENT_QUERY,
        COMMAND_ID_PUSH_DEVICE_LIST
    };

	public static PushNotifyCommandType ParsePushNotifyCommandType(short value) {
		PushNotifyCommandType[] types = PushNotifyCommandType.values();
		// Index 0 and out-of-range values both give COMMAND_ID_PUSH_STATUS_QUERY, which is the
		// first constant.
		return (value > 0 && value < types.length) ? types[value] : PushNotifyCommandType.COMMAND_ID_PUSH_STATUS_QUERY;
	}

	// MARK:-

	protected PushNotifyCommandType pushType;
	protected int osType;
	protected String deviceToken = null;

	// MARK:-

	protected IPushNotifyCommand(IPushNotifyCommand.PushNotifyCommandType pushType) {
		super();
		this.pushType = pushType;
	}

	// MARK:-

	protected PushNotifyCommandType pushCommandType() {
		return pushType;
	}

	// MARK:-

	public void readFrom(Packet data) {
		// If the token string cannot be decoded, the error is printed; osType keeps the value just
		// read and deviceToken keeps its previous one.
		try {
			osType = data.getInt32();
			deviceToken = data.getString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void writeTo(Packet data) {
		try {
			data.putInt(osType);
			data.putString(deviceToken);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
}
