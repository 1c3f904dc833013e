/*
 * Builds and parses a PTZ command made of four bytes (channel, command and two arguments). The
 * setters narrow ints to bytes, and writeTo puts the command type byte in front.
 */
package kr.bratato.network.live;

import kr.bratato.network.Packet;

public class CameraPtzCommand extends ICameraPtzCommand {

	public static enum Command {
		MOVE_LEFT_UP,
		MOVE_UP,
		MOVE_RIGHT_UP,
		MOVE_LEFT,
		MOVE_RIGHT,
		MOVE_LEFT_DOWN,
		MOVE_DOWN,
		MOVE_RIGHT_DOWN,
		ZOOM_IN,
		ZOOM_OUT,
		FOCUS_NEAR,
		FOCUS_FAR,
		IRIS_OPEN,
		IRIS_CLOSE,
		AUX_ON,
		AUX_OUT,
		MAX_PTZ_COMMAND
	};
	
	public static enum CommandArgument {
		STEP,
		CONTINUE,
		STOP
	};
	
	// MARK:-
	
	private byte _channel;
	private byte _command;
	private byte _arg;
	private byte _arg2;
	
	// MARK:-
	
	public CameraPtzCommand() {
		super(ICameraPtzCommand.PtzCommandType.COMMAND);
	}
	
	// MARK:-
	
	public void setChannel(int channel) {
		// The cast keeps only the low 8 bits, so 300 becomes 44 and 255 reads back as -1; every
		// setter below behaves the same way.
		this._channel = (byte)channel;
	}
	
	public void setCommand(int command) {
		this._command = (byte)command;
	}
	
	public void setArg(int arg) {
		this._arg = (byte)arg;
	}
	
	public void setArg2(int arg2) {
		this._arg2 = (byte)arg2;
	}
	
	// MARK:-
	
	public byte channel() {
		return _channel;
	}
	
	public byte command() {
		return _command;
	}
	
	public byte arg() {
		return _arg;
	}
	
	public byte arg2() {
		return _arg2;
	}
	
	// MARK:-
	
	public void readFrom(Packet data) {
		// Reads just the four payload bytes and consumes no type byte, unlike writeTo, which emits
		// one first.
		_channel = data.get();
		_command = data.get();
		_arg = data.get();
		_arg2 = data.get();
	}
	
	public void writeTo(Packet data) {
		// The type is written as its ordinal, which is 1 for the COMMAND type set by the
		// constructor.
		data.put((byte)_type.ordinal());
		data.put(_channel);
		data.put(_command);
		data.put(_arg);
		data.put(_arg2);
	}

}
