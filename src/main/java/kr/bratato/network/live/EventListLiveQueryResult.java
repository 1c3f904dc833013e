/*
 * Holds the reply to an event-list live query. LiveQueryResult.readFrom reads the header and then
 * calls readItems here, which appends type, channel and timestamp records to _item. eventListName
 * turns the bit-valued event codes into display labels.
 */
package kr.bratato.network.live;

import java.util.ArrayList;

import kr.bratato.base.BitMask32;
import kr.bratato.base.DateTime;
import kr.bratato.base.Interval;
import kr.bratato.network.Packet;

public class EventListLiveQueryResult extends LiveQueryResult {
    
    public class Item {
    	public int type;
    	public int channel;
    	public DateTime dateTime;
    };
    
    // MARK:- 

    public static final int SENSOR = 1;
    public static final int MOTION = 2;
    public static final int VIDEOLOSS = 4;
    public static final int TEXTIN = 8;
    public static final int SMARTTEMPERATURE = 16;
    public static final int SMARTBAD = 32;
    public static final int STORAGEFULL = 64;
    public static final int STORAGEBAD = 128;
    public static final int RECORDBAD = 256;
    public static final int PANIC = 512;
    public static final int GSENSOR = 1024;
    public static final int FANFAILURE = 2048;
    public static final int VIDEOIN = 4096;
    public static final int NOSTORAGE = 8192;
    public static final int NETWORKFAILURE = 16384;
    
    // MARK:-
    
    public ArrayList<Item> _item = null;

    // MARK:-
    
    public static String eventListName(int code) {
    	// Only an exact single code with a case gets a label. A combined value such as 3 (SENSOR |
    	// MOTION), or any code without a case, returns Unknown.
    	switch (code) {
    		case SENSOR:
    			return "Sensor";
    		case MOTION:
    			return "Motion";
    		case VIDEOLOSS:
    			return "Video loss";
    		case TEXTIN:
    			return "Text In";
    		case SMARTTEMPERATURE:
    			return "S.M.A.R.T. Temperature";
    		case SMARTBAD:
    			return"S.M.A.R.T. bad";
    		case STORAGEFULL:
    			return "Disk Full";
    		case STORAGEBAD:
    			return "Disk Bad";
    		case RECORDBAD:
    			return "Record Bad";
    		case PANIC:
    			return "Panic";
    		case GSENSOR:
    			return "G-Sensor";
    		case FANFAILURE:
    			return "Fan Failure";
    		case NOSTORAGE:
    			return "No Storage";
    		case NETWORKFAILURE:
    			return "Network Failure";
    		default:
    			break;
    	}
    	return "Unknown";
    }
    
	public EventListLiveQueryResult() {
		super(LiveQueryResult.LiveQueryResultCode.LiveQueryResultOK, 
				LiveQueryResult.LiveQueryType.LiveQueryEventList, 0);
	}

    public EventListLiveQueryResult(Interval interval, BitMask32 flags, int count) {
        super(LiveQueryResult.LiveQueryResultCode.LiveQueryResultOK, 
        	LiveQueryResult.LiveQueryType.LiveQueryEventList, 0);
        // Only flags is stored: interval and count are not kept, so _interval stays null and
        // _itemCount stays 0 until readFrom runs.
        _flags = flags;
    }
    
    //virtual
    void readItems(Packet data) {
    	final int minItemSize = 8;
    	// The list is created only once, so calling readItems again appends to the earlier items
    	// instead of replacing them.
    	if (_item == null) {
    		// Capacity is capped by how many 8-byte records could fit. With _itemCount 100 and 40
    		// bytes left it is 5, and a negative count gives 0.
    		int capacity = (int) Math.max(0L, Math.min(_itemCount, data.remaining() / minItemSize));
    		_item = new ArrayList<EventListLiveQueryResult.Item>(capacity);
    	}
    	// Reading stops after _itemCount records or when fewer than 8 bytes remain, whichever
    	// comes first.
    	for (int x = 0; x < _itemCount && data.remaining() >= minItemSize; x++) {
    		Item item = new Item();
    		item.type = data.getInt32();
    		item.channel = data.getInt32();
    		item.dateTime = new DateTime(data);
    		_item.add(item);
    	}
    }

    //virtual
    void writeItems(Packet data) {
    }

}
