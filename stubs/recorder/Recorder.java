/*
 * A stand-in for the recorder (a device), not part of the app: a small server that the app logs
 * in to, written from ../shared/RECORDER-PROTOCOL.md, with the JDK only. It listens on 127.0.0.1,
 * port P for live, P+1 for playback and P+2 for setup; on each connection it runs the handshake
 * and login (one user name and password, a given number of cameras), then hands the packets to
 * the parts of the port's role. It logs what it receives ("login ok admin live", "disconnected
 * live"); run from the command line, it prints those lines.
 *
 *     java recorder.Recorder [P (10101) [user (admin) [password (1234) [cameras (4)]]]]
 */
package recorder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class Recorder {

	public static final int DEFAULT_PORT = 10101;
	private static final int PORT_ATTEMPTS = 20;

	final String user;
	final String password;
	final int cameras;
	private final int requestedPort;
	private final Map<Role, List<Supplier<Part>>> parts = new EnumMap<Role, List<Supplier<Part>>>(Role.class);
	private final List<String> log = new ArrayList<String>();
	private final List<Event> events = new ArrayList<Event>();
	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	private final ServerSocket[] listeners = new ServerSocket[Role.values().length];
	private final CountDownLatch stopped = new CountDownLatch(1);
	private boolean echo;

	/** A recorder on ports P, P+1, P+2; P 0 picks three free ports in a row. */
	public Recorder(int port, String user, String password, int cameras) {
		this.requestedPort = port;
		this.user = user;
		this.password = password;
		this.cameras = cameras;
		for (Role role : Role.values()) {
			parts.put(role, new ArrayList<Supplier<Part>>());
		}
		// The parts that serve each role after login, called in this order.
		part(Role.SETUP, SetupPart::new);
		part(Role.LIVE, LivePart::new);
		part(Role.LIVE, PushPart::new);
		part(Role.PLAYBACK, PlaybackPart::new);
	}

	/** Adds a part to the connections of this role; call it before start(). */
	public Recorder part(Role role, Supplier<Part> part) {
		parts.get(role).add(part);
		return this;
	}

	/** Binds the three ports and starts accepting; returns the ports, live first. */
	public int[] start() throws IOException {
		bind();
		int[] ports = new int[listeners.length];
		for (Role role : Role.values()) {
			ServerSocket listener = listeners[role.portOffset()];
			ports[role.portOffset()] = listener.getLocalPort();
			Thread thread = new Thread(() -> accept(role, listener), "recorder-" + role.label);
			thread.setDaemon(true);
			thread.start();
		}
		startRaisingEvents();
		return ports;
	}

	/** The live port P. */
	public int port() {
		return listeners[0].getLocalPort();
	}

	/** Closes the ports and every connection. */
	public void stop() {
		for (ServerSocket listener : listeners) {
			close(listener);
		}
		for (Session session : sessions) {
			session.close();
		}
		stopped.countDown();
	}

	/** What the recorder saw so far, oldest first. */
	public List<String> log() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	/** Keeps an event that a part raised. */
	public void raised(Event event) {
		synchronized (events) {
			events.add(event);
		}
		log("raised " + event);
	}

	/** The events raised so far, oldest first. */
	public List<Event> events() {
		synchronized (events) {
			return new ArrayList<Event>(events);
		}
	}

	void log(String line) {
		synchronized (log) {
			log.add(line);
		}
		if (echo) {
			System.out.println(line);
		}
	}

	void ended(Session session) {
		sessions.remove(session);
	}

	private void bind() throws IOException {
		for (int attempt = 1;; attempt++) {
			try {
				int port = requestedPort;
				for (int i = 0; i < listeners.length; i++) {
					listeners[i] = listen(port == 0 ? 0 : port + i);
					port = listeners[0].getLocalPort();
				}
				return;
			} catch (IOException e) {
				for (ServerSocket listener : listeners) {
					close(listener);
				}
				if (requestedPort != 0 || attempt == PORT_ATTEMPTS) {
					throw e;
				}
			}
		}
	}

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		return listener;
	}

	private void accept(Role role, ServerSocket listener) {
		while (!listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				socket.setTcpNoDelay(true);
				Session session = new Session(this, role, socket, parts.get(role));
				sessions.add(session);
				log("connected " + role.label);
				Thread thread = new Thread(session, "recorder-" + role.label + "-session");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private static void close(ServerSocket listener) {
		if (listener != null) {
			try {
				listener.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	// Push notifications (PushPart): per registration id, what the phone's last UPDATE set.
	final Map<String, PushPart.Device> pushDevices = new ConcurrentHashMap<String, PushPart.Device>();

	// ---- The live part's device state, shared by the live connections (LivePart) ----

	/** The alarm outputs (LivePart.ALARM_OUTPUTS), on or off. */
	final boolean[] alarmOutputs = new boolean[LivePart.ALARM_OUTPUTS.length];
	/** By Event type bit (1 sensor, 2 motion), the event that goes on, or null. */
	final Event[] activeEvents = new Event[3];
	/** The logged-in live connections, which get each event and alarm output change. */
	final Set<LivePart> liveParts = ConcurrentHashMap.newKeySet();

	/** Raises an event on the cameras every LivePart.EVENT_PERIOD_MS, until stop(). */
	private void startRaisingEvents() {
		Thread thread = new Thread(() -> {
			try {
				for (int n = 0; !stopped.await(LivePart.EVENT_PERIOD_MS, TimeUnit.MILLISECONDS); n++) {
					LivePart.raise(this, n);
				}
			} catch (InterruptedException e) {
				// ends
			}
		}, "recorder-events");
		thread.setDaemon(true);
		thread.start();
	}

	// ---- playback: the recordings lie on the days up to this one (PlaybackPart, Recordings) ----
	public final LocalDate started = LocalDate.now();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String user = args.length > 1 ? args[1] : "admin";
		String password = args.length > 2 ? args[2] : "1234";
		int cameras = args.length > 3 ? Integer.parseInt(args[3]) : 4;
		Recorder recorder = new Recorder(port, user, password, cameras);
		recorder.echo = true;
		int[] ports = recorder.start();
		System.out.println(String.format("recorder on 127.0.0.1: live %d, playback %d, setup %d; user %s, %d cameras",
				ports[0], ports[1], ports[2], user, cameras));
		Runtime.getRuntime().addShutdownHook(new Thread(recorder::stop));
		recorder.stopped.await();
	}
}
