/*
 * Sync option carrying a version number read as an unsigned 16-bit value. When built without a
 * packet, the version is 0.
 */
package kr.bratato.network.live;

import kr.bratato.network.Packet;
import kr.bratato.network.SyncOption;

public class RTSPStreamingSyncOption extends SyncOption {

    private int _version = 0;
    
	public RTSPStreamingSyncOption() {
	}
	
	public RTSPStreamingSyncOption(Packet data, int packetSize) {
		_version = data.getUint16();
	}
	
	// MARK:-
    
    public int version() {
    	return _version;
    }

}
