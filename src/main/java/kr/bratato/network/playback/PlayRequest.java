/*
 * Describes a playback command and serializes it into a Packet. Static factories build each kind
 * of request by filling only the fields that kind uses. writeTo then picks a wire layout by type,
 * and every layout first initialises the packet with the message type derived from the request
 * type. Setters let callers change the channel mask, arguments and previous request after
 * construction, and speed reads argument1 or asks the previous request.
 */
package kr.bratato.network.playback;

import java.math.BigInteger;

import kr.bratato.base.Assertion;
import kr.bratato.base.BitMask32;
import kr.bratato.base.DateTime;
import kr.bratato.base.ISerializable;
import kr.bratato.base.Interval;
import kr.bratato.media.MediaPosition;
import kr.bratato.network.Packet;

public class PlayRequest implements ISerializable {
	public enum Type {
		Play(1),
		Step(2),
		JumpToTime(3),
		JumpToEvent(4),
		JumpToPosition(5),
		JumpToNearPosition(6),
		UpdateChannelMask(7),;
		
		private final int _value;
		
		private Type(int value) {
			_value = value;
		}
		
		public final int value() {
			return _value;
		}
	}
	
	public enum Direction {
		Forward(1),
		Backward(2),;
		
		private final int _value;
		
		private Direction(int value) {
			_value = value;
		}
		
		public final int value() {
			return _value;
		}
	}
	
	private static final long serialVersionUID = 1327741324373948462L;
	private static final int MASK_ENABLE_AUDIO = 1;
	
	private Type _type;
	private Interval _interval;
	private BitMask32 _channelMask;
	private Direction _direction;
	/**
	 * Its meaning depends on the type: speed for Play, section id for JumpToTime, the audio flag
	 * for UpdateChannelMask and zero for Step.
	 */
	private long _argument1;
	/**
	 * Holds the audio flag for Play (1 on, 0 off) and is zero for Step and JumpToTime.
	 */
	private long _argument2;
	private MediaPosition _mediaPosition;
	private DateTime _dateTime;
	private BigInteger _mediaID;
	
	/**
	 * The request this one follows. speed reads through it for UpdateChannelMask, so it must be
	 * set before speed is called on such a request.
	 */
	private PlayRequest _prevRequest;
	
	private PlaybackMessageType playbackMessageType() {
		PlaybackMessageType playbackMessageType;
		
		// Play, Step and JumpToTime share the Play message and differ only by the type field in
		// the body. JumpToEvent and JumpToPosition share one message but write different bodies.
		switch (_type) {
		case Play:
		case Step:
		case JumpToTime:
			playbackMessageType = PlaybackMessageType.Play;
			break;
		case JumpToEvent:
		case JumpToPosition:
			playbackMessageType = PlaybackMessageType.JumpToPosition;
			break;
		case JumpToNearPosition:
			playbackMessageType = PlaybackMessageType.JumpToNearPosition;
			break;
		default:
			playbackMessageType = PlaybackMessageType.Unknown;
			// UpdateChannelMask also reaches this branch.
			Assertion.assertFail("invalid play request type");
			break;
		}
		
		return playbackMessageType; 
	}
	
	private void writePlayRequest(Packet packet) {
		packet.init(playbackMessageType().value());
		packet.putInt(_type.value());
		packet.putObject(_interval);
		packet.putObject(_channelMask);
		packet.putInt(_direction.value());
		// Both arguments are written as unsigned 32-bit values, for example speed and audio flag
		// for Play, or section id and 0 for JumpToTime.
		packet.putUint32(_argument1);
		packet.putUint32(_argument2);
	}
	
	private void writeJumpToEventRequest(Packet packet) {
		packet.init(playbackMessageType().value());
		packet.putObject(_mediaPosition);
		// Puts zero in the slot where a position jump carries its media id, then appends the
		// channel mask.
		packet.putInt64(0L);
		packet.putObject(_channelMask);
	}
	
	private void writeJumpToPositionRequest(Packet packet) {
		packet.init(playbackMessageType().value());
		packet.putObject(_mediaPosition);
		// BigInteger.longValue keeps only the low 64 bits of a larger id.
		packet.putInt64(_mediaID.longValue());
	}
	
	private void writeJumpToNearPositionRequest(Packet packet) {
		packet.init(playbackMessageType().value());
		packet.putObject(_mediaPosition);
		packet.putObject(_dateTime);
		packet.putInt(_direction.value());
		packet.putObject(_channelMask);
	}
	
	public static PlayRequest playRequestPlay(BitMask32 channelMask,
			Interval interval, Direction direction, int speed, boolean enableAudio) {
		PlayRequest result = new PlayRequest();
		result._type = PlayRequest.Type.Play;
		result._interval = interval;
		result._channelMask = channelMask;
		result._direction = direction;
		// For example, speed 4 with audio on gives argument1 4 and argument2 1.
		result._argument1 = speed;
		result._argument2 = (enableAudio ? MASK_ENABLE_AUDIO : 0);
		
		return result;
	}

	public static PlayRequest playRequestStep(BitMask32 channelMask, Direction direction) {
		PlayRequest result = new PlayRequest();
		result._type = Type.Step;
		// A step carries no range or speed, only the whole interval and zero arguments.
		result._interval = Interval.wholeInterval();
		result._channelMask = channelMask;
		result._direction = direction;
		result._argument1 = 0;
		result._argument2 = 0; 
		
		return result;
	}
	
