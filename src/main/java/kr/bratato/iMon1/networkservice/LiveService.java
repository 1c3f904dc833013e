/*
 * Live-view service that keeps a LiveSiteData cache in step with a LiveClient connection. Each
 * LiveClientListener callback from the network thread updates the cache and posts a Message tagged
 * with the socket channel to CommonService's main handler. The handler forwards it only if that
 * channel is still current. Media frames instead go straight to listeners on the network thread.
 * Outgoing requests are thin forwards to the client, and the channel-mask requests also carry the
 * mobile-network flag from requestLogin.
 */
package kr.bratato.iMon1.networkservice;

import android.os.Message;

import java.nio.channels.SocketChannel;
import java.util.List;

import kr.bratato.base.BitMask32;
import kr.bratato.iMon1.CameraList;
import kr.bratato.iMon1.GC;
import kr.bratato.media.MediaFrame;
import kr.bratato.network.CameraColor;
import kr.bratato.network.CameraInfoList;
import kr.bratato.network.INetworkItem;
import kr.bratato.network.NetworkClient;
import kr.bratato.network.SelectDispatcher;
import kr.bratato.network.live.AlarmCommand;
import kr.bratato.network.live.EventInfo;
import kr.bratato.network.live.EventListLiveQueryResult;
import kr.bratato.network.live.ICameraPtzCommand;
import kr.bratato.network.live.LiveClient;
import kr.bratato.network.live.LiveClientListener;
import kr.bratato.network.live.NewSystemAlarm;
import kr.bratato.network.live.PushNotifyCommandDevice;
import kr.bratato.network.live.SystemEventInfo;

public class LiveService extends CommonService implements LiveClientListener
{
	
	/**
	 * Cache read by the public getters; its per-login parts are reset on each successful login.
	 */
	private LiveSiteData _siteData;

	/**
	 * The cast holds because _client comes from newClient, which here builds a LiveClient.
	 */
	private LiveClient client()
	{
		return (LiveClient)_client;
	}
	
	protected int loginSucceedMessage()
	{
		return GC.NetworkMessage.LOGIN_SUCCEED;
	}
	
	@Override
	protected NetworkClient newClient(SelectDispatcher dispatcher)
	{
		return new LiveClient(dispatcher);
	}
	
	@Override
	public NetworkService.Type serviceType()
	{
		return NetworkService.Type.Live;
	}

	public LiveService(SelectDispatcher dispatcher)
	{
		super(dispatcher);
		_siteData = new LiveSiteData();
	}
	
	/**
	 * Invoked on the network thread before LOGIN_SUCCEED is posted, so the cache is reset before
	 * listeners hear of the login.
	 */
	@Override
	public void loginSucceed()
	{
		_siteData.init();
		
	}
	
	/**
	 * The mobile-network flag is the one stored by the last requestLogin.
	 */
	public void sendVideoChannelMask(BitMask32 cameraMask)
	{
		client().sendVideoChannelMask(cameraMask, onMobileNetwork(), false);
	}
	
	public void sendAudioChannelMask(BitMask32 cameraMask)
	{
		client().sendAudioChannelMask(cameraMask, onMobileNetwork());
	}
	
	public void sendPtzCommand(ICameraPtzCommand command)
	{
		client().sendPtzCommand(command);
	}
		
	public void sendAlarmOutChannelOn(int id, boolean siren)
	{
		client().sendAlarmOutChannelOn(id, siren);
	}
	
	public void sendPushNotifyCommandQuery(String iOSDeviceID)
	{
		client().sendPushNotifyCommandQuery(iOSDeviceID);
	}
	
	public void sendPushNotifyCommandUpdate(String iOSDeviceID, BitMask32 eventMaskSet, String dvrName)
	{
		client().sendPushNotifyCommandUpdate(iOSDeviceID, eventMaskSet, dvrName);
	}
	
