/*
 * Part of the recorder stand-in: the video its cameras recorded. It reads stubs/recorder/clip.h264
 * (320x240 H.264, 10 frames/s, a key frame every 10 frames) and splits it into frames at the
 * access unit delimiters (00 00 00 01 09) that start each frame. Playback loops it.
 */
package recorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PlaybackClip {

	static final int WIDTH = 320;
	static final int HEIGHT = 240;
	static final int FRAMES_PER_SECOND = 10;

	private static List<byte[]> frames;

	private PlaybackClip() {
	}

	/** The clip's frames in order; frame i is a key frame when i % 10 == 0. */
	static synchronized List<byte[]> frames() {
		if (frames == null) {
			try {
				byte[] clip = Files.readAllBytes(file());
				List<byte[]> split = new ArrayList<byte[]>();
				int start = -1;
				for (int i = 0; i + 4 < clip.length; i++) {
					if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 0 && clip[i + 3] == 1 && clip[i + 4] == 9) {
						if (start >= 0) {
							split.add(Arrays.copyOfRange(clip, start, i));
						}
						start = i;
					}
				}
				split.add(Arrays.copyOfRange(clip, start, clip.length));
				frames = split;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return frames;
	}

	/** The clip in the project (run from its root), else beside the compiled classes (target/classes). */
	private static Path file() {
		Path path = Paths.get("stubs", "recorder", "clip.h264");
		if (!Files.exists(path)) {
			try {
				Path classes = Paths.get(PlaybackClip.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				path = classes.resolve("../../stubs/recorder/clip.h264").normalize();
			} catch (URISyntaxException e) {
				throw new IllegalStateException(e);
			}
		}
		return path;
	}
}
