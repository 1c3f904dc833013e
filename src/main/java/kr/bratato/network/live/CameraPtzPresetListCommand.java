/*
 * Has no fields; initWithPacket reads nothing from the packet it is given.
 */
package kr.bratato.network.live;

import kr.bratato.network.Packet;

public class CameraPtzPresetListCommand {

	public CameraPtzPresetListCommand() {
	}
	
	public void initWithPacket(Packet data) {
		
	}
	
}
