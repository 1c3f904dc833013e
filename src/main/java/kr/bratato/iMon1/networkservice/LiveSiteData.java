/*
 * Cache of the live state a site reports: the camera list, the latest and first-seen event info
 * per event type, a packed system-event bitmask, the first alarm per system alarm type, the alarm
 * command list and the push event mask. LiveService writes it from network callbacks and reads it
 * for its getters. init empties the per-login parts, while the camera list, system event state and
 * push mask persist across logins.
 */
package kr.bratato.iMon1.networkservice;

import java.util.ArrayList;
import java.util.List;

import kr.bratato.base.BitMask32;
import kr.bratato.iMon1.CameraList;
import kr.bratato.network.CameraInfoList;
import kr.bratato.network.INetworkItem;
import kr.bratato.network.live.AlarmCommand;
import kr.bratato.network.live.EventInfo;
import kr.bratato.network.live.NewSystemAlarm;
import kr.bratato.network.live.SystemEventInfo;

public class LiveSiteData
{
	private CameraList _listCamera = null;	
	private EventInfo[] _events;
	/**
	 * First event of each type since the last init; null until that type is seen.
	 */
	private EventInfo[] _eventsinitState;
	private int _systemEventMask;
	private NewSystemAlarm[] _newSystemAlarm;
	private ArrayList<AlarmCommand> _listAlarmCommand = null;
	private SystemEventInfo _systemEventInitState = null;	
	private BitMask32 _pushEventMask;
	
	public LiveSiteData()
	{
		init();
	}
	
	/**
	 * Linear search by alarm channel, returning the list position or -1. It needs the list to
	 * exist, and only updateAlarmCommandList creates it.
	 */
	private int findIndexAlarmCommand(int id)
	{
		for(int i=0; i < _listAlarmCommand.size(); i++)
		{
			AlarmCommand alarmCommand = _listAlarmCommand.get(i);
			if(alarmCommand.channel() == id) return i;
		}
		
		return -1;
	}	
	
	public void init()
	{		
		_events = new EventInfo[EventInfo.EventInfoType.MaxEventInfoType.ordinal()];
		_eventsinitState = new EventInfo[EventInfo.EventInfoType.MaxEventInfoType.ordinal()];
		
		for(int i=0; i<_events.length; i++)
		{
			// The sensor slot starts null, so eventsMask reports 0 for it; other slots start as
			// fresh EventInfo objects.
			if(i == EventInfo.EventInfoType.EventInfoTypeSensor.ordinal()) {
				_events[i] = null;
			} else {
				_events[i] = new EventInfo();
			}
			_eventsinitState[i] = null;
		}
		
		_newSystemAlarm = new NewSystemAlarm[NewSystemAlarm.EventInfoType.MAX_SYSTEM_ALARM.ordinal()];
		for(int i=0; i<_newSystemAlarm.length; i++)
		{
			_newSystemAlarm[i] = null;
		}
		
		// The alarm list is emptied but kept, so updateAlarmCommand finds nothing until a new list
		// arrives.
		if(_listAlarmCommand != null) {
			_listAlarmCommand.clear();
		}
	}
	
	public CameraList cameraList()
	{
		return _listCamera;
	}
	
	/**
	 * Returns 0 for a slot that is still null, otherwise the stored event's camera mask.
	 */
	public long eventsMask(EventInfo.EventInfoType type)
	{
		return _events[type.ordinal()] == null ? 0 : _events[type.ordinal()].cameraMask();
	}
	
	public int systemEventMask()
	{
		return _systemEventMask;
	}	
	
	public EventInfo[] eventsInitState()
	{
		return _eventsinitState;
	}
	
	public SystemEventInfo systemEventInitState()
	{
		return _systemEventInitState;
	}
	
	public NewSystemAlarm[] newSystemAlarm()
	{
		return _newSystemAlarm;
	}
	
	public List<AlarmCommand> alarmList()
	{
		return _listAlarmCommand;
	}
	
	public int cameraCount()
	{
		// Valid only after updateCameraInfoList has created the list.
		return _listCamera.size();
	}
	
	public BitMask32 pushEventMask()
	{
		return _pushEventMask;
	}
	
	public void updateCameraInfoList(List<INetworkItem> cameraList) 
    {
        if(_listCamera == null)
        {
        	_listCamera = new CameraList();
        }
        _listCamera.set(cameraList);
    }
    