	public static PlayRequest playRequestJumpToTime(BitMask32 channelMask,
			DateTime dateTime, long sectionID) {
		// A single instant is wrapped in an Interval and played forward from the given section.
		return playRequestJumpToInterval(channelMask, new Interval(dateTime), sectionID);
	}
	
	public static PlayRequest playRequestJumpToInterval(BitMask32 channelMask,
			Interval interval, long sectionID) {
		return playRequestJumpToInterval(channelMask, interval, Direction.Forward, sectionID);
	}
	
	public static PlayRequest playRequestJumpToInterval(BitMask32 channelMask,
			Interval interval, Direction direction, long sectionID) {
		PlayRequest result = new PlayRequest();
		result._type = Type.JumpToTime;
		result._interval = interval;
		result._channelMask = channelMask;
		result._direction = direction;
		result._argument1 = sectionID;
		result._argument2 = 0;
		
		return result;
	}
	
	public static PlayRequest playRequestJumpToEvent(EventListElement event) {
		PlayRequest result = new PlayRequest();
		result._type = Type.JumpToEvent;
		result._channelMask = event.channelMask();
		// Only the mask and position come from the event; interval, direction and arguments stay
		// unset.
		result._mediaPosition = event.mediaPosition();
		
		return result;
	}
	
	public static PlayRequest playRequestJumpToPosition(MediaPosition mediaPosition, BigInteger mediaID) {
		PlayRequest result = new PlayRequest();
		result._type = Type.JumpToPosition;
		result._mediaPosition = mediaPosition;
		// No channel mask is set, because this layout writes only the position and the media id.
		result._mediaID = mediaID;
		
		return result;
	}
	
	public static PlayRequest playRequestJumpToNearPosition(BitMask32 channelMask,
			MediaPosition mediaPosition, DateTime dateTime, Direction direction) {
		PlayRequest result = new PlayRequest();
		result._type = Type.JumpToNearPosition;
		result._channelMask = channelMask;
		result._mediaPosition = mediaPosition;
		result._dateTime = dateTime;
		result._direction = direction;
		
		return result;
	}
	
	public static PlayRequest playRequestUpdateChannelMask(BitMask32 channelMask, boolean enableAudio) {
		PlayRequest result = new PlayRequest();
		result._type = Type.UpdateChannelMask;
		result._channelMask = channelMask;
		result._interval = Interval.wholeInterval();
		// Unlike Play, the audio flag goes in argument1, and direction is left null.
		result._argument1 = (enableAudio ? MASK_ENABLE_AUDIO : 0);
		
		return result;
	}
	
	public Type type() {
		return _type;
	}
	
	public Interval interval() {
		return _interval;
	}
	
	public BitMask32 channelMask() {
		return _channelMask;
	}
	
	public Direction direction() {
		return _direction;
	}
	
	public long argument1() {
		return _argument1;
	}
	
	public long argument2() {
		return _argument2;
	}
	
	public MediaPosition mediaPosition() {
		return _mediaPosition;
	}
	
	public DateTime dateTime() {
		return _dateTime;
	}
	
	public BigInteger mediaID() {
		return _mediaID;
	}
	
	public PlayRequest prevRequest() {
		return _prevRequest;
	}
	
	public void setChannelMask(BitMask32 channelMask) {
		_channelMask = channelMask;
	}
	
	public void setArgument1(long argument1) {
		_argument1 = argument1;
	}
	
	public void setArgument2(long argument2) {
		_argument2 = argument2;
	}
	
	public void setPrevRequest(PlayRequest prevRequest) {
		_prevRequest = prevRequest;
	}
	
	/**
	 * Sets argument2, which holds the audio flag in the Play layout; UpdateChannelMask requests
	 * keep their flag in argument1.
	 */
	public void enableAudio(boolean enable) {
		_argument2 = enable ? MASK_ENABLE_AUDIO : 0;
	}
	
	public int speed() {
		// For example, a Play at speed 2 returns 2. An UpdateChannelMask returns its previous
		// request's speed and throws NullPointerException if none was set. Every other type
		// returns 0.
		if (_type == PlayRequest.Type.Play)
			return (int)_argument1;
		
		if (_type == PlayRequest.Type.UpdateChannelMask)
			return _prevRequest.speed();
		
		return 0;
	}
	
	@Override
	public String toString() {
		// Unset fields print as null. Arguments, position and media id are not included.
		return String.format("%s, %s, mask %s, %s, %s",
				_type != null ? _type.toString() : "null",
				_interval != null ? _interval.toString() : "null",
				_channelMask != null ? _channelMask.toString() : "null",
				_direction != null ? _direction.toString() : "null",
				_dateTime != null ? _dateTime.toString() : "null");
		
	}

	@Override
	public void readFrom(Packet packet) {
	}

	@Override
	public void writeTo(Packet packet) {
		// Only six of the seven types have a layout here; UpdateChannelMask falls to the
		// assertion.
		switch (_type) {
		case Play:
		case Step:
		case JumpToTime:
			writePlayRequest(packet);
			break;
		case JumpToEvent:
			writeJumpToEventRequest(packet);
			break;
		case JumpToPosition:
			writeJumpToPositionRequest(packet);
			break;
		case JumpToNearPosition:
			writeJumpToNearPositionRequest(packet);
			break;
		default:
			Assertion.assertFail("cannot write invalid play request");
			break;
		}
	}
}
