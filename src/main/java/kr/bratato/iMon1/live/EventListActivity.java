/*
 * Keeps a newest-first feed of live events, at most 100 items, built from camera event bitmasks,
 * system event flags and new system alarms sent by the live service. onCreate replays the
 * service's initial state into the feed and then binds the adapter. After that, each network
 * message turns its payload into EventItems through addEvents, which sets _isUpdateUi. When that
 * flag is set, the message handler redraws the list and, while the activity is between onResume
 * and onPause, plays an animation on it. The animation listener hides the list when an animation
 * ends, and _handler shows it again on a later message.
 */
package kr.bratato.iMon1.live;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.bratato.iMon1.EventItem;
import kr.bratato.iMon1.GC;
import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.R;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.network.live.EventInfo;
import kr.bratato.network.live.NewSystemAlarm;
import kr.bratato.network.live.SystemEventInfo;

/**
 * 실시간 이벤트 목록 액티비티
 */
public class EventListActivity extends Activity implements INetworkListener
{
	/** 이벤트목록 리스트뷰 */
	private ListView _listViewEvent = null;
	
	/** 어플리케이션 */
	private IMonApplication _app = null;
	
	/** 이벤트목록 어댑터 */
	private EventListAdapter _adptListEvent = null;
	
	/** 애니메이션 */
	private Animation _ani = null;
	
	/** 이벤트 아이템 리스트 */
	private ArrayList<EventItem> _listEventItem = new ArrayList<EventItem>();
	
	/** UI 업데이트 여부 */
	private boolean _isUpdateUi = false;
	
	/** 액티비티 디스플레이 여부 */
	private boolean _isVisible = false;
	
	/** 이벤트 애니메이션 리스너 */
	private EventAnimationListener _animationListener = null;
	
