/*
 * Builds and parses framed messages in one growable big-endian ByteBuffer: an 8-byte header (magic
 * at 0, message type at 2, payload length at 4), then the payload. To send, init writes the header
 * and moves to offset 8, the relative put methods append fields and grow the buffer through
 * resize, and pack stores the length and flips the buffer for writing. To receive, header,
 * checkMagic, messageType and payloadSize inspect the header. Then seekToPayload and the get
 * methods read fields from the shared position, in the order they were written.
 */
package kr.bratato.network;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import kr.bratato.base.Assertion;
import kr.bratato.base.ISerializable;

public class Packet {

	public static final int PACKET_INITIAL_SIZE = 1024 * 80;
	public static final int HEADER_SIZE = 8;

	private static final int INDEX_PAYLOAD_SIZE = 4;
	private static final int INDEX_MESSAGE_TYPE = 2;
	private static final int INDEX_PACKET_MAGIC_NUMBER = 0;
	private static final int INDEX_PAYLOAD_START = HEADER_SIZE;

	private static final int PACKET_MAGIC_NUMBER = 0x0617;
	
	private static final int RESIZE_FACTOR = (1024 * 4) - 4;

	private ByteBuffer _byteBuffer;
	
	private void resize(int n) {
		Assertion.assertTrue(n > 0);
		
		// Grows by whole 4092-byte steps, always by more than n: n = 4 gives one step, so the
		// default 81920-byte buffer becomes 86012 bytes; n = 5000 gives two steps.
		int numOfPages = (n / RESIZE_FACTOR) + 1;
		int toSize = _byteBuffer.capacity() + numOfPages * RESIZE_FACTOR;
		
		ByteBuffer newBuffer = ByteBuffer.allocate(toSize);
		// Only the bytes before the position are copied, and the new buffer keeps that position,
		// so writing resumes where it stopped.
		newBuffer.put(_byteBuffer.array(), 0, _byteBuffer.position());

		Log.d("Network", String.format("Packet exteneded : %d (%d / %d) -> %d (%d / %d)",
				_byteBuffer.capacity(), _byteBuffer.position(), _byteBuffer.limit(),
				newBuffer.capacity(), newBuffer.position(), newBuffer.limit()));
		
		_byteBuffer = newBuffer;
	}

	public Packet() {
		
		_byteBuffer = ByteBuffer.allocate(PACKET_INITIAL_SIZE);
	}
	
	public Packet(int messageType) {

		_byteBuffer = ByteBuffer.allocate(PACKET_INITIAL_SIZE);

		init(messageType);
	}
	
	/**
	 * size must be at least 8, since init writes the header with absolute puts that never grow the
	 * buffer.
	 */
	public Packet(int size, int messageType) {
		_byteBuffer = ByteBuffer.allocate(size);

		init(messageType);
	}
	
	/**
	 * Writes a header with payload length zero and leaves the position at 8, so appended fields
	 * land in the payload.
	 */
	public void init(int messageType) {
		((Buffer) _byteBuffer).clear();
	
		putUint16(INDEX_PACKET_MAGIC_NUMBER, PACKET_MAGIC_NUMBER);
		putUint16(INDEX_MESSAGE_TYPE, messageType);
		putUint32(INDEX_PAYLOAD_SIZE, 0);
		((Buffer) _byteBuffer).position(INDEX_PAYLOAD_START);
	}
	
	public void clear() {
		((Buffer) _byteBuffer).clear();
	}
	
	public ByteBuffer payload() { 
		return _byteBuffer; 
	}

	public int position() {
		return _byteBuffer.position();
	}
	
	public void setPacketBuffer(ByteBuffer buffer) {
		_byteBuffer = buffer;
	}

	public int payloadSize() {
		return (int) getUint32(INDEX_PAYLOAD_SIZE);
	}

	public int messageType() {
		return getUint16(INDEX_MESSAGE_TYPE);
	}

	public boolean checkMagic() {
		return (_byteBuffer.getShort(INDEX_PACKET_MAGIC_NUMBER) == PACKET_MAGIC_NUMBER);
	}

	// flipped header & payload
	public void pack() {

		// Only payload bytes are counted: after 10 payload bytes the position is 18, so 10 is
		// stored at offset 4. Then limit 18 and position 0 expose the whole frame for sending.
		putInt(INDEX_PAYLOAD_SIZE, _byteBuffer.position() - HEADER_SIZE);

		((Buffer) _byteBuffer).limit(_byteBuffer.position());
		((Buffer) _byteBuffer).position(0);
	}

