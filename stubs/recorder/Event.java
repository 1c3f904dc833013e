package recorder;

import java.time.LocalDateTime;

/**
 * An event that the recorder raised on one of its cameras, stamped with its time. The live part
 * raises them and sends each to its clients; the push part answers the recent-event query with
 * them. type is one bit, as in the recent-event query's items: 1 sensor, 2 motion, 4 video loss.
 */
public final class Event {

	public final int type;
	public final int camera;
	public final LocalDateTime time;

	public Event(int type, int camera, LocalDateTime time) {
		this.type = type;
		this.camera = camera;
		this.time = time;
	}

	@Override
	public String toString() {
		return String.format("event %d camera %d %s", type, camera, time);
	}
}