	/** 핸들러 */
	private Handler _handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs on the thread that created the activity, after onAnimationEnd has hidden the
			// list, to make it visible again.
			_listViewEvent.setVisibility(View.VISIBLE);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liveeventlistactivity);

		_app = (IMonApplication)getApplication();
		_app.liveService().setListener(this);
		
		// Loaded once and reused for every later update, with a reset before each start.
		_ani = AnimationUtils.loadAnimation(this, R.anim.eventanim);
		
		// Index i of the initial events array is passed as the event type and compared with
		// EventInfoType ordinals in updateEventInfo. An oldValue of 0 makes every set camera bit
		// count as new, and null entries are skipped.
		EventInfo[] events = _app.liveService().eventsInitState();
		for(int i=0; i<events.length; ++i)
			if(events[i] != null)
				updateEventInfo(0, events[i], i);
		
		SystemEventInfo sysEvent = _app.liveService().systemEventInitState();
		if(sysEvent != null)
			updateSystemEventInfo(0, sysEvent);
		
		NewSystemAlarm[] newSysAlarm = _app.liveService().newSystemAlarm();
		for (int i = 0; i < newSysAlarm.length; i++) {
			if (newSysAlarm[i] != null) {
				updateNewSystemAlarmInfo (newSysAlarm[i]);
			}
		}
		
		// The adapter is built last, so it starts with the replayed items. The list is kept in
		// place, so later changes reach it. The replayed items are shown without the animation.
		initListEvent();
		_isUpdateUi = false;
	}
	
	/** 이벤트목록 리스트를 초기화함 */
	private void initListEvent()
	{
		_listViewEvent = (ListView)findViewById(R.id.list);
		_listViewEvent.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));

		_adptListEvent = new EventListAdapter(_listEventItem);
		_listViewEvent.setAdapter(_adptListEvent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
			return false;
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Animation plays only while this is true. The list data is still refreshed while the
		// activity is paused.
		_isVisible = true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		_isVisible = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		_app.liveService().removeListener(this);
	}
	
	/** 네트워크 메시지를 수신 */
	@Override
	public void onReceiveMessage(Message msg)
	{
		// Each case applies the payload and, only if that produced at least one item, redraws and
		// clears the flag. For camera events arg2 is the previous camera mask and arg1 the event
		// type. For system events arg1 is the previous flag set.
		switch(msg.what)
		{
		case GC.NetworkMessage.EVENT_RECEIVED:
		case GC.NetworkMessage.EVENT_LIST_RECEIVED:
			updateEventInfo(msg.arg2, (EventInfo)msg.obj, msg.arg1);
			if(_isUpdateUi)
			{
				updateEventWithAnimation();
				_isUpdateUi = false;
			}
			break;
		case GC.NetworkMessage.SYSTEMEVENT_RECEIVED:
			updateSystemEventInfo(msg.arg1, (SystemEventInfo)msg.obj);
			if(_isUpdateUi)
			{
				updateEventWithAnimation();
				_isUpdateUi = false;
			}
			break;
		case GC.NetworkMessage.SYSTEM_ALARM_INFO_RECEIVED:
		case GC.NetworkMessage.SYSTEM_VIDEO_LOSS:
			updateNewSystemAlarmInfo((NewSystemAlarm)msg.obj);
			if(_isUpdateUi)
			{
				updateEventWithAnimation();
				_isUpdateUi = false;
			}
		}
	}
	
	/** 이벤트 정보를 업데이트함 */
	public void updateEventInfo(int oldValue, EventInfo info, int eventInfoType)
	{
		// Walks one bit per camera and adds an item only for a camera whose bit is 0 in oldValue
		// and 1 in the new mask. For example, with oldValue 0b101, mask 0b110 and 3 cameras,
		// cameras 0 and 2 were already set and camera 1 is new, so only camera 1 is added. An
		// event type matching none of the four ordinals adds nothing.
		long bit = 0x01;
		ArrayList<EventItem> listEventItem = new ArrayList<EventItem>();
		
		for(int i=0; i<info.cameraCount(); ++i, bit<<=1)
		{
			if(((oldValue & bit) == 0) && ((info.cameraMask() & bit) != 0))
			{
				if(eventInfoType == EventInfo.EventInfoType.EventInfoTypeSensor.ordinal())
					listEventItem.add(new EventItem(i, EventItem.EventItemType.EventItemTypeSensor, info.dateTime()));
				else if(eventInfoType == EventInfo.EventInfoType.EventInfoTypeTextIn.ordinal())
					listEventItem.add(new EventItem(i, EventItem.EventItemType.EventItemTypeTextIn, info.dateTime()));
				else if(eventInfoType == EventInfo.EventInfoType.EventInfoTypeMotion.ordinal())
					listEventItem.add(new EventItem(i, EventItem.EventItemType.EventItemTypeMotion, info.dateTime()));
				else if(eventInfoType == EventInfo.EventInfoType.EventInfoTypeIPCamera.ordinal())
					listEventItem.add(new EventItem(i, EventItem.EventItemType.EventItemTypeIPCamera, info.dateTime()));
			}
		}
		
		if(listEventItem.size() > 0)
			addEvents(listEventItem);
	}
	
	/** 이벤트 아이템을 추가함 */
	private void addEvents(ArrayList<EventItem> listEventItem)
	{
		if(_listEventItem == null)
			_listEventItem = new ArrayList<EventItem>();
		
		// Each item is inserted at the front, so a batch ends up reversed: adding [A, B] gives [B,
		// A, older items].
		for(EventItem item : listEventItem)
			_listEventItem.add(0, item);
		
		// Drops the oldest items from the end until at most 100 remain. For example, 99 old items
		// plus 3 new ones give 102, and 2 are removed.
		while(_listEventItem.size() > 100)
			_listEventItem.remove(_listEventItem.size() - 1);
		
		// Marks that the feed changed. The message handler redraws the list and clears this flag.
		_isUpdateUi = true;
	}

	/** 시스템 이벤트 정보를 업데이트함 */
	private void updateSystemEventInfo(int oldValue, SystemEventInfo info)
	{
		// Masks for the five tested flags in oldValue are 0x01, 0x02, 0x04, 0x10 and 0x40. A
		// condition counts only when its bit was clear before and its getter is now true. System
		// items carry -1 as their ID.
		int bitSMARTBad = 0x01;
		int bitSMARTTemperature = bitSMARTBad << 1;
		int bitDiskBad = bitSMARTBad << 2;
		int bitRecordDiskFull = bitSMARTBad << 4;
		int bitGSENSOR = bitSMARTBad << 6;
		ArrayList<EventItem> listEventItem = new ArrayList<EventItem>();
		
		// Each condition that is new in this message adds its own item, in this order.
		if(((oldValue & bitSMARTBad) == 0) && (info.smartBad()))
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeSMARTBad, info.dateTime()));
		if(((oldValue & bitSMARTTemperature) == 0) && (info.smartTemperature()))
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeSMARTTemperature, info.dateTime()));
		if(((oldValue & bitDiskBad) == 0) && (info.diskBad()))
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeDiskBad, info.dateTime()));
		if(((oldValue & bitRecordDiskFull) == 0) && (info.recordDiskFull()))
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeDiskFull, info.dateTime()));
		if(((oldValue & bitGSENSOR) == 0) && (info.gravity()))
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeGSENSOR, info.dateTime()));
		
		if(listEventItem.size() > 0)
			addEvents(listEventItem);
	}

	/** 신규 시스템 알람 정보를 업데이트함 */
	private void updateNewSystemAlarmInfo(NewSystemAlarm info)
	{
		// Adds at most one item per alarm, and only when status() is true. Record and archive
		// disk-full both become DiskFull items, and only video loss carries the camera index
		// instead of -1. An unmatched type or a false status adds nothing.
		ArrayList<EventItem> listEventItem = new ArrayList<EventItem>();
		
		if ((info.type() == NewSystemAlarm.EventInfoType.SYSTEM_ALARM_SMART_BAD)
			&& info.status())
		{
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeSMARTBad, info.dateTime()));
		}
		else if ((info.type() == NewSystemAlarm.EventInfoType.SYSTEM_ALARM_SMART_TEMPERATURE)
				&& info.status ())
		{
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeSMARTTemperature, info.dateTime()));
		}
		else if ((info.type() == NewSystemAlarm.EventInfoType.SYSTEM_ALARM_DISK_BAD)
				&& info.status())
		{
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeDiskBad, info.dateTime()));
		}
		else if ((info.type() == NewSystemAlarm.EventInfoType.SYSTEM_ALARM_RECORD_DISKFULL)
					&& info.status())
		{
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeDiskFull, info.dateTime()));
		}
		else if ((info.type() == NewSystemAlarm.EventInfoType.SYSTEM_ALARM_ARCHIVE_DISKFULL)
						&& info.status())
		{
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeDiskFull, info.dateTime()));
		}
		else if ((info.type() == NewSystemAlarm.EventInfoType.SYSTEM_ALARM_FANFAILURE)
				&& info.status())
		{
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeFANFAILURE, info.dateTime()));
		}
		else if ((info.type() == NewSystemAlarm.EventInfoType.SYSTEM_ALARM_NONE_STORAGE)
					&& info.status())
		{
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeNOSTORAGE, info.dateTime()));
		}
		else if ((info.type() == NewSystemAlarm.EventInfoType.SYSTEM_ALARM_GRAVITY)
				&& info.status())
		{
			listEventItem.add(new EventItem(-1, EventItem.EventItemType.EventItemTypeGSENSOR, info.dateTime()));
		}
		else if(info.type() == NewSystemAlarm.EventInfoType.SYSTEM_VIDEO_LOSS
				&& info.status())
		{
			listEventItem.add(new EventItem(info.index(), EventItem.EventItemType.EventItemTypeVideoLoss, info.dateTime()));
		}

		if(listEventItem.size() > 0)
			addEvents(listEventItem);
	}
	
	/** 이벤트목록 업데이트 및 애니메이션 */
	private void updateEventWithAnimation()
	{
		// Exceptions thrown while building, animating or redrawing are printed and dropped. The
		// items already added stay in the feed for the next redraw.
		try
		{
			// When the view does not exist yet, it is built here, and no animation or notify runs
			// because the new adapter reads the list directly.
			if(_listViewEvent == null)
				initListEvent();
			else
			{
				if(_isVisible)
				{
					if(_animationListener == null)
						_animationListener = new EventAnimationListener();

					// Reuses one animation and one listener. If the listener still marks a run as
					// active, its end step is called by hand first, which hides the list, queues
					// the show message and clears the flag before the new run starts.
					_ani.reset();
					_ani.setAnimationListener(_animationListener);

					synchronized(_animationListener)
					{
						if(_animationListener.isAnimating())
							_animationListener.onAnimationEnd(_ani);
						_listViewEvent.startAnimation(_ani);
					}
				}
				
				// Runs even while the activity is not visible, so the rows are current when it
				// returns.
				_adptListEvent.notifyDataSetChanged();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 이벤트 애니메이션 리스너
	 */
	private class EventAnimationListener implements Animation.AnimationListener
	{
		/** 애니메이션 진행상태 */
		private boolean _isAnimating = false;
		
		@Override
		public void onAnimationStart(Animation animation)
		{
			_isAnimating = true;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Hides the list and posts an empty message to _handler, which makes the list visible
			// again once the looper handles it. The same happens after a normal end and after the
			// manual call from updateEventWithAnimation.
			_listViewEvent.setVisibility(View.INVISIBLE);
			_handler.sendMessage(new Message());
			_isAnimating = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
			;
		}
		
		public boolean isAnimating()
		{
			return _isAnimating;
		}
	}
	
	/**
	 * 이벤트목록 어댑터
	 */
	private class EventListAdapter extends BaseAdapter
	{
		/** 인플레이터 */
		private LayoutInflater _inflater = getLayoutInflater();
		
		/** 리소스 */
		private Resources _res = getResources();
		
		/** 리스트 */
		private List<EventItem> _list = null;
		
		/** 생성자 */
		public EventListAdapter(List<EventItem> list)
		{
			_list = list;
		}

		@Override
		public int getCount()
		{
			return _list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return _list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
				convertView = _inflater.inflate(R.layout.event, null);
			
			EventItem item = _list.get(position);
			
			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
			// Takes the icon from the item's type via IMonApplication, the name from getName, and
			// the date text formatted with the application context.
			icon.setImageDrawable(_res.getDrawable(IMonApplication.drawableByEventItemType(item.type)));
			
			TextView name = (TextView)convertView.findViewById(R.id.name);
			name.setText(getName(item.type, item.eventID));
			
			TextView date = (TextView)convertView.findViewById(R.id.date);
			date.setText(item.dateString(getApplicationContext()));

			return convertView;
		}

		/** 이벤트 아이템 유형에 따른 이름을 리턴함 */
		private String getName(EventItem.EventItemType type, int eventID)
		{
			String name = null;

			// Camera-linked types get the type name plus a two-digit, one-based number: eventID 0
			// gives 01 and eventID 11 gives 12. Other types show only the type name, so the -1 ID
			// of system items is never shown.
			if((type == EventItem.EventItemType.EventItemTypeMotion) || 
					(type == EventItem.EventItemType.EventItemTypeSensor) ||
					(type == EventItem.EventItemType.EventItemTypeTextIn) || 
					(type == EventItem.EventItemType.EventItemTypeIPCamera) || 
					(type == EventItem.EventItemType.EventItemTypeVideoLoss))
			{
				name = String.format("%s %02d", EventItem.EventItemType.eventTypeName(type), eventID+1);
			}
			else
			{
				name = EventItem.EventItemType.eventTypeName(type);
			}

			return name;
		}
	}
}
