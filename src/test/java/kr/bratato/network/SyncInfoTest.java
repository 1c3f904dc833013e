/*
 * Builds a Sync packet holding only the protocol name and four bytes, with no option records, and
 * expects SyncInfo to report key 0 and no RTSP support.
 */
package kr.bratato.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A Sync message read by SyncInfo. */
public class SyncInfoTest {

	@Test
	public void syncWithoutOptionsHasNoKeyAndNoRtsp() {
		Packet packet = new Packet(NetworkMessageType.MessageTypeSync.msgType());
		packet.put(SyncInfo.kProtocolName.getBytes(), 4);
		packet.put(new byte[] { 1, 1, 1, 1 }, 4);
		packet.pack();

		SyncInfo info = new SyncInfo();
		info.initWithSyncPacket(packet);
		assertEquals(0, info.encryptionKey());
		assertFalse(info.supportRTSPStreaming());
	}
}
