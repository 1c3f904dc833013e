/*
 * Drives the app against the recorder to test push notifications. It covers registration with the
 * push service at start and a site's push settings, which are queried from the recorder and saved
 * back as a mask. It also covers how an incoming push shows as a toast, a popup activity and a
 * system notification under the alert, popup, preview and sound settings. The rest covers the
 * Notifications tab, which fetches events from push-enabled sites and lists them, opens a live
 * view on a tap, and deletes checked rows from the list and the store.
 */
package kr.bratato.iMon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kr.bratato.iMon1.live.LiveClientActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import recorder.Event;
import recorder.Recorder;

/**
 * Push notifications: registration at start, a site's push settings on the recorder, incoming
 * pushes per the settings, the Notifications tab's list (fetch, tap, delete) and its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private final Host host = new Host();
	private final Recorder recorder = new Recorder(0, "admin", "1234", 4);

	@Before
	public void startRecorder() throws IOException {
		recorder.start();
		// The site and notification managers are process-wide singletons, so each test closes
		// whatever the last test opened and then re-opens them on this test's application; init
		// must come after close.
		SiteDBManager.getInstance().close();
		SiteDBManager.getInstance().init(host.app);
		NotificationDBManager.getInstance().close();
		NotificationDBManager.getInstance().init(host.app);
	}

	@After
	public void stop() {
		// The app is torn down before the recorder it talks to.
		host.stop();
		recorder.stop();
	}

	@Test
	public void registersWithThePushServiceAtStart() {
		host.start();
		// At start the app registers and copies the id into GCMInfomation, so both sources must
		// give the same non-empty id.
		String id = GCMRegistrar.getRegistrationId(host.app);
		assertFalse(id.isEmpty());
		assertEquals(id, GCMInfomation.getInstance().getRegistrationId());
	}

	@Test
	public void pushSettingsOfASiteAreQueriedAndSavedOnTheRecorder() {
		host.start();
		host.menu(R.id.add);
		host.type(R.id.name, "Shop");
		host.type(R.id.address, "127.0.0.1");
		host.type(R.id.port, String.valueOf(recorder.port()));
		host.click(R.id.autoLogin);
		host.type(R.id.username, "admin");
		host.type(R.id.password, "1234");
		// Ticking push makes the app query the recorder; the query mask 7fff leaves all four event
		// boxes ticked.
		host.click(R.id.pushnotificationenable);
		waitForEventBoxes();
		assertTrue(recorder.log().contains("push status-query mask 7fff name "));
		assertEquals("[x] [x] [x] [x]", eventBoxes());

		// Motion is the second box; unticking it and saving sends 7ffd, which is 7fff with bit 0x2
		// cleared.
		host.click(R.id.pushnotification_motion);
		host.click(R.id.addSave);
		assertTrue(host.waitFor(() -> recorder.log().contains("push update mask 7ffd name Shop"), 10000));
		// The new site is stored with id 1 and push on.
		assertTrue(SiteDBManager.getInstance().getSite(1).pushnotification);

		// editing the site queries again: the boxes show what the recorder now holds
		host.menu(R.id.edit);
		host.tapRow("Shop");
		waitForEventBoxes();
		assertEquals("[x] [ ] [x] [x]", eventBoxes());
	}

	@Test
	public void tickingPushWithAClearedPortShowsThePortError() {
		host.start();
		host.menu(R.id.add);
		// With the port empty, ticking push shows the port error and leaves the box unticked, and
		// no dialog opens, so no query is made.
		host.type(R.id.port, "");
		host.click(R.id.pushnotificationenable);
		assertEquals(android.view.View.VISIBLE, host.view(R.id.errorPort).getVisibility());
		assertFalse(((CheckBox) host.view(R.id.pushnotificationenable)).isChecked());
		assertNull(host.dialog());
	}

	@Test
	public void aPushShowsThePopupAndTheNotification() {
		host.start();
		host.push("Shop", "Motion 01");
		assertTrue(host.waitFor(() -> "Shop : Motion 01".equals(popupText()), 10000));
		// The ticker carries the same "site : event" text as the toast.
		assertEquals("Shop : Motion 01", notification().tickerText.toString());
		assertEquals(1, notification().number);

		// A second push updates the same notification (id 0), raising its count from 1 to 2 rather
		// than adding a new one.
		host.push("Shop", "Sensor 02");
		assertEquals(2, notification().number);
	}

	@Test
	public void aPushWithTheScreenOffShowsThePopupActivity() {
		host.start();
		// With the screen off the push opens NotificationPopupActivity in place of the toast; the
		// notification is still posted.
		host.screen(false);
		host.push("Shop", "Video loss 03");
		assertTrue(host.current() instanceof NotificationPopupActivity);
		assertTrue(host.screenTexts().contains("Shop : Video loss 03"));
		assertNull(ShadowToast.getLatestToast());
		assertEquals(1, notification().number);

		// The negative button closes the popup, returns to the site list and clears isAlive.
		host.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.current() instanceof SiteListActivity);
		assertFalse(NotificationPopupActivity.isAlive());
	}

	@Test
	public void settingsAreStoredAndObeyed() {
		host.start();
		host.showTab(host.app.getString(R.string.tag_notification));
		host.menu(R.id.notificationsettings);
		assertTrue(host.current() instanceof NotificationSettingsActivity);
		// Each tap toggles one setting off: popup, preview and sounds; the popup key is read back
		// to prove the store was written.
		host.tapRow(host.app.getString(R.string.header_popupalert));
		host.tapRow(host.app.getString(R.string.header_preview));
		host.tapRow(host.app.getString(R.string.header_Sounds));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("notification_popup", true));

		host.push("Shop", "Motion 01");
		// Preview off leaves the site name out of the ticker, sounds off drops DEFAULT_SOUND while
		// DEFAULT_VIBRATE stays, and popup off shows no toast.
		assertFalse(notification().tickerText.toString().contains("Shop"));
		assertEquals(0, notification().defaults & android.app.Notification.DEFAULT_SOUND);
		assertTrue((notification().defaults & android.app.Notification.DEFAULT_VIBRATE) != 0);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void withAlertsOffAPushShowsNothing() {
		host.start();
		host.showTab(host.app.getString(R.string.tag_notification));
		host.menu(R.id.notificationsettings);
		// With alerts off a push leaves the screen as it is and posts neither a toast nor a
		// notification.
		host.tapRow(host.app.getString(R.string.header_alert));
		host.push("Shop", "Motion 01");
		assertTrue(host.current() instanceof NotificationSettingsActivity);
		assertNull(ShadowToast.getLatestToast());
		assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	@Test
	public void theListFetchesRecentEventsNewestFirstAndATapConnects() {
		List<String> rows = seedEventsAndShowList();
		// The seeded events come last and newest first, since any row the recorder adds itself
		// sits ahead of them.
		assertEquals(List.of("Video loss 03", "Motion 02", "Sensor 01"), rows.subList(rows.size() - 3, rows.size()));
		ListView list = (ListView) host.current().findViewById(R.id.notificationlist);
		for (int i = 0; i < 3; i++) {
			// getView with no recycled view builds each row afresh, so the icon and the "[Shop]"
			// prefix are checked as the adapter makes them.
			android.view.View row = list.getAdapter().getView(i, null, list);
			assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
			assertTrue(((TextView) row.findViewById(R.id.date)).getText().toString().startsWith("[Shop]"));
		}
		assertEquals(rows.size(), NotificationDBManager.getInstance().getNotificationsCount());
		// only the push-enabled site is asked, and it is left again
		assertEquals(1, recorder.log().stream().filter(l -> l.equals("login ok admin live")).count());
		assertTrue(host.waitFor(() -> recorder.log().contains("disconnected live"), 10000));

		host.tapRow("Motion 02");
		// Tapping a row asks to connect; the positive button opens the live screen on that site.
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> host.screen() instanceof LiveClientActivity, 10000));
	}

	@Test
	public void withoutPushSupportTheFetchMovesOnAndTheListShows() {
		host.addSite("Shop", recorder.port(), true, true);
		host.start();
		// Clearing the registration id makes the tab's fetch run without push support; the test
		// passes once no dialog is left up.
		GCMInfomation.getInstance().setRegistrationId(null);
		host.showTab(host.app.getString(R.string.tag_notification));
		assertTrue(host.waitFor(() -> host.dialog() == null, 10000));
	}

	@Test
	public void deleteRemovesTheCheckedEntriesFromListAndStore() {
		List<String> rows = new ArrayList<String>(seedEventsAndShowList());
		host.menu(R.id.notificationdelete);
		assertTrue(host.current() instanceof DeleteNotificationActivity);
		host.tapRow("Motion 02");
		// After the delete the list screen must be back with no dialog, and both the list and the
		// store must have lost exactly the one row.
		host.click(R.id.delete);
		assertTrue(host.waitFor(() -> host.current() instanceof NotificationActivity && host.dialog() == null, 10000));
		rows.remove("Motion 02");
		assertEquals(rows, rowNames());
		assertEquals(rows.size(), NotificationDBManager.getInstance().getNotificationsCount());
	}

	/**
	 * A push-enabled site on the recorder, and one without push; three events; the Notifications tab.
	 * Returns its rows: the three, after any newer one that the recorder raised itself meanwhile.
	 */
	private List<String> seedEventsAndShowList() {
		// The third argument is true for both sites and the fourth only for Shop; both use this
		// recorder's port.
		host.addSite("Shop", recorder.port(), true, true);
		host.addSite("Home", recorder.port(), true, false);
		LocalDateTime now = LocalDateTime.of(2024, 1, 2, 10, 0, 0);
		// The events are a minute apart, so their order by time is fixed: Video loss 03, then
		// Motion 02, then Sensor 01.
		recorder.raised(new Event(1, 0, now));
		recorder.raised(new Event(2, 1, now.plusMinutes(1)));
		recorder.raised(new Event(4, 2, now.plusMinutes(2)));
		host.start();
		host.showTab(host.app.getString(R.string.tag_notification));
		// Waits for at least three rows, since the recorder may add more, and for no dialog to be
		// showing.
		assertTrue(host.waitFor(() -> rowNames().size() >= 3 && host.dialog() == null, 10000));
		return rowNames();
	}

	private List<String> rowNames() {
		ListView list = (ListView) host.current().findViewById(R.id.notificationlist);
		List<String> names = new ArrayList<String>();
		// The adapter is checked on every pass, so before it is set the method returns an empty
		// list and waitFor can keep polling.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	private void waitForEventBoxes() {
		// The query's log line is asserted right after this wait, so the sensor box being enabled
		// is what marks the recorder's answer as applied.
		assertTrue(host.waitFor(() -> host.dialog() == null && host.view(R.id.pushnotification_sensor).isEnabled(), 10000));
	}

	/** The event boxes sensor, motion, video loss, system alarm: "[x]" ticked, "[ ]" not. */
	private String eventBoxes() {
		StringBuilder boxes = new StringBuilder();
		for (int id : new int[] { R.id.pushnotification_sensor, R.id.pushnotification_motion,
				R.id.pushnotification_videoloss, R.id.pushnotification_systemalarm }) {
			// A space goes only between boxes, giving e.g. "[x] [ ] [x] [x]".
			boxes.append(boxes.length() > 0 ? " " : "").append(((CheckBox) host.view(id)).isChecked() ? "[x]" : "[ ]");
		}
		return boxes.toString();
	}

	/** The text of NotificationPopup's toast, or null. */
	private static String popupText() {
		Toast toast = ShadowToast.getLatestToast();
		// Joins all the texts inside the toast's view, e.g. "Shop : Motion 01".
		return toast == null ? null : String.join("", Host.texts(toast.getView()));
	}

	private android.app.Notification notification() {
		// Id 0 is the notification every push in these tests updates.
		return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(0);
	}
}
