/*
 * Parameters for asking for events on one date: the interval, a channel mask, an event-type mask
 * and a result limit.
 */
package kr.bratato.network.playback;

import kr.bratato.base.BitMask32;
import kr.bratato.base.Date;
import kr.bratato.base.Interval;

/** 이벤트 목록 요청 */
public class EventListRequest {
	// member fields/////////////////////////////////////////////////////
	private Interval _interval;
	private BitMask32 _channelMask;
	private EventMask _eventMask;
	private int _maxCount;

	// constructors///////////////////////////////////////////////////
	public EventListRequest(Date date, int maxCount) {		
		_interval = new Interval(date);
		// This form selects every channel and every event type.
		_channelMask = new BitMask32().setAll();
		// The cast succeeds only if setAll hands back an EventMask, which happens when it returns
		// the receiver.
		_eventMask = (EventMask) new EventMask().setAll();
		_maxCount = maxCount;
	}
	
	public EventListRequest(Date date, BitMask32 channelMask, EventMask eventMask, int maxCount) {
		_interval = new Interval(date);
		// The masks passed in are stored as given, so later changes by the caller show through.
		_channelMask = channelMask;
		_eventMask = eventMask;
		_maxCount = maxCount;
	}
	
	// properties//////////////////////////////////////////////////////////
	public Interval interval() { return _interval; }
	public BitMask32 channelMask() { return _channelMask; }
	public EventMask eventMask() { return _eventMask; }
	public int maxCount() { return _maxCount; }	
}
