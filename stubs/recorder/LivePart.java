/*
 * Part of the recorder stand-in: the live service (RECORDER-PROTOCOL.md 3.1-3.7). Right after
 * login it sends the camera list, the alarm output list and the event state. It streams the clip
 * as the video of each camera in the client's video mask, and an IMA-ADPCM tone as the audio of
 * each camera in its audio mask; a mask of 0 stops that stream. It applies alarm output commands
 * and echoes the output's new state, logs PTZ commands, and sends the events that the recorder
 * raises (Recorder.raiseEvents calls raise() every EVENT_PERIOD_MS).
 */
package recorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;

final class LivePart implements Part {

	static final int MEDIA_FRAME = 0x0101;
	static final int CAMERA_INFO = 0x0102;
	static final int VIDEO_MASK = 0x0103;
	static final int PTZ = 0x0104;
	static final int EVENT_INFO = 0x0106;
	static final int ALARM = 0x0107;
	static final int AUDIO_MASK = 0x010B;

	// The cameras' settings, camera i at index i; cameras past these are "Camera n", normal.
	static final String[] TITLES = { "Entrance", "Office", "Storage", "Parking" };
	static final int NORMAL = 1, INACTIVE = 2, VIDEO_LOSS = 3;
	static final int[] STATUS = { NORMAL, NORMAL, INACTIVE, VIDEO_LOSS };
	static final boolean[] CAN_PTZ = { true, false, false, false };
	static final boolean[] HAS_AUDIO = { true, true, false, false };

	static final String[] ALARM_OUTPUTS = { "Siren", "Door" };

	static final long EVENT_PERIOD_MS = 2000;
	private static final int TICK_MS = 1000 / Clip.FRAMES_PER_SECOND;
	/** Audio: 16 kHz (the rate that goes with this CodecInfo), a 500 Hz tone. */
	static final int SAMPLE_RATE = 16000;
	static final int TONE_HZ = 500;
	static final int TONE_AMPLITUDE = 8000;

	private static final String[] PTZ_COMMANDS = { "left-up", "up", "right-up", "left", "right", "left-down",
			"down", "right-down", "zoom-in", "zoom-out", "focus-near", "focus-far", "iris-open", "iris-close",
			"aux-on", "aux-off" };
	private static final String[] PTZ_ARGS = { "step", "continue", "stop" };

	private Session session;
	private final Object masks = new Object();
	private int videoMask;
	private int audioMask;
	private boolean videoRestart;
	private boolean closed;
	private Thread streamer;

	static String title(int camera) {
		return camera < TITLES.length ? TITLES[camera] : "Camera " + (camera + 1);
	}

	static int status(int camera) {
		return camera < STATUS.length ? STATUS[camera] : NORMAL;
	}

	@Override
	public void loggedIn(Session session) throws IOException {
		this.session = session;
		Recorder recorder = session.recorder;
		session.send(CAMERA_INFO, cameraList(recorder.cameras));
		synchronized (recorder.liveParts) {
			Payload alarms = new Payload().u8(2).u8(ALARM_OUTPUTS.length);
			for (int i = 0; i < ALARM_OUTPUTS.length; i++) {
				alarms.u8(0).bytes(alarmOutput(i, recorder.alarmOutputs[i]));
			}
			session.send(ALARM, alarms);
			session.send(EVENT_INFO, eventState(recorder));
			recorder.liveParts.add(this);
		}
	}

	@Override
	public boolean received(Session session, Packet packet) throws IOException {
		switch (packet.type) {
		case VIDEO_MASK:
		case AUDIO_MASK:
			int mask = packet.i32();
			session.log(String.format("%s mask 0x%x", packet.type == VIDEO_MASK ? "video" : "audio", mask));
			synchronized (masks) {
				if (packet.type == VIDEO_MASK) {
					videoMask = mask;
					videoRestart = true;
				} else {
					audioMask = mask;
				}
				if (streamer == null && mask != 0) {
					streamer = new Thread(this::stream, "recorder-live-stream");
					streamer.setDaemon(true);
					streamer.start();
				}
				masks.notifyAll();
			}
			return true;
		case ALARM:
			if (packet.u8() == 1) {
				int channel = packet.u8();
				packet.u8(); // set
				boolean on = packet.u8() != 0;
				alarmOutput(session.recorder, channel, on);
			}
			return true;
		case PTZ:
			if (packet.u8() == 1) {
				int camera = packet.u8();
				int command = packet.u8();
				int arg = packet.u8();
				session.log(String.format("ptz camera %d %s %s", camera,
						command < PTZ_COMMANDS.length ? PTZ_COMMANDS[command] : "command-" + command,
						arg < PTZ_ARGS.length ? PTZ_ARGS[arg] : "arg-" + arg));
			}
			return true;
		default:
			return false;
		}
	}

	@Override
	public void closed(Session session) {
		session.recorder.liveParts.remove(this);
		synchronized (masks) {
			closed = true;
			masks.notifyAll();
		}
	}

