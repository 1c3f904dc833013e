/*
 * Wire codes for message types. Each constant carries the number compared against
 * Packet.messageType() and passed when creating a packet.
 */
package kr.bratato.network;

public enum NetworkMessageType {

	MessageTypeSync             (1),
	MessageTypeLoginRequest     (2),
	MessageTypeLoginResponse    (3),
	MessageTypeFin              (6),
	MessageTypeAlive            (7),
	MessageTypeChannelFull      (8),
	MessageTypeError            (0xFF);
	
	private final int _msgType;
	NetworkMessageType(int msgType) { _msgType = msgType;}
	public int msgType () { return _msgType; }
}
