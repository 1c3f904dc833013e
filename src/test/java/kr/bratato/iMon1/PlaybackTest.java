package kr.bratato.iMon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.bratato.base.Date;
import kr.bratato.base.Time;
import kr.bratato.iMon1.playback.CalendarActivity;
import kr.bratato.iMon1.playback.EventListActivity;
import kr.bratato.iMon1.playback.TimeTableActivity;
import kr.bratato.iMon1.playback.TimeTableView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import recorder.Recorder;

/**
 * Playback against the stand-in recorder, as a user does it from the site list: the calendar, a
 * day's time table, jumps into the player, its controls, the event list and search, and not found.
 * The recorder holds recordings on its start day and the two before (sections 1-3, 4-6, 7-9; 8:00-12:00
 * on every camera, 13:00-17:30 on cameras 1-2, 16:00-18:00 on 3-4) and events on the last two days.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private static final int WAIT = 10000;

	private final Host host = new Host();
	private final Recorder recorder = new Recorder(0, "admin", "1234", 4);
	private LocalDate day;

	@Before
	public void logInForPlayback() throws IOException {
		recorder.start();
		day = recorder.started.minusDays(1);
		host.addSite("Shop", recorder.port(), true, false);
		host.start();
		host.tapRow("Shop");
		host.tapRow("Playback");
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(recorder.log() + " " + host.screenTexts(),
				host.waitFor(() -> host.screen() instanceof CalendarActivity && host.screenTexts().size() == 10, WAIT));
	}

	@After
	public void leave() {
		// as a user leaves, until the recorder sees the connection close: the app's teardown
		// (host.stop) keeps packets that still come in taken from its process-wide pool of 6
		for (int i = 0; i < 5 && !(host.current() instanceof SiteListActivity); i++) {
			host.back();
			if (host.dialog() != null) {
				host.dialogButton(DialogInterface.BUTTON_POSITIVE);
			}
		}
		host.waitFor(() -> logged("disconnected playback"), WAIT);
		host.stop();
		recorder.stop();
	}

	@Test
	public void calendarShowsEventAndRecordingDatesAndReloads() {
		// each group's row shows its expanded box, "[x]", before its name
		List<String> dates = Arrays.asList("Calendar - Shop", "[x]", "Event", date(0), date(1), "[x]", "Time", date(0), date(1), date(2));
		assertEquals(dates, host.screenTexts());
		host.menu(R.id.reload);
		assertTrue(host.waitFor(() -> count("recording calendar: ") == 2 && count("event calendar: ") == 2, WAIT));
		assertTrue(host.waitFor(() -> host.screenTexts().equals(dates), WAIT));
	}

	@Test
	public void timeTableDrawsEachCamerasBarsAndPansAndZooms() {
		View bars = openTimeTable();
		// a row of 50 px a camera, 40 px an hour: cameras 1-2 recorded 8-12 and 13-17:30, 3-4 8-12 and 16-18
		List<RectF> drawn = draw(bars);
		assertEquals(8, drawn.size());
		for (int camera = 0; camera < 4; camera++) {
			assertBar(drawn, camera, 8 * 40, 12 * 40);
			assertBar(drawn, camera, (camera < 2 ? 13 : 16) * 40, (camera < 2 ? 17.5f : 18) * 40);
		}
		host.drag(R.id.timetable, 300, 100, 60, 100);
		drawn = draw(bars);
		assertBar(drawn, 0, 8 * 40 - 240, 12 * 40 - 240);
		host.pinch(R.id.timetable, 200, 100, 1.5f);
		drawn = draw(bars);
		RectF morning = bar(drawn, 0, 0);
		assertEquals(4 * 60, morning.width(), 1);
		assertEquals(4.5f * 60, bar(drawn, 0, 1).width(), 1);
	}

	@Test
	public void longPressOnBarJumpsAndPlayerShowsDecodedFrames() {
		View bars = openTimeTable();
		frameBuffer().eraseColor(Color.BLACK);
		host.drag(R.id.timetable, 300, 100, 60, 100);
		RectF morning = bar(draw(bars), 0, 0);
		// the bar's left edge is 8:00 and lies 80 px into the grid after the pan: 40 px more is 9:00
		host.longPress(R.id.timetable, left(bars) + morning.left + 40, top(bars) + morning.centerY());
		TextView jump = (TextView) host.view(R.id.popupJump);
		assertEquals(View.VISIBLE, jump.getVisibility());
		assertEquals("Jump to " + time(9, 0, 0), jump.getText().toString());
		host.click(R.id.popupJump);
		waitForPlayer();
		assertTrue(logged("jump to time " + day + " 09:00:00.0 section 4 cameras 1: 1 frames"));
		assertEquals(GC.Mode.Playback, host.current().getIntent().getSerializableExtra("Mode"));
		assertEquals(0, host.current().getIntent().getIntExtra("SelectedCamera", -1));
		// the clip's first frame, decoded: bars grey, green and blue at the top, the white box below
		assertTrue(host.waitFor(() -> frameBuffer().getPixel(20, 50) != Color.BLACK, WAIT));
		assertColour(0xBFBFBF, frameBuffer().getPixel(20, 50));
		assertColour(0x00BF00, frameBuffer().getPixel(160, 50));
		assertColour(0x0000BF, frameBuffer().getPixel(300, 50));
		assertColour(0xFFFFFF, frameBuffer().getPixel(20, 215));
	}

	@Test
	public void jumpToTimeAsksWhichOfSeveralSections() {
		openTimeTable();
		jumpToTime(17, 0);
		assertEquals(Arrays.asList("Select a section", "Section 1", "Section 2"), host.screenTexts());
		host.tapRow("Section 2");
		waitForPlayer();
		assertTrue(logged("jump to time " + day + " 17:00:00.0 section 6 cameras ffffffff: 2 frames"));
		assertEquals(time(17, 0, 0), text(R.id.time));
	}

	@Test
	public void jumpToTimeWithoutRecordingsSaysNotFound() {
		openTimeTable();
		jumpToTime(3, 0);
		assertEquals(host.app.getString(R.string.message_not_found), host.toast());
		assertTrue(host.current() instanceof TimeTableActivity);
		assertFalse(logged("jump"));
	}

	@Test
	public void playbackControlsPlayPauseStepAndChangeSpeedThenBackLeaves() {
		openTimeTable();
		jumpToTime(8, 30);
		waitForPlayer();
		assertEquals(date(1), text(R.id.date));
		assertEquals(time(8, 30, 0), text(R.id.time));

		host.click(R.id.PlayPause);
		assertTrue(host.waitFor(() -> time(8, 30, 1).equals(text(R.id.time)), WAIT));
		host.click(R.id.PlayPause);
		assertTrue(host.waitFor(() -> count("play forward 1x cameras 8 stopped") == 1 && playIcon(), WAIT));
		host.click(R.id.PlayPause);
		assertTrue(host.waitFor(() -> count("play forward 1x cameras 8") == 3, WAIT));
		host.click(R.id.PlayPause);
		assertTrue(host.waitFor(() -> count("play forward 1x cameras 8 stopped") == 2 && playIcon(), WAIT));

		String shown = last("pause at ").substring(9, 30);
		host.click(R.id.StepNext);
		assertTrue(host.waitFor(() -> host.view(R.id.StepNext).isEnabled(), WAIT));
		assertEquals("step forward cameras 8: 1 frames to " + later(shown, 1) + ", pause step", last("step forward"));
		host.click(R.id.StepPrev);
		assertTrue(host.waitFor(() -> host.view(R.id.StepPrev).isEnabled(), WAIT));
		assertTrue(last("step backward").endsWith(" frames to " + shown + ", pause step"));

		host.click(R.id.FF);
		assertTrue(host.waitFor(() -> logged("play forward 2x cameras 8"), WAIT));
		assertEquals("2x", text(R.id.speed));
		host.click(R.id.FF);
		assertTrue(host.waitFor(() -> logged("play forward 4x cameras 8"), WAIT));
		assertEquals("4x", text(R.id.speed));
		host.click(R.id.FastREV);
		assertTrue(host.waitFor(() -> logged("play backward 2x cameras 8"), WAIT));
		assertEquals("2x", text(R.id.speed));

		host.back();
		assertTrue(host.waitFor(() -> logged("play backward 2x cameras 8 stopped"), WAIT));
		host.back();
		host.back();
		assertTrue(host.screenTexts().contains(host.app.getString(R.string.message_requestDisconnect)));
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> logged("disconnected playback") && host.current() instanceof SiteListActivity, WAIT));
	}

	@Test
	public void eventListShowsTheDaysEventsInPagesOf25() {
		openEventList();
		assertEquals(25, count(host.screenTexts(), "Motion "));
		assertEquals("Load more events", host.screenTexts().get(51));
		host.tapRow("Load more events");
		assertTrue(host.waitFor(() -> host.screenTexts().size() == 1 + 2 * 50 + 1, WAIT));
		host.tapRow("Load more events");
		assertTrue(host.waitFor(() -> host.screenTexts().size() == 1 + 2 * 61, WAIT));
		assertEquals(13, count(host.screenTexts(), "Sensor "));
		assertTrue(logged("event list " + day + " cameras ffffffff types ffffffff: 25 from 0 of 61"));
		assertTrue(logged("event list continue: 11 from 50 of 61"));
	}

	@Test
	public void eventSearchShowsOnlyTheCamerasAndTypesPicked() {
		openEventList();
		host.menu(R.id.search);
		host.tapRow("Cameras");
		for (String camera : new String[] { "Camera 1", "Camera 3", "Camera 4" }) {
			host.tapRow(camera);
		}
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.tapRow("Event types");
		host.tapRow("Motion");
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.click(R.id.buttonSearch);
		assertTrue(host.waitFor(() -> host.current() instanceof EventListActivity && host.screenTexts().size() == 1 + 2 * 6, WAIT));
		assertEquals(6, count(host.screenTexts(), "Sensor 02"));
		assertTrue(logged("event list " + day + " cameras 2 types fe: 6 from 0 of 6"));
	}

	@Test
	public void tappingAnEventOpensThePlayerAtIt() {
		openEventList();
		host.tapRow(date(1) + " " + time(8, 12, 30));
		waitForPlayer();
		assertTrue(host.waitFor(() -> logged("jump to position camera 3 " + day + " 08:12:30.0: 1 frames"), WAIT));
		assertEquals(2, host.current().getIntent().getIntExtra("SelectedCamera", -1));
		assertEquals(time(8, 12, 30), text(R.id.time));
	}

	// ---- the user's ways in ----

	/** Taps yesterday's Time entry; returns the time bars once they are there. */
	private View openTimeTable() {
		host.tapRow("Time", date(1));
		assertTrue(host.waitFor(() -> host.current() instanceof TimeTableActivity
				&& ((TimeTableView) host.view(R.id.timetable)).timeTable() != null, WAIT));
		host.layout();
		return host.view(R.id.timeBar);
	}

	private void openEventList() {
		host.tapRow("Event", date(1));
		assertTrue(host.waitFor(() -> host.current() instanceof EventListActivity && host.screenTexts().size() == 1 + 2 * 25 + 1, WAIT));
	}

	private void jumpToTime(int hour, int minute) {
		host.menu(R.id.jumpToTime);
		host.setTime(hour, minute);
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	private void waitForPlayer() {
		assertTrue(recorder.log() + " " + host.screenTexts(), host.waitFor(() -> host.current() instanceof MediaStreamPlayer
				&& host.current().findViewById(R.id.PlayPause) != null && !text(R.id.time).isEmpty(), WAIT));
	}

	// ---- what shows ----

	/** The date of the recorder's start day less this many days, as the app shows it. */
	private String date(int back) {
		LocalDate date = recorder.started.minusDays(back);
		return new Date(date.getYear(), date.getMonthValue(), date.getDayOfMonth()).toLocalizedString(host.app);
	}

	private String time(int hour, int minute, int second) {
		return new Time(hour, minute, second).toLocalizedString(host.app);
	}

	private String text(int id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	private boolean playIcon() {
		ImageButton button = (ImageButton) host.view(R.id.PlayPause);
		return org.robolectric.Shadows.shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.player_play;
	}

	/** The frames decoded for the screen go into VideoSurface's frame buffer, which it draws from. */
	private static Bitmap frameBuffer() {
		return ReflectionHelpers.getField(VideoSurface.instance(), "_frameBuffer");
	}

	private static void assertColour(int expected, int actual) {
		for (int shift = 0; shift <= 16; shift += 8) {
			assertTrue(String.format("%06x vs %08x", expected, actual),
					Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 24);
		}
	}

	/** The bars the time bar view draws, in its own pixels, as the system would draw it. */
	private static List<RectF> draw(View bars) {
		List<RectF> drawn = new ArrayList<RectF>();
		Matrix matrix = new Matrix();
		bars.draw(new Canvas() {
			@Override
			public void setMatrix(Matrix m) {
				matrix.set(m);
			}

			@Override
			public void getMatrix(Matrix m) {
				m.set(matrix);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				RectF shown = new RectF(dst);
				matrix.mapRect(shown);
				drawn.add(shown);
			}
		});
		return drawn;
	}

	/** The camera's bars, left to right; a camera's row is 50 px high, its bar 20 px in the middle. */
	private static RectF bar(List<RectF> drawn, int camera, int index) {
		List<RectF> row = new ArrayList<RectF>();
		for (RectF rect : drawn) {
			if (Math.abs(rect.top - (camera * 50 + 15)) < 1 && Math.abs(rect.height() - 20) < 1) {
				row.add(rect);
			}
		}
		row.sort((a, b) -> Float.compare(a.left, b.left));
		return row.get(index);
	}

	private static void assertBar(List<RectF> drawn, int camera, float left, float right) {
		for (int i = 0; i < 2; i++) {
			RectF bar = bar(drawn, camera, i);
			if (Math.abs(bar.left - left) < 1 && Math.abs(bar.right - right) < 1) {
				return;
			}
		}
		throw new AssertionError("camera " + (camera + 1) + " has no bar from " + left + " to " + right + ": " + drawn);
	}

	/** Where the time bars lie in the time table: right of the camera axis, below the time axis. */
	private static float left(View bars) {
		return ((View) bars.getParent()).getLeft();
	}

	private static float top(View bars) {
		return ((View) bars.getParent().getParent()).getTop();
	}

	// ---- what the recorder saw ----

	private boolean logged(String text) {
		return count(text) > 0;
	}

	private int count(String text) {
		return count(recorder.log(), text);
	}

	private static int count(List<String> lines, String text) {
		return (int) lines.stream().filter(line -> line.contains(text)).count();
	}

	/** The recorder's last line that holds the text. */
	private String last(String text) {
		List<String> log = recorder.log();
		for (int i = log.size() - 1; i >= 0; i--) {
			if (log.get(i).contains(text)) {
				return log.get(i);
			}
		}
		return "";
	}

	/** The recorder's clock, yyyy-mm-dd hh:mm:ss.t, this many tenths of a second later. */
	private static String later(String clock, int tenths) {
		LocalDateTime time = LocalDateTime.parse(clock.replace(' ', 'T').substring(0, 19))
				.plusNanos((Integer.parseInt(clock.substring(20)) + tenths) * 100_000_000L);
		return time.toLocalDate() + " " + time.toLocalTime().withNano(0).format(DateTimeFormatter.ISO_LOCAL_TIME) + "."
				+ time.getNano() / 100_000_000;
	}
}