	public void sendRecentEventListQuery(String iOSDeviceID)
	{
		client().sendRecentEventListQuery(iOSDeviceID);
	}
	
	
	public CameraList cameraList()
	{
		return _siteData.cameraList();
	}
	
	public EventInfo[] eventsInitState()
	{
		return _siteData.eventsInitState();
	}
	
	public SystemEventInfo systemEventInitState()
	{
		return _siteData.systemEventInitState();
	}
	
	public NewSystemAlarm[] newSystemAlarm()
	{
		return _siteData.newSystemAlarm();
	}
	
	public List<AlarmCommand> alarmList()
	{
		return _siteData.alarmList();
	}
	
	/**
	 * Needs a camera list to have been received; before that the cache has no list to count.
	 */
	public int cameraCount()
	{
		return _siteData.cameraCount();
	}
	
	public BitMask32 pushEventMask()
	{
		return _siteData.pushEventMask();
	}
	
	@Override
	public void receivedCameraInfoList(SocketChannel socketChannel, List<INetworkItem> cameraInfoList)
	{
		// The cache is updated before posting, so a listener reading cameraList() in response sees
		// the new data.
		_siteData.updateCameraInfoList(cameraInfoList);
		
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.RECEIVED_CAMERAINFOLIST;
		msg.obj = cameraInfoList;
		notifyMessage(msg);
	}
	
	@Override
	public void cameraUpdatedTitle(SocketChannel socketChannel, int cameraNumber, String title)
	{
		_siteData.updateCameraTitle(cameraNumber, title);
		
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.CAMERA_UPDATED_TITLE;
		msg.arg1 = cameraNumber;
		msg.obj = title;
		notifyMessage(msg);
	}
	
	@Override
	public void cameraUpdatedStatus(SocketChannel socketChannel, int cameraNumber, CameraInfoList.CameraStatus status)
	{
		_siteData.updateCameraStatus(cameraNumber, status);
		
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.CAMERA_UPDATED_STATUS;
		msg.arg1 = cameraNumber;
		msg.obj = status;
		notifyMessage(msg);
		
		// A video-loss status yields a second message, posted after the status update, carrying a
		// system alarm built for that camera.
		if(status == CameraInfoList.CameraStatus.CameraStatusVideoLoss)  // video loss alarm
		{
			NewSystemAlarm videoLossAlarm = new NewSystemAlarm();
			videoLossAlarm.init();
			videoLossAlarm.setAlarmType(NewSystemAlarm.EventInfoType.SYSTEM_VIDEO_LOSS, cameraNumber);
			
			msg = messageWithSocketChannel(socketChannel);
			msg.what = GC.NetworkMessage.SYSTEM_VIDEO_LOSS;
			msg.obj = videoLossAlarm;
			notifyMessage(msg);
		}
		
	}
	
	@Override
	public void cameraUpdatedCovertLevel(SocketChannel socketChannel, int cameraNumber, CameraInfoList.CameraCovertLevel covertLevel)
	{
		_siteData.updateCameraCovertLevel(cameraNumber, covertLevel);
		
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.CAMERA_UPDATED_COVERTLEVEL;
		msg.arg1 = cameraNumber;
		msg.obj = covertLevel;
		notifyMessage(msg);
	}
  	    	
	@Override
	public void cameraUpdatedAvailablePTZ(SocketChannel socketChannel, int cameraNumber, boolean available)
	{
		_siteData.updateCameraPtzAvailability(cameraNumber, available);
		
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.CAMERA_UPDATED_PTZ_AVAILABILITY;
		msg.arg1 = cameraNumber;
		msg.arg2 = available ? 1 : 0;
		notifyMessage(msg);
	}
	
	@Override
	public void cameraUpdatedAvailableAudio(SocketChannel socketChannel, int cameraNumber, boolean available)
	{
	}
	
