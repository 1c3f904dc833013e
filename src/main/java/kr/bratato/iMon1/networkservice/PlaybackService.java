/*
 * The playback side of the network service. It forwards calendar, time-slice, section, event-list
 * and play/pause requests to a PlaybackClient, and turns the client's callbacks into Android
 * Messages tagged with the socket channel they came from. A PlaybackSiteData instance keeps the
 * latest calendars, events, camera titles and last video time, so UI code can read them back
 * without waiting for a callback; it is reset on each successful login. Changes to that data
 * caused by video frames call back into this class, which relays them as further messages. Frame
 * and playback-start messages go through sendMessage(message, true), while the other callbacks use
 * notifyMessage.
 */
package kr.bratato.iMon1.networkservice;

import android.os.Message;

import java.nio.channels.SocketChannel;
import java.util.List;

import kr.bratato.base.Assertion;
import kr.bratato.base.BitMask32;
import kr.bratato.base.Date;
import kr.bratato.base.DateTime;
import kr.bratato.base.Interval;
import kr.bratato.iMon1.GC;
import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;
import kr.bratato.network.NetworkClient;
import kr.bratato.network.SelectDispatcher;
import kr.bratato.network.SystemInfoSyncOption;
import kr.bratato.network.playback.Calendar;
import kr.bratato.network.playback.EventList;
import kr.bratato.network.playback.EventListElement;
import kr.bratato.network.playback.EventListRequest;
import kr.bratato.network.playback.PauseReason;
import kr.bratato.network.playback.PlayRequest;
import kr.bratato.network.playback.PlaybackClient;
import kr.bratato.network.playback.PlaybackClientListener;
import kr.bratato.network.playback.SectionList;
import kr.bratato.network.playback.TimeSliceList;

