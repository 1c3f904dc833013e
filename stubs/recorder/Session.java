package recorder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * One client connection, on its own thread: the handshake and login, then each packet goes to the
 * parts of the connection's role. Alive needs no answer. Parts send with send(), from any thread.
 */
public final class Session implements Runnable {

	static final int ALIVE = 7;

	public final Recorder recorder;
	public final Role role;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private final List<Part> parts = new ArrayList<Part>();

	Session(Recorder recorder, Role role, Socket socket, List<Supplier<Part>> parts) throws IOException {
		this.recorder = recorder;
		this.role = role;
		this.socket = socket;
		this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		this.out = socket.getOutputStream();
		for (Supplier<Part> part : parts) {
			this.parts.add(part.get());
		}
	}

	/** Sends one packet of this type; the bytes of two packets never interleave. */
	public void send(int type, Payload payload) throws IOException {
		byte[] bytes = Packet.frame(type, payload.toBytes());
		synchronized (out) {
			out.write(bytes);
			out.flush();
		}
	}

	Packet receive() throws IOException {
		return Packet.read(in);
	}

	/** Adds a line to the recorder's log. */
	public void log(String line) {
		recorder.log(line);
	}

	/** Closes the connection; the session's thread then ends. */
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	@Override
	public void run() {
		try {
			if (Login.run(this)) {
				for (Part part : parts) {
					part.loggedIn(this);
				}
				while (true) {
					Packet packet = receive();
					if (packet.type != ALIVE && !handle(packet)) {
						log("ignored " + packet + " " + role.label);
					}
				}
			}
		} catch (EOFException | SocketException e) {
			// the client, or stop(), closed the connection
		} catch (IOException | RuntimeException e) {
			log("error " + e + " " + role.label);
		} finally {
			close();
			for (Part part : parts) {
				part.closed(this);
			}
			log("disconnected " + role.label);
			recorder.ended(this);
		}
	}

	private boolean handle(Packet packet) throws IOException {
		boolean handled = false;
		for (Part part : parts) {
			packet.payload.rewind();
			handled |= part.received(this, packet);
		}
		return handled;
	}
}
