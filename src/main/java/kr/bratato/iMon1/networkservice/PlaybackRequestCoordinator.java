/*
 * Sits between playback callers and a delegate that sends requests and receives notifications, and
 * decides which time-slice and event-list responses reach the delegate. Time-slice and event-list
 * requests are recorded in separate RequestManager queues, and a response is passed on only when
 * that queue's shouldNotifyResponse allows it. Time-slice lists are also cached by date, so a
 * repeated date is answered without a new request. Calendar and section-list calls pass straight
 * through. A ReentrantLock serialises the request and response paths that touch the queues or the
 * cache.
 */
package kr.bratato.iMon1.networkservice;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kr.bratato.base.BitMask32;
import kr.bratato.base.Date;
import kr.bratato.base.Interval;
import kr.bratato.iMon1.RequestManager;
import kr.bratato.iMon1.RequestQueue;
import kr.bratato.network.playback.Calendar;
import kr.bratato.network.playback.EventList;
import kr.bratato.network.playback.EventListRequest;
import kr.bratato.network.playback.SectionList;
import kr.bratato.network.playback.TimeSliceList;

public class PlaybackRequestCoordinator
{
	/**
	 * These are queue ids for the RequestManager, and the two must stay distinct.
	 */
	private static int TIMESLICE_LIST_REQUEST_QUEUE = 0;
	private static int EVENT_LIST_REQUEST_QUEUE = 1;
	
	private RequestManager _requestManager;
	
	private IPlaybackRequestCoordinatorDelegate _delegate;
	private Map<Date, TimeSliceList> _cacheTimeSliceList;
	
	private ReentrantLock _lock = new ReentrantLock();
	
	/**
	 * Passes a response on only when nothing is marked to be ignored and exactly one request is
	 * recorded. For example, with two time-slice requests recorded, a response is cached but not
	 * delivered.
	 */
	private class LastRespondRequestQueue extends RequestQueue
	{
		@Override
		public boolean shouldNotifyResponse()
		{
			return (_queueShouldIgnore.isEmpty() && 
					_queueRequested.size() == 1);
		}
	}

	/**
	 * Passes every response on while nothing is marked to be ignored and at least one request is
	 * recorded.
	 */
	private class AllRespondRequestQueue extends RequestQueue
	{
		@Override
		public boolean shouldNotifyResponse()
		{
			return (_queueShouldIgnore.isEmpty() && 
					_queueRequested.size() > 0);
		}
	}

	public PlaybackRequestCoordinator(IPlaybackRequestCoordinatorDelegate delegate)
	{
		_delegate = delegate;
		_requestManager = new RequestManager();
		_requestManager.registerRequestQueue(PlaybackRequestCoordinator.TIMESLICE_LIST_REQUEST_QUEUE, new LastRespondRequestQueue());
		_requestManager.registerRequestQueue(PlaybackRequestCoordinator.EVENT_LIST_REQUEST_QUEUE, new AllRespondRequestQueue());
		
		_cacheTimeSliceList = new HashMap<Date, TimeSliceList>();
	}
	
	public void requestRecordingCalendar(Date from, Date to)
	{
		// do not use request coordinator.
		_delegate.sendRecordingCalendarRequest(from, to);
	}

	public void requestRecordingTimeSliceList(Date date, BitMask32 channelMask)
	{
		// The cache lookup, the send and the queue update all run under one lock, so the response
		// path cannot run between sending a request and recording it.
		_lock.lock();

		TimeSliceList timeSliceList = _cacheTimeSliceList.get(date);
		if(timeSliceList != null) {
			
			// A cache hit is delivered synchronously and no request is sent. The time-slice
			// queue's pending requests are also cancelled.
			_delegate.notifyRecordingTimeSliceListReceived(timeSliceList);
			_requestManager.cancelAllRequests(PlaybackRequestCoordinator.TIMESLICE_LIST_REQUEST_QUEUE);
			
			_lock.unlock();
			
		} else {
			
			// send and manage request
			_delegate.sendRecordingTimeSliceListRequest(date, channelMask);
			_requestManager.requested(PlaybackRequestCoordinator.TIMESLICE_LIST_REQUEST_QUEUE);
			
			_lock.unlock();
		}
	}
	
	public void requestRecordingSectionList(Interval interval, BitMask32 channelMask)
	{
		// do not use request coordinator.
		_delegate.sendRecordingSectionListRequest(interval, channelMask);
	}