    public void updateCameraTitle(int cameraNumber, String title)
    {
    	_listCamera.updateTitle(cameraNumber, title);
    }
    
    public void updateCameraStatus(int cameraNumber, CameraInfoList.CameraStatus cameraStatus)
    {
    	_listCamera.updateStatus(cameraNumber, cameraStatus);
    }
    
    public void updateCameraCovertLevel(int cameraNumber, CameraInfoList.CameraCovertLevel covertLevel)
    {
    	_listCamera.updateCovertLevel(cameraNumber, covertLevel);
    }
    
    public void updateCameraPtzAvailability(int cameraNumber, boolean available)
    {
    	_listCamera.updatePtzAvailability(cameraNumber, available);
    }
    
    public void updateEventInfo(EventInfo eventInfo, EventInfo.EventInfoType type) 
    {
    	// Only the first event per type after init is kept as the initial state; the current slot
    	// is always replaced.
    	if(_eventsinitState[type.ordinal()] == null)
        {
    		_eventsinitState[type.ordinal()] = eventInfo;
        }
        _events[type.ordinal()] = eventInfo;
    }
    
    public void updateSystemEventInfo(SystemEventInfo eventInfo)
    {
    	// Unlike the event init states, this one is never cleared by init, so it keeps the first
    	// system event ever received.
    	if(_systemEventInitState == null)
        {
    		_systemEventInitState = eventInfo;
        }
    	
        int MASK_SMART_BAD = 1<<0;
        int MASK_SMART_TEMPERATURE = 1<<1;
        int MASK_DISK_BAD = 1<<2;
        int MASK_RECORD_BAD = 1<<3;
        int MASK_RECORD_DISK_FULL = 1<<4;
        int MASK_ARCHIVE_DISK_FULL = 1<<5;
        int MASK_GRAVITY = 1<<6;
        int MASK_FAN_FAILURE = 1<<7;
        
        // Rebuilt from scratch on each event with one bit per flag: e.g. smartBad and fanFailure
        // true with all else false gives 1 | 128 = 129.
        _systemEventMask = 0;
        _systemEventMask |= (eventInfo.smartBad() == true ? MASK_SMART_BAD : 0);
        _systemEventMask |= (eventInfo.smartTemperature() == true ? MASK_SMART_TEMPERATURE : 0);
        _systemEventMask |= (eventInfo.diskBad() == true ? MASK_DISK_BAD : 0);
        _systemEventMask |= (eventInfo.recordBad() == true ? MASK_RECORD_BAD : 0);
        _systemEventMask |= (eventInfo.recordDiskFull() == true ? MASK_RECORD_DISK_FULL : 0);
        _systemEventMask |= (eventInfo.archiveDiskFull() == true ? MASK_ARCHIVE_DISK_FULL : 0);
        _systemEventMask |= (eventInfo.gravity() == true ? MASK_GRAVITY : 0);
        _systemEventMask |= (eventInfo.fanFailure() == true ? MASK_FAN_FAILURE : 0);
	} 
		
	public void updateNewSystemAlarmInfo(NewSystemAlarm alarmInfo)
	{
		// Only the first alarm per type is kept; later ones of the same type are ignored until
		// init.
		if(_newSystemAlarm[alarmInfo.type().ordinal()] == null) {
			_newSystemAlarm[alarmInfo.type().ordinal()] = alarmInfo;
        }
	}
	
	public void updateAlarmCommandList(List<INetworkItem> listAlarmObject) 
    {
        if(_listAlarmCommand == null)
        {
        	_listAlarmCommand = new ArrayList<AlarmCommand>();            
        }
        else
        {
        	_listAlarmCommand.clear();
        }
    	
        for(int i=0; i<listAlarmObject.size(); i++) {
        	// Each item must be an AlarmCommand or the cast throws.
        	_listAlarmCommand.add((AlarmCommand)listAlarmObject.get(i));
        }
    }
    
    public void updateAlarmCommand(int id, AlarmCommand alarmCommand)
    {
    	int index = findIndexAlarmCommand(id);
        if( index >= 0) {
        	// Removing and then adding at the same index replaces the entry in place and keeps
        	// list order; an id with no match is ignored.
        	_listAlarmCommand.remove(index);
        	_listAlarmCommand.add(index, alarmCommand);
        }
    }
    
    public void updatePushNotifyCommand(BitMask32 eventMaskSet)
    {
    	_pushEventMask = eventMaskSet;
    }
}
