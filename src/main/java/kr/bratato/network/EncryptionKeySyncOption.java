/*
 * A sync option carrying a 32-bit encryption key. The constructor records the type and size, then
 * reads exactly four bytes as a little-endian int, so bytes 01 00 00 00 give key 1 and FF FF FF FF
 * give -1.
 */
package kr.bratato.network;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class EncryptionKeySyncOption extends SyncOption {
	
	public static int kMaxEncryptionKeyLength = 4;
	
	public long key;
	
	public EncryptionKeySyncOption() { }
	
	public EncryptionKeySyncOption(Packet packet, int size) {
		initWithType(SyncOptionType.SyncOptionTypeEncryptionKey, size);
		byte [] buffer = new byte[kMaxEncryptionKeyLength];
		packet.get(buffer, kMaxEncryptionKeyLength);
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		IntBuffer ib = bb.asIntBuffer();
		this.key = ib.get();
	}
	
}