	// seek to packet's payload
	public void seekToPayload() {
		((Buffer) _byteBuffer).position(INDEX_PAYLOAD_START);
	}

	/**
	 * A bulk or channel read after this call fills exactly the 8 header bytes.
	 */
	public void header() {
		((Buffer) _byteBuffer).position(0);
		((Buffer) _byteBuffer).limit(HEADER_SIZE);
	}

	public int remaining() {
		return _byteBuffer.remaining();
	}

	public void skip(int n) {
		((Buffer) _byteBuffer).position(_byteBuffer.position() + n);
	}

	public boolean hasRemaining() {
		return _byteBuffer.hasRemaining();
	}

	public byte get() {
		return _byteBuffer.get();
	}
	
	public byte get(int index) {
		return _byteBuffer.get(index);
	}

	public void get(byte[] dst) {
		_byteBuffer.get(dst);
	}

	public void get(byte[] dst, int length) {
		_byteBuffer.get(dst, 0, length);
	}
	
	/**
	 * Writes a uint16 count of the UTF-8 bytes, then the bytes, then a zero terminator that the
	 * count leaves out: "abc" becomes 00 03 61 62 63 00.
	 */
	public void putString(String src) throws UnsupportedEncodingException {
		
		// terminate null character
		byte[] data = new byte[src.getBytes("UTF-8").length + 1];

		System.arraycopy(src.getBytes("UTF-8"), 0, data, 0, src.getBytes("UTF-8").length);

		int strlen = data.length - 1;
		Assertion.assertTrue(strlen >= 0 && strlen < 65535);
		
		putUint16(strlen);

		put(data, 0, strlen + 1);
	}
	
	/**
	 * Same layout, written at an absolute index, so the position does not move and the buffer does
	 * not grow; index + length + 3 must fit within the limit.
	 */
	public void putString(String src, int index) throws UnsupportedEncodingException {
		
		// terminate null character
		byte[] data = new byte[src.getBytes("UTF-8").length + 1];

		System.arraycopy(src.getBytes("UTF-8"), 0, data, 0, src.getBytes("UTF-8").length);

		int strlen = data.length - 1;
		Assertion.assertTrue(strlen >= 0 && strlen < 65535);
		
		putUint16(index, strlen);
		for(int i = 0; i <= strlen; ++i) {
			put(index + 2 + i, data[i]);
		}
	}
	
