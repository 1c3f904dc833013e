/*
 * Part of the recorder stand-in (not part of the app): the recorder's push notification commands
 * on the live port, RECORDER-PROTOCOL.md 3.8. It keeps, per registration id, the event mask and
 * the site name that an UPDATE sets (in the recorder, shared by connections), answers a STATUS
 * QUERY with them, and answers a RECENT EVENT QUERY with the events that the recorder raised since
 * that phone's last such query (the phone keeps the ones it has).
 */
package recorder;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

final class PushPart implements Part {

	static final int PUSH_NOTIFY_COMMAND = 0x0115;
	static final int QUERY_RESULT = 0x0112;

	static final int STATUS_QUERY = 0;
	static final int STATUS_ANSWER = 1;
	static final int UPDATE_DEVICE = 2;
	static final int RECENT_EVENT_QUERY = 5;

	/** The events a phone gets before it sets its own: all the recorder offers in its Sync. */
	static final int ALL_EVENTS = 0x7FFF;

	/**
	 * One phone, by registration id: what its UPDATE set (enabled events, 0 = push off, and the
	 * name it gave the site), and how many of the recorder's events it has fetched.
	 */
	static final class Device {
		volatile int eventMask = ALL_EVENTS;
		volatile String name = "";
		int eventsFetched;
	}

	@Override
	public boolean received(Session session, Packet packet) throws IOException {
		if (packet.type != PUSH_NOTIFY_COMMAND) {
			return false;
		}
		int command = packet.u8();
		int os = packet.i32();
		String token = packet.string();
		Recorder recorder = session.recorder;
		Device device = recorder.pushDevices.computeIfAbsent(token, t -> new Device());
		switch (command) {
		case STATUS_QUERY:
			session.log(String.format("push status-query mask %x name %s", device.eventMask, device.name));
			session.send(PUSH_NOTIFY_COMMAND, new Payload().u8(STATUS_ANSWER).i32(os).string(token)
					.i32(device.eventMask).string(device.name));
			break;
		case UPDATE_DEVICE:
			device.eventMask = packet.i32();
			device.name = packet.string();
			session.log(String.format("push update mask %x name %s", device.eventMask, device.name));
			break;
		case RECENT_EVENT_QUERY:
			List<Event> events;
			synchronized (device) {
				List<Event> raised = recorder.events();
				events = raised.subList(Math.min(device.eventsFetched, raised.size()), raised.size());
				device.eventsFetched = raised.size();
			}
			Payload result = new Payload().i32(0) // result code: OK
					.i32(0) // query type: event list
					.bytes(dateTime(LocalDateTime.of(1970, 1, 1, 0, 0, 0)))
					.bytes(dateTime(LocalDateTime.of(2100, 12, 31, 23, 59, 59)))
					.i32(0) // flags
					.i32(events.size());
			for (Event event : events) {
				result.i32(event.type).i32(event.camera).bytes(dateTime(event.time));
			}
			session.log("push recent-event-query " + events.size() + " events");
			session.send(QUERY_RESULT, result);
			break;
		default:
			session.log("push command " + command + " ignored");
			break;
		}
		return true;
	}

	/** DateTime: u16 year, u8 month, u8 day, then u8 0, u8 hour, u8 minute, u8 second. */
	private static byte[] dateTime(LocalDateTime t) {
		return new Payload().u16(t.getYear()).u8(t.getMonthValue()).u8(t.getDayOfMonth())
				.u8(0).u8(t.getHour()).u8(t.getMinute()).u8(t.getSecond()).toBytes();
	}
}
