/*
 * Converts media timestamps into how many milliseconds a video frame should wait before display,
 * using two reference points that tie wall-clock time to stream timestamps, one for video and one
 * for audio. updateSync feeds each presented frame into the reference for its type.
 * delayFromCurrent then picks a method. At speed 1 with an audio frame seen in the last 500 ms,
 * video follows the audio clock; otherwise it follows its own video clock, adjusted for speed and
 * direction. Large drift resets the references, and the result is clamped to 0..1000 ms.
 */
package kr.bratato.network.playback;

import java.math.BigInteger;

import kr.bratato.base.Assertion;
import kr.bratato.media.MediaFrame;

/** 오디오/비디오 동기화 객체 */
public class AVSynchronizer  {
	// 멤버 상수들/////////////////////////////////////////////////////////////
	private static final int AUDIO_SYNC_THRESHOLD = 500;			// msec
	/**
	 * A video frame more than this far behind the reference triggers a reset or re-anchoring.
	 */
	private static final int VIDEO_SYNC_THRESHOLD = 2000;			// msec
	private static final int MAX_DELAY = 1000;						// msec	
	/**
	 * A reference base older than this is re-anchored on the newest frame, which keeps accumulated
	 * drift bounded.
	 */
	private static final int SYNC_RESET_PERIOD = 60000;				// msec
	
	// 멤버 필드들/////////////////////////////////////////////////////////////
	private ReferenceTime _videoRefTime;
	private ReferenceTime _audioRefTime;
	
	{
		// Both references exist from construction, so no method needs a null check.
		_videoRefTime = new ReferenceTime();
		_audioRefTime = new ReferenceTime();
	}
	
	// 생성자 /////////////////////////////////////////////////////////////
	public AVSynchronizer() {
	}
	
	/**
	 * Bit flags tested by reset; All (3) is Video | Audio and so resets both references.
	 */
	public static enum MediaMask {
		Video(0x1), Audio(0x2), All(0x3);
		
		private final int _value;
		
		MediaMask(int value) {
			_value = value;
		}
		
		public final int value() { return _value; }
	};
	
	/** 오디오 기준 시간에 맞춘 비디오 지연 시간(msec)을 계산한다. */
	private long interSyncVideoDelay(long current, BigInteger timeStamp, long timeStampScale, int speed, PlayRequest.Direction direction) {
		
		// The audio-clock path is only valid at normal speed; delayFromCurrent only calls it when
		// speed is 1.
		Assertion.assertTrue(speed == 1);
		
		// Clearing the video base here means the next video-clock call re-seeds it from the
		// current frame.
		_videoRefTime.reset(ReferenceTime.Mask.Base);
		
		// Converts wall-clock ms since the audio base into timestamp ticks. For example, 200 ms at
		// a scale of 90000 gives 18000 ticks.
		BigInteger elapsed = BigInteger.valueOf((current - _audioRefTime.baseTime())).multiply(BigInteger.valueOf(timeStampScale)).divide(BigInteger.valueOf(1000));
		BigInteger timeStampAsCurrent = _audioRefTime.baseTimeStamp().add(elapsed);
		BigInteger timeStampToDisplay = timeStamp;
		// Converts the gap back to ms. If the audio base timestamp is 0, the 200 ms example gives
		// 18000, and a frame stamped 27000 gives (27000-18000)*1000/90000 = 100 ms.
		long sync = timeStampToDisplay.subtract(timeStampAsCurrent).multiply(BigInteger.valueOf(1000)).divide(BigInteger.valueOf(timeStampScale)).longValue();
		
		if(sync < -VIDEO_SYNC_THRESHOLD) {
			// Video more than 2 s behind audio invalidates both clocks, so the next calls rebuild
			// them.
			reset(MediaMask.All);
		}
		
		return sync;
	}

	/** 비디오 자체 기준 시간에 맞춘 지연 시간(msec)을 재생 속도와 방향을 반영하여 계산한다. */
	private long intraSyncVideoDelay(long current, BigInteger timeStamp, long timeStampScale, int speed, PlayRequest.Direction direction) {
	
		// The first frame after a reset becomes the base, so its own delay works out to 0.
		if(_videoRefTime.isReset(ReferenceTime.Mask.Base)) {
			_videoRefTime.update(ReferenceTime.Mask.Base, current, timeStamp);
		}
		
		BigInteger elapsed = BigInteger.valueOf((current - _videoRefTime.baseTime())).multiply(BigInteger.valueOf(timeStampScale)).divide(BigInteger.valueOf(1000));
		
		BigInteger timeStampAsCurrent;
		if(direction == PlayRequest.Direction.Forward)
			timeStampAsCurrent = _videoRefTime.baseTimeStamp().add(elapsed);
		else
			timeStampAsCurrent = _videoRefTime.baseTimeStamp().subtract(elapsed);

		// Stream distance from the base, shrunk by speed. At speed 2 a frame 180000 ticks past the
		// base, with scale 90000, is due 1 s after the base instead of 2 s.
		BigInteger diff = timeStamp.subtract(_videoRefTime.baseTimeStamp()).abs().divide(BigInteger.valueOf(speed));
		
		BigInteger timeStampToDisplay;		
		if(direction == PlayRequest.Direction.Forward)
			timeStampToDisplay = _videoRefTime.baseTimeStamp().add(diff);
		else
			timeStampToDisplay = _videoRefTime.baseTimeStamp().subtract(diff);

		long sync;
		// In reverse play the expected timestamp decreases, so the subtraction is flipped to keep
		// positive meaning wait.
		if(direction == PlayRequest.Direction.Forward)
			sync = timeStampToDisplay.subtract(timeStampAsCurrent).multiply(BigInteger.valueOf(1000)).divide(BigInteger.valueOf(timeStampScale)).longValue();
		else
			sync = timeStampAsCurrent.subtract(timeStampToDisplay).multiply(BigInteger.valueOf(1000)).divide(BigInteger.valueOf(timeStampScale)).longValue();

		// A late frame that also jumped more than 2 s of stream from the last shown video frame,
		// as after a seek, re-anchors the base on itself instead of resetting.
		if(sync < 0 && timeStamp.subtract(_videoRefTime.lastTimeStamp()).abs().longValue() * 1000 / timeStampScale > VIDEO_SYNC_THRESHOLD) {
			_videoRefTime.update(ReferenceTime.Mask.Base, current, timeStamp);
		}
		else if(sync < -VIDEO_SYNC_THRESHOLD || sync > VIDEO_SYNC_THRESHOLD) {
			// Drift beyond ±2 s discards the video reference, and the next frame re-seeds it.
			reset(MediaMask.Video);
		}
		
		return sync;
	}