	@Override
	public void cameraUpdatedColorInfo(SocketChannel socketChannel, int cameraNumber, CameraColor color)
	{
		
	}
	
	
	@Override
	public void channelUpdatedAlarmCommand(SocketChannel socketChannel, int trigger, AlarmCommand alarmCommand)
	{
		// The cache ignores a trigger that matches no channel in the stored alarm list, but the
		// message is posted regardless.
		_siteData.updateAlarmCommand(trigger, alarmCommand);
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.CHANNEL_UPDATED_ALARMCOMMAND;
		msg.arg1 = trigger;
		msg.obj = alarmCommand;
		notifyMessage(msg);
	}
	
	@Override
	public void receivedAlarmCommandList(SocketChannel socketChannel, List<INetworkItem> commandList)
	{
		_siteData.updateAlarmCommandList(commandList);
		
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.RECEIVED_ALARMCOMMANDLIST;
		msg.obj = commandList;
		notifyMessage(msg);
	}
	
	@Override
	public void eventReceived(SocketChannel socketChannel, EventInfo eventInfo, EventInfo.EventInfoType type)
	{
		// Posted before the cache update, so arg2 holds this type's previous camera mask, cast to
		// int, which listeners can compare with the new eventInfo. For the sensor type it is 0
		// until the first sensor event after login.
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.EVENT_RECEIVED;
		msg.arg1 = type.ordinal();
		msg.arg2 = (int)_siteData.eventsMask(type);
		msg.obj = eventInfo;
		notifyMessage(msg);
		
		_siteData.updateEventInfo(eventInfo, type);
	}
	
	@Override
	public void systemEventReceived(SocketChannel socketChannel, SystemEventInfo eventInfo)
	{
		// As in eventReceived, arg1 is the system mask from before this event is applied.
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.SYSTEMEVENT_RECEIVED;
		msg.arg1 = _siteData.systemEventMask();
		msg.obj = eventInfo;
		notifyMessage(msg);
		
		_siteData.updateSystemEventInfo(eventInfo);
	}
	
	@Override
	public void systemAlarmEventReceived(SocketChannel socketChannel, NewSystemAlarm alarm)
	{
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.SYSTEM_ALARM_INFO_RECEIVED;
		msg.obj = alarm;
		notifyMessage(msg);
		
		// The cache keeps only the first alarm of each type since login; later ones still reach
		// listeners through the message.
		_siteData.updateNewSystemAlarmInfo(alarm);
	}
	
	@Override
	public void eventListQueryResultReceived(SocketChannel socketChannel, EventListLiveQueryResult result)
	{
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.EVENT_LIST_LIVE_QUERY_RESULT_RECEIVED;
		msg.obj = result;
		notifyMessage(msg);
	}
	
	@Override
	public void pushNotifyCommandDeviceReceived(SocketChannel socketChannel, PushNotifyCommandDevice command)
	{
		// Stores the device's push event mask for pushEventMask() before listeners are told.
		_siteData.updatePushNotifyCommand(command.pushEventMask());
		
		Message msg = messageWithSocketChannel(socketChannel);
		
		msg.what = GC.NetworkMessage.PUSH_NOTIFY_COMMAND_RECEIVED;
		msg.obj = command;
		notifyMessage(msg);
	}
	
	@Override
	public void streamingFailed(SocketChannel socketChannel)
	{
	}
	
	@Override
	public void mediaFrameReceived(SocketChannel socketChannel, MediaFrame mediaFrame)
	{
		// delivered directly from the network thread, bypassing the main handler
		Message msg = Message.obtain();
		// Not tagged with a service type or channel, so it skips the current-channel check and
		// goes to listeners under the lock on the calling thread.
		msg.what = GC.NetworkMessage.LIVE_MEDIA_FRAME_RECEIVED;
		msg.obj = mediaFrame;
		sendMessage(msg, true);
	}
	
	public boolean supportingPushNotification() {
		return client().supportingPushNotification();
	}
}
