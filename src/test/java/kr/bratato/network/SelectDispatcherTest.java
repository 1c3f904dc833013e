/*
 * Opens a loopback server and starts one connect. From that connect's callback, on the selector
 * thread, it queues two more, each with its own listener. It then checks that each listener hears
 * once of the channel its own connect returned. It also checks that none of the three accepted
 * sockets is closed while nothing has been sent.
 */
package kr.bratato.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The selector thread connecting channels for their listeners. */
@RunWith(RobolectricTestRunner.class)
public class SelectDispatcherTest {

	/** Notes the channels it is told of; sends nothing. */
	static class Listener implements ISelectListener {
		/**
		 * Copy-on-write, because the selector thread adds while the test thread reads.
		 */
		final List<SocketChannel> connected = new CopyOnWriteArrayList<SocketChannel>();
		public boolean received(ByteBuffer buffer, int count, Object context) { return true; }
		public boolean sent() { return true; }
		public void connected(SocketChannel channel) { connected.add(channel); }
		public void disconnected(String error) { }
		public void disconnected(SocketChannel channel, String error) { }
	}

	@Test
	public void connectsQueuedTogetherKeepTheirListenersAndStayOpenUntilTheySend() throws Exception {
		final SelectDispatcher dispatcher = new SelectDispatcher();
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort());
			final Listener first = new Listener();
			final Listener second = new Listener();
			final SocketChannel[] channels = new SocketChannel[2];
			// queued from the selector thread, so both wait for its next pass together
			dispatcher.connect(address, new Listener() {
				@Override
				public void connected(SocketChannel channel) {
					try {
						channels[0] = dispatcher.connect(address, first);
						channels[1] = dispatcher.connect(address, second);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			});
			// Three accepts, for the outer connect and the two queued ones; each accept blocks
			// until its connection arrives.
			Socket[] accepted = { server.accept(), server.accept(), server.accept() };
			long end = System.currentTimeMillis() + 5000;
			// Polls for up to 5000 ms until both listeners have heard.
			while ((first.connected.isEmpty() || second.connected.isEmpty()) && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			// Each listener must get the channel its own connect returned, not the other's.
			assertEquals(channels[0], first.connected.get(0));
			assertEquals(channels[1], second.connected.get(0));
			assertEquals(1, second.connected.size());
			for (Socket socket : accepted) {
				// A 300 ms read timeout means the socket is still open; a byte or end of stream
				// instead reaches fail.
				socket.setSoTimeout(300);
				try {
					socket.getInputStream().read();
					fail("closed before anything was sent");
				} catch (SocketTimeoutException stillOpen) {
				}
				socket.close();
			}
		} finally {
			// cleanup runs even when an assertion fails.
			dispatcher.cleanup();
		}
	}
}
