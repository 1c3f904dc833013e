/*
 * Sync option holding a protocol version read as an unsigned 16-bit value; packetSize is not used.
 */
package kr.bratato.network.live;

import kr.bratato.network.Packet;
import kr.bratato.network.SyncOption;

public class MobileStreamingSyncOption extends SyncOption {

    private int _version;
    
    public MobileStreamingSyncOption(Packet data, int packetSize) {
        _version = data.getUint16();
    }
    
    public int version() {
        return _version;
    }

}
