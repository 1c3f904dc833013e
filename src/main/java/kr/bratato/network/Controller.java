/*
 * A sample listener for a live client: the constructor builds a LiveClient on the given dispatcher
 * and registers itself for its callbacks. Disconnections go to the Android log. Camera, alarm,
 * event and streaming callbacks print their fields to standard output. The media frame, event
 * list, system alarm and push notify callbacks do nothing.
 */
package kr.bratato.network;

import android.os.Handler;
import android.util.Log;

import java.nio.channels.SocketChannel;
import java.util.List;

import kr.bratato.media.MediaFrame;
import kr.bratato.network.live.AlarmCommand;
import kr.bratato.network.live.EventInfo;
import kr.bratato.network.live.EventListLiveQueryResult;
import kr.bratato.network.live.LiveClient;
import kr.bratato.network.live.LiveClientListener;
import kr.bratato.network.live.NewSystemAlarm;
import kr.bratato.network.live.PushNotifyCommandDevice;
import kr.bratato.network.live.SystemEventInfo;

public class Controller implements LiveClientListener {
	
	LiveClient liveClient;
	
	public Controller(Handler h, SelectDispatcher dispatcher)
	{
		liveClient = new LiveClient(dispatcher);
		liveClient.setListener(this);
	}
	
	// 서버와 연결이 끊어졌을 때.
	@Override
	public void disconnectedByReason(NetworkClient client, NetworkClient.DisconnectionReason disconnectionReason, String reason) {
		// A reason text from the server takes precedence. Otherwise, known disconnection reasons
		// map to fixed messages, and other reasons leave the message empty.
		String message = new String();
		if( reason != null ){
			message = reason;
		} else if( disconnectionReason == NetworkClient.DisconnectionReason.DisconnectedByUnknownUserName) {
			message = "Unknown User";
		} else if (disconnectionReason == NetworkClient.DisconnectionReason.DisconnectedByPasswordMismatch) {
			message = "Invalid Password";
		} else if (disconnectionReason == NetworkClient.DisconnectionReason.DisconnectedByPasswordMismatch) {
			message = "Invalid Password";
		} else if (disconnectionReason == NetworkClient.DisconnectionReason.DisconnectedByPermissionDenied) {
			message = "Permission Denied";
		} else if (disconnectionReason == NetworkClient.DisconnectionReason.DisconnectedByInvalidProtocol) {
			message = "Invalid Protocol";
		} else if (disconnectionReason == NetworkClient.DisconnectionReason.DisconnectedByChannelFull) {
			message = "All remote site channels are being used.";
		}
		
		if( message != null ) {
			Log.v("App", message);
		}
	}
	
	public LiveClient liveClient(){
		return this.liveClient;
	}

	@Override
	public void networkClientLoginSucceed(NetworkClient client) {
		// 서버에 접속이 성공하였을때.
	}

	@Override
	public void receivedCameraInfoList(SocketChannel sender,	List<INetworkItem> items) {
		// 카메라 정보를 받았을 때
		for( int i = 0; i < items.size(); ++i ){
			// Each item is cast to CameraInfo, so the list must hold only those; another type
			// throws ClassCastException. Items from convertAsList always carry a non-null status,
			// because the Parse methods return an enum value.
			CameraInfoList.CameraInfo cameraInfo = (CameraInfoList.CameraInfo)items.get(i);
			System.out.println("camera name - " + cameraInfo.title + " camera status - " + cameraInfo.status.name());
		}
	}

	public void rtspResponseURI(SocketChannel sender, int cameraNumber,	int port, String playlist) {
		System.out.println("camera number - " + cameraNumber + " port- " + port + " playlist - " + playlist);
	}

	@Override
	public void cameraUpdatedAvailableAudio(SocketChannel sender, int cameraNumber, boolean availableAudio) {
		System.out.println("camera audio number - " + cameraNumber + " available - " + availableAudio);
	}

	@Override
	public void cameraUpdatedAvailablePTZ(SocketChannel sender, int cameraNumber, boolean availablePTZ) {
		System.out.println("camera available PTZ camera number - " + cameraNumber + " available - " + availablePTZ);
	}

	@Override
	public void cameraUpdatedColorInfo(SocketChannel sender, int cameraNumber, CameraColor cameraColor) {
		// Only brightness is printed, as a signed byte value.
		System.out.println("Camera color - " + cameraNumber + "color - " + cameraColor.brightness);
	}

	@Override
	public void cameraUpdatedCovertLevel(SocketChannel sender, int cameraNumber, CameraInfoList.CameraCovertLevel cameraCovertLevel) {
		// Covert level and status are printed as ordinals, which equal the raw codes once
		// CameraInfoList's range check has passed.
		System.out.println("camera covert level - " + cameraNumber + " covert level" + cameraCovertLevel.ordinal());		
	}

	@Override
	public void cameraUpdatedStatus(SocketChannel sender, int cameraNumber, CameraInfoList.CameraStatus cameraStatus) {
		System.out.println("camera status - " + cameraNumber + " status - " + cameraStatus.ordinal());		
	}

	@Override
	public void cameraUpdatedTitle(SocketChannel sender, int cameraNumber, String cameraTitle) {
		System.out.println("Camera title - " + cameraNumber + "title - " + cameraTitle);
	}
	
	@Override
	public void receivedAlarmCommandList(SocketChannel sender, List<INetworkItem> alarmCommandList) {
		// 알람 명령 리스트를 받았다.
		for( int i = 0; i < alarmCommandList.size(); ++i ){
			// Items are cast to AlarmCommand, so the list must hold only alarm commands.
			AlarmCommand alarm = (AlarmCommand)alarmCommandList.get(i);
			System.out.println("alarm channel - " + alarm.channel() + " alarm status - " + alarm.channelOn());
		}
		System.out.println("alarm List finish");
	}
	
	@Override
	public void channelUpdatedAlarmCommand(SocketChannel sender, int channel, AlarmCommand alarmCommand) {
		// 알람의 상태가 변화하였을 때 받는다.
		System.out.println("id - " + channel + " alarm - " + alarmCommand.channel());
	}

	@Override
	public void mediaFrameReceived(SocketChannel sender, MediaFrame mediaFrame) {
		
	}
	
	@Override
	public void streamingFailed(SocketChannel sender) {
		System.out.println("Streaming failed");
	}

	@Override
	public void eventReceived(SocketChannel sender, EventInfo event, EventInfo.EventInfoType eventInfoType) {
		System.out.println("event - " + event.cameraMask() + " type - " + eventInfoType.toString());
	}

	@Override
	public void systemEventReceived(SocketChannel sender, SystemEventInfo event) {
		System.out.println("System event - " + event.smartBad() + " event - " + event.gravity());
	}

	@Override
	public void eventListQueryResultReceived(SocketChannel sender, EventListLiveQueryResult result) {
		
	}

	@Override
	public void systemAlarmEventReceived(SocketChannel sender, NewSystemAlarm alarm) {
		
	}

	@Override
	public void pushNotifyCommandDeviceReceived(SocketChannel sender,
			PushNotifyCommandDevice command) {
		
	} 	
	
}
