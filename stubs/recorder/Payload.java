package recorder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Builds a payload in the wire's encodings: integers big-endian, Strings as u16 n, n bytes, 0. */
public final class Payload {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public Payload u8(int v) {
		out.write(v);
		return this;
	}

	public Payload u16(int v) {
		return u8(v >>> 8).u8(v);
	}

	public Payload i32(int v) {
		return u16(v >>> 16).u16(v);
	}

	public Payload bytes(byte[] b) {
		out.writeBytes(b);
		return this;
	}

	public Payload string(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return u16(b.length).bytes(b).u8(0);
	}

	/** A Sync option: u8 type, u16 length, then the value. */
	public Payload option(int type, Payload value) {
		return u8(type).u16(value.size()).bytes(value.toBytes());
	}

	public int size() {
		return out.size();
	}

	public byte[] toBytes() {
		return out.toByteArray();
	}
}
