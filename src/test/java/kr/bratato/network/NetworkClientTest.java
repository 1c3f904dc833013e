/*
 * Feeds NetworkClient.received one complete 8-byte alive message per read, three times, and counts
 * packetReceived calls, which must come to exactly one per read.
 */
package kr.bratato.network;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/** NetworkClient putting packets together from what the socket reads. */
public class NetworkClientTest {

	@Test
	public void emptyPacketEndingAReadIsHandledOnce() {
		final int[] handled = new int[1];
		NetworkClient client = new NetworkClient(null) {
			@Override
			public boolean packetReceived(Object attachment) {
				handled[0]++;
				return true;
			}
		};
		ByteBuffer read = ByteBuffer.allocate(80 << 10);
		byte[] alive = { 0x06, 0x17, 0, 7, 0, 0, 0, 0 };
		for (int i = 0; i < 3; ++i) {
			// Clearing puts the message at the buffer's start on each pass.
			read.clear();
			read.put(alive);
			client.received(read, alive.length, null);
		}
		assertEquals(3, handled[0]);
		client.cleanup();
	}
}