	public void requestEventCalendar(Date from, Date to)
	{
		// do not use request coordinator.
		_delegate.sendEventCalendarRequest(from, to);
	}

	public void requestEventList(EventListRequest request)
	{
		_lock.lock();
		
		// send and manage request
		_delegate.sendEventListRequest(request);
		// Cancelling before recording leaves the new query as the only one tracked in the
		// event-list queue.
		_requestManager.cancelAllRequests(PlaybackRequestCoordinator.EVENT_LIST_REQUEST_QUEUE);
		_requestManager.requested(PlaybackRequestCoordinator.EVENT_LIST_REQUEST_QUEUE);
		
		_lock.unlock();
	}
	
	public void requestEventListContinue(int maxItemCount, boolean forward)
	{
		_lock.lock();
		
		// send and manage request
		_delegate.sendEventListContinueRequest(maxItemCount, forward);
		// A continuation adds to the current query instead of cancelling it, so each page can be
		// delivered.
		_requestManager.requested(PlaybackRequestCoordinator.EVENT_LIST_REQUEST_QUEUE);
		
		_lock.unlock();
	}
	
	public void recordingCalendarReceived(Calendar calendar)
	{
		// do not use request coordinator.
		_delegate.notifyRecordingCalendarReceived(calendar);
	}

	public void recordingTimeSliceListReceived(TimeSliceList timeSliceList)
	{
		_lock.lock();
		
		// cache time slice list.
		if(timeSliceList.getDate() != null) {
			_cacheTimeSliceList.put(timeSliceList.getDate(), timeSliceList);
		}

		// The check runs before responseReceived, so it sees the queue as it stood when this
		// response arrived.
		if(_requestManager.shouldNotifyResponse(PlaybackRequestCoordinator.TIMESLICE_LIST_REQUEST_QUEUE)) {
			_delegate.notifyRecordingTimeSliceListReceived(timeSliceList);
		}
		
		_requestManager.responseReceived(PlaybackRequestCoordinator.TIMESLICE_LIST_REQUEST_QUEUE);
		
		_lock.unlock();
	}
	
	public void recordingSectionListReceived(SectionList sectionList)
	{
		// do not use request coordinator.
		_delegate.notifyRecordingSectionListReceived(sectionList);
	}

	public void eventCalendarReceived(Calendar calendar)
	{
		// do not use request coordinator.
		_delegate.notifyEventCalendarReceived(calendar);
	}
	
	public void eventListReceived(EventList eventList)
	{
		_lock.lock();
		
		if(_requestManager.shouldNotifyResponse(PlaybackRequestCoordinator.EVENT_LIST_REQUEST_QUEUE)) {
			_delegate.notifyEventListReceived(eventList);
		}
		
		_requestManager.responseReceived(PlaybackRequestCoordinator.EVENT_LIST_REQUEST_QUEUE);
		
		_lock.unlock();
	}
	
	/**
	 * Empties only the cache and keeps the queued requests.
	 */
	public void flush()
	{
		_lock.lock();
		
		_cacheTimeSliceList.clear();
		
		_lock.unlock();
	}

	/**
	 * Unlike flush, this also resets the RequestManager.
	 */
	public void cleanup()
	{
		_requestManager.cleanup();
		_cacheTimeSliceList.clear();
	}

	/**
	 * Implemented by the owner of the coordinator. The send methods issue requests, and the notify
	 * methods receive the results the coordinator lets through.
	 */
	public interface IPlaybackRequestCoordinatorDelegate
	{
		void sendRecordingCalendarRequest(Date from, Date to);
		void sendRecordingTimeSliceListRequest(Date date, BitMask32 channelMask);
		void sendRecordingSectionListRequest(Interval interval, BitMask32 channelMask);
		void sendEventCalendarRequest(Date from, Date to);
		void sendEventListRequest(EventListRequest request);
		void sendEventListContinueRequest(int maxItemCount, boolean forward);
		
		void notifyRecordingCalendarReceived(Calendar calendar);
		void notifyRecordingTimeSliceListReceived(TimeSliceList timeSliceList);
		void notifyRecordingSectionListReceived(SectionList sectionList);
		void notifyEventCalendarReceived(Calendar calendar);
		void notifyEventListReceived(EventList eventList);
	}
}
