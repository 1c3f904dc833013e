package kr.bratato.iMon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

import kr.bratato.iMon1.live.LiveClientActivity;
import kr.bratato.iMon1.playback.CalendarActivity;
import kr.bratato.iMon1.setup.SetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import recorder.Recorder;

/** Logging in to the stand-in recorder from the site list: each mode, and the failures. */
@RunWith(RobolectricTestRunner.class)
public class RecorderLoginTest {

	private static final int LIVE = 0, PLAYBACK = 1, SETUP = 2;

	private final Host host = new Host();
	private final Recorder recorder = new Recorder(0, "admin", "1234", 4);
	private Activity sites;

	@Before
	public void startRecorder() throws IOException {
		recorder.start();
	}

	@After
	public void stop() {
		host.stop();
		recorder.stop();
	}

	@Test
	public void liveLogin() {
		open(recorder.port(), false);
		connect("1234", LIVE);
		Activity live = launch(LiveClientActivity.class);
		assertTrue(recorder.log().contains("login ok admin live"));
		backAndDisconnect(live, "live");
	}

	@Test
	public void playbackLogin() {
		open(recorder.port(), true);
		connect(null, PLAYBACK);
		Activity calendar = launch(CalendarActivity.class);
		assertTrue(recorder.log().contains("login ok admin playback"));
		backAndDisconnect(calendar, "playback");
	}

	@Test
	public void setupLogin() {
		open(recorder.port(), true);
		connect(null, SETUP);
		Activity setup = launch(SetupActivity.class);
		assertTrue(recorder.log().contains("login ok admin setup"));
		assertEquals(720, setup.getIntent().getIntExtra("Width", 0));
		assertEquals(480, setup.getIntent().getIntExtra("Height", 0));
		backAndDisconnect(setup, "setup");
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndCanRetry() {
		open(recorder.port(), false);
		connect("4321", LIVE);
		String failed = sites.getString(R.string.message_failedToLogin);
		Waits.until(host, "the login-failed toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(recorder.log().contains("login wrong-password admin live"));
		assertFalse(spinning());
		assertNull(shadowOf(sites).getNextStartedActivity());

		connect("1234", LIVE);
		launch(LiveClientActivity.class);
	}

	@Test
	public void closedPortShowsConnectErrorAndCanRetry() throws IOException {
		int closed;
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		open(closed, true);
		connect(null, LIVE);
		Waits.until(host, "a toast", () -> ShadowToast.shownToastCount() == 1);
		// the socket's own error text, which the site list shows rather than its own
		assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
		assertFalse(spinning());

		connect(null, LIVE);
		Waits.until(host, "a second toast", () -> ShadowToast.shownToastCount() == 2);
		assertFalse(spinning());
		assertNull(shadowOf(sites).getNextStartedActivity());
	}

	@Test
	public void lostConnectivityClosesLiveScreen() {
		open(recorder.port(), true);
		connect(null, LIVE);
		Activity live = launch(LiveClientActivity.class);

		Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		lost.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		host.app.sendBroadcast(lost);
		Waits.logged(host, recorder, "disconnected live");
		Waits.until(host, "the live screen to close", live::isFinishing);
	}

	/** One site at this port, user admin, password 1234; then the app starts on the site list. */
	private void open(int port, boolean autoLogin) {
		SiteDBManager db = SiteDBManager.getInstance();
		db.close();
		db.init(host.app);
		db.addSite("Shop", "127.0.0.1", port, autoLogin, "admin", "1234", false);
		sites = host.start();
	}

	/** Taps the site, logs in with this password (none: the site logs in by itself), picks a mode. */
	private void connect(String password, int mode) {
		if (password != null) {
			createLoginDialog();
		}
		shadowOf((ListView) sites.findViewById(R.id.listSites)).performItemClick(0);
		host.idle();
		if (password != null) {
			AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) login.findViewById(R.id.username)).setText("admin");
			((EditText) login.findViewById(R.id.password)).setText(password);
			click(login, DialogInterface.BUTTON_POSITIVE);
		}
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(modes).clickOnItem(mode);
		click(modes, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Robolectric's showDialog calls onPrepareDialog before the dialog's onCreate (Robolectric
	 * issue 145; the framework creates the dialog first), so the login dialog's fields are not
	 * found. This creates it as the framework does and hands it over; Robolectric then shows it.
	 */
	private void createLoginDialog() {
		SiteListActivity list = (SiteListActivity) sites;
		Dialog login = list.onCreateDialog(0); // LOGIN_DIALOG
		login.create();
		list.onPrepareDialog(0, login);
		ReflectionHelpers.<Map<Integer, Dialog>>getField(shadowOf(list), "dialogForId").put(0, login);
	}

	/** Waits for the site list to start the mode's screen, and runs that screen. */
	private <T extends Activity> T launch(Class<T> screen) {
		Intent intent = Waits.started(host, sites);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertFalse(spinning());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Back asks to disconnect; Disconnect closes the screen, and the recorder sees the close. */
	private void backAndDisconnect(Activity screen, String role) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.message_requestDisconnect), shadowOf(ask).getMessage());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		Waits.logged(host, recorder, "disconnected " + role);
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		host.idle();
	}

	/** Whether the site's row shows its connecting spinner. */
	private boolean spinning() {
		ListView list = (ListView) sites.findViewById(R.id.listSites);
		View row = list.getAdapter().getView(0, null, list);
		return row.findViewById(R.id.progress).getVisibility() == View.VISIBLE;
	}
}
