/*
 * Holds the playback state gathered since a login: camera titles by channel, the last video time,
 * the recording and event calendars, and the accumulated event list with its has-more flag. Title
 * and last-time changes are reported to the listener together with an opaque callback object,
 * passed through unchanged. init() clears everything between logins.
 */
package kr.bratato.iMon1.networkservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.bratato.base.DateTime;
import kr.bratato.network.playback.Calendar;
import kr.bratato.network.playback.EventList;
import kr.bratato.network.playback.EventListElement;

public class PlaybackSiteData
{
	private IPlaybackSiteDataListener _listener;
	
	private Map<Integer, String> _cameraTitles;
	private DateTime _lastVideoTime;
	private Calendar _recordingCalendar;
	private Calendar _eventCalendar;
	private List<EventListElement> _events;
	private boolean _hasMore;
	
	public interface IPlaybackSiteDataListener
	{
		void lastVideoTimeUpdated(DateTime lastTime, Object callbackObj);
		void cameraTitleUpdated(int channel, String title, Object callbackObj);
	}
	
	public PlaybackSiteData(IPlaybackSiteDataListener listener)
	{
		_listener = listener;
		
		// Titles and events are wrapped in synchronized collections, so single put, get, add and
		// clear calls can come from different threads.
		_cameraTitles = Collections.synchronizedMap(new HashMap<Integer, String>());
		_events = Collections.synchronizedList(new ArrayList<EventListElement>());
	}

	public void init()
	{
		_lastVideoTime = null;
		_cameraTitles.clear();
		_recordingCalendar = null;
		_eventCalendar = null;
		this.clearEvents();
	}

	public DateTime lastVideoTime()
	{
		return _lastVideoTime;
	}
	
	public void updateLastVideoTime(DateTime lastVideoTime, Object callbackObj)
	{
		// Notifies on the first value and on any change, and ignores a repeat of the stored time.
		// For example, two frames stamped with the same time produce one callback.
		if(_lastVideoTime == null || 
				_lastVideoTime.equals(lastVideoTime) == false) {
			_lastVideoTime = lastVideoTime;
			
			_listener.lastVideoTimeUpdated(_lastVideoTime, callbackObj);
		}
	}
	
	public String cameraTitle(int channel)
	{
		return _cameraTitles.get(channel);
	}
	
	public void updateCameraTitle(int channel, String cameraTitle, Object callbackObj)
	{
		// Unlike the last video time, a title is reported on every call, even when it matches the
		// stored one.
		_cameraTitles.put(channel, cameraTitle);
		
		_listener.cameraTitleUpdated(channel, cameraTitle, callbackObj);
	}
	
	public Calendar recordingCalendar()
	{
		return _recordingCalendar;
	}
	
	public void updateRecordingCalendar(Calendar recordingCalendar)
	{
		_recordingCalendar = recordingCalendar;
		// Sorts the calendar's own date list in place, in the reverse of the dates' natural order.
		Collections.sort(_recordingCalendar.dates(), Collections.reverseOrder());
	}

	public Calendar eventCalendar()
	{
		return _eventCalendar;
	}
	
	public void updateEventCalendar(Calendar eventCalendar)
	{
		_eventCalendar = eventCalendar;
		Collections.sort(_eventCalendar.dates(), Collections.reverseOrder());
	}

	public List<EventListElement> events()
	{
		// Returns the live synchronized list rather than a copy, so later appends and clears show
		// through it.
		return _events;
	}
	
	public void clearEvents()
	{
		_events.clear();
		_hasMore = false;
	}
	
	public void updateEvents(EventList eventList)
	{
		// Pages accumulate until clearEvents or init empties the list, and the has-more flag
		// reflects only the latest page.
		_events.addAll(eventList.events());
		_hasMore = eventList.hasNext();
	}
	
	public boolean hasMoreEvents()
	{
		return _hasMore;
	}
}
