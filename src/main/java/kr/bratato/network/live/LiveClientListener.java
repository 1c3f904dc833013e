/*
 * Callback contract for a live-view network client. Every method receives the SocketChannel the
 * update concerns. Along with it comes either a camera or channel index with the new attribute
 * value, or a parsed message object such as an event, media frame, query result, alarm or push
 * reply.
 */
package kr.bratato.network.live;

import java.nio.channels.SocketChannel;
import java.util.List;

import kr.bratato.media.MediaFrame;
import kr.bratato.network.CameraColor;
import kr.bratato.network.CameraInfoList;
import kr.bratato.network.INetworkItem;
import kr.bratato.network.NetworkClientListener;

public interface LiveClientListener extends NetworkClientListener {

	public void cameraUpdatedAvailableAudio(SocketChannel channel, int cameraIndex, boolean availableAudio);
	public void cameraUpdatedAvailablePTZ(SocketChannel channel, int cameraIndex, boolean availablePTZ);
	public void cameraUpdatedColorInfo(SocketChannel channel, int cameraIndex, CameraColor color);
	public void cameraUpdatedCovertLevel(SocketChannel channel, int cameraIndex, CameraInfoList.CameraCovertLevel covertLevel);
	public void cameraUpdatedStatus(SocketChannel channel, int cameraIndex, CameraInfoList.CameraStatus cameraStatus);
	public void cameraUpdatedTitle(SocketChannel channel, int cameraIndex, String title);
	public void channelUpdatedAlarmCommand(SocketChannel channel, int channelIndex, AlarmCommand alarmCommand);
	
	public void eventListQueryResultReceived(SocketChannel channel, EventListLiveQueryResult eventListQueryResult);
	/**
	 * The event type is passed as a separate argument because EventInfo itself stores no type.
	 */
	public void eventReceived(SocketChannel channel, EventInfo eventInfo, EventInfo.EventInfoType eventInfoType);
	public void mediaFrameReceived(SocketChannel channel, MediaFrame frame);
	
	public void pushNotifyCommandDeviceReceived(SocketChannel channel, PushNotifyCommandDevice pushNotifyCommandDevice);
    
	/**
	 * Both lists are typed as INetworkItem, so implementations cast each element to the concrete
	 * class they expect.
	 */
	public void receivedAlarmCommandList(SocketChannel channel, List<INetworkItem> alarmList);
	public void receivedCameraInfoList(SocketChannel channel, List<INetworkItem> cameraList);
    
	/**
	 * Only the channel is passed; no reason for the failure accompanies it.
	 */
	public void streamingFailed(SocketChannel channel);
	public void systemAlarmEventReceived(SocketChannel channel, NewSystemAlarm systemAlarmInfo);
	public void systemEventReceived(SocketChannel channel, SystemEventInfo systemEventInfo);
	
}