	/** CameraInfo List: titles, statuses, covert levels, PTZ and audio flags, colours. */
	private static Payload cameraList(int n) {
		Payload list = new Payload().u8(1).u8(n);
		for (int i = 0; i < n; i++) {
			list.bytes(Arrays.copyOf(title(i).getBytes(StandardCharsets.UTF_8), 32));
		}
		for (int i = 0; i < n; i++) {
			list.u8(status(i));
		}
		for (int i = 0; i < n; i++) {
			list.u8(1); // covert: none
		}
		for (int i = 0; i < n; i++) {
			list.u8(i < CAN_PTZ.length && CAN_PTZ[i] ? 1 : 0);
		}
		for (int i = 0; i < n; i++) {
			list.u8(i < HAS_AUDIO.length && HAS_AUDIO[i] ? 1 : 0);
		}
		for (int i = 0; i < n; i++) {
			list.u8(50).u8(50).u8(0).u8(50); // brightness, contrast, hue, saturation
		}
		return list;
	}

	/** An alarm output after the command type: channel, enable, on, 0, char[32] title. */
	private static byte[] alarmOutput(int channel, boolean on) {
		return new Payload().u8(channel).u8(1).u8(on ? 1 : 0).u8(0)
				.bytes(Arrays.copyOf(ALARM_OUTPUTS[channel].getBytes(StandardCharsets.UTF_8), 32)).toBytes();
	}

	/** Switches an alarm output and sends its new state to every live connection. */
	private static void alarmOutput(Recorder recorder, int channel, boolean on) {
		if (channel >= ALARM_OUTPUTS.length) {
			recorder.log("alarm output " + channel + " unknown");
			return;
		}
		synchronized (recorder.liveParts) {
			recorder.alarmOutputs[channel] = on;
			recorder.log("alarm output " + channel + (on ? " on" : " off"));
			broadcast(recorder, ALARM, new Payload().u8(1).bytes(alarmOutput(channel, on)));
		}
	}

	/** EventInfo All: Motion, Sensor and TextIn blocks, each with its DateTime, then System. */
	private static Payload eventState(Recorder recorder) {
		Payload all = new Payload().u8(1);
		for (int type = 2; type <= 4; type++) {
			Event event = type == 2 ? recorder.activeEvents[2] : type == 3 ? recorder.activeEvents[1] : null;
			all.u8(type).bytes(eventBlock(recorder.cameras, event == null ? 0 : 1 << event.camera,
					event == null ? LocalDateTime.now() : event.time));
		}
		return all.u8(5).bytes(new byte[8]); // no system alarm
	}

	/** An event block: camera count, 3 pad bytes, camera mask, DateTime. */
	private static byte[] eventBlock(int cameras, int mask, LocalDateTime time) {
		return new Payload().u8(cameras).u8(0).u16(0).i32(mask).bytes(dateTime(time)).toBytes();
	}

	/** DateTime: u16 year, u8 month, u8 day, then u8 0, u8 hour, u8 minute, u8 second. */
	static byte[] dateTime(LocalDateTime t) {
		return new Payload().u16(t.getYear()).u8(t.getMonthValue()).u8(t.getDayOfMonth())
				.u8(0).u8(t.getHour()).u8(t.getMinute()).u8(t.getSecond()).toBytes();
	}

	/**
	 * The recorder's n-th event: the last one ends, and a motion (n even) or sensor (n odd) event
	 * starts on the next camera, stamped with the time. Each goes to every live connection.
	 */
	static void raise(Recorder recorder, int n) {
		LocalDateTime now = LocalDateTime.now().withNano(0);
		synchronized (recorder.liveParts) {
			for (int type = 1; type <= 2; type++) {
				if (recorder.activeEvents[type] != null) {
					recorder.activeEvents[type] = null;
					broadcast(recorder, EVENT_INFO, lone(recorder, type, 0, now));
				}
			}
			Event event = new Event(n % 2 == 0 ? 2 : 1, (n / 2) % recorder.cameras, now); // motion, sensor
			recorder.activeEvents[event.type] = event;
			recorder.raised(event);
			broadcast(recorder, EVENT_INFO, lone(recorder, event.type, 1 << event.camera, now));
		}
	}

	/** EventInfo of one type (Event's bits: 2 motion, 1 sensor), as the wire's 2 and 3. */
	private static Payload lone(Recorder recorder, int type, int mask, LocalDateTime time) {
		return new Payload().u8(type == 2 ? 2 : 3).bytes(eventBlock(recorder.cameras, mask, time));
	}

	private static void broadcast(Recorder recorder, int type, Payload payload) {
		for (LivePart part : recorder.liveParts) {
			try {
				part.session.send(type, payload);
			} catch (IOException e) {
				// that connection is closing
			}
		}
	}