	/**
	 * Reads what putString writes and advances by count + 3; a non-zero terminator throws
	 * IllegalArgumentException, and the bytes are decoded with the platform default charset.
	 */
	public String getString() throws UnsupportedEncodingException {
		
		int len = getUint16();
		
		byte[] data = new byte[len];
		_byteBuffer.get(data, 0, len);
		
		if (_byteBuffer.get() == 0) {
			return new String(data);
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Always consumes fixedSize bytes and returns the text before the first zero byte, or all of
	 * it if no byte is zero.
	 */
	public String getStringFixedSize(int fixedSize) {
		
		byte[] data = new byte[fixedSize + 1];
		int strlen = fixedSize;
		
		_byteBuffer.get(data, 0, fixedSize);
		
		for(int i = 0; i < fixedSize; ++i) {
			if(data[i] == '\0') {
				strlen = i;
				break;
			}
		}

		return new String(data, 0, strlen);
	}
	
	public String getStringFixedSize(int fixedSize, int index) {
		
		byte[] data = new byte[fixedSize + 1];
		int strlen = fixedSize;
		
		for(int i = 0; i < fixedSize; ++i) {
			data[i] = _byteBuffer.get(index + i);
		}
		
		for(int i = 0; i < fixedSize; ++i) {
			if(data[i] == '\0') {
				strlen = i;
				break;
			}
		}

		return new String(data, 0, strlen);
	}
	
	public void putBool(boolean b) {
		put(b ? (byte) 0x01 : (byte) 0x00);
	}
	
	public void putBool(boolean b, int index) {
		put(index, b ? (byte) 0x01 : (byte) 0x00);
	}

	public boolean getBool() {
		return _byteBuffer.get() != (byte) 0x00;
	}
	
	public boolean getBool(int index) {
		return _byteBuffer.get(index) != (byte) 0x00;
	}

	/**
	 * Each byte is widened to 0..255 in a short, so 0xFF reads as 255, not -1; uints must hold at
	 * least len entries.
	 */
	public void getUint8s(short uints[], int len) {

		byte data[] = new byte[len];
		_byteBuffer.get(data, 0, len);

		for (int i = 0; i < len; ++i) {
			uints[i] = (short) (data[i] & 0xFF);
		}
	}

	public void putUint8s(short uints[], int len) {

		byte data[] = new byte[len];
		for (int i = 0; i < len; ++i) {
			data[i] = (byte) (uints[i] & 0xFF);
		}

		put(data, 0, len);
	}

	public void putUint8(int index, int v) {
		put(index, (byte) (v & 0xFF));
	}
	
	public void putUint8(int v) {
		put((byte) (v & 0xFF));
	}

	public short getUint8() {
		return (short) (_byteBuffer.get() & 0xFF);
	}

	public void putUint16(int index, int v) {
		putShort(index, (short) (v & 0xFFFF));
	}

	public void putUint16(int v) {
		putShort((short) (v & 0xFFFF));
	}

	public int getUint16() {
		return (_byteBuffer.getShort() & 0xFFFF);
	}

	public int getUint16(int index) {
		return (_byteBuffer.getShort(index) & 0xFFFF);
	}

	public void putUint32(int index, long v) {
		putInt(index, (int) (v & 0xFFFFFFFFL));
	}

	public void putUint32(long v) {
		putInt((int) (v & 0xFFFFFFFFL));
	}

	public long getUint32() {
		return (_byteBuffer.getInt() & 0xFFFFFFFFL);
	}

	public long getUint32(int index) {
		return (_byteBuffer.getInt(index) & 0xFFFFFFFFL);
	}
	
	public int getInt32() {
		return _byteBuffer.getInt();
	}
	
	public int getInt32(int index) {
		return _byteBuffer.getInt(index);
	}
	
	/**
	 * Decodes 8 big-endian bytes as a signed two's-complement value, so a set top bit gives a
	 * negative BigInteger.
	 */
	public BigInteger getInt64() {
		byte[] data = new byte[8];
		_byteBuffer.get(data, 0, 8);
		return new BigInteger(data);
	}

	public void put(byte[] src, int length) {
		put(src, 0, length);
	}

	/**
	 * Relative writes call resize first when fewer bytes remain than they need; absolute writes do
	 * not grow the buffer.
	 */
	public void put(byte b) {

		if (_byteBuffer.remaining() < 1) {
			resize(1);
		}

		_byteBuffer.put(b);
	}
	
	public void put(byte b, int index) {
		_byteBuffer.put(index, b);
	}

	public void putShort(short s) {

		if (_byteBuffer.remaining() < 2) {
			resize(2);
		}

		_byteBuffer.putShort(s);
	}

	public void putInt(int i) {

		if (_byteBuffer.remaining() < 4) {
			resize(4);
		}

		_byteBuffer.putInt(i);
	}
	
	public void putInt64(long l) {

		if (_byteBuffer.remaining() < 8) {
			resize(8);
		}

		_byteBuffer.putLong(l);
	}

	public void put(byte[] src, int offset, int length) {

		if (_byteBuffer.remaining() < length) {
			resize(length);
		}

		_byteBuffer.put(src, offset, length);
	}

	public void put(ByteBuffer src) {

		// Grows by src.limit(), which is at least the number of bytes src has left, so the copy
		// fits.
		if (_byteBuffer.remaining() < src.limit()) {
			resize(src.limit());
		}

		_byteBuffer.put(src);
	}
	
	/**
	 * Absolute puts throw IndexOutOfBoundsException when the value would run past the limit.
	 */
	public void put(int index, byte b) {
		_byteBuffer.put(index, b);
	}

	public void putShort(int index, short s) {
		_byteBuffer.putShort(index, s);
	}

	public void putInt(int index, int i) {
		_byteBuffer.putInt(index, i);
	}
	
	public void getObject(ISerializable object) {
		Assertion.assertTrue(object != null);
		
		object.readFrom(this);
	}
	
	public void putObject(ISerializable object) {
		Assertion.assertTrue(object != null);
		
		object.writeTo(this);
	}
}