	private void updateVideoSync(long current, BigInteger timeStamp) {
	
		// The last video point is recorded on every frame; the base is only refreshed after 60 s
		// and only while it is set.
		_videoRefTime.update(ReferenceTime.Mask.Last, current, timeStamp);
		
		if(!_videoRefTime.isReset(ReferenceTime.Mask.Base)) {
			if(current - _videoRefTime.baseTime() > SYNC_RESET_PERIOD) {
				_videoRefTime.update(ReferenceTime.Mask.Base, current, timeStamp);
			}
		}
	}
	
	private void updateAudioSync(long current, BigInteger timeStamp, long timeStampScale) {
	
		// A forward gap in audio larger than 500 ms worth of ticks drops the audio reference. At
		// scale 8000 that threshold is 4000 ticks. A zero last timestamp is treated as no previous
		// audio.
		if(_audioRefTime.lastTimeStamp().compareTo(BigInteger.ZERO) > 0 &&
			_audioRefTime.lastTimeStamp().compareTo(timeStamp) < 0 &&
			timeStamp.subtract(_audioRefTime.lastTimeStamp()).compareTo(BigInteger.valueOf((AUDIO_SYNC_THRESHOLD * timeStampScale) / 1000)) > 0) {
			reset(MediaMask.Audio);
		}

		_audioRefTime.update(ReferenceTime.Mask.Last, current, timeStamp);
		
		if(_audioRefTime.isReset(ReferenceTime.Mask.Base)) {
			// A freshly reset audio base is seeded from the point just recorded.
			_audioRefTime.update(ReferenceTime.Mask.Base, _audioRefTime.lastTime(), _audioRefTime.lastTimeStamp());
		}
		
		if(current - _audioRefTime.baseTime() > SYNC_RESET_PERIOD) {
			_audioRefTime.update(ReferenceTime.Mask.Base, current, timeStamp);
		}
	}
	
	/**
	 * 미디어 프레임의 타임스탬프를 시스템 시간에 기반을 두어 동기화를 수행한다.
	 */
	public long delayFromCurrent(final MediaFrame frame, int speed, PlayRequest.Direction direction) {
		long sync;
		// Speed 0 resets both references and yields no delay.
		if(speed == 0) {
			reset(MediaMask.All);
			sync = 0;
		}
		else {
			long current = System.currentTimeMillis();
			
			// Audio counts as live only when its last frame arrived less than 500 ms ago.
			if(speed == 1 && current - _audioRefTime.lastTime() < AUDIO_SYNC_THRESHOLD)
				sync = interSyncVideoDelay(current, frame.timeStamp(), frame.timeStampScale(), speed, direction);
			else
				sync = intraSyncVideoDelay(current, frame.timeStamp(), frame.timeStampScale(), speed, direction);
			
			// Late frames show at once, and waits are capped at 1000 ms.
			if(sync < 0)
				sync = 0;
			else if(sync > MAX_DELAY)
				sync = MAX_DELAY;
		}

		return sync;
	}

	/**
	 * 기준으로 삼을 미디어의 타임스탬프를 현재 시간에 대응시켜 업데이트 한다.
	 * @param frame 기준으로 삼을 미디어 프레임.
	 */
	public void updateSync(final MediaFrame frame) {
		// Frames of any type other than video or audio leave both references untouched.
		long current = System.currentTimeMillis();
		// 0: 비디오, 1: 오디오
		if(frame.type() == MediaFrame.MediaFrameTypeVideo)
			updateVideoSync(current, frame.timeStamp());
		else if(frame.type() == MediaFrame.MediaFrameTypeAudio)
			updateAudioSync(current, frame.timeStamp(), frame.timeStampScale());
	}

	/**
	 * Resets the whole reference, both base and last, for every media type whose bit is set in
	 * mask.
	 */
	public void reset(MediaMask mask) {
		if((mask.value() & MediaMask.Video.value()) != 0)
			_videoRefTime.reset(ReferenceTime.Mask.All);
		
		if((mask.value() & MediaMask.Audio.value()) != 0)
			_audioRefTime.reset(ReferenceTime.Mask.All);
	}
}
