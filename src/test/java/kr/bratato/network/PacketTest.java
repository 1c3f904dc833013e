/*
 * Builds packets directly and checks two things: the header of a sized packet, and that writes
 * taking an index change bytes at that index without moving the write position.
 */
package kr.bratato.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Packet's header, and its writes and reads at a given index. */
public class PacketTest {

	@Test
	public void sizedPacketHasItsHeader() {
		Packet packet = new Packet(64, NetworkMessageType.MessageTypeAlive.msgType());
		assertTrue(packet.checkMagic());
		assertEquals(NetworkMessageType.MessageTypeAlive.msgType(), packet.messageType());
		assertEquals(Packet.HEADER_SIZE, packet.position());
	}

	@Test
	public void indexedWritesAndReadsUseTheIndex() throws Exception {
		Packet packet = new Packet(NetworkMessageType.MessageTypeSync.msgType());
		packet.put(new byte[12], 12);
		packet.putString("Shop");
		int end = packet.position();

		// putString at an index writes a two-byte length, then UTF-8 bytes. Café is 5 bytes
		// because é takes two, so the length 5 sits at 9 and 10, the text at 11 to 15, and byte 16
		// keeps its zero.
		packet.putUint8(8, 7);
		packet.putString("Café", 9);
		assertEquals(end, packet.position());
		assertEquals(7, packet.get(8));
		assertEquals(5, packet.getUint16(9));
		byte[] cafe = "Café".getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < cafe.length; ++i) {
			assertEquals(cafe[i], packet.get(11 + i));
		}
		assertEquals(0, packet.get(16));
		assertEquals("Shop", packet.getStringFixedSize(4, 22));
	}
}
