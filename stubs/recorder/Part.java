package recorder;

import java.io.IOException;

/**
 * A part of the recorder that serves logged-in connections of one role (live, playback, setup,
 * push), each in its own class. Each connection gets its own instances, so a part may keep the
 * connection's state in its fields. The hooks run on the connection's thread.
 */
public interface Part {

	/** Right after a successful LoginResponse: send what the client needs unprompted. */
	default void loggedIn(Session session) throws IOException {
	}

	/** For each packet after login, except Alive. Returns true if this part handled it. */
	default boolean received(Session session, Packet packet) throws IOException {
		return false;
	}

	/** Once the connection has closed, from either side. */
	default void closed(Session session) {
	}
}
