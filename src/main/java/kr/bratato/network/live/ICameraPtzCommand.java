/*
 * Base for PTZ commands that holds the command type given by the subclass. writeTo here writes
 * nothing, and CameraPtzCommand overrides it to serialize its fields.
 */
package kr.bratato.network.live;

import kr.bratato.network.Packet;

public class ICameraPtzCommand {

	public static enum PtzCommandType {
		Unknown,
	    COMMAND,
	    COMMAND_EX,
	    PRESET,
	    PRESET_LIST,
	    RAW_COMMAND,
	    MaxPtzCommandType
	};
	
	public static PtzCommandType ParsePtzCommandType(short value) {
		PtzCommandType[] types = PtzCommandType.values();
		// Values 1 to 5 map to their constants; 0 and anything outside that range give Unknown.
		return (value > 0 && value < PtzCommandType.MaxPtzCommandType.ordinal()) ? types[value] : PtzCommandType.Unknown;
	}
	
	// MARK:-

	protected PtzCommandType _type;

	// MARK:-
	
	protected ICameraPtzCommand(PtzCommandType cmdType) {
		super();
		_type = cmdType;
	}
	
	// MARK:-
	
	protected PtzCommandType ptzCommandType() {
		return _type;
	}

	// MARK:-
	
	protected void writeTo(Packet data) {
	}
	
}
