/*
 * Inflates each layout under the app theme. For each id listed with a layout, it asserts that the
 * view exists and is an instance of the given class. A few tests then check one more property,
 * such as a list's choice mode, the root's type or a background.
 */
package kr.bratato.iMon1;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.NinePatchDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import kr.bratato.iMon1.playback.AxisView;
import kr.bratato.iMon1.playback.TableGridView;
import kr.bratato.iMon1.playback.TimeBarView;
import kr.bratato.iMon1.playback.TimeTableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout inflates, with each view that its class looks up, of the class it casts to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/**
	 * The wrapper carries the app's theme, so attributes that layouts take from the theme resolve
	 * during inflation.
	 */
	private final LayoutInflater inflater = LayoutInflater.from(
			new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_iMon));

	/**
	 * idsAndClasses alternates an id and a class, so its length must be even; an odd length throws
	 * ArrayIndexOutOfBoundsException when it looks up the last id's class. With no pairs, only
	 * inflation is checked.
	 */
	private View check(int layout, Object... idsAndClasses) {
		View root = inflater.inflate(layout, null);
		for (int i = 0; i < idsAndClasses.length; i += 2) {
			// findViewById also matches the root itself, so an id set on the root view passes.
			View view = root.findViewById((Integer) idsAndClasses[i]);
			// The message gives the pair's position, not the id: i / 2 is 0 for the first pair and
			// 1 for the second.
			assertNotNull("id " + i / 2 + " of layout " + layout, view);
			// isInstance accepts subclasses, so each listed class acts as a lower bound; on
			// failure the message names the class that was found.
			assertTrue(view.getClass().getName(), ((Class<?>) idsAndClasses[i + 1]).isInstance(view));
		}
		// Returns the root so the caller can look up a view again and check more than its class.
		return root;
	}

	@Test
	public void siteAndNotificationLayouts() {
		check(R.layout.addeditsiteactivity, R.id.name, EditText.class, R.id.address, EditText.class,
				R.id.port, EditText.class, R.id.autoLogin, CheckBox.class, R.id.username, EditText.class,
				R.id.password, EditText.class, R.id.addSave, Button.class, R.id.cancel, Button.class,
				R.id.pushnotificationenable, CheckBox.class, R.id.pushnotification_sensor, CheckBox.class,
				R.id.pushnotification_motion, CheckBox.class, R.id.pushnotification_videoloss, CheckBox.class,
				R.id.pushnotification_systemalarm, CheckBox.class, R.id.errorName, TextView.class,
				R.id.errorAddress, TextView.class, R.id.errorPort, TextView.class, R.id.errorUsername, TextView.class);
		// The delete screens' lists must allow several rows to be checked at once.
		ListView sites = (ListView) check(R.layout.deletesiteactivity, R.id.listSites, ListView.class,
				R.id.delete, Button.class, R.id.cancel, Button.class).findViewById(R.id.listSites);
		assertTrue(sites.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE);
		ListView notifications = (ListView) check(R.layout.deletenotificationactivity, R.id.listNotifications,
				ListView.class, R.id.delete, Button.class, R.id.cancel, Button.class).findViewById(R.id.listNotifications);
		assertTrue(notifications.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE);
		// The login dialog's root view itself must be a LinearLayout.
		assertTrue(check(R.layout.logindialog, R.id.username, EditText.class, R.id.password, EditText.class)
				instanceof LinearLayout);
		// android.R.id.tabhost, tabs and tabcontent are the ids that a TabActivity's layout must
		// provide for its TabHost.
		check(R.layout.mainactivity, android.R.id.tabhost, TabHost.class, android.R.id.tabs, TabWidget.class,
				android.R.id.tabcontent, FrameLayout.class);
		check(R.layout.logonactivity, android.R.id.tabhost, TabHost.class, android.R.id.tabs, TabWidget.class,
				android.R.id.tabcontent, FrameLayout.class);
		check(R.layout.notification, R.id.icon, ImageView.class, R.id.name, TextView.class,
				R.id.date, TextView.class, R.id.progress, ProgressBar.class);
		check(R.layout.notificationactivity, R.id.notificationlist, ListView.class);
		check(R.layout.notificationdelete, R.id.icon, ImageView.class, R.id.name, CheckedTextView.class,
				R.id.date, TextView.class);
		// No ids are listed, so this only asserts that the layout inflates.
		check(R.layout.notificationpopupactivity);
		check(R.layout.selectsitetoeditactivity, R.id.listSites, ListView.class);
		check(R.layout.site, R.id.name, TextView.class, R.id.progress, ProgressBar.class);
		check(R.layout.sitedelete, R.id.name, CheckedTextView.class);
		check(R.layout.sitelistactivity, R.id.listSites, ListView.class, R.id.messageAddSites, TextView.class);
	}

	/**
	 * Layouts of the live screens and the player, with its PTZ and playback controls.
	 */
	@Test
	public void liveAndPlayerLayouts() {
		check(R.layout.alarm, R.id.name, CheckedTextView.class);
		check(R.layout.alarmlistactivity, R.id.list, ListView.class);
		check(R.layout.camera, R.id.name, TextView.class, R.id.progress, ProgressBar.class);
		check(R.layout.cameralistactivity, R.id.list, ListView.class);
		check(R.layout.event, R.id.icon, ImageView.class, R.id.name, TextView.class, R.id.date, TextView.class);
		check(R.layout.liveeventlistactivity, R.id.list, ListView.class);
		// MediaStreamView and the playback views are the app's own classes, so inflating them runs
		// their constructors under Robolectric.
		check(R.layout.mediastreamplayer, R.id.background, FrameLayout.class, R.id.video, MediaStreamView.class);
		check(R.layout.mediastreamplayercontroller, R.id.title_background, ImageView.class, R.id.title,
				TextView.class, R.id.prevLayoutPage, ImageButton.class, R.id.toggleLayout, ImageButton.class,
				R.id.nextLayoutPage, ImageButton.class, R.id.contentRect, LinearLayout.class);
		check(R.layout.ptzcontrols, R.id.ptzLeftUp, ImageButton.class, R.id.ptzUp, ImageButton.class,
				R.id.ptzRightUp, ImageButton.class, R.id.ptzLeft, ImageButton.class, R.id.ptzRight, ImageButton.class,
				R.id.ptzLeftDown, ImageButton.class, R.id.ptzDown, ImageButton.class, R.id.ptzRightDown,
				ImageButton.class, R.id.ptzZoomIn, ImageButton.class, R.id.ptzZoomOut, ImageButton.class);
		check(R.layout.playbackcontrols, R.id.speedImage, ImageView.class, R.id.speed, TextView.class,
				R.id.date, TextView.class, R.id.time, TextView.class, R.id.FastREV, ImageButton.class,
				R.id.StepPrev, ImageButton.class, R.id.PlayPause, ImageButton.class, R.id.StepNext, ImageButton.class,
				R.id.FF, ImageButton.class);
		check(R.layout.setupactivity, R.id.image, ImageView.class);
	}

	/**
	 * Layouts of the calendar, the event search and the time table, including the custom playback
	 * views.
	 */
	@Test
	public void playbackLayouts() {
		check(R.layout.calendaractivity, R.id.calendars, ExpandableListView.class);
		check(R.layout.calendargroupitem, R.id.text, TextView.class, R.id.indicator, CheckBox.class);
		check(R.layout.calendaritem, R.id.date, TextView.class);
		check(R.layout.cameramask, R.id.text, TextView.class, R.id.check, CheckBox.class);
		check(R.layout.eventsearch_camera, R.id.contentCamera, LinearLayout.class, R.id.camera, TextView.class);
		check(R.layout.eventsearch_date, R.id.contentDate, LinearLayout.class, R.id.date, TextView.class);
		check(R.layout.eventsearch_eventtype, R.id.contentEventType, LinearLayout.class, R.id.events,
				LinearLayout.class);
		check(R.layout.eventsearchactivity, R.id.contents, ListView.class, R.id.buttonSearch, Button.class,
				R.id.buttonCancel, Button.class);
		check(R.layout.eventtype, R.id.icon, ImageView.class, R.id.text, TextView.class, R.id.check, CheckBox.class);
		check(R.layout.listdialog, R.id.list, ListView.class);
		// View.class accepts any view, so for loadMore only its presence is checked.
		check(R.layout.loadmore, R.id.loadMore, View.class);
		check(R.layout.playbackeventlistactivity, R.id.events, ListView.class);
		check(R.layout.section, R.id.text, TextView.class);
		View table = check(R.layout.timetable, R.id.axisCamera, AxisView.class, R.id.axisTime, AxisView.class,
				R.id.tableGrid, TableGridView.class, R.id.timeBar, TimeBarView.class, R.id.popupJump, Button.class);
		// The jump button's background must be a nine-patch drawable.
		assertTrue(table.findViewById(R.id.popupJump).getBackground() instanceof NinePatchDrawable);
		check(R.layout.timetableactivity, R.id.timetable, TimeTableView.class);
	}
}
