package kr.bratato.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import kr.bratato.network.Packet;
import kr.bratato.network.PacketPool;

import org.junit.Test;

public class MediaFrameTest {

	@Test
	public void shortCodecInfoGivesNoCodecInfo() {
		Packet packet = PacketPool.consume();
		packet.init(0x0101);
		packet.putUint16(0);                 // video
		packet.putUint16(0);
		packet.putUint32(1);
		packet.putInt(1);
		packet.putUint32(4);
		packet.putInt64(0);
		packet.putUint16(2024); packet.putInt(0); packet.putShort((short) 0);
		packet.putUint16(320);
		packet.putUint16(240);
		packet.putUint32(1000);
		packet.putInt64(0);
		packet.putInt(0);
		packet.putUint32(32);
		packet.putInt64(0);
		packet.putInt(0);                    // media data
		packet.putShort((short) 0);          // option records big-endian
		packet.putShort((short) 2);
		packet.putShort((short) 2);          // CodecInfo of three ints: company, product, codec
		packet.putShort((short) 12);
		packet.put("T.I.816xh264".getBytes(StandardCharsets.US_ASCII), 0, 12);
		packet.putShort((short) 1);          // CameraTitle
		packet.putShort((short) 8);
		packet.put("Entrance".getBytes(StandardCharsets.US_ASCII), 0, 8);
		packet.pack();
		packet.seekToPayload();
		MediaFrame frame = new MediaFrame(packet);
		PacketPool.release(packet);

		assertNull(frame.codecInfo());
		assertEquals(CodecInfo.VideoH264, frame.getCodec());
		assertEquals("Entrance", frame.cameraTitle());
		frame.release();
	}
}
