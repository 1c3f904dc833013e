/*
 * Part of the recorder stand-in: what its disk holds for playback. The day the recorder started
 * and the two days before have recordings in numbered sections (8:00-12:00 on every camera,
 * 13:00-17:30 on cameras 1-2, 16:00-18:00 on cameras 3-4), each a time slice in which the
 * cameras recorded the clip at 10 frames/s. The last two days also hold events: motion every
 * 5 minutes in the morning, a sensor every 20 minutes in the afternoon.
 */
package recorder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

final class Recordings {

	/** Event types, one bit each, as in the event list. */
	static final int MOTION = 1;
	static final int SENSOR = 2;

	/** One section's recording on some cameras, from one tick to another (both inside). */
	static final class Slice {
		final int section;
		final int cameras;
		final long from;
		final long to;

		Slice(int section, int cameras, long from, long to) {
			this.section = section;
			this.cameras = cameras;
			this.from = from;
			this.to = to;
		}
	}

	/** An event on one camera at a tick, inside a section. */
	static final class Mark {
		final int type;
		final int camera;
		final long tick;
		final int section;

		Mark(int type, int camera, long tick, int section) {
			this.type = type;
			this.camera = camera;
			this.tick = tick;
			this.section = section;
		}
	}

	final List<Slice> slices = new ArrayList<Slice>();
	final List<Mark> events = new ArrayList<Mark>();

	Recordings(LocalDate started, int cameras) {
		int all = (1 << Math.min(cameras, 31)) - 1;
		int section = 1;
		for (int back = 2; back >= 0; back--) {
			LocalDate day = started.minusDays(back);
			Slice morning = slice(section++, all, day, 8, 0, 12, 0);
			Slice afternoon = slice(section++, 0b0011 & all, day, 13, 0, 17, 30);
			slice(section++, 0b1100 & all, day, 16, 0, 18, 0);
			if (back < 2) {
				for (int i = 0; i < 48; i++) {
					mark(MOTION, i % Math.max(cameras, 1), morning, 150 + 300 * i);
				}
				for (int j = 0; afternoon != null && j < 13; j++) {
					mark(SENSOR, j % Math.min(cameras, 2), afternoon, 600 + 1200 * j);
				}
			}
		}
	}

	/** Tenths of a second since 1970-01-01 00:00, local time: the unit of positions and timestamps. */
	static long tick(LocalDateTime time) {
		return time.toEpochSecond(ZoneOffset.UTC) * 10 + time.getNano() / 100_000_000;
	}

	static LocalDateTime time(long tick) {
		return LocalDateTime.ofEpochSecond(Math.floorDiv(tick, 10), (int) Math.floorMod(tick, 10) * 100_000_000, ZoneOffset.UTC);
	}

	private Slice slice(int section, int cameras, LocalDate day, int fromHour, int fromMinute, int toHour, int toMinute) {
		if (cameras == 0) {
			return null;
		}
		long from = tick(day.atTime(fromHour, fromMinute));
		// the recording ends with the second before toHour:toMinute, and that second's last frame
		Slice slice = new Slice(section, cameras, from, tick(day.atTime(toHour, toMinute)) - 1);
		slices.add(slice);
		return slice;
	}

	private void mark(int type, int camera, Slice slice, int seconds) {
		events.add(new Mark(type, camera, slice.from + seconds * 10L, slice.section));
	}

	SortedSet<LocalDate> recordingDays() {
		SortedSet<LocalDate> days = new TreeSet<LocalDate>();
		for (Slice slice : slices) {
			days.add(time(slice.from).toLocalDate());
		}
		return days;
	}

	SortedSet<LocalDate> eventDays() {
		SortedSet<LocalDate> days = new TreeSet<LocalDate>();
		for (Mark mark : events) {
			days.add(time(mark.tick).toLocalDate());
		}
		return days;
	}

	/** The slices that meet the ticks from..to on a camera of the mask. */
	List<Slice> slices(long from, long to, int mask) {
		List<Slice> found = new ArrayList<Slice>();
		for (Slice slice : slices) {
			if ((slice.cameras & mask) != 0 && slice.from <= to && slice.to >= from) {
				found.add(slice);
			}
		}
		return found;
	}

	/** The events from..to on a camera of the mask, of a type of the types. */
	List<Mark> events(long from, long to, int cameras, int types) {
		List<Mark> found = new ArrayList<Mark>();
		for (Mark mark : events) {
			if ((cameras & 1 << mark.camera) != 0 && (types & mark.type) != 0 && mark.tick >= from && mark.tick <= to) {
				found.add(mark);
			}
		}
		return found;
	}

	/** The cameras of the mask that recorded at the tick, in the section (0: any). */
	int cameras(long tick, int mask, int section) {
		int cameras = 0;
		for (Slice slice : slices) {
			if ((section == 0 || slice.section == section) && slice.from <= tick && tick <= slice.to) {
				cameras |= slice.cameras & mask;
			}
		}
		return cameras;
	}

	/** The section in which the camera recorded at the tick, or 0. */
	int section(int camera, long tick) {
		for (Slice slice : slices) {
			if ((slice.cameras & 1 << camera) != 0 && slice.from <= tick && tick <= slice.to) {
				return slice.section;
			}
		}
		return 0;
	}

	/**
	 * The nearest tick after the given one (before it, backward) at which a camera of the mask
	 * recorded in the section (0: any), only key frames (whole seconds) if asked; -1 if none.
	 */
	long next(long tick, int mask, int section, boolean forward, boolean keys) {
		long wanted = forward ? (keys ? Math.floorDiv(tick, 10) * 10 + 10 : tick + 1)
				: (keys ? Math.floorDiv(tick - 1, 10) * 10 : tick - 1);
		long best = -1;
		for (Slice slice : slices) {
			if ((slice.cameras & mask) == 0 || section != 0 && slice.section != section) {
				continue;
			}
			if (forward && slice.to >= wanted) {
				long t = Math.max(wanted, slice.from);
				best = best < 0 ? t : Math.min(best, t);
			} else if (!forward && slice.from <= wanted) {
				long t = Math.min(wanted, keys ? Math.floorDiv(slice.to, 10) * 10 : slice.to);
				best = Math.max(best, t);
			}
		}
		return best;
	}

	/** The time of day of a tick, for the log. */
	static String clock(long tick) {
		LocalDateTime time = time(tick);
		return time.toLocalDate() + " " + time.toLocalTime().withNano(0).format(java.time.format.DateTimeFormatter.ISO_LOCAL_TIME) + "." + Math.floorMod(tick, 10);
	}
}
