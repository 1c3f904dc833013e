/*
 * Runs the live-view side of a network session by building request packets (RTSP URI, alarm
 * output, channel masks, PTZ, push notification) and sending each with sendPacket, while
 * analyzePacket routes incoming messages by type to handlers. Each handler seeks to the payload,
 * parses it and passes the result to the base class listener, cast to LiveClientListener. Video
 * and audio channel masks are the shared state: the send-mask methods write them under one lock
 * before sending, and handleMediaFrameMessage reads them to decide whether each received frame
 * reaches the listener. Dropped video frames reset the AVSynchronizer.
 */
package kr.bratato.network.live;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import kr.bratato.base.BitMask32;
import kr.bratato.media.MediaFrame;
import kr.bratato.network.CameraColor;
import kr.bratato.network.CameraInfoList;
import kr.bratato.network.INetworkItem;
import kr.bratato.network.NetworkClient;
import kr.bratato.network.Packet;
import kr.bratato.network.ProfileListSyncOption;
import kr.bratato.network.SelectDispatcher;
import kr.bratato.network.SyncOptionType;
import kr.bratato.network.playback.AVSynchronizer;

public class LiveClient extends NetworkClient {
	
	/**
	 * Only touched by resetSync, so sync state is cleared only when a video frame is filtered out.
	 */
	private AVSynchronizer _syncher;
	/**
	 * Guards both masks so a reader never sees a mask between its resetAll and or steps.
	 */
	private ReentrantLock _lockChannelMask;
	private BitMask32 _videoChannelMask;
	private BitMask32 _audioChannelMask;

	/**
	 * Called only for frames that shouldNotifyMediaFrame rejected; a dropped audio frame leaves
	 * the sync state as it is.
	 */
	private void resetSync(MediaFrame frame) {
		// 비디오 프레임일 때만 동기화 정보를 초기화 
		if (frame.type() == MediaFrame.MediaFrameTypeVideo) {
			_syncher.reset(AVSynchronizer.MediaMask.All);
		}
	}
	
	/**
	 * A video frame passes when its channel bit is set in the video mask, e.g. mask with bits 0
	 * and 2 set lets channel 2 through and drops channel 1. An audio frame passes unless
	 * BitMask32.isExclusive reports the audio mask and the frame's related-channel mask as
	 * exclusive. Frames of any other type return false.
	 */
	private boolean shouldNotifyMediaFrame(MediaFrame frame) {
		boolean result = false;
		_lockChannelMask.lock();
		if (frame.type() == MediaFrame.MediaFrameTypeVideo) {
			result = _videoChannelMask.isSet(frame.channel());
		} else if (frame.type() == MediaFrame.MediaFrameTypeAudio) {
			// 현재 오디오 체널중 하나가 여기 연관 비디오 체널 목록에 있다면 처리하도록. 
			if (BitMask32.isExclusive(_audioChannelMask, frame.relatedChannelMask()) == true) {
				result = false;
			} else {
				result = true;
			}
		}
		_lockChannelMask.unlock();
		return result;
	}

	private void setVideoChannelMask(BitMask32 mask) {
		_lockChannelMask.lock();
		// Clearing then OR-ing copies the caller's bits into the existing field object instead of
		// replacing the reference.
		_videoChannelMask.resetAll();
		_videoChannelMask.or(mask);
		_lockChannelMask.unlock();
	}
	
	private void setAudioChannelMask(BitMask32 mask) {
		_lockChannelMask.lock();
		_audioChannelMask.resetAll();
		_audioChannelMask.or(mask);
		_lockChannelMask.unlock();
	}
	
	public LiveClient(SelectDispatcher dispatcher) {
		super(dispatcher);
		
		_syncher = new AVSynchronizer();
		_lockChannelMask = new ReentrantLock();
		_videoChannelMask = new BitMask32();
		_audioChannelMask = new BitMask32();
	}

	public void rtspRequestURI(int camera) {
		// Payload is only the camera number as an int.
		Packet request = new Packet(LiveMessageType.RTSP_URI.value());
		request.putInt(camera);
		request.pack();
		
		sendPacket(request);
	}
	
