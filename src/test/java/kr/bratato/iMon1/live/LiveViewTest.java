/*
 * Drives the app through Host against a local Recorder and checks two things: what the screen
 * shows and which command lines recorder.log() collects. logIn starts the recorder, registers its
 * port as a site and starts the app. It then taps the site, Live and the dialog's positive button,
 * and waits until the camera list shows Parking; stop undoes this in reverse. Each test then taps,
 * touches or clicks and waits for log lines such as video mask, audio mask, ptz and alarm output.
 * Sound written to any AudioTrack is gathered into a buffer shared with the listener's thread, and
 * pixels are read from the video view's shadow picture.
 */
package kr.bratato.iMon1.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kr.bratato.base.DateTime;
import kr.bratato.iMon1.Host;
import kr.bratato.iMon1.MediaStreamPlayer;
import kr.bratato.iMon1.R;
import kr.bratato.iMon1.ShadowSurfaceViews;
import kr.bratato.iMon1.SiteListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

import recorder.Event;
import recorder.Recorder;

/**
 * Live view against the stand-in recorder (4 cameras: Entrance normal with PTZ and audio, Office
 * normal with audio, Storage inactive, Parking video loss), logged in from the site list.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

	/**
	 * The limit given to every host.waitFor call in this class.
	 */
	private static final long WAIT = 10000;

	private final Host host = new Host();
	private final Recorder recorder = new Recorder(0, "admin", "1234", 4);
	/**
	 * Collects each PCM byte written to an AudioTrack during a test; the listener appends and
	 * audioSamples reads, both holding this object's lock, so a read never sees half of a write.
	 */
	private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, data, format) -> {
		synchronized (audio) {
			audio.writeBytes(data);
		}
	};

	@Before
	public void logIn() throws IOException {
		recorder.start();
		// Added after recorder.start(), so recorder.port() is read once the recorder runs.
		host.addSite("Shop", recorder.port(), true, false);
		// ShadowAudioTrack keeps its listeners statically, so stop() removes this one; left in
		// place, a later test's sound would also land in this instance's buffer.
		ShadowAudioTrack.addAudioDataListener(audioListener);
		host.start();
		host.tapRow("Shop");
		host.tapRow("Live");
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> host.screen() instanceof LiveClientActivity, WAIT));
		// Waiting for Parking, the fourth camera, lets every test begin with the camera list
		// filled.
		assertTrue(host.waitFor(() -> host.screenTexts().contains("Parking"), WAIT));
	}

	@After
	public void stop() {
		// Teardown runs in the reverse order of logIn: listener, then app, then recorder.
		ShadowAudioTrack.removeAudioDataListener(audioListener);
		host.stop();
		recorder.stop();
	}

	@Test
	public void cameraListShowsTitlesColouredByStatus() {
		ListView list = (ListView) host.current().findViewById(R.id.list);
		String[] titles = { "Entrance", "Office", "Storage", "Parking" };
		// Normal cameras use the plain text colour, the inactive one light gray and the one with
		// video loss red, in the order of titles.
		int[] colours = { R.color.text, R.color.text, R.color.textLightGray, R.color.textRed };
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			// Passing no view to reuse makes the adapter build a fresh row, so the colour checked
			// is the one it sets now.
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name);
			assertEquals(titles[i], name.getText().toString());
			assertEquals(titles[i], host.app.getResources().getColor(colours[i]), name.getCurrentTextColor());
		}
		// a camera with video loss opens no player
		host.tapRow("Parking");
		assertTrue(host.current() instanceof CameraListActivity);
	}

	@Test
	public void watchOneCameraDrawsTheClipAndPlaysItsAudio() {
		watch("Entrance");
		assertTrue(host.waitFor(() -> shows(tile(0, 1)), WAIT));
		// Mask bits are per camera from bit 0, so 0x1 is Entrance alone.
		assertTrue(recorder.log().contains("audio mask 0x1"));
		// 16000 samples is one second at the 16 kHz rate named below.
		assertTrue(host.waitFor(() -> audioSamples().length >= 16000, WAIT));
		// the recorder's 500 Hz tone at 16 kHz: 1 zero crossing in 16 samples, peaks near 8000
		short[] pcm = audioSamples();
		int crossings = 0, peak = 0;
		// The first 1600 samples, a tenth of a second, are left out, so the loop compares 14399
		// neighbouring pairs.
		for (int i = 1601; i < 16000; i++) {
			// A crossing is counted where one sample is negative and its neighbour is not, so zero
			// counts as positive; a 500 Hz tone crosses 1000 times a second, once every 16 samples
			// at 16 kHz, about 900 times here.
			crossings += (pcm[i - 1] < 0) != (pcm[i] < 0) ? 1 : 0;
			peak = Math.max(peak, Math.abs(pcm[i]));
		}
		// Allows 40 crossings either way around 900, and 1000 either way around the peak of 8000.
		assertEquals(14400 / 16, crossings, 40);
		assertEquals(8000, peak, 1000);
	}

	@Test
	public void toggleShowsTwoByTwoAndPrevNextMoveThePage() {
		watch("Entrance");
		// On the first camera there is no page before it.
		assertFalse(host.current().findViewById(R.id.prevLayoutPage).isEnabled());
		// Next moves the player to Office, whose bit is 0x2.
		host.click(R.id.nextLayoutPage);
		assertTrue(host.waitFor(() -> recorder.log().contains("video mask 0x2"), WAIT));
		assertEquals("Office", title());
		assertTrue(host.waitFor(() -> shows(tile(0, 1)), WAIT));
		host.click(R.id.prevLayoutPage);
		// last() rather than contains(), since 0x1 is already in the log from watch() and only the
		// newest mask line shows the move back.
		assertTrue(host.waitFor(() -> last("video mask").equals("video mask 0x1"), WAIT));
		assertEquals("Entrance", title());

		host.click(R.id.toggleLayout);
		// The two-by-two layout covers all four cameras, mask 0xf, and its title names the range.
		assertTrue(host.waitFor(() -> last("video mask").equals("video mask 0xf"), WAIT));
		// the audio mask follows the video mask in its own command
		assertTrue(host.waitFor(() -> last("audio mask").equals("audio mask 0x0"), WAIT));
		assertEquals("CAMERA 1 - 4", title());
		// Entrance and Office stream; Storage (inactive) and Parking (video loss) stay black
		assertTrue(host.waitFor(() -> shows(tile(0, 2)) && shows(tile(1, 2)) && black(tile(2, 2)) && black(tile(3, 2)), WAIT));
		// Four cameras fill one two-by-two page, so there is no next page.
		assertFalse(host.current().findViewById(R.id.nextLayoutPage).isEnabled());
	}

	@Test
	public void doubleTapZoomsIntoOneCameraAndSingleTapTogglesControls() {
		watch("Entrance");
		View title = host.current().findViewById(R.id.title);
		Rect video = videoOnScreen();
		// The last argument is the tap count and 50 how long the touch is held, as with the PTZ
		// buttons' 50 and 1000; two single taps hide and then show the controls.
		host.touch(video.centerX(), video.centerY(), 50, 1);
		assertFalse(title.isShown());
		host.touch(video.centerX(), video.centerY(), 50, 1);
		assertTrue(title.isShown());

		host.click(R.id.toggleLayout);
		assertTrue(host.waitFor(() -> last("video mask").equals("video mask 0xf"), WAIT));
		// double tap the top right camera: Office
		host.touch(video.left + video.width() * 3 / 4, video.top + video.height() / 4, 50, 2);
		// Zooming in narrows both masks to Office's bit, 0x2, and the single view fills the whole
		// picture again.
		assertTrue(host.waitFor(() -> last("video mask").equals("video mask 0x2"), WAIT));
		assertTrue(host.waitFor(() -> last("audio mask").equals("audio mask 0x2"), WAIT));
		assertEquals("Office", title());
		assertTrue(host.waitFor(() -> shows(tile(0, 1)), WAIT));
	}

	@Test
	public void ptzButtonsSendTheirCommands() {
		watch("Entrance");
		// buttons and commands are parallel arrays: the command at each index is the one its
		// button must log.
		int[] buttons = { R.id.ptzLeftUp, R.id.ptzUp, R.id.ptzRightUp, R.id.ptzLeft, R.id.ptzRight, R.id.ptzLeftDown,
				R.id.ptzDown, R.id.ptzRightDown, R.id.ptzZoomIn, R.id.ptzZoomOut };
		String[] commands = { "left-up", "up", "right-up", "left", "right", "left-down", "down", "right-down",
				"zoom-in", "zoom-out" };
		for (int i = 0; i < buttons.length; i++) {
			host.touch(buttons[i], 50);
			// PTZ lines name the camera by zero-based index, so Entrance is camera 0, while masks
			// use bit positions.
			String step = "ptz camera 0 " + commands[i] + " step";
			assertTrue(step, host.waitFor(() -> recorder.log().contains(step), WAIT));
		}
		// held down: continue, and stop when lifted
		host.touch(R.id.ptzZoomIn, 1000);
		assertTrue(host.waitFor(() -> recorder.log().contains("ptz camera 0 zoom-in continue"), WAIT));
		// The stop looked for is one logged after the first continue.
		assertTrue(host.waitFor(() -> recorder.log().lastIndexOf("ptz camera 0 zoom-in stop")
				> recorder.log().indexOf("ptz camera 0 zoom-in continue"), WAIT));
		// and no step follows the release: the next command that arrives is the next tap's
		host.touch(R.id.ptzUp, 50);
		assertTrue(host.waitFor(() -> recorder.log().lastIndexOf("ptz camera 0 up step")
				> recorder.log().indexOf("ptz camera 0 zoom-in continue"), WAIT));
		// Every zoom-in step in the log must come before the continue, so the hold itself logged
		// none.
		assertTrue(recorder.log().lastIndexOf("ptz camera 0 zoom-in step") < recorder.log().indexOf("ptz camera 0 zoom-in continue"));

		// Office has no PTZ: the controls show, without the buttons
		host.click(R.id.nextLayoutPage);
		assertTrue(host.current().findViewById(R.id.title).isShown());
		assertFalse(host.current().findViewById(R.id.ptzUp).isShown());
	}

	@Test
	public void alarmOutputFollowsTheRecordersEcho() {
		// Tabs are chosen by their tag string from the app's resources.
		host.showTab(host.app.getString(R.string.tag_alarmList));
		ListView list = (ListView) host.current().findViewById(R.id.list);
		// Rows read "[ ] name" when off and "[x] name" when on.
		assertTrue(host.screenTexts().containsAll(List.of("[ ] Siren", "[ ] Door")));
		host.tapRow("Siren");
		// the list ticks a tapped row at once; the row it draws next ticks as the echo says
		assertTrue(host.waitFor(() -> drawnChecked(list, 0), WAIT));
		// Siren is row 0, and the recorder logs its output by that index.
		assertTrue(recorder.log().contains("alarm output 0 on"));
		assertTrue(host.screenTexts().containsAll(List.of("[x] Siren", "[ ] Door")));
		host.tapRow("Siren");
		// A second tap must untick the row on redraw and log alarm output 0 off.
		assertTrue(host.waitFor(() -> !drawnChecked(list, 0), WAIT));
		assertTrue(recorder.log().contains("alarm output 0 off"));
		assertTrue(host.screenTexts().contains("[ ] Siren"));
	}

	@Test
	public void liveEventsShowNewestFirstWithTheRecordersTime() {
		host.showTab(host.app.getString(R.string.tag_eventList));
		// Counting events now makes the wait need two events that arrive after the tab is open.
		int before = recorder.events().size();
		// the two newest rows: the recorder's two newest events, with their icons and times
		assertTrue(host.waitFor(() -> recorder.events().size() >= before + 2
				&& expectedRows().equals(shownRows()), WAIT));
		// Repeated after the wait, so a failure prints both lists.
		assertEquals(expectedRows(), shownRows());
	}

	@Test
	public void backLeavesThePlayerThenAsksToDisconnect() {
		watch("Entrance");
		// The first back closes the player, and the recorder then gets mask 0x0, no camera.
		host.back();
		assertTrue(host.current() instanceof CameraListActivity);
		assertTrue(host.waitFor(() -> last("video mask").equals("video mask 0x0"), WAIT));
		host.back();
		// The second back asks to disconnect; cancelling keeps the live screen, and confirming
		// after the third back returns to the site list and ends the recorder's live session.
		assertTrue(host.screenTexts().contains(host.app.getString(R.string.message_requestDisconnect)));
		host.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.screen() instanceof LiveClientActivity);
		host.back();
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.current() instanceof SiteListActivity);
		assertTrue(host.waitFor(() -> recorder.log().contains("disconnected live"), WAIT));
	}

	/** Taps a camera in the list; the player opens and the recorder streams that camera. */
	private void watch(String camera) {
		host.tapRow(camera);
		assertTrue(host.current() instanceof MediaStreamPlayer);
		// Every caller passes Entrance, the camera whose bit, 0x1, this waits for.
		assertTrue(host.waitFor(() -> last("video mask").equals("video mask 0x1"), WAIT));
	}

	/**
	 * Finds the newest log line starting with prefix, or "" when none, so an equals check inside
	 * waitFor keeps failing until one arrives.
	 */
	private String last(String prefix) {
		List<String> log = recorder.log();
		for (int i = log.size() - 1; i >= 0; i--) {
			if (log.get(i).startsWith(prefix)) {
				return log.get(i);
			}
		}
		return "";
	}

	private String title() {
		return ((TextView) host.current().findViewById(R.id.title)).getText().toString();
	}

	/** Whether the list ticks the row when it draws it again (as it does on a data change). */
	private static boolean drawnChecked(ListView list, int row) {
		// The row is discarded; only its effect on the list's checked state matters.
		list.getAdapter().getView(row, null, list);
		return list.isItemChecked(row);
	}

	/** The recorder's two newest events, as rows of the list show them: icon, name, time. */
	private List<String> expectedRows() {
		List<String> rows = new ArrayList<String>();
		List<Event> events = recorder.events();
		// Walks back from the newest event and stops after two, or sooner with fewer events, so
		// the list runs newest first like the screen.
		for (int i = events.size() - 1; i >= 0 && i >= events.size() - 2; i--) {
			Event event = events.get(i);
			LocalDateTime t = event.time;
			// Builds the text shownRows makes: drawable id, then Motion for type 2 and Sensor
			// otherwise, then the one-based camera in two digits and the recorder's time; type 2
			// on camera 0 gives "<motion id> Motion 01 <time>".
			rows.add((event.type == 2 ? R.drawable.motion : R.drawable.sensor) + " " + (event.type == 2 ? "Motion " : "Sensor ")
					+ String.format("%02d ", event.camera + 1) + new DateTime(t.getYear(), t.getMonthValue(),
							t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()));
		}
		return rows;
	}

	private List<String> shownRows() {
		ListView list = (ListView) host.current().findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		// At most the first two rows, or fewer if the list is shorter, in which case the
		// comparison fails.
		for (int i = 0; i < Math.min(2, list.getAdapter().getCount()); i++) {
			View row = list.getAdapter().getView(i, null, list);
			Drawable.ConstantState icon = ((ImageView) row.findViewById(R.id.icon)).getDrawable().getConstantState();
			// The icon is matched by constant state against the two resources; any other icon
			// gives 0, which no expected row holds.
			int iconId = icon.equals(host.app.getResources().getDrawable(R.drawable.motion).getConstantState()) ? R.drawable.motion
					: icon.equals(host.app.getResources().getDrawable(R.drawable.sensor).getConstantState()) ? R.drawable.sensor : 0;
			rows.add(iconId + " " + ((TextView) row.findViewById(R.id.name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.date)).getText());
		}
		return rows;
	}

	private Rect videoOnScreen() {
		View video = host.current().findViewById(R.id.video);
		int[] at = new int[2];
		video.getLocationInWindow(at);
		// A rect in window coordinates, unlike tile(), which is relative to the video view.
		return new Rect(at[0], at[1], at[0] + video.getWidth(), at[1] + video.getHeight());
	}

	/** Tile i of a layout of n x n on the video view. */
	private Rect tile(int i, int n) {
		View video = host.current().findViewById(R.id.video);
		int w = video.getWidth() / n, h = video.getHeight() / n;
		// The column is i % n and the row i / n: with n = 2, i = 3 and a 320 by 240 view, w = 160
		// and h = 120 give (160, 120, 320, 240).
		return new Rect(i % n * w, i / n * h, (i % n + 1) * w, (i / n + 1) * h);
	}

	/** Whether the video view's surface shows the clip in the tile: its grey, green and blue bars. */
	private boolean shows(Rect tile) {
		Bitmap picture = ((ShadowSurfaceViews) Shadow.extract(host.current().findViewById(R.id.video))).picture();
		// The sample points scale those of a 320 by 240 frame, row 50 and columns 20, 160 and 300:
		// a 640 by 480 tile at the origin is checked at y = 100 and x = 40, 320 and 600.
		int y = tile.top + tile.height() * 50 / 240;
		return picture != null && near(0xBFBFBF, picture.getPixel(tile.left + tile.width() * 20 / 320, y))
				&& near(0x00BF00, picture.getPixel(tile.left + tile.width() / 2, y))
				&& near(0x0000BF, picture.getPixel(tile.left + tile.width() * 300 / 320, y));
	}

	private boolean black(Rect tile) {
		Bitmap picture = ((ShadowSurfaceViews) Shadow.extract(host.current().findViewById(R.id.video))).picture();
		// No picture yet counts as not black, as it counts as not showing in shows().
		return picture != null && near(0, picture.getPixel(tile.centerX(), tile.centerY()));
	}

	private static boolean near(int rgb, int pixel) {
		// Shifts 0, 8 and 16 pick blue, green and red; alpha is ignored, and each channel may
		// differ by at most 24.
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs((rgb >> shift & 0xFF) - (pixel >> shift & 0xFF)) > 24) {
				return false;
			}
		}
		return true;
	}

	private short[] audioSamples() {
		synchronized (audio) {
			// Copies the bytes under the lock and reads them as little-endian 16-bit samples; an
			// odd last byte is dropped by the division.
			ByteBuffer bytes = ByteBuffer.wrap(audio.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
			short[] samples = new short[bytes.remaining() / 2];
			bytes.asShortBuffer().get(samples);
			return samples;
		}
	}
}