public class PlaybackService extends CommonService
		implements PlaybackClientListener, PlaybackSiteData.IPlaybackSiteDataListener
{
	/**
	 * The site data is built with this class as its listener, so title and last-time changes
	 * arrive at cameraTitleUpdated and lastVideoTimeUpdated.
	 */
	private PlaybackSiteData _siteData = new PlaybackSiteData(this);

	// 
	// private methods
	// 
	private void updatePlaybackSiteData(SocketChannel socketChannel, MediaFrame mediaFrame, boolean visible)
	{
		// only video frames (type 0) carry camera title and time
		if(mediaFrame.type() == MediaFrame.MediaFrameTypeVideo) {
			
			// title updated
			String cameraTitle = mediaFrame.cameraTitle();
			// A frame without a title leaves the stored title unchanged. A titled frame is stored
			// and reported every time, even when the title has not changed.
			if(cameraTitle != null) {
				_siteData.updateCameraTitle(mediaFrame.channel(), cameraTitle, socketChannel);
			}

			// last time updated
			if(visible == true) {
				// Only visible frames move the last video time, and the site data reports it only
				// when the value differs from the stored one.
				_siteData.updateLastVideoTime(mediaFrame.dateTime(), socketChannel);
			}
		}
	}
	
	/**
	 * The cast holds because newClient creates the client as a PlaybackClient.
	 */
	private PlaybackClient client()
	{
		return (PlaybackClient)_client;
	}

	// 
	// protected & private methods
	// 
	protected int loginSucceedMessage()
	{
		return GC.NetworkMessage.LOGIN_SUCCEED;
	}
	
	// 
	// public methods
	// 
	public PlaybackService(SelectDispatcher dispatcher)
	{
		super(dispatcher);
	}

	/**
	 * 녹화영상의 캘린더 정보를 조회한다.
	 */
	public void requestRecordingCalendar()
	{
		// Asks for calendar dates from the start date of the whole interval to its end date.
		this.client().requestRecordingCalendar(
				Interval.wholeInterval().from().date(), 
				Interval.wholeInterval().to().date());
	}
	
	/**
	 * 입력 받은 날짜가 속한 시간리스트를 요청한다.
	 * @param date
	 */
	public void requestRecordingTimeSliceList(Date date)
	{
		// BitMask32.full() asks for every channel.
		this.client().requestRecordingTimeSliceList(date, BitMask32.full());
	}

	/**
	 * 입력 받은 날짜에 속한 Section 을 요청한다.
	 * @param date
	 * @param channelMask
	 */
	public void requestRecordingSectionList(Date date, BitMask32 channelMask)
	{
		// Wraps the single day in an Interval and reuses the interval overload.
		this.requestRecordingSectionList(new Interval(date), channelMask);
	}

	/**
	 * 입력 받은 구간에 속한 Section 들을 요청한다.
	 * @param interval
	 * @param channelMask
	 */
	public void requestRecordingSectionList(Interval interval, BitMask32 channelMask)
	{
		this.client().requestRecordingSectionList(interval, channelMask);
	}
	
	/**
	 * 이벤트의 캘린더 정보를 조회한다.
	 */
	public void requestEventCalendar()
	{
		this.client().requestEventCalendar(
				Interval.wholeInterval().from().date(), 
				Interval.wholeInterval().to().date());
	}
	
	/**
	 * 이벤트를 조회한다.
	 * 조회된 데이터는 events() 메소드로 불러올 수 있다.
	 * @param request
	 */
	public void requestEventList(EventListRequest request)
	{
		// Events are cleared first, so events() then holds only this query's pages, with
		// requestEventListContinue appending later ones.
		_siteData.clearEvents();
		this.client().requestEventList(request);
	}
	
	/**
	 * 이벤트를 추가로 조회한다.
	 * 조회된 데이터는 추가로 events() 메소드로 불러올 수 있다.
	 * @param maxItemCount
	 * @param forward
	 */
	public void requestEventListContinue(int maxItemCount, boolean forward)
	{
		this.client().requestEventListContinue(maxItemCount, forward);
	}
	
	public void play(PlayRequest request)
	{
		this.client().play(request);
	}
	
	public void pause()
	{
		this.client().pause();
	}
	
	public String cameraTitle(int channel)
	{
		String result = _siteData.cameraTitle(channel);
		// An unknown channel returns an empty string instead of null.
		if(result == null) {
			result = String.format("");
		}
		
		return result;
	}
	
	public int cameraCount()
	{
		SystemInfoSyncOption systemInfo = this.client().systemInfo();
		// A result of -1 means no system info has been received from the client yet.
		return ((systemInfo != null) ? systemInfo.videoInCount() : -1);
	}
	
	public DateTime lastVideoTime()
	{
		return _siteData.lastVideoTime();
	}
	
	public Calendar recordingCalendar()
	{
		return _siteData.recordingCalendar();
	}
	
	public Calendar eventCalendar()
	{
		return _siteData.eventCalendar();
	}
	
	public List<EventListElement> events()
	{
		return _siteData.events();
	}
	
	public boolean hasMoreEvents()
	{
		return _siteData.hasMoreEvents();
	}
	
	public void clearEventList()
	{
		_siteData.clearEvents();
	}
	
	public void flushCache()
	{
		this.client().fluchCache();
	}
	
	@Override
	protected NetworkClient newClient(SelectDispatcher dispatcher)
	{
		return new PlaybackClient(dispatcher);
	}
	
	@Override
	public NetworkService.Type serviceType()
	{
		return NetworkService.Type.Playback;
	}
	
	@Override
	public void loginSucceed()
	{
		// Resets the cached titles, calendars, events and last video time so that data from a
		// previous login is not shown.
		_siteData.init();
	}
	
	@Override
	public void recordingCalendarReceived(SocketChannel socketChannel, Calendar calendar)
	{
		// The site data is updated before the message goes out, so a handler that reads
		// recordingCalendar() gets the new calendar with its dates already sorted in reverse
		// order.
		_siteData.updateRecordingCalendar(calendar);

		Message message = this.messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.RECORDING_CALENDAR_RECEIVED;
		message.obj = calendar;
		
		this.notifyMessage(message);
	}

	@Override
	public void recordingTimeSliceListReceived(SocketChannel socketChannel, TimeSliceList timeSliceList)
	{
		Message message = this.messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.RECORDING_TIMESLICELIST_RECEIVED;
		message.obj = timeSliceList;
		
		this.notifyMessage(message);
	}

	@Override
	public void recordingSectionListReceived(SocketChannel socketChannel, SectionList sectionList)
	{
		Message message = this.messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.RECORDING_SECTIONLIST_RECEIVED;
		message.obj = sectionList;
		
		this.notifyMessage(message);
	}

	@Override
	public void eventCalendarReceived(SocketChannel socketChannel, Calendar calendar)
	{
		_siteData.updateEventCalendar(calendar);
		
		Message message = this.messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.EVENT_CALENDAR_RECEIVED;
		message.obj = calendar;
		
		this.notifyMessage(message);
	}
	
	@Override
	public void eventListReceived(SocketChannel socketChannel, EventList eventList)
	{
		// Appends this page to the stored events and replaces the has-more flag before the message
		// is sent.
		_siteData.updateEvents(eventList);
		
		Message message = this.messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.EVENT_LIST_RECEIVED;
		message.obj = eventList;
		
		this.notifyMessage(message);
	}

	@Override
	public void playbackRequested(SocketChannel socketChannel, PlayRequest playbackRequest)
	{
		Message message = this.messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.PLAYBACK_REQUESTED;
		message.obj = playbackRequest;
		
		this.sendMessage(message, true);
	}
	
	@Override
	public void playbackStarted(SocketChannel socketChannel, MediaFrame mediaFrame, MediaPosition videoPosition, boolean visible)
	{
		Message message = this.messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.PLAYBACK_STARTED;
		
		// Frame, position and visibility travel in the message's Bundle rather than in obj, under
		// the keys "MediaFrame", "MediaPosition" and "Visible", and receivers read them from those
		// keys.
		message.getData().putSerializable("MediaFrame", mediaFrame);
		message.getData().putSerializable("MediaPosition", videoPosition);
		message.getData().putBoolean("Visible", visible);

		this.sendMessage(message, true);
	}
	
	@Override
	public void mediaFrameReceived(SocketChannel socketChannel, MediaFrame mediaFrame, MediaPosition videoPosition, boolean visible)
	{
		// The site data is updated first, so any title or time message it triggers is sent before
		// this frame's message.
		this.updatePlaybackSiteData(socketChannel, mediaFrame, visible);
		
		Message message = this.messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.PLAYBACK_MEDIA_FRAME_RECEIVED;
		
		message.getData().putSerializable("MediaFrame", mediaFrame);
		message.getData().putSerializable("MediaPosition", videoPosition);
		message.getData().putBoolean("Visible", visible);

		this.sendMessage(message, true);
	}
	
	@Override
	public void playbackPaused(SocketChannel socketChannel, PauseReason pauseReason, PlayRequest lastPlayRequest)
	{
		if(pauseReason == null) {
			Assertion.assertFail();
		}
		
		Message message = this.messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.PLAYBACK_PAUSED;

		message.getData().putSerializable("PauseReason", pauseReason);
		message.getData().putSerializable("PlayRequest", lastPlayRequest);

		this.notifyMessage(message);
	}

	@Override
	public void lastVideoTimeUpdated(DateTime lastTime, Object callbackObj)
	{
		// callbackObj is the socket channel that updatePlaybackSiteData passed in, so the message
		// is tagged with the channel that carried the frame.
		Message message = this.messageWithSocketChannel((SocketChannel)callbackObj);
		message.what = GC.NetworkMessage.PLAYBACK_LAST_MEDIA_TIME;
		message.obj = lastTime;
		
		this.notifyMessage(message);
	}

	@Override
	public void cameraTitleUpdated(int channel, String title, Object callbackObj)
	{
		Message message = this.messageWithSocketChannel((SocketChannel)callbackObj);
		message.what = GC.NetworkMessage.PLAYBACK_CAMERA_TITLE_CHANGED;
		// The channel number travels in arg1 and the title in obj.
		message.arg1 = channel;
		message.obj = title;
		
		this.notifyMessage(message);
	}
}