	public void sendAlarmOutChannelOn(int channel, boolean on) {
		Packet packet = new Packet(LiveMessageType.AlarmCommand.value());
		// Layout is command type, channel, set flag, on/off, auto-off seconds, then a fixed-length
		// title field.
		packet.putUint8(AlarmCommand.AlarmCommandType.AlarmCommandTypeChannel.ordinal());
		packet.putUint8(channel);
		packet.putBool(true); // set
		packet.putBool(on); // on/off
		packet.putUint8(0); // auto off-time(sec)
		
		// The title field is always kMaxAlarmTitleLength zero values, so the packet length matches
		// the fixed layout whatever the channel.
		short[] dummy = new short[AlarmCommand.kMaxAlarmTitleLength];
		Arrays.fill(dummy, (short)0);
		packet.putUint8s(dummy, AlarmCommand.kMaxAlarmTitleLength); // dummy 채움.
		
		packet.pack();
		
		sendPacket(packet);
	}

	/**
	 * Sends one separate packet per channel from 0 to channelCount - 1; a count of zero or less
	 * sends nothing.
	 */
	public void sendAlarmOutAll(int channelCount, boolean on) {
		for (int i = 0; i < channelCount; i += 1) {
			sendAlarmOutChannelOn(i, on);
		}
	}
	
	public void sendVideoChannelMask(BitMask32 channelMask, boolean mobileStreaming, boolean keyframeOnly) {
		// The local mask changes before the request is sent, so incoming frames are filtered by
		// the new mask at once, without waiting for the peer.
		setVideoChannelMask(channelMask);
		
		Packet packet = new Packet(LiveMessageType.UpdateVideoChannelMask.value());
		packet.putInt(channelMask.asInt());
		// Mobile streaming is requested only when the caller asks for it and the peer advertises
		// the mobile streaming sync option; otherwise false is sent.
		packet.putBool((mobileStreaming == true) && peerInfo.hasSyncOption(SyncOptionType.SyncOptionTypeMobileStreaming));
		packet.putBool(keyframeOnly);
		// Padding after the int and two bools keeps the fixed message size.
		packet.putShort((short)0); // dummy
		packet.pack();
		
		sendPacket(packet);
	}
	
	public void sendAudioChannelMask(BitMask32 channelMask, boolean mobileStreaming) {
		// Same ordering as the video mask: local filter first, then the request.
		setAudioChannelMask(channelMask);
		
		Packet packet = new Packet(LiveMessageType.UpdateAudioChannelMask.value());
		packet.putInt(channelMask.asInt());
		packet.putBool((mobileStreaming == true) && peerInfo.hasSyncOption(SyncOptionType.SyncOptionTypeMobileStreaming));
		// A zero byte takes the place of the video message's keyframe flag, followed by the same
		// short padding.
		packet.put((byte)0); // dummy
		packet.putShort((short)0); // dummy
		packet.pack();
		
		sendPacket(packet);
	}
	
	public void sendPtzCommand(ICameraPtzCommand command) {
		Packet packet = new Packet(LiveMessageType.PTZCommand.value());
		// The command object writes its own payload after the message type.
		command.writeTo(packet);
		packet.pack();
		
		sendPacket(packet);
	}
	
