package kr.bratato.iMon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.time.Duration;

import kr.bratato.iMon1.setup.SetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recorder.Recorder;

/** The recorder's setup screen: open it, zoom and pan it, click its menu. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	private static final int ITEM = 0xFF606060, SELECTED = 0xFFFFC000, BACKGROUND = 0xFF102060;

	private final Host host = new Host();
	private final Recorder recorder = new Recorder(0, "admin", "1234", 4);
	private ImageView image;

	@Before
	public void openSetup() throws IOException {
		recorder.start();
		host.addSite("Shop", recorder.port(), true, false);
		host.start();
		host.tapRow("Shop");
		host.tapRow("Setup");
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> host.current() instanceof SetupActivity, 10000));
		image = (ImageView) host.current().findViewById(R.id.image);
		assertTrue(host.waitFor(() -> pixelAt(100, 120) == ITEM, 10000));
	}

	@After
	public void stop() {
		host.stop();
		recorder.stop();
	}

	/**
	 * The colour of the recorder's image at its pixel (x, y), as the image view shows it, rounded
	 * to the recorder's colour that it shows (the app's surface keeps 5 or 6 bits a channel).
	 */
	private int pixelAt(int x, int y) {
		int shown = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(x, y);
		for (int colour : new int[] { ITEM, SELECTED, BACKGROUND }) {
			boolean near = true;
			for (int shift = 0; shift <= 16; shift += 8) {
				near &= Math.abs(((colour >> shift) & 0xFF) - ((shown >> shift) & 0xFF)) < 8;
			}
			if (near) {
				return colour;
			}
		}
		return shown;
	}

	/** Where the image's point (x, y) is on the screen (the middle of a pixel: x.5, y.5). */
	private float[] onScreen(float x, float y) {
		float[] point = { x, y };
		image.getImageMatrix().mapPoints(point);
		return point;
	}

	private void touch(int action, float... xy) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event;
		if (xy.length == 2) {
			event = MotionEvent.obtain(now, now, action, xy[0], xy[1], 0);
		} else {
			MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			for (int i = 0; i < 2; i++) {
				ids[i].id = i;
				at[i].x = xy[2 * i];
				at[i].y = xy[2 * i + 1];
			}
			event = MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		}
		image.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps the image view at its point (taps 2: a double tap). */
	private void tap(float[] at, int taps) {
		int[] window = new int[2];
		image.getLocationInWindow(window);
		host.touch(window[0] + at[0], window[1] + at[1], 50, taps);
	}

	/** Lets time pass on the main looper, as the gesture detector and the animation need. */
	private void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.pump();
	}

	private float scale() {
		return image.getImageMatrix().mapRadius(1f);
	}

	@Test
	public void opensWithTheRecordersImage() {
		assertEquals("Setup - Shop", host.current().getTitle().toString());
		assertTrue(recorder.log().contains("login ok admin setup"));
		assertEquals(BACKGROUND, pixelAt(5, 5));
	}

	@Test
	public void clickSelectsTheItemUnderTheTap() {
		tap(onScreen(100.5f, 200.5f), 1);                 // "Record": the second item
		assertTrue(host.waitFor(() -> recorder.log().contains("click 100,200"), 10000));
		assertTrue(host.waitFor(() -> pixelAt(100, 200) == SELECTED, 10000));
		assertEquals(ITEM, pixelAt(100, 120));
	}

	@Test
	public void doubleTapZoomsAndClickStillSendsImagePixels() {
		tap(onScreen(5, 5), 1);                     // reads the view's size and fitted matrix
		float fitted = scale();
		float[] centre = onScreen(360, 240);
		tap(centre, 2);
		// to half the largest scale, twice the fitted one, which the animation's last frame reaches
		assertTrue(host.waitFor(() -> Math.abs(scale() - fitted * 2) < fitted * 0.001f, 10000));
		tap(onScreen(300.5f, 270.5f), 1);                 // "Network": the third item
		assertTrue(host.waitFor(() -> recorder.log().contains("click 300,270"), 10000));
	}

	@Test
	public void pinchZoomsAndDragPansWithinTheEdges() {
		tap(onScreen(5, 5), 1);
		float fitted = scale();
		float[] a = onScreen(300, 200), b = onScreen(420, 280);
		touch(MotionEvent.ACTION_DOWN, a);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a[0], a[1], b[0], b[1]);
		touch(MotionEvent.ACTION_MOVE, a[0] - 40, a[1] - 30, b[0] + 40, b[1] + 30);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a[0] - 40, a[1] - 30, b[0] + 40, b[1] + 30);
		touch(MotionEvent.ACTION_UP, a[0] - 40, a[1] - 30);
		pass(400);
		assertTrue(scale() > fitted);

		// a long drag right stops with the image's left edge at the view's left edge
		float[] from = onScreen(360, 240);
		touch(MotionEvent.ACTION_DOWN, from);
		touch(MotionEvent.ACTION_MOVE, from[0] + 2000, from[1]);
		touch(MotionEvent.ACTION_UP, from[0] + 2000, from[1]);
		pass(400);
		assertEquals(0f, onScreen(0, 0)[0], 0.5f);
	}

	@Test
	public void backAsksAndDisconnects() {
		host.back();
		assertTrue(host.screenTexts().contains(host.app.getString(R.string.message_requestDisconnect)));
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.current() instanceof SiteListActivity);
		assertTrue(host.waitFor(() -> recorder.log().contains("disconnected setup"), 10000));
	}
}
