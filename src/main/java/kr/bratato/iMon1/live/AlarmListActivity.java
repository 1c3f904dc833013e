/*
 * Shows the alarm output channels held by the live service as a checkable list and toggles a
 * channel when its row is tapped. onCreate registers this activity as the service's listener and
 * copies the service's alarm list into a private list that the adapter reads. If the service has
 * no list yet, the view and adapter are made on the first alarm-list or channel-update message.
 * Incoming messages rewrite the private list, either whole or for one channel, and then refresh
 * the adapter. onDestroy removes the listener that onCreate set.
 */
package kr.bratato.iMon1.live;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.bratato.iMon1.GC;
import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.R;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.network.INetworkItem;
import kr.bratato.network.live.AlarmCommand;

/**
 * 알람 목록 액티비티
 */
public class AlarmListActivity extends Activity implements INetworkListener
{
	/** 알람목록 리스트뷰 */
	private ListView _listViewAlarm = null;
	
	/** 알람목록 어댑터 */
	private AlarmListAdapter _adptListAlarm = null;
	
	/** 어플리케이션 */
	private IMonApplication _app = null;
	
	/** 알람정보 리스트 */
	private ArrayList<AlarmCommand> _listAlarmCommand = new ArrayList<AlarmCommand>();
	
	/** 알람목록 리스너 */
	private AdapterView.OnItemClickListener _listener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Flips the flag on the service's own entry, not on the adapter's copy, and sends the
			// new state for that channel. The displayed check state changes only when
			// onReceiveMessage rewrites the copy. The position indexes the service's list, whose
			// order the copy took from onCreate or from the last full-list message.
			AlarmCommand alarm = getListAlarm().get(position);
			alarm.setChannelOn(!alarm.channelOn());
			_app.liveService().sendAlarmOutChannelOn(alarm.channel(), alarm.channelOn());
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmlistactivity);
		
		_app = (IMonApplication)getApplication();
		_app.liveService().setListener(this);
		
		List<AlarmCommand> listAlarm = getListAlarm();
		// Each entry is wrapped in a new AlarmCommand, so the adapter's list is a separate list
		// from the service's. If the service has no list yet, the view is built when message 108
		// or 109 arrives.
		for(int i=0; (listAlarm != null) && (i<listAlarm.size()); ++i)
			_listAlarmCommand.add(new AlarmCommand(listAlarm.get(i)));
		
		if(listAlarm != null)
			initListAlarm(listAlarm);
	}
	
	/** 알람리스트를 리턴함 */
	private List<AlarmCommand> getListAlarm()
	{
		return _app.liveService().alarmList();
	}

	/** 알람 리스트를 초기화함 */
	private void initListAlarm(List<AlarmCommand> listAlarm)
	{
		// The adapter is bound to _listAlarmCommand, not to the argument, so the in-place updates
		// of that list are what the view shows.
		_listViewAlarm = (ListView)findViewById(R.id.list);
		_listViewAlarm.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));

		_adptListAlarm = new AlarmListAdapter(_listAlarmCommand);
		_listViewAlarm.setAdapter(_adptListAlarm);
		_listViewAlarm.setOnItemClickListener(_listener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Skipping super means this activity does not finish itself on a first Back press, and
		// returning false leaves the event unhandled here.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
			return false;
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with setListener in onCreate, so a destroyed activity gets no more network
		// messages.
		_app.liveService().removeListener(this);
	}
	
	/** 수신된 알람리스트를 업데이트함 */
	private void updateAlarmCommandList(List<INetworkItem> list)
	{
		// Clears and refills the same list object rather than replacing it, because the adapter
		// holds a reference to it. Each incoming item is cast to AlarmCommand and copied.
		if(_listAlarmCommand == null)
			_listAlarmCommand = new ArrayList<AlarmCommand>();
		else
			_listAlarmCommand.clear();
		
		for(int i=0; i<list.size(); ++i)
			_listAlarmCommand.add(new AlarmCommand((AlarmCommand)list.get(i)));
	}
	
	/** 채널에 따른 알람정보의 인덱스를 리턴함 */
	private int findIndexAlarmCommand(int channel)
	{
		// A linear scan returns the first row whose channel matches, or -1. For example, channels
		// [0, 2, 5] with channel 5 give 2, and channel 3 gives -1.
		int idx = -1;
		
		for(int i=0; i<_listAlarmCommand.size(); ++i)
		{
			AlarmCommand alarm = _listAlarmCommand.get(i);
			if(alarm.channel() == channel)
			{
				idx = i;
				break;
			}
		}
		
		return idx;
	}
	
	/** 알람명령 값을 업데이트함 */
	private void updateAlarmCommand(int channel, AlarmCommand info)
	{
		// Replaces the row at the same index so the row order is kept. A channel not in the list
		// is ignored.
		int idx = findIndexAlarmCommand(channel);
		if(idx >= 0)
		{
			_listAlarmCommand.remove(idx);
			_listAlarmCommand.add(idx, new AlarmCommand(info));
		}
	}
	
	/** 네트워크 메시지를 수신 */
	@Override
	public void onReceiveMessage(Message msg)
	{
		// Builds the view first when no adapter exists yet, so the notifyDataSetChanged calls
		// below have one. Other message kinds fall through the switch with no effect.
		if((_adptListAlarm == null) && ((msg.what == GC.NetworkMessage.RECEIVED_ALARMCOMMANDLIST) || (msg.what == GC.NetworkMessage.CHANNEL_UPDATED_ALARMCOMMAND)))
			initListAlarm(getListAlarm());
		switch(msg.what)
		{
		case GC.NetworkMessage.RECEIVED_ALARMCOMMANDLIST:
			updateAlarmCommandList((List)msg.obj);
			_adptListAlarm.notifyDataSetChanged();
			break;
		case GC.NetworkMessage.CHANNEL_UPDATED_ALARMCOMMAND:
			updateAlarmCommand(msg.arg1, (AlarmCommand)msg.obj);
			_adptListAlarm.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * 알람목록 어댑터
	 */
	private class AlarmListAdapter extends BaseAdapter
	{
		/** 인플레이터 */
		private LayoutInflater _inflater = getLayoutInflater();
		
		/** 리스트 */
		private ArrayList<AlarmCommand> _list = null;
		
		/** 생성자 */
		public AlarmListAdapter(ArrayList<AlarmCommand> list)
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
				convertView = _inflater.inflate(R.layout.alarm, null);
			
			AlarmCommand alarm = _list.get(position);
			
			TextView name = (TextView)convertView.findViewById(R.id.name);
			name.setText(alarm.title());
			
			ListView list = (ListView)parent;
			// The row's check state is set on the parent ListView from channelOn, so the parent
			// must be a ListView for this cast to work.
			list.setItemChecked(position, alarm.channelOn());

			return convertView;
		}
	}
}
