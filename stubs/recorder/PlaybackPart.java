/*
 * Part of the recorder stand-in: playback (port P+1; RECORDER-PROTOCOL.md 4 and 6). It answers
 * the queries from its recordings (the recording and event calendars, a day's time slices,
 * section lists, event lists paged by the count asked, with continue), and plays them: Play,
 * Step and the jumps (to a time, to a position, to a near position) send the clip's frames with
 * their recorded positions and timestamps, forward or backward (key frames only when backward or
 * faster than 4x), each ended by a Pause with its reason: end, step, near jump, or not found. A
 * client's Pause is answered only while a stream runs (4.4).
 */
package recorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

final class PlaybackPart implements Part {

	static final int RECORDING_CALENDAR = 0x0201;
	static final int TIME_SLICES = 0x0202;
	static final int EVENT_LIST = 0x0203;
	static final int SECTIONS = 0x0204;
	static final int FRAME = 0x0205;
	static final int PLAY = 0x0206;
	static final int PAUSE = 0x0207;
	static final int EVENT_CALENDAR = 0x0209;
	static final int EVENT_LIST_CONTINUE = 0x020A;
	static final int JUMP_TO_POSITION = 0x020B;
	static final int JUMP_TO_NEAR_POSITION = 0x020C;
	static final int INTERVAL = 0x020D;

	/** Pause reasons. */
	static final int USER = 1;
	static final int NOT_FOUND = 2;
	static final int END = 3;
	static final int STEP = 4;
	static final int NEAR_JUMP = 7;
	private static final String[] REASONS = { "", "user", "not found", "end", "step", "", "", "near jump" };

	/** How long after its last frame a stream's own Pause comes, in ms. */
	private static final int END_DELAY = 200;

	/** The codec option of every frame: company, product (no vendor header), codec, profile, level. */
	private static final byte[] CODEC = "T.I.816xh264base3.00".getBytes(StandardCharsets.US_ASCII);

	private Session session;
	private Recordings recordings;
	/** The tick of the last frame shown, where Play and Step go on from; -1 before any. */
	private volatile long cursor = -1;
	/** From the last PlaybackInterval, which comes before each Play. */
	private long intervalFrom = Long.MIN_VALUE;
	private long intervalTo = Long.MAX_VALUE;
	/** The last event list query's events, and the page shown. */
	private List<Recordings.Mark> found = new ArrayList<Recordings.Mark>();
	private int pageFrom;
	private int pageTo;
	/** The stream running, or null. */
	private Stream stream;

	@Override
	public void loggedIn(Session session) {
		this.session = session;
		this.recordings = new Recordings(session.recorder.started, session.recorder.cameras);
	}

