package kr.bratato.iMon1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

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
	private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<String, ActivityController<? extends Activity>>();
	/** The activities on screen, the tab's activity at the bottom. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Intent> startIntents = new ArrayList<Intent>();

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
	 * Shows a tab of MainActivity and returns its activity. Robolectric's TabHost keeps the tabs'
	 * specs but starts no activity in them, so the host starts the tab's activity from its spec.
	 */
	public Activity showTab(String tag) {
		TabHost tabHost = main.get().getTabHost();
		tabHost.setCurrentTabByTag(tag);
		ActivityController<? extends Activity> tab = tabs.get(tag);
		if (tab == null) {
			Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
			tab = Robolectric.buildActivity(activityClass(intent), intent).setup();
			tabs.put(tag, tab);
		}
		stack.clear();
		startIntents.clear();
		stack.add(tab);
		startIntents.add(null);
		pump();
		return tab.get();
	}

	/** The label of a tab, or null when there is no such tab. */
	public String tabLabel(String tag) {
		TabHost.TabSpec spec = shadowOf(main.get().getTabHost()).getSpecByTag(tag);
		return spec == null ? null : shadowOf(spec).getIndicatorLabel();
	}

	/** The activity on top of the screen. */
	public Activity current() {
		return stack.get(stack.size() - 1).get();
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
			changed = false;
			for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
				ShadowActivity shadow = shadowOf(stack.get(i).get());
				ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
				if (started != null) {
					Intent intent = started.intent;
					if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
						stack.get(stack.size() - 1).pause();
						ActivityController<? extends Activity> next = Robolectric.buildActivity(activityClass(intent), intent).setup();
						stack.get(stack.size() - 1).stop();
						stack.add(next);
						startIntents.add(intent);
					}
					changed = true;
				}
			}
			if (stack.size() > 1 && current().isFinishing()) {
				ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
				Intent request = startIntents.remove(startIntents.size() - 1);
				ShadowActivity finished = shadowOf(top.get());
				top.pause();
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				below.restart();
				// Activity.performRestart requeries the managed cursors; Robolectric keeps them apart
				for (Cursor cursor : shadowOf(below.get()).getManagedCursors()) {
					cursor.requery();
				}
				shadowOf(below.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
				below.resume();
				top.stop().destroy();
				changed = true;
			}
		}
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
			int index = shadowOf(list).findIndexOfItemContainingText(text);
			if (index >= 0) {
				shadowOf(list).performItemClick(index);
				pump();
				return;
			}
		}
		throw new AssertionError("no row shows " + text + " on " + screenTexts());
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
			Activity activity = current();
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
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
			stack.get(i).pause().stop().destroy();
		}
		for (ActivityController<? extends Activity> tab : tabs.values()) {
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
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
