package kr.bratato.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MediaFrameTest {

	@Test
	public void shortCodecInfoGivesNoCodecInfo() {
		// CodecInfo of three ints only (company, product, codec), then a CameraTitle
		MediaFrame frame = VideoDecoderTest.videoFrame(0, 0, new byte[4], "T.I.816xh264", "Entrance");

		assertNull(frame.codecInfo());
		assertEquals(CodecInfo.VideoH264, frame.getCodec());
		assertEquals("Entrance", frame.cameraTitle());
		frame.release();
	}
}
