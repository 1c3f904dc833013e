/*
 * Holds one option found in a frame's option area. Type's declaration order is the wire type code,
 * matched by ordinal.
 */
package kr.bratato.media;

import java.nio.ByteBuffer;

public class MediaFrameOption {
	public ByteBuffer data;
	public int length;
	public short type;

	public enum Type {
		TypeUnknown,
		TypeCameraTitle,
		TypeCodecInfo,
		TypeResolution,
		TypeRelatedChannelMask,
		TypeTimeStampScale,
		TypeGpsSentence,
		TypeGsensor,
		TypeSpeedPulse;
	}
}
