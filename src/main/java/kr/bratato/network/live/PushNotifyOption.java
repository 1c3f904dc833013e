/*
 * Sync option carrying two 32-bit masks, read from the packet with the device mask first and the
 * event mask second; packetSize is not used. The no-argument constructor creates both with
 * BitMask32's own no-argument constructor.
 */
package kr.bratato.network.live;

import kr.bratato.base.BitMask32;
import kr.bratato.network.Packet;
import kr.bratato.network.SyncOption;

public class PushNotifyOption extends SyncOption {
		
    private BitMask32 _deviceBitSet = null;
    private BitMask32 _eventBitSet = null;
    
    // MARK:-
    
    static final int SUPPORT_IOS_PUSH = 1;
    static final int SUPPORT_ANDROID_PUSH = 2;
    
    // MARK:-
    
    public PushNotifyOption() {
        _deviceBitSet = new BitMask32();
        _eventBitSet = new BitMask32();
    }
    
    public PushNotifyOption(Packet data, int packetSize) {
        _deviceBitSet = new BitMask32(data.getInt32());
        _eventBitSet = new BitMask32(data.getInt32());
    }

    public BitMask32 device() {
        return _deviceBitSet;
    }
    
    public BitMask32 event() {
        return _eventBitSet;
    }
	
}