	public void sendPushNotifyCommandQuery(String registrationID) {
		Packet packet;
		try {
			// Query layout is command type, device code 2 for android, then the registration ID.
			// If putString throws, the exception is printed and nothing is sent.
			packet = new Packet(LiveMessageType.PushNotifyCommand.value());
			packet.putUint8(IPushNotifyCommand.PushNotifyCommandType.COMMAND_ID_PUSH_STATUS_QUERY.ordinal());

			int device = 2;
			packet.putInt(device); // 2: android 
			packet.putString(registrationID);
			packet.pack();
			
			sendPacket(packet);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same header as the status query, followed by the enabled-event mask and the DVR name.
	 */
	public void sendPushNotifyCommandUpdate(String registrationID, BitMask32 enabledEvent, String dvrName) {
		Packet packet;
		try {
			packet = new Packet(LiveMessageType.PushNotifyCommand.value());
			
			packet.putUint8(IPushNotifyCommand.PushNotifyCommandType.COMMAND_ID_PUSH_UPDATE_DEVICE.ordinal());
			
			int device = 2;
			packet.putInt(device); // 2: android 
			
			packet.putString(registrationID);
			enabledEvent.writeTo(packet);
			packet.putString(dvrName); 
			packet.pack();
			
			sendPacket(packet);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void sendRecentEventListQuery(String registrationID) {
		Packet packet;
		try {
			// Same layout as the status query, differing only in the command type byte.
			packet = new Packet(LiveMessageType.PushNotifyCommand.value());
			packet.putUint8(IPushNotifyCommand.PushNotifyCommandType.COMMAND_ID_PUSH_RECENT_EVENT_QUERY.ordinal());

			int device = 2;
			packet.putInt(device); // 2: android 
			packet.putString(registrationID);
			packet.pack();
			
			sendPacket(packet);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void analyzePacket(Packet packet, Object context) {
		// Message types not listed here fall through to the base class.
		int msgType = packet.messageType();
		
		if (msgType == LiveMessageType.MediaFrame.value()) {
			handleMediaFrameMessage(packet);
		} else if (msgType == LiveMessageType.CameraInfo.value()) {
			handleCameraInfoMessage(packet);
		} else if (msgType == LiveMessageType.EventInfo.value()) {
			handleEventInfoMessage(packet);
		} else if (msgType == LiveMessageType.AlarmCommand.value()) {
			handleAlarmCommandMessage(packet);
		} else if (msgType == LiveMessageType.PTZCommand.value()) {
			handlePTZCommandMessage(packet);
		} else if (msgType == LiveMessageType.QueryResult.value()) {
			handleQueryResultMessage(packet);
		} else if (msgType == LiveMessageType.PushNotifyCommand.value()) {
			handlePushNotifyCommandMessage(packet);
		} else if (msgType == LiveMessageType.SystemAlarmInfo.value()) {
			handleSystemAlarmCommandMessage(packet);
		} else if (msgType == LiveMessageType.Error.value()) {
			handleLiveErrorMessage(packet);
		} else {
			super.analyzePacket(packet, context);
		}
	}
	
	public void handleMediaFrameMessage(Packet packet) {
		LiveClientListener liveListener = (LiveClientListener) listener;

		packet.seekToPayload();
		
		// The frame is built from the payload and released after the listener call or the sync
		// reset, in both branches.
		MediaFrame frame = new MediaFrame(packet);

		if (shouldNotifyMediaFrame(frame) == true) {
			liveListener.mediaFrameReceived(connectedSocketChannel, frame);
		} else {
			resetSync(frame);
		}

		frame.release();
	}

	public void handleCameraInfoMessage(Packet packet) {
		LiveClientListener liveListener = (LiveClientListener) listener;

		packet.seekToPayload();
		
		// The first payload byte picks the info type. List parses the whole camera list; every
		// other type reads a channel byte and then one type-specific value.
		CameraInfoList.CameraInfoType infoType = CameraInfoList.ParseCameraInfoType(packet.getUint8());
		if (infoType == CameraInfoList.CameraInfoType.List) {
			CameraInfoList infoList = new CameraInfoList();
			infoList.initWithPacket(packet);
			List<INetworkItem> cameraInfoList = infoList.convertAsList();
			liveListener.receivedCameraInfoList(connectedSocketChannel, cameraInfoList);
		} else {
			int channel = packet.getUint8();
			switch (infoType) {
			case Title:
				{
					// Titles are read as a fixed-size field of kMaxCameraTitleLength.
					String title = packet.getStringFixedSize(CameraInfoList.kMaxCameraTitleLength);
					liveListener.cameraUpdatedTitle(connectedSocketChannel, channel, title);
				}
				break;
			case Status:
				{
					liveListener.cameraUpdatedStatus(connectedSocketChannel, channel,
							CameraInfoList.ParseCameraStatus(packet.getUint8()));
				}
				break;
			case CovertLevel:
				{
					liveListener.cameraUpdatedCovertLevel(connectedSocketChannel, channel,
							CameraInfoList.ParseCameraCovertLevel(packet.getUint8()));
				}
				break;
			case PTZ:
				{
					boolean availablePTZ = packet.getBool();
					liveListener.cameraUpdatedAvailablePTZ(connectedSocketChannel, channel, availablePTZ);
				}
				break;
			case Audio:
				{
					boolean availableAudio = packet.getBool();
					liveListener.cameraUpdatedAvailableAudio(connectedSocketChannel, channel, availableAudio);
				}
				break;
			case Color:
				{
					CameraColor color = new CameraColor();
					
					// Four single bytes in order: brightness, contrast, hue, saturation.
					color.brightness = packet.get();
					color.contrast = packet.get();
					color.hue = packet.get();
					color.saturation = packet.get();
					   
					liveListener.cameraUpdatedColorInfo(connectedSocketChannel, channel, color);
				}
				break;
			default:
				{
					System.out.println("Unknown Camera info type" + infoType);
				}
				break;
			}
		}
	}
	
	public void handleEventInfoPayload(Packet packet, EventInfo.EventInfoType eventType) {
		LiveClientListener liveListener = (LiveClientListener) listener;

		// Parsing starts at the packet's current position, so callers must have consumed the type
		// byte first.
		EventInfo eventInfo = new EventInfo();
		eventInfo.initWithPacket(packet);
		
		liveListener.eventReceived(connectedSocketChannel, eventInfo, eventType);
	}
	
	public void handleSystemEventInfoPayload(Packet packet) {
		LiveClientListener liveListener = (LiveClientListener) listener;

		SystemEventInfo systemEventInfo = new SystemEventInfo();
		systemEventInfo.initWithPacket(packet);
		liveListener.systemEventReceived(connectedSocketChannel, systemEventInfo);
	}
	
	public void handleEventInfoMessage(Packet packet) {
		packet.seekToPayload();
		
		// A combined message carries four sub-records, each preceded by its own type byte,
		// expected in the order Motion, Sensor, TextIn, System. The asserts only check that order
		// when assertions are enabled; the fourth record is always parsed as a system event
		// whatever its type byte says.
		EventInfo.EventInfoType eventType = EventInfo.ParseEventInfoType(packet.getUint8());
		switch (eventType) {
		case EventInfoTypeAll:
			{
				EventInfo.EventInfoType eType;
				// Motion, Sensor, TextIn, System 
				eType = EventInfo.ParseEventInfoType(packet.getUint8()); assert eType == EventInfo.EventInfoType.EventInfoTypeMotion;
				handleEventInfoPayload(packet, eType);

				eType = EventInfo.ParseEventInfoType(packet.getUint8()); assert eType == EventInfo.EventInfoType.EventInfoTypeSensor;
				handleEventInfoPayload(packet, eType);

				eType = EventInfo.ParseEventInfoType(packet.getUint8()); assert eType == EventInfo.EventInfoType.EventInfoTypeTextIn;
				handleEventInfoPayload(packet, eType);

				eType = EventInfo.ParseEventInfoType(packet.getUint8()); assert eType == EventInfo.EventInfoType.EventInfoTypeSystem;
				handleSystemEventInfoPayload(packet);
			}
			break;
		case EventInfoTypeMotion:
		case EventInfoTypeSensor:
		case EventInfoTypeTextIn:
		// IPCamera events arrive only as single records, never inside the combined message.
		case EventInfoTypeIPCamera:
			handleEventInfoPayload(packet, eventType);
			break;
		case EventInfoTypeSystem:
			handleSystemEventInfoPayload(packet);
			break;
		default:
			System.out.println("Unknown event info type" + eventType);
			break;
		}
	}
	
	public void handleAlarmCommandMessage(Packet packet) {
		LiveClientListener liveListener = (LiveClientListener) listener;

		packet.seekToPayload();
		
		// A single-channel command carries one record; a channel list carries a count byte and
		// then, per entry, one skipped byte followed by a command record.
		AlarmCommand.AlarmCommandType commandType = AlarmCommand.ParseAlarmCommandType(packet.getUint8());
		switch(commandType) {
		case AlarmCommandTypeChannel:
			{
				AlarmCommand command = new AlarmCommand();
				command.initWithPacket(packet);
				liveListener.channelUpdatedAlarmCommand(connectedSocketChannel, command.channel(), command);
			}
			break;
		case AlarmCommandTypeChannelList:
			{
				// A count of zero still notifies the listener, with an empty list.
				int channelCount = packet.getUint8();
				List<INetworkItem> commandList = new LinkedList<INetworkItem>();
				for (int i = 0; i < channelCount; i += 1) {
					packet.getUint8(); // skipped per-entry byte
					AlarmCommand command = new AlarmCommand();
					command.initWithPacket(packet);
					commandList.add(command);
				}
				liveListener.receivedAlarmCommandList(connectedSocketChannel, commandList);
			}
			break;
		default:
			break;
		}
	}
	
	public void handleSystemAlarmCommandMessage(Packet packet) {		
		packet.seekToPayload();
		
		// The whole payload is one system alarm record.
		NewSystemAlarm systeAlarm = new NewSystemAlarm();
		systeAlarm.initWithPacket(packet);
		
		LiveClientListener liveListener = (LiveClientListener) listener;
		liveListener.systemAlarmEventReceived(connectedSocketChannel, systeAlarm);
	}
	
	public void handlePTZCommandMessage(Packet packet) {
		Log.d("Live", "PTZ COMMAND RECEIVED");
		
		packet.seekToPayload();
		
		// Only preset lists are parsed; other PTZ command types are ignored.
		ICameraPtzCommand.PtzCommandType commandType = ICameraPtzCommand.ParsePtzCommandType(packet.getUint8());
		switch (commandType) {
		case PRESET_LIST:
			{
				CameraPtzPresetListCommand presetListCommand = new CameraPtzPresetListCommand();
				presetListCommand.initWithPacket(packet);
				// todo :: notify to user
			}
			break;
		default:
			break;
		}
	}
	
	public void handleQueryResultMessage(Packet packet) {
		LiveClientListener liveListener = (LiveClientListener) listener;

		packet.seekToPayload();
		
		// A failed query's result is delivered with its code and no items.
		LiveQueryResult.LiveQueryResultCode resultCode = LiveQueryResult.ParseLiveQueryResultCode(packet.getInt32());
		// The payload starts with two int32 fields, result code then query type, so both are read
		// before the switch.
		LiveQueryResult.LiveQueryType queryType = LiveQueryResult.ParseLiveQueryType(packet.getInt32());

		switch (queryType) {
		case LiveQueryEventList:
			{
				EventListLiveQueryResult eventListQueryResult = new EventListLiveQueryResult();
				eventListQueryResult._code = resultCode;
				// Only an OK result has items to read; any other code leaves the result with just
				// its code.
				if (resultCode == LiveQueryResult.LiveQueryResultCode.LiveQueryResultOK)
					eventListQueryResult.readFrom(packet);
				liveListener.eventListQueryResultReceived(connectedSocketChannel, eventListQueryResult);
			}
			break;
		default:
			break;
		}
	}
	
	public void handlePushNotifyCommandMessage(Packet packet) {
		LiveClientListener liveListener = (LiveClientListener) listener;

		packet.seekToPayload();
		
		// Only status answers are parsed and delivered; other push command types are ignored.
		IPushNotifyCommand.PushNotifyCommandType commandType = IPushNotifyCommand.ParsePushNotifyCommandType(packet.getUint8());
		switch (commandType) {
		case COMMAND_ID_PUSH_STATUS_ANSWER:
			{
				PushNotifyCommandDevice pushDevice = new PushNotifyCommandDevice();
				pushDevice.readFrom(packet);
				liveListener.pushNotifyCommandDeviceReceived(connectedSocketChannel, pushDevice);
			}
			break;
		default:
			break;
		}
	}

	public void handleLiveErrorMessage(Packet packet) {
	}
	
	public boolean supportRTSPStreaming() {
		// Decided entirely by what the peer reported about itself.
		return peerInfo.supportRTSPStreaming();
	}
	
	@Override
	public ProfileListSyncOption.ProfileType supportingProfile() {
		return ProfileListSyncOption.ProfileType.ProfileTypeLive;
	}

	public boolean supportingPushNotification() {
		// Without a push notification option from the peer the answer is false; with one, the
		// answer depends only on the android support bit in its device mask.
		PushNotifyOption pushNotifyOption = (PushNotifyOption) peerInfo.syncOptionByType(SyncOptionType.SyncOptionTypePushNotify);
		if (pushNotifyOption != null) {
			// 2: android
			return ((pushNotifyOption.device().asInt() & PushNotifyOption.SUPPORT_ANDROID_PUSH) != 0);
		} else {
			return false;
		}
	}
}