	/**
	 * Streams while a mask is set, one tick every 100 ms: the clip's next frame for each camera in
	 * the video mask (from a key frame after each new video mask), and 100 ms of audio for each
	 * camera in the audio mask that has audio.
	 */
	private void stream() {
		Clip clip = Clip.get();
		int cameras = session.recorder.cameras;
		long start = System.currentTimeMillis();
		long tick = 0;
		int frame = 0, syncIndex = 0, keyId = 0;
		Adpcm[] audio = new Adpcm[cameras];
		try {
			while (true) {
				int video, sound;
				synchronized (masks) {
					while (!closed && videoMask == 0 && audioMask == 0) {
						masks.wait();
					}
					if (closed) {
						return;
					}
					video = videoMask;
					sound = audioMask;
					if (videoRestart) {
						frame = 0;
						videoRestart = false;
					}
				}
				long wait = start + tick * TICK_MS - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				} else if (wait < -1000) {
					tick = (System.currentTimeMillis() - start) / TICK_MS; // after a pause
				}
				long time = tick * TICK_MS;
				if (clip.key(frame)) {
					syncIndex = 0;
					keyId++;
				}
				for (int c = 0; c < cameras; c++) {
					if ((video & 1 << c) != 0 && status(c) == NORMAL) {
						session.send(MEDIA_FRAME, mediaFrame(0, syncIndex, keyId, c, clip.frame(frame),
								Clip.WIDTH, Clip.HEIGHT, time, "h264base3.00"));
					}
					if ((sound & 1 << c) != 0 && c < HAS_AUDIO.length && HAS_AUDIO[c]) {
						if (audio[c] == null) {
							audio[c] = new Adpcm();
						}
						session.send(MEDIA_FRAME, mediaFrame(1, 0, keyId, c,
								audio[c].tone(tick * SAMPLE_RATE / 10, SAMPLE_RATE / 10), 0, 0, time, "apcmima 16kb"));
					}
				}
				frame = (frame + 1) % clip.size();
				syncIndex++;
				tick++;
			}
		} catch (IOException | InterruptedException e) {
			// the connection closed
		}
	}

	/**
	 * A live MediaFrame: the 64-byte header, the data, and the option list with CodecInfo
	 * ("T.I.", "816x", then codec, profile and level): video is the raw H.264 stream, audio is
	 * IMA-ADPCM with a 4-byte state header, 16 kHz.
	 */
	private static Payload mediaFrame(int type, int syncIndex, int keyId, int camera, byte[] data,
			int width, int height, long time, String codec) {
		LocalDateTime now = LocalDateTime.now();
		return new Payload().u16(type).u16(syncIndex).i32(keyId).i32(1 << camera).i32(data.length)
				.i32(0).i32(0) // media ID
				.u16(now.getYear()).u8(now.getMonthValue()).u8(now.getDayOfMonth())
				.u8(now.getHour()).u8(now.getMinute()).u8(now.getSecond()).u8(0)
				.u16(width).u16(height)
				.i32(1000).i32((int) (time >>> 32)).i32((int) time) // time stamp in ms
				.i32(1 << camera) // related cameras
				.i32(28).i32(0).i32(0) // option list size, reserved
				.bytes(data)
				.u16(0).u16(1).u16(2).u16(20).bytes(("T.I.816x" + codec).getBytes(StandardCharsets.US_ASCII));
	}

	/** An IMA-ADPCM encoder of one camera's audio; its state carries over from frame to frame. */
	static final class Adpcm {
		private static final int[] STEPS = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
				41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
				337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
				2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
				9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
		private static final int[] INDEX_STEPS = { -1, -1, -1, -1, 2, 4, 6, 8 };

		private int predictor;
		private int index;

		/**
		 * count samples of the tone from sample first on: the state (predictor, step index, each
		 * a little-endian i16), then two samples a byte, the first in the high nibble.
		 */
		byte[] tone(long first, int count) {
			byte[] out = new byte[4 + count / 2];
			out[0] = (byte) predictor;
			out[1] = (byte) (predictor >> 8);
			out[2] = (byte) index;
			for (int i = 0; i < count; i++) {
				double phase = 2 * Math.PI * TONE_HZ * (first + i) / SAMPLE_RATE;
				int code = encode((int) Math.round(TONE_AMPLITUDE * Math.sin(phase)));
				out[4 + i / 2] |= (byte) (i % 2 == 0 ? code << 4 : code);
			}
			return out;
		}

		private int encode(int sample) {
			int step = STEPS[index];
			int diff = sample - predictor;
			int code = diff < 0 ? 8 : 0;
			diff = Math.abs(diff);
			int delta = step >> 3;
			for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
				if (diff >= step) {
					code |= bit;
					diff -= step;
					delta += step;
				}
			}
			predictor = Math.max(-32768, Math.min(32767, predictor + ((code & 8) != 0 ? -delta : delta)));
			index = Math.max(0, Math.min(STEPS.length - 1, index + INDEX_STEPS[code & 7]));
			return code;
		}
	}
}
