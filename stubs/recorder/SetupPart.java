package recorder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Part of the recorder stand-in: the setup service. Right after login it sends the size of its
 * screen and of its on-screen menu dialog (OSDSize 0x0307; the app opens its setup screen only
 * once this arrives), then a picture of the dialog (OSDImage 0x0305), drawn here: a title and a
 * few menu items. A click (Input 0x0306, pressed then released, at x, y in the dialog's pixels)
 * on an item selects it: the item is redrawn and sent back as an OSD image at its place.
 */
final class SetupPart implements Part {

	static final int OSD_IMAGE = 0x0305;
	static final int INPUT = 0x0306;
	static final int OSD_SIZE = 0x0307;

	static final int MOUSE = 2;
	static final int RELEASED = 3;

	/** The menu dialog fills the screen. */
	static final int WIDTH = 720;
	static final int HEIGHT = 480;

	static final String[] ITEMS = { "Display", "Record", "Network", "Event", "System" };
	static final int ITEM_LEFT = 60;
	static final int ITEM_TOP = 80;
	static final int ITEM_WIDTH = 600;
	static final int ITEM_HEIGHT = 60;
	static final int ITEM_STEP = 75;

	static final Color BACKGROUND = new Color(0x10, 0x20, 0x60);
	static final Color ITEM = new Color(0x60, 0x60, 0x60);
	static final Color SELECTED = new Color(0xFF, 0xC0, 0x00);

	private int selected = -1;

	@Override
	public void loggedIn(Session session) throws IOException {
		session.send(OSD_SIZE, new Payload().i32(WIDTH).i32(HEIGHT).i32(0).i32(0).i32(WIDTH).i32(HEIGHT));
		BufferedImage dialog = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = graphics(dialog);
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.WHITE);
		g.drawString("SETUP", ITEM_LEFT, 50);
		g.dispose();
		for (int i = 0; i < ITEMS.length; i++) {
			drawItem(dialog, i, ITEM_LEFT, ITEM_TOP + i * ITEM_STEP);
		}
		sendImage(session, dialog, 0, 0);
	}

	@Override
	public boolean received(Session session, Packet packet) throws IOException {
		if (packet.type != INPUT) {
			return false;
		}
		int type = packet.u8();
		int state = packet.u8();
		packet.u8(); // button
		packet.u8();
		int x = packet.u16();
		int y = packet.u16();
		if (type == MOUSE && state == RELEASED) {
			session.log("click " + x + "," + y);
			int item = itemAt(x, y);
			if (item >= 0 && item != selected) {
				int previous = selected;
				selected = item;
				if (previous >= 0) {
					sendItem(session, previous);
				}
				sendItem(session, item);
			}
		}
		return true;
	}

	private static int itemAt(int x, int y) {
		for (int i = 0; i < ITEMS.length; i++) {
			int top = ITEM_TOP + i * ITEM_STEP;
			if (x >= ITEM_LEFT && x < ITEM_LEFT + ITEM_WIDTH && y >= top && y < top + ITEM_HEIGHT) {
				return i;
			}
		}
		return -1;
	}

	/** Sends one item alone, as a patch at its place in the dialog. */
	private void sendItem(Session session, int item) throws IOException {
		BufferedImage patch = new BufferedImage(ITEM_WIDTH, ITEM_HEIGHT, BufferedImage.TYPE_INT_RGB);
		drawItem(patch, item, 0, 0);
		sendImage(session, patch, ITEM_LEFT, ITEM_TOP + item * ITEM_STEP);
	}

	private void drawItem(BufferedImage image, int item, int left, int top) {
		Graphics2D g = graphics(image);
		g.setColor(item == selected ? SELECTED : ITEM);
		g.fillRect(left, top, ITEM_WIDTH, ITEM_HEIGHT);
		g.setColor(item == selected ? Color.BLACK : Color.WHITE);
		g.drawString(ITEMS[item], left + 20, top + 40);
		g.dispose();
	}

	private static Graphics2D graphics(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		return g;
	}

	/** OSDImage: i32 x, i32 y, String mime, i32 size, the PNG's bytes. */
	private static void sendImage(Session session, BufferedImage image, int x, int y) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		session.send(OSD_IMAGE, new Payload().i32(x).i32(y).string("image/png").i32(png.size()).bytes(png.toByteArray()));
	}
}
