/*
 * Tests logging in from the site list to a recorder that accepts admin and 1234. It covers the
 * live, playback and setup modes, a wrong password, a port that refuses connections and a lost
 * network. Each test adds one site and starts the app, then taps the site, picks a mode and waits
 * for that mode's screen. It also checks the recorder's log for the login or disconnect line.
 * After a failure the site's spinner must stop and a retry must work.
 */
package kr.bratato.iMon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.net.ServerSocket;

import kr.bratato.iMon1.live.LiveClientActivity;
import kr.bratato.iMon1.playback.CalendarActivity;
import kr.bratato.iMon1.setup.SetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import recorder.Recorder;

/** Logging in to the stand-in recorder from the site list: each mode, and the failures. */
@RunWith(RobolectricTestRunner.class)
public class RecorderLoginTest {

	private final Host host = new Host();
	private final Recorder recorder = new Recorder(0, "admin", "1234", 4);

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
		// Auto login is off, so connect must type a password.
		open(recorder.port(), false);
		connect("1234", "Live");
		waitForScreen(LiveClientActivity.class);
		assertTrue(recorder.log().contains("login ok admin live"));
		backAndDisconnect("live");
	}

	@Test
	public void playbackLogin() {
		// Auto login is on, so connect passes no password and no login dialog appears.
		open(recorder.port(), true);
		connect(null, "Playback");
		waitForScreen(CalendarActivity.class);
		assertTrue(recorder.log().contains("login ok admin playback"));
		backAndDisconnect("playback");
	}

	@Test
	public void setupLogin() {
		open(recorder.port(), true);
		connect(null, "Setup");
		Activity setup = waitForScreen(SetupActivity.class);
		assertTrue(recorder.log().contains("login ok admin setup"));
		// The setup screen's intent carries a width of 720 and a height of 480.
		assertEquals(720, setup.getIntent().getIntExtra("Width", 0));
		assertEquals(480, setup.getIntent().getIntExtra("Height", 0));
		backAndDisconnect("setup");
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndCanRetry() {
		open(recorder.port(), false);
		connect("4321", "Live");
		String failed = host.app.getString(R.string.message_failedToLogin);
		assertTrue(host.waitFor(() -> failed.equals(host.toast()), 5000));
		assertTrue(recorder.log().contains("login wrong-password admin live"));
		// After a failed login the spinner must be off and the list still shown, so the retry
		// below can reach the site again.
		assertFalse(spinning());
		assertTrue(host.current() instanceof SiteListActivity);

		connect("1234", "Live");
		waitForScreen(LiveClientActivity.class);
	}

	@Test
	public void closedPortShowsConnectErrorAndCanRetry() throws IOException {
		int closed;
		// Binding port 0 gets a free port, and closing it at once leaves nothing listening there,
		// so a connect is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		open(closed, true);
		connect(null, "Live");
		// Toasts are counted rather than matched by text, so the retry's toast at count 2 can be
		// told apart from the first.
		assertTrue(host.waitFor(() -> ShadowToast.shownToastCount() == 1, 5000));
		// the socket's own error text, which the site list shows rather than its own
		assertEquals("Connection refused", host.toast());
		assertFalse(spinning());

		connect(null, "Live");
		assertTrue(host.waitFor(() -> ShadowToast.shownToastCount() == 2, 5000));
		assertFalse(spinning());
		assertTrue(host.current() instanceof SiteListActivity);
	}

	@Test
	public void lostConnectivityClosesLiveScreen() {
		open(recorder.port(), true);
		connect(null, "Live");
		waitForScreen(LiveClientActivity.class);

		// Stands in for the system's broadcast that Wi-Fi has dropped.
		Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		lost.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		host.app.sendBroadcast(lost);
		// The recorder must see the close first, and only then does the screen go back to the
		// list.
		assertTrue(host.waitFor(() -> recorder.log().contains("disconnected live"), 5000));
		assertTrue(host.waitFor(() -> host.current() instanceof SiteListActivity, 5000));
	}

	/** One site at this port, user admin, password 1234; then the app starts on the site list. */
	private void open(int port, boolean autoLogin) {
		// The fourth argument, false, leaves push off for the site.
		host.addSite("Shop", port, autoLogin, false);
		host.start();
	}

	/** Taps the site, logs in with this password (none: the site logs in by itself), picks a mode. */
	private void connect(String password, String mode) {
		host.tapRow("Shop");
		if (password != null) {
			host.type(R.id.username, "admin");
			host.type(R.id.password, password);
			// Confirms the login dialog.
			host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		}
		host.tapRow(mode);
		// The positive button confirms the chosen mode and starts the connection.
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	private Activity waitForScreen(Class<? extends Activity> screen) {
		assertTrue(screen.getSimpleName(), host.waitFor(() -> screen.isInstance(host.screen()), 5000));
		// Returns the screen so callers can read its intent.
		return host.screen();
	}

	/** Back asks to disconnect; Disconnect closes the screen, and the recorder sees the close. */
	private void backAndDisconnect(String role) {
		host.back();
		assertTrue(host.screenTexts().contains(host.app.getString(R.string.message_requestDisconnect)));
		// Confirming returns to the list at once, but the recorder logs the close later, hence the
		// wait.
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.current() instanceof SiteListActivity);
		assertFalse(spinning());
		assertTrue(host.waitFor(() -> recorder.log().contains("disconnected " + role), 5000));
	}

	/** Whether the site's row shows its connecting spinner. */
	private boolean spinning() {
		ListView list = (ListView) host.current().findViewById(R.id.listSites);
		// Row 0 is the only site; getView builds it from the adapter's current state.
		View row = list.getAdapter().getView(0, null, list);
		return row.findViewById(R.id.progress).getVisibility() == View.VISIBLE;
	}
}
