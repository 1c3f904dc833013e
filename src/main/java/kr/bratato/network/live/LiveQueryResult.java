/*
 * Abstract base for live query replies. readFrom decodes the interval, flags and item count, then
 * passes the rest of the packet to the subclass's readItems. writeTo emits the code, the type,
 * that same header and then the output of writeItems.
 */
package kr.bratato.network.live;

import kr.bratato.base.BitMask32;
import kr.bratato.base.Interval;
import kr.bratato.network.Packet;

public abstract class LiveQueryResult {

	public static enum LiveQueryResultCode {
		LiveQueryResultOK,
		LiveQueryResultUnknownQueryType,
	}
	
	/**
	 * Values 0..(ordinal of LiveQueryResultUnknownQueryType) map to their own constant; all others
	 * give LiveQueryResultUnknownQueryType.
	 */
	public static LiveQueryResultCode ParseLiveQueryResultCode(int value) {
		LiveQueryResultCode[] codes = LiveQueryResultCode.values();
		return (value >= 0 && value < codes.length) ? codes[value] : LiveQueryResultCode.LiveQueryResultUnknownQueryType;
	}
	
	public static enum LiveQueryType {
		LiveQueryEventList,
		LiveQueryRecordingInterval,
		LiveQueryStorageSpace,
		LiveQueryTimeZone,
		LiveQueryRebootTime,
	};
	
	public static LiveQueryType ParseLiveQueryType(int value) {
		LiveQueryType[] types = LiveQueryType.values();
		// Index 0 and out-of-range values both give LiveQueryEventList.
		return (value > 0 && value < types.length) ? types[value] : LiveQueryType.LiveQueryEventList;
	}
	
	// MARK:-
	
    public LiveQueryResultCode _code;
    public LiveQueryType _type;
    public Interval _interval;
    public BitMask32 _flags;
    public int _itemCount;

    // MARK:-
    
    public LiveQueryResult(LiveQueryResultCode code, LiveQueryType type, int itemCount) {
        _code = code;
        _type = type;
        _itemCount = itemCount;
    }
    
    public LiveQueryResult(LiveQueryResultCode code, LiveQueryType type, Interval interval, int itemCount) {
        _code = code;
        _type = type;
        _interval = interval;
        _itemCount = itemCount;
    }
    
    // MARK:-

    public void readFrom(Packet data) {
        // readFrom starts at the interval and leaves _code and _type unchanged, although writeTo
        // emits both before the interval.
        _interval = new Interval(data);
        _flags = new BitMask32(data);
        _itemCount = data.getInt32();
        // _itemCount is set before readItems runs, so subclasses can bound their loops by it.
        readItems(data);
    }
    
    public void writeTo(Packet data) {
        data.putInt(_code.ordinal());
        data.putInt(_type.ordinal());
        // _interval and _flags must be non-null here, but the three-argument constructor leaves
        // both of them null.
        _interval.writeTo(data);
        _flags.writeTo(data);
        data.putInt(_itemCount);
        writeItems(data);
    }
    
    // MARK:-
    
    abstract void readItems(Packet data);
    abstract void writeItems(Packet data);
    
    
}
