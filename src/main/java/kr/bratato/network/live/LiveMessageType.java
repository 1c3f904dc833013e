/*
 * Assigns each live message kind its numeric code. The codes are consecutive from 0x0101 to
 * 0x0115, with Error at 0x10FF.
 */
package kr.bratato.network.live;

public enum LiveMessageType {
    MediaFrame(0x0101),
    CameraInfo(0x0102),
    UpdateVideoChannelMask(0x0103),
    PTZCommand(0x0104),
    MediaCapability(0x0105),
    EventInfo(0x0106),
    AlarmCommand(0x0107),
    ColorCommand(0x0108),
    UpdateMotionStatus(0x0109),
    UpdateAlarmInStatus(0x010A),
    UpdateAudioChannelMask(0x010B),
    VoiceCommand(0x010C),
    UpdateHTTPStreamingChannelMask(0x010D),
    HTTPStreamingReady(0x010E),
    HTTPStreamingFail(0x010F),
    RTSP_URI(0x0110),
    Query(0x0111),
    QueryResult(0x0112),
    MotionZoneCommand(0x0113),
    SystemAlarmInfo(0x0114),
    PushNotifyCommand(0x0115),
	Error(0x10FF);

	private final int _value;
	
	LiveMessageType (final int value) { _value = value; }
	
	/**
	 * Use this rather than ordinal() for the code: CameraInfo has ordinal 1 but value 0x0102.
	 */
	public final int value() { return _value; }

	
}