	@Override
	public boolean received(Session session, Packet packet) throws IOException {
		switch (packet.type) {
		case RECORDING_CALENDAR:
			calendar(packet, RECORDING_CALENDAR, recordings.recordingDays(), "recording calendar");
			break;
		case EVENT_CALENDAR:
			calendar(packet, EVENT_CALENDAR, recordings.eventDays(), "event calendar");
			break;
		case TIME_SLICES:
			timeSlices(packet);
			break;
		case SECTIONS:
			sections(packet);
			break;
		case EVENT_LIST:
			eventList(packet);
			break;
		case EVENT_LIST_CONTINUE:
			boolean forward = packet.u8() != 0;
			int max = packet.i32();
			page(forward ? pageTo : Math.max(0, pageFrom - max), max, "event list continue");
			break;
		case INTERVAL:
			intervalFrom = tick(packet);
			intervalTo = tick(packet) + 9;
			break;
		case PLAY:
			play(packet);
			break;
		case JUMP_TO_POSITION:
			jumpToPosition(packet);
			break;
		case JUMP_TO_NEAR_POSITION:
			jumpToNearPosition(packet);
			break;
		case PAUSE:
			pause(position(packet));
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public void closed(Session session) {
		stop();
	}

	// ---- queries: one reply each ----

	private void calendar(Packet packet, int type, Collection<LocalDate> days, String what) throws IOException {
		LocalDate from = date(packet);
		LocalDate to = date(packet);
		List<LocalDate> shown = new ArrayList<LocalDate>();
		for (LocalDate day : days) {
			if (!day.isBefore(from) && !day.isAfter(to)) {
				shown.add(day);
			}
		}
		Payload reply = new Payload().i32(shown.size());
		for (LocalDate day : shown) {
			date(reply, day);
		}
		session.log(what + ": " + shown);
		session.send(type, reply);
	}

	private void timeSlices(Packet packet) throws IOException {
		long from = tick(packet);
		long to = tick(packet) + 9;
		int mask = packet.i32();
		List<Recordings.Slice> slices = recordings.slices(from, to, mask);
		Payload reply = new Payload().i32(slices.size());
		for (Recordings.Slice slice : slices) {
			reply.i32(slice.section);
			dateTime(reply, slice.from);
			dateTime(reply, slice.to);
			reply.i32(slice.cameras & mask);
		}
		session.log("time slices " + Recordings.time(from).toLocalDate() + ": " + slices.size());
		session.send(TIME_SLICES, reply);
	}

	private void sections(Packet packet) throws IOException {
		int mask = packet.i32();
		long from = tick(packet);
		long to = tick(packet) + 9;
		TreeSet<Integer> sections = new TreeSet<Integer>();
		for (Recordings.Slice slice : recordings.slices(from, to, mask)) {
			sections.add(slice.section);
		}
		Payload reply = new Payload().i32(mask);
		dateTime(reply, from);
		dateTime(reply, to);
		reply.i32(sections.size());
		for (int section : sections) {
			reply.i32(section);
		}
		session.log("sections " + Recordings.clock(from) + " to " + Recordings.clock(to) + ": " + sections);
		session.send(SECTIONS, reply);
	}

	private void eventList(Packet packet) throws IOException {
		long from = tick(packet);
		long to = tick(packet) + 9;
		int cameras = packet.i32();
		int types = packet.i32();
		int max = packet.i32();
		found = recordings.events(from, to, cameras, types);
		page(0, max, String.format("event list %s cameras %x types %x", Recordings.time(from).toLocalDate(), cameras, types));
	}

	/** Sends the found events from this index on, at most max of them. */
	private void page(int first, int max, String what) throws IOException {
		pageFrom = Math.min(first, found.size());
		pageTo = Math.min(found.size(), pageFrom + Math.max(max, 0));
		Payload reply = new Payload().u8(pageFrom > 0 ? 1 : 0).u8(pageTo < found.size() ? 1 : 0).i32(pageTo - pageFrom);
		for (Recordings.Mark mark : found.subList(pageFrom, pageTo)) {
			reply.u8(mark.type).u8(mark.camera).i32(1 << mark.camera);
			dateTime(reply, mark.tick);
			i64(reply, mark.section);
			position(reply, mark.camera, mark.tick);
		}
		session.log(what + ": " + (pageTo - pageFrom) + " from " + pageFrom + " of " + found.size());
		session.send(EVENT_LIST, reply);
	}

	// ---- play requests: frames, then a Pause with the reason ----

	private void play(Packet packet) throws IOException {
		int type = packet.i32();
		long from = tick(packet);
		long to = tick(packet) + 9;
		int mask = packet.i32();
		boolean forward = packet.i32() != 2;
		int arg1 = packet.i32();
		String direction = forward ? "forward" : "backward";
		if (type == 1) {
			boolean keys = !forward || arg1 > 4;
			long first = Math.max(from, intervalFrom);
			long last = Math.min(to, intervalTo);
			start(String.format("play %s %dx cameras %x", direction, arg1, mask), s -> {
				long t = cursor >= 0 ? cursor : forward ? first - 1 : last + 1;
				long played = 0;
				for (long previous = t; (t = recordings.next(t, mask, 0, forward, keys)) >= 0 && t >= first && t <= last; previous = t) {
					// the time played, at the asked speed; a gap between recordings counts as a frame
					played += Math.min(Math.abs(t - previous), 10) * 100 / Math.max(arg1, 1);
					if (!s.pace(played) || !show(s, t, mask, 0, false)) {
						return USER;
					}
				}
				return END;
			});
		} else if (type == 2) {
			start(String.format("step %s cameras %x", direction, mask), s -> {
				long t = cursor < 0 ? -1 : recordings.next(cursor, mask, 0, forward, false);
				return t < 0 ? END : show(s, t, mask, 0, !forward) ? STEP : USER;
			});
		} else if (type == 3) {
			start(String.format("jump to time %s section %d cameras %x", Recordings.clock(from), arg1, mask), s -> {
				long t = recordings.next(from - 1, mask, arg1, true, false);
				return t < 0 || t > to ? NOT_FOUND : show(s, t, mask, arg1, true) ? NEAR_JUMP : USER;
			});
		} else {
			session.log("ignored play type " + type);
		}
	}

	private void jumpToPosition(Packet packet) throws IOException {
		int camera = packet.i32() - 1;
		long tick = (packet.i32() & 0xFFFFFFFFL) * 10 + packet.i32();
		start("jump to position camera " + (camera + 1) + " " + Recordings.clock(tick), s -> {
			boolean recorded = camera >= 0 && camera < 31 && recordings.cameras(tick, 1 << camera, 0) != 0;
			return !recorded ? NOT_FOUND : show(s, tick, 1 << camera, 0, true) ? NEAR_JUMP : USER;
		});
	}

	private void jumpToNearPosition(Packet packet) throws IOException {
		long[] position = position(packet);
		long time = tick(packet);
		boolean forward = packet.i32() != 2;
		int mask = packet.i32();
		long near = position != null ? position[1] : time;
		start(String.format("jump to near position %s cameras %x", Recordings.clock(near), mask), s -> {
			long t = recordings.next(forward ? near - 1 : near + 1, mask, 0, forward, false);
			return t < 0 ? NOT_FOUND : show(s, t, mask, 0, true) ? NEAR_JUMP : USER;
		});
	}

	/**
	 * Shows the frame at this tick of each camera of the mask that recorded it; with the lead-in,
	 * first the frames from its key frame on, flagged not to show, so that it can be decoded.
	 */
	private boolean show(Stream s, long tick, int mask, int section, boolean leadIn) throws IOException {
		int cameras = recordings.cameras(tick, mask, section);
		for (int camera = 0; camera < 31; camera++) {
			if ((cameras & 1 << camera) != 0) {
				for (long t = Math.floorDiv(tick, 10) * 10; leadIn && t < tick; t++) {
					if (!s.frame(camera, t, false)) {
						return false;
					}
				}
				if (!s.frame(camera, tick, true)) {
					return false;
				}
			}
		}
		return true;
	}

	/** A client's Pause: stops the stream running and answers it; when idle, only notes the position. */
	private void pause(long[] position) throws IOException {
		Stream stopped = stop();
		if (position != null) {
			cursor = position[1];
		}
		String at = "pause at " + (position != null ? Recordings.clock(position[1]) : "none");
		if (stopped == null) {
			session.log(at + " (idle)");
		} else {
			session.log(at + ": " + stopped.what + " stopped after " + stopped.frames + " frames");
			session.send(PAUSE, new Payload().i32(USER));
		}
	}

	private void start(String what, Body body) {
		stop();
		session.log(what);
		synchronized (this) {
			stream = new Stream(what, body);
			stream.start();
		}
	}

	/** Stops the stream running, if any, without a Pause; returns it once it has ended. */
	private Stream stop() {
		Stream running;
		synchronized (this) {
			running = stream;
			stream = null;
		}
		if (running != null) {
			running.stopped = true;
			try {
				running.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return running;
	}

	private interface Body {
		/** Sends the frames; returns the reason of the Pause that ends them. */
		int run(Stream stream) throws IOException;
	}

	/** One request's frames, on their own thread, so that the client's Pause can stop them. */
	private final class Stream extends Thread {
		final String what;
		final Body body;
		volatile boolean stopped;
		final long started = System.currentTimeMillis();
		int frames;
		long last = -1;

		Stream(String what, Body body) {
			super("recorder-playback-stream");
			setDaemon(true);
			this.what = what;
			this.body = body;
		}

		/**
		 * Waits until this many ms of the stream, less a second, have passed since it started, as a
		 * recorder plays at the asked speed; false once stopped.
		 */
		boolean pace(long ms) {
			return waitUntil(started + ms - 1000);
		}

		boolean waitUntil(long due) {
			while (!stopped && System.currentTimeMillis() < due) {
				try {
					Thread.sleep(Math.min(due - System.currentTimeMillis(), 20));
				} catch (InterruptedException e) {
					return false;
				}
			}
			return !stopped;
		}

		/** Sends one frame unless the stream was stopped; false once stopped. */
		boolean frame(int camera, long tick, boolean visible) throws IOException {
			if (stopped) {
				return false;
			}
			session.send(FRAME, framePayload(camera, tick, visible, recordings.section(camera, tick)));
			frames++;
			if (visible) {
				last = tick;
				cursor = tick;
			}
			return true;
		}

		@Override
		public void run() {
			try {
				int reason = body.run(this);
				// the Pause comes a moment after the frames: one that the client takes before it has
				// shown a frame ends the request at once and drops the frames still queued (4.4)
				waitUntil(System.currentTimeMillis() + END_DELAY);
				synchronized (PlaybackPart.this) {
					if (stream == this) {
						stream = null;
						session.log(what + ": " + frames + " frames" + (last >= 0 ? " to " + Recordings.clock(last) : "")
								+ ", pause " + REASONS[reason]);
						session.send(PAUSE, new Payload().i32(reason));
					}
				}
			} catch (IOException e) {
				// the connection closed
			}
		}
	}

	/** A Playback MediaFrame: flag, position, then the MediaFrame's header, data and options. */
	private static Payload framePayload(int camera, long tick, boolean visible, int section) {
		Clip clip = Clip.get();
		byte[] data = clip.frame((int) Math.floorMod(tick, (long) clip.size()));
		byte[] title = ("Camera " + (camera + 1)).getBytes(StandardCharsets.US_ASCII);
		Payload options = new Payload().u16(0).u16(2) // records big-endian, two of them
				.u16(2).u16(CODEC.length).bytes(CODEC) // CodecInfo
				.u16(1).u16(title.length).bytes(title); // CameraTitle
		LocalDateTime time = Recordings.time(tick);
		Payload frame = new Payload().u8(visible ? 1 : 0);
		position(frame, camera, tick);
		frame.u16(0) // video
				.u16((int) Math.floorMod(tick, 10)) // 0: key frame
				.i32((int) Math.floorDiv(tick, 10)) // sync key
				.i32(1 << camera).i32(data.length);
		i64(frame, section);
		frame.u16(time.getYear()).u8(time.getMonthValue()).u8(time.getDayOfMonth())
				.u8(time.getHour()).u8(time.getMinute()).u8(time.getSecond()).u8(0)
				.u16(Clip.WIDTH).u16(Clip.HEIGHT)
				.i32(1000); // timestamps in ms
		i64(frame, tick * 100);
		frame.i32(0).i32(options.size());
		i64(frame, 0);
		return frame.bytes(data).bytes(options.toBytes());
	}

	// ---- wire encodings ----

	private static LocalDate date(Packet packet) {
		int date = packet.i32();
		return LocalDate.of(date >>> 16, date >> 8 & 0xFF, date & 0xFF);
	}

	/** A DateTime as a tick (its second's first tenth). */
	private static long tick(Packet packet) {
		LocalDate date = date(packet);
		int time = packet.i32();
		return Recordings.tick(date.atTime(time >> 16 & 0xFF, time >> 8 & 0xFF, time & 0xFF));
	}

	/** A MediaPosition (camera + 1, second, tenth) as {camera, tick}; null for (0, 0, 0). */
	private static long[] position(Packet packet) {
		int storage = packet.i32();
		long second = packet.i32() & 0xFFFFFFFFL;
		long tenth = packet.i32() & 0xFFFFFFFFL;
		return storage == 0 ? null : new long[] { storage - 1, second * 10 + tenth };
	}

	private static void position(Payload payload, int camera, long tick) {
		payload.i32(camera + 1).i32((int) Math.floorDiv(tick, 10)).i32((int) Math.floorMod(tick, 10));
	}

	private static void date(Payload payload, LocalDate date) {
		payload.u16(date.getYear()).u8(date.getMonthValue()).u8(date.getDayOfMonth());
	}

	private static void dateTime(Payload payload, long tick) {
		LocalDateTime time = Recordings.time(tick);
		date(payload, time.toLocalDate());
		payload.u8(0).u8(time.getHour()).u8(time.getMinute()).u8(time.getSecond());
	}

	private static void i64(Payload payload, long value) {
		payload.i32((int) (value >>> 32)).i32((int) value);
	}
}
