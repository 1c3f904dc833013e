package kr.bratato.iMon1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.bratato.iMon1.networkservice.NetworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part under Robolectric, which binds no service and runs no looper by itself: it
 * creates NetworkService and hands its binder to the app, starts MainActivity and idles the main
 * looper. Used by the start command and by the tests.
 */
public class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<NetworkService> service;
	public ActivityController<MainActivity> main;
	private final Map<String, Activity> tabs = new HashMap<String, Activity>();
	private final List<ActivityController<? extends Activity>> tabControllers = new ArrayList<ActivityController<? extends Activity>>();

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

	/** Runs what the app posted to the main looper. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Shows a tab of MainActivity and returns its activity. Robolectric's TabHost keeps the tabs'
	 * specs but starts no activity in them, so the host starts the tab's activity from its spec.
	 */
	public Activity showTab(String tag) {
		TabHost tabHost = main.get().getTabHost();
		tabHost.setCurrentTabByTag(tag);
		Activity activity = tabs.get(tag);
		if (activity == null) {
			Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
			ActivityController<? extends Activity> tab = Robolectric.buildActivity(activityClass(intent), intent).setup();
			tabControllers.add(tab);
			activity = tab.get();
			tabs.put(tag, activity);
		}
		idle();
		return activity;
	}

	/** The label of a tab, or null when there is no such tab. */
	public String tabLabel(String tag) {
		TabHost.TabSpec spec = shadowOf(main.get().getTabHost()).getSpecByTag(tag);
		return spec == null ? null : shadowOf(spec).getIndicatorLabel();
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
		for (ActivityController<? extends Activity> tab : tabControllers) {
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
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
