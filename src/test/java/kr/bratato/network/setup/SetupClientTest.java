package kr.bratato.network.setup;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import kr.bratato.network.Packet;

import org.junit.Test;

public class SetupClientTest {

	/** The input's button goes out in the button byte (after the 8-byte header, type and state). */
	@Test
	public void mouseInputSendsItsButton() {
		final Packet[] sent = new Packet[1];
		SetupClient client = new SetupClient(null) {
			@Override
			public void sendPacket(Packet packet) {
				sent[0] = packet;
			}
		};
		SetupClient.MouseInput input = client.new MouseInput();
		input.state = SetupClient.MouseState.Pressed;
		input.button = SetupClient.MouseButton.Right;
		input.point = new Point(10, 20);
		client.sendMouseInput(input);
		assertEquals(SetupClient.MouseButton.Right.ordinal(), sent[0].payload().get(10));
	}
}
