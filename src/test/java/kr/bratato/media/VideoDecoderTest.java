package kr.bratato.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kr.bratato.network.Packet;
import kr.bratato.network.PacketPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native decoder (ffmpegutils over Debian's FFmpeg), loaded by IMonApplication. */
@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {

	private final VideoDecoder decoder = new VideoDecoder();

	@Before
	public void init() {
		assertTrue(decoder.initVideoDecoder());
	}

	@After
	public void dealloc() {
		decoder.destroyDecoder();
	}

	/** The clip's access units: each starts with an access unit delimiter (00 00 00 01 09). */
	static byte[] firstAccessUnit(int index) throws Exception {
		byte[] clip = Files.readAllBytes(Paths.get("stubs/recorder/clip.h264"));
		int start = -1;
		int found = -1;
		for (int i = 0; i + 4 < clip.length; i++) {
			if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 0 && clip[i + 3] == 1 && clip[i + 4] == 9) {
				found++;
				if (found == index) {
					start = i;
				} else if (found == index + 1) {
					return java.util.Arrays.copyOfRange(clip, start, i);
				}
			}
		}
		throw new AssertionError("no access unit " + index);
	}

	/** A live MediaFrame as the recorder sends it: 64-byte header, data, CodecInfo option. */
	static MediaFrame videoFrame(int channel, int syncIndex, byte[] data) throws Exception {
		return videoFrame(channel, syncIndex, data, "T.I.816xh264base3.00", null);
	}

	/** The same with the CodecInfo option's bytes given, and a CameraTitle option unless null. */
	static MediaFrame videoFrame(int channel, int syncIndex, byte[] data, String codecInfo, String cameraTitle) {
		Packet packet = PacketPool.consume();
		packet.init(0x0101);
		packet.putUint16(0);                 // video
		packet.putUint16(syncIndex);
		packet.putUint32(1);
		packet.putInt(1 << channel);
		packet.putUint32(data.length);
		packet.putInt64(0);
		packet.putUint16(2024); packet.put((byte) 1); packet.put((byte) 2);
		packet.put((byte) 3); packet.put((byte) 4); packet.put((byte) 5); packet.put((byte) 0);
		packet.putUint16(320);
		packet.putUint16(240);
		packet.putUint32(1000);
		packet.putInt64(0);
		packet.putInt(0);
		packet.putUint32(8 + codecInfo.length() + (cameraTitle == null ? 0 : 4 + cameraTitle.length()));
		packet.putInt64(0);
		packet.put(data, 0, data.length);
		packet.putShort((short) 0);          // option records big-endian
		packet.putShort((short) (cameraTitle == null ? 1 : 2));
		packet.putShort((short) 2);          // CodecInfo
		packet.putShort((short) codecInfo.length());
		packet.put(codecInfo.getBytes(StandardCharsets.US_ASCII), 0, codecInfo.length());
		if (cameraTitle != null) {
			packet.putShort((short) 1);      // CameraTitle
			packet.putShort((short) cameraTitle.length());
			packet.put(cameraTitle.getBytes(StandardCharsets.US_ASCII), 0, cameraTitle.length());
		}
		packet.pack();
		packet.seekToPayload();
		MediaFrame frame = new MediaFrame(packet);
		PacketPool.release(packet);
		return frame;
	}

	private static int pixel(AVFrame frame, int x, int y) {
		return frame.data()[y * frame.width() + x];
	}

	private static void assertColour(int expected, int actual) {
		assertEquals("alpha", 0xFF, actual >>> 24);
		for (int shift = 0; shift <= 16; shift += 8) {
			int e = (expected >> shift) & 0xFF, a = (actual >> shift) & 0xFF;
			assertTrue(String.format("%06x vs %08x", expected, actual), Math.abs(e - a) < 24);
		}
	}

	@Test
	public void decodesKeyFrameIntoPixels() throws Exception {
		MediaFrame key = videoFrame(2, 0, firstAccessUnit(0));
		assertEquals(CodecInfo.VideoH264, key.getCodec());
		AVFrame out = new AVFrame();
		assertTrue(decoder.decodeMediaFrame(key, out, 0, 0));
		// the frame holds a packet of the process-wide pool (6 of them) until released
		key.release();
		assertEquals(320, out.width());
		assertEquals(240, out.height());
		// the test pattern's bars: grey, green, blue at the top; white under the moving box
		assertColour(0xBFBFBF, pixel(out, 20, 50));
		assertColour(0x00BF00, pixel(out, 160, 50));
		assertColour(0x0000BF, pixel(out, 300, 50));
		assertColour(0xFFFFFF, pixel(out, 20, 215));
		// the next frame of that channel decodes too
		MediaFrame next = videoFrame(2, 1, firstAccessUnit(1));
		assertTrue(decoder.decodeMediaFrame(next, out, 0, 0));
		next.release();
	}

	@Test
	public void refusesNonKeyFirstFrameOfChannel() throws Exception {
		AVFrame out = new AVFrame();
		MediaFrame frame = videoFrame(1, 1, firstAccessUnit(1));
		assertFalse(decoder.decodeMediaFrame(frame, out, 0, 0));
		frame.release();
		assertEquals(0, out.width());
	}
}
