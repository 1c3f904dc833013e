/*
 * Reads a frame's option area: a 2-byte byte-order marker, a 2-byte count at offset 2, then
 * entries from offset 4. Each entry is a 2-byte type, a 2-byte unsigned length and that many
 * bytes. initToRead must run before any lookup.
 */
package kr.bratato.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaFrameOptionList {
	private static final int IndexOptionStart = 4;
	private static final int IndexOptionCount = 2;

	private ByteBuffer _buffer;

	public void initToRead(ByteBuffer buffer, int length) {
		_buffer = buffer.duplicate();

		// A marker of zero selects big-endian for the count and entry headers; any other value
		// selects little-endian.
		short byteOrderCheck = _buffer.getShort();
		_buffer.order(byteOrderCheck == 0 ? ByteOrder.BIG_ENDIAN
				: ByteOrder.LITTLE_ENDIAN);
	}

	public int optionCount() {
		return _buffer.getShort(IndexOptionCount);
	}

	public boolean hasOption(MediaFrameOption.Type type) {
		return findOption(type) != null;
	}

	public MediaFrameOption findOption(MediaFrameOption.Type type) {
		short optionType;
		int optionLength;
		if (_buffer.limit() < IndexOptionStart) {
			return null;
		}
		int optionCount = optionCount();

		int index = IndexOptionStart;
		for (int i = 0; i < optionCount; i++) {
			if (index > _buffer.limit() - 4) {
				return null;
			}
			optionType = _buffer.getShort(index);
			index += 2;
			optionLength = _buffer.getShort(index) & 0x0000ffff;
			index += 2;
			if (optionLength > _buffer.limit() - index) {
				return null;
			}
			// Entries that don't match are skipped by their length: with a first entry of length 8
			// at offset 4, the next header is read at 16.
			if (optionType != type.ordinal()) {
				index += optionLength;
				continue;
			}

			MediaFrameOption option = new MediaFrameOption();
			option.type = optionType;
			option.length = optionLength;

			((Buffer) _buffer).position(index);
			option.data = _buffer.slice();
			option.data.order(ByteOrder.LITTLE_ENDIAN);
			return option;
		}
		return null;
	}
}
