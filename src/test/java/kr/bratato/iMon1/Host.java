package kr.bratato.iMon1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.bratato.iMon1.networkservice.NetworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The host's part under Robolectric, which binds no service, starts no activity and runs no looper
 * by itself: it creates NetworkService and hands its binder to the app, starts MainActivity and the
 * activities that the app starts, and idles the main looper. It also does what a user does on the
 * screen. Used by the start command and by the tests.
 */
public class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<NetworkService> service;
	public ActivityController<MainActivity> main;
	private final Map<String, ActivityController<? extends Activity>> mainTabs = new HashMap<String, ActivityController<? extends Activity>>();
	/** The screens, MainActivity's tab at the bottom. */
	private final List<Screen> stack = new ArrayList<Screen>();

	/**
	 * Stores a site at 127.0.0.1 with user admin and password 1234, before start(); each test's app
	 * has its own files, so the store is opened anew.
	 */
	public void addSite(String name, int port, boolean autoLogin, boolean push) {
		SiteDBManager db = SiteDBManager.getInstance();
		db.close();
		db.init(app);
		db.addSite(name, "127.0.0.1", port, autoLogin, "admin", "1234", push);
	}

	/** Starts the app as the launcher does, and shows the Sites tab. */
	public Activity start() {
		service = Robolectric.buildService(NetworkService.class).create();
		Intent bind = new Intent(app, NetworkService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, NetworkService.class), service.get().onBind(bind));
		main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return showTab(main.get().getTabHost().getCurrentTabTag());
	}

	/**
	 * Shows a tab of the screen on top when it has tabs (LiveClientActivity), else of MainActivity,
	 * and returns the tab's activity. Robolectric's TabHost keeps the tabs' specs but starts no
	 * activity in them, so the host starts the tab's activity from its spec.
	 */
	public Activity showTab(String tag) {
		boolean ownTabs = !stack.isEmpty() && screen() instanceof TabActivity;
		TabHost tabHost = ownTabs ? ((TabActivity) screen()).getTabHost() : main.get().getTabHost();
		tabHost.setCurrentTabByTag(tag);
		Map<String, ActivityController<? extends Activity>> tabs = ownTabs ? stack.get(stack.size() - 1).tabs : mainTabs;
		ActivityController<? extends Activity> tab = tabs.get(tag);
		if (tab == null) {
			Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
			tab = Robolectric.buildActivity(activityClass(intent), intent).setup();
			tabs.put(tag, tab);
		}
		if (ownTabs) {
			stack.get(stack.size() - 1).shownTab = tab;
		} else {
			stack.clear();
			stack.add(new Screen(tab, null));
		}
		pump();
		return tab.get();
	}

	/** The label of a tab, or null when there is no such tab. */
	public String tabLabel(String tag) {
		TabHost.TabSpec spec = shadowOf(main.get().getTabHost()).getSpecByTag(tag);
		return spec == null ? null : shadowOf(spec).getIndicatorLabel();
	}

	/** The activity on top of the screen: for a screen with tabs, its tab's activity. */
	public Activity current() {
		Screen top = stack.get(stack.size() - 1);
		return top.shownTab != null ? top.shownTab.get() : top.activity.get();
	}

	/** The activity of the screen on top, which is a TabActivity when the screen has tabs. */
	public Activity screen() {
		return stack.get(stack.size() - 1).activity.get();
	}

	/** Runs what the app posted to the main looper. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper, starts each activity that the app started, and closes each activity
	 * that finished, handing its result back, as the system does.
	 */
	public void pump() {
		boolean changed = true;
		while (changed) {
			idle();
			deliverStartedGcmIntents();
			changed = false;
			for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
				for (ActivityController<? extends Activity> controller : stack.get(i).activities()) {
					ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
					if (started != null) {
						push(started.intent);
						changed = true;
						break;
					}
				}
			}
			if (stack.size() > 1 && stack.get(stack.size() - 1).activity.get().isFinishing()) {
				pop();
				changed = true;
			}
		}
	}

	private void push(Intent intent) {
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			return;
		}
		Screen below = stack.get(stack.size() - 1);
		below.pause();
		Screen screen = new Screen(Robolectric.buildActivity(activityClass(intent), intent).setup(), intent);
		below.stop();
		stack.add(screen);
		if (screen.activity.get() instanceof TabActivity) {
			showTab(((TabActivity) screen.activity.get()).getTabHost().getCurrentTabTag());
		}
	}

	private void pop() {
		Screen top = stack.remove(stack.size() - 1);
		ShadowActivity finished = shadowOf(top.activity.get());
		top.pause();
		Screen below = stack.get(stack.size() - 1);
		for (ActivityController<? extends Activity> controller : below.activities()) {
			controller.restart();
			// Activity.performRestart requeries the managed cursors; Robolectric keeps them apart
			for (Cursor cursor : shadowOf(controller.get()).getManagedCursors()) {
				cursor.requery();
			}
		}
		if (top.request != null) {
			shadowOf(below.activity.get()).receiveResult(top.request, finished.getResultCode(), finished.getResultIntent());
		}
		for (ActivityController<? extends Activity> controller : below.activities()) {
			controller.resume();
		}
		top.stop();
		for (ActivityController<? extends Activity> controller : top.activities()) {
			controller.destroy();
		}
	}

	/** An activity on screen, with the activities of its tabs when it has them. */
	private static class Screen {
		final ActivityController<? extends Activity> activity;
		final Intent request;
		final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<String, ActivityController<? extends Activity>>();
		ActivityController<? extends Activity> shownTab;

		Screen(ActivityController<? extends Activity> activity, Intent request) {
			this.activity = activity;
			this.request = request;
		}

		/** The tabs' activities first, then the screen's own. */
		List<ActivityController<? extends Activity>> activities() {
			List<ActivityController<? extends Activity>> all = new ArrayList<ActivityController<? extends Activity>>(tabs.values());
			all.add(activity);
			return all;
		}

		void pause() {
			for (ActivityController<? extends Activity> controller : activities()) {
				controller.pause();
			}
		}

		void stop() {
			for (ActivityController<? extends Activity> controller : activities()) {
				controller.stop();
			}
		}
	}

	/** GCMIntentService, built when the push service first delivers to it. */
	private ServiceController<GCMIntentService> gcm;
	private int gcmStarts;

	/**
	 * Delivers a push message as the push service does: a RECEIVE intent with the extras Host and
	 * Event, to GCMIntentService.
	 */
	public void push(String host, String event) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE).setClassName(app, GCMIntentService.class.getName());
		deliverGcm(intent.putExtra("Host", host).putExtra("Event", event));
		pump();
	}

	/**
	 * Turns the screen off or on, as the power key does. A device has a screen timeout, which
	 * Robolectric leaves unset: 20 s here.
	 */
	public void screen(boolean on) {
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 20000);
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
	}

	/** Hands GCMIntentService the intents that the app started for it (GCMRegistrar's REGISTRATION). */
	private void deliverStartedGcmIntents() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
				deliverGcm(intent);
			}
		}
	}

	/** As the system runs an IntentService: onStartCommand, then onHandleIntent on its worker looper. */
	private void deliverGcm(Intent intent) {
		if (gcm == null) {
			gcm = Robolectric.buildService(GCMIntentService.class).create();
		}
		gcm.withIntent(intent).startCommand(0, ++gcmStarts);
		Looper worker = ReflectionHelpers.getField(gcm.get(), "mServiceLooper");
		shadowOf(worker).idle();
	}

	/** Pumps until the condition holds, while the app's network thread works; false on time-out. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** The dialog on show, or null. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The text of the latest toast, or null. */
	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the options menu of the current activity and picks an item, as a user does. */
	public boolean menu(int itemId) {
		Activity activity = current();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		boolean picked = item != null && item.isEnabled() && activity.onOptionsItemSelected(item);
		pump();
		return picked;
	}

	/** Taps the first row that shows the text, in the dialog on show or else on the screen. */
	public void tapRow(String text) {
		View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
		for (ListView list : lists(root, new ArrayList<ListView>())) {
			int index = rowShowing(list, text);
			if (index >= 0) {
				shadowOf(list).performItemClick(index);
				pump();
				return;
			}
		}
		throw new AssertionError("no row shows " + text + " on " + screenTexts());
	}

	/**
	 * The position of the first row that shows the text. The adapter makes each row in the list
	 * itself, as the list does (Robolectric's own search hands it another parent).
	 */
	private static int rowShowing(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collect(list.getAdapter().getView(i, null, list), texts);
			if (String.join("\n", texts).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	private static List<ListView> lists(View view, List<ListView> found) {
		if (view instanceof ListView) {
			found.add((ListView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				lists(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/** A view of the dialog on show, or else of the current activity. */
	public View view(int id) {
		View view = dialog() != null ? dialog().findViewById(id) : null;
		return view != null ? view : current().findViewById(id);
	}

	/** Types into a text field, replacing what it held. */
	public void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	/** Clicks a view (a button, a check box). */
	public void click(int id) {
		view(id).performClick();
		pump();
	}

	/** Clicks a button of the dialog on show: DialogInterface.BUTTON_POSITIVE, _NEGATIVE. */
	public void dialogButton(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		pump();
	}

	/** Presses Back: to the dialog on show, or else to the current activity. */
	public void back() {
		if (dialog() != null) {
			dialog().onBackPressed();
		} else {
			// the key goes to the tab's activity first, then to its screen if that did not take it
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
				if (!current().dispatchKeyEvent(key) && current() != screen()) {
					screen().dispatchKeyEvent(key);
				}
			}
		}
		pump();
	}

	/**
	 * Touches the screen with a finger at (x, y) of the current activity's window, holds it there
	 * for holdMillis and lifts it; taps times in a row (2: a double tap). Then the double-tap
	 * time passes, so that a lone tap counts as one. Robolectric's clock moves only when told.
	 */
	public void touch(float x, float y, long holdMillis, int taps) {
		View window = current().getWindow().getDecorView();
		for (int i = 0; i < taps; i++) {
			long down = SystemClock.uptimeMillis();
			window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
			window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i + 1 < taps ? 60 : ViewConfiguration.getDoubleTapTimeout() + 10));
		}
		pump();
	}

	/** Touches the middle of a view of the current activity, as touch(x, y, ...) does. */
	public void touch(int id, long holdMillis) {
		View view = current().findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		touch(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, holdMillis, 1);
	}

	// ---- Lists with groups, time pickers, and touches that need sizes (playback) ----

	/** Taps the first row that shows the text below the row that shows the header (a list's group). */
	public void tapRow(String header, String text) {
		View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
		for (ListView list : lists(root, new ArrayList<ListView>())) {
			boolean below = false;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				String row = shadowOf(list.getAdapter().getView(i, null, new android.widget.FrameLayout(list.getContext()))).innerText();
				if (below && row.contains(text)) {
					shadowOf(list).performItemClick(i);
					pump();
					return;
				}
				below |= row.trim().equals(header);
			}
		}
		throw new AssertionError("no row shows " + text + " below " + header + " on " + screenTexts());
	}

	/** Sets the time picker of the dialog on show (or of the screen). */
	public void setTime(int hour, int minute) {
		View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
		android.widget.TimePicker picker = timePicker(root);
		picker.setHour(hour);
		picker.setMinute(minute);
	}

	private static android.widget.TimePicker timePicker(View view) {
		if (view instanceof android.widget.TimePicker) {
			return (android.widget.TimePicker) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			android.widget.TimePicker found = timePicker(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Measures and lays out the screen on top at the display's size, as the system does before it draws or takes touches. */
	public void layout() {
		View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
		android.util.DisplayMetrics display = app.getResources().getDisplayMetrics();
		root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, display.widthPixels, display.heightPixels);
	}

	/** Presses a finger on a view at (x, y) in its own pixels, holds it for a long press, and lifts it. */
	public void longPress(int id, float x, float y) {
		layout();
		long down = android.os.SystemClock.uptimeMillis();
		touch(id, down, android.view.MotionEvent.ACTION_DOWN, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
		touch(id, down, android.view.MotionEvent.ACTION_UP, x, y);
		layout();
	}

	/** Drags a finger over a view from (x1, y1) to (x2, y2), in its own pixels. */
	public void drag(int id, float x1, float y1, float x2, float y2) {
		layout();
		long down = android.os.SystemClock.uptimeMillis();
		touch(id, down, android.view.MotionEvent.ACTION_DOWN, x1, y1);
		for (int step = 1; step <= 10; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			touch(id, down, android.view.MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10);
		}
		touch(id, down, android.view.MotionEvent.ACTION_UP, x2, y2);
		layout();
	}

	/** Pinches a view with two fingers around (x, y), in its own pixels, moving them apart by the scale (below 1: together). */
	public void pinch(int id, float x, float y, float scale) {
		layout();
		long down = android.os.SystemClock.uptimeMillis();
		touch(id, down, android.view.MotionEvent.ACTION_DOWN, x - 50, y);
		for (int step = 0; step <= 10; step++) {
			float half = 50 * (1 + (scale - 1) * step / 10);
			int action = step == 0 ? android.view.MotionEvent.ACTION_POINTER_DOWN | 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT
					: android.view.MotionEvent.ACTION_MOVE;
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			touch(id, down, action, x - half, y, x + half, y);
		}
		float half = 50 * scale;
		touch(id, down, android.view.MotionEvent.ACTION_POINTER_UP | 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - half, y, x + half, y);
		touch(id, down, android.view.MotionEvent.ACTION_UP, x - half, y);
		layout();
	}

	/** One touch event on a view, with one pointer per pair of coordinates. */
	private void touch(int id, long downTime, int action, float... xy) {
		android.view.MotionEvent.PointerProperties[] pointers = new android.view.MotionEvent.PointerProperties[xy.length / 2];
		android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < pointers.length; i++) {
			pointers[i] = new android.view.MotionEvent.PointerProperties();
			pointers[i].id = i;
			pointers[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new android.view.MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		android.view.MotionEvent event = android.view.MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action,
				pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
		view(id).dispatchTouchEvent(event);
		event.recycle();
		pump();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Leaves the app as Back on the main screen does; the app then cleans up. */
	public void stop() {
		for (int i = stack.size() - 1; i > 0; i--) {
			Screen screen = stack.get(i);
			screen.pause();
			screen.stop();
			for (ActivityController<? extends Activity> controller : screen.activities()) {
				controller.destroy();
			}
		}
		for (ActivityController<? extends Activity> tab : mainTabs.values()) {
			tab.pause().stop().destroy();
		}
		if (main != null) {
			main.get().finish();
			main.pause().stop().destroy();
			idle();
		}
		if (service != null) {
			service.destroy();
		}
		if (gcm != null) {
			gcm.destroy();
		}
	}

	/** The texts on screen: the dialog on show, else the current activity, top to bottom. */
	public List<String> screenTexts() {
		List<String> texts = new ArrayList<String>();
		Dialog dialog = dialog();
		if (dialog != null) {
			collect(dialog.getWindow().getDecorView(), texts);
		} else {
			collect(current().getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** The texts that show on the screen of an activity, top to bottom. */
	public static List<String> screenTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	/** The texts that show in a view, such as a toast's own view, top to bottom. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			shadowOf(list).populateItems();
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String mark = view instanceof Checkable ? (((Checkable) view).isChecked() ? "[x] " : "[ ] ") : "";
			texts.add(mark + ((TextView) view).getText());
		} else if (view instanceof Checkable && view instanceof TextView) {
			// a box without a text of its own, as in a preference's row
			texts.add(((Checkable) view).isChecked() ? "[x]" : "[ ]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
