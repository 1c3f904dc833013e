package recorder;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One packet as it comes off the wire: `u16 magic 0x0617, u16 type, u32 payload size`, then the
 * payload. The readers take the payload's fields in order, big-endian.
 */
public final class Packet {

	public static final int MAGIC = 0x0617;

	public final int type;
	public final ByteBuffer payload;

	Packet(int type, byte[] payload) {
		this.type = type;
		this.payload = ByteBuffer.wrap(payload);
	}

	/** Reads the next packet; the magic is not checked, as the client does not check it either. */
	static Packet read(DataInputStream in) throws IOException {
		in.readUnsignedShort();
		int type = in.readUnsignedShort();
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		return new Packet(type, payload);
	}

	/** The bytes of a packet of this type around a payload. */
	static byte[] frame(int type, byte[] payload) {
		return ByteBuffer.allocate(8 + payload.length).putShort((short) MAGIC).putShort((short) type)
				.putInt(payload.length).put(payload).array();
	}

	public int u8() {
		return payload.get() & 0xFF;
	}

	public int u16() {
		return payload.getShort() & 0xFFFF;
	}

	public int i32() {
		return payload.getInt();
	}

	public byte[] bytes(int n) {
		byte[] b = new byte[n];
		payload.get(b);
		return b;
	}

	/** A String: u16 byte count, the bytes (UTF-8), then a 0 byte. */
	public String string() {
		String s = new String(bytes(u16()), StandardCharsets.UTF_8);
		payload.get();
		return s;
	}

	@Override
	public String toString() {
		return String.format("0x%04x (%d bytes)", type, payload.capacity());
	}
}
