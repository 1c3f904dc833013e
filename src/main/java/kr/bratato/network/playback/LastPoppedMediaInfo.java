/*
 * Remembers the last frame output. set overwrites all four fields at once, taking the position as
 * given and the media id, channel and time from the frame.
 */
package kr.bratato.network.playback;

import java.math.BigInteger;

import kr.bratato.base.DateTime;
import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;

/** 최근 출력 미디어 정보 객체 */
public class LastPoppedMediaInfo {
	// 멤버 필드들/////////////////////////////////////////////////////////////
	private MediaPosition _position;
	/**
	 * All fields stay null or 0 until set is first called.
	 */
	private BigInteger _mediaID;
	private int _channel;
	private DateTime _dateTime;
	
	// 생성자 /////////////////////////////////////////////////////////////
	public LastPoppedMediaInfo() {
	}
	
	// properties/////////////////////////////////////////////////////////////
	public MediaPosition position() { return _position; }
	public BigInteger mediaID() { return _mediaID; }
	public int channel() { return _channel; }
	public DateTime dateTime() { return _dateTime; }
	
	public void set(MediaFrame frame, MediaPosition position) {
		// Only references are stored, so the values are those the frame and position return at
		// call time.
		_position = position;
		_mediaID = frame.mediaID();
		_channel = frame.channel();
		_dateTime = frame.dateTime();
	}
}
