/*
 * Part of the recorder stand-in: the video that its cameras show, stubs/recorder/clip.h264 (320x240
 * H.264, 10 frames/s, a key frame every 10 frames), split into its frames at the access unit
 * delimiter (00 00 00 01 09) that starts each one. Shared by the parts that stream video.
 */
package recorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Clip {

	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	public static final int FRAMES_PER_SECOND = 10;
	/** The clip, from the project's folder (where the README's commands and the tests run). */
	static final Path FILE = Paths.get("stubs", "recorder", "clip.h264");

	private static Clip clip;

	private final List<byte[]> frames = new ArrayList<byte[]>();

	private Clip(byte[] stream) {
		int start = -1;
		for (int i = 0; i + 4 < stream.length; i++) {
			if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 0 && stream[i + 3] == 1 && stream[i + 4] == 9) {
				if (start >= 0) {
					frames.add(Arrays.copyOfRange(stream, start, i));
				}
				start = i;
			}
		}
		if (start < 0) {
			throw new IllegalStateException(FILE + " has no access unit delimiter");
		}
		frames.add(Arrays.copyOfRange(stream, start, stream.length));
	}

	/** The clip, read once. */
	public static synchronized Clip get() {
		if (clip == null) {
			try {
				clip = new Clip(Files.readAllBytes(FILE));
			} catch (IOException e) {
				throw new UncheckedIOException("the recorder streams " + FILE.toAbsolutePath(), e);
			}
		}
		return clip;
	}

	public int size() {
		return frames.size();
	}

	/** Frame i: one access unit of the elementary stream. */
	public byte[] frame(int i) {
		return frames.get(i);
	}

	/** Whether frame i is a key frame: it holds an IDR slice (NAL unit type 5). */
	public boolean key(int i) {
		byte[] frame = frames.get(i);
		for (int j = 0; j + 3 < frame.length; j++) {
			if (frame[j] == 0 && frame[j + 1] == 0 && frame[j + 2] == 1 && (frame[j + 3] & 0x1F) == 5) {
				return true;
			}
		}
		return false;
	}
}
