package recorder;

import java.io.IOException;

/**
 * Setup: right after login, the size of the recorder's screen and of its on-screen menu dialog
 * (OSDSize 0x0307). The app opens its setup screen only once this arrives.
 */
final class OsdSize implements Part {

	static final int OSD_SIZE = 0x0307;

	static final int SCREEN_WIDTH = 720;
	static final int SCREEN_HEIGHT = 480;
	static final int DIALOG_LEFT = 60;
	static final int DIALOG_TOP = 40;
	static final int DIALOG_WIDTH = 600;
	static final int DIALOG_HEIGHT = 400;

	@Override
	public void loggedIn(Session session) throws IOException {
		session.send(OSD_SIZE, new Payload().i32(SCREEN_WIDTH).i32(SCREEN_HEIGHT)
				.i32(DIALOG_LEFT).i32(DIALOG_TOP).i32(DIALOG_WIDTH).i32(DIALOG_HEIGHT));
	}
}
