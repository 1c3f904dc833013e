package kr.bratato.iMon1;

import android.content.DialogInterface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (README): runs the app in Robolectric from its launcher activity, does the
 * user's steps given in the system property "steps", and prints what shows on the screen after
 * each. Not part of the test suite.
 *
 * Steps, separated by ';': menu:ITEM, tap:ROW TEXT, type:FIELD=TEXT, click:VIEW, ok, cancel,
 * back, tab:TAG, wait:MILLISECONDS, storage:mounted|unmounted. ITEM, FIELD and VIEW are the id
 * names of R.id (menu:add, type:name=Shop, click:addSave); TAG is site or notification.
 * Also tap:HEADER > ROW TEXT (a row below a group's header), time:HH:MM (the time picker on show),
 * and touches in a view's pixels: press:VIEW@X,Y (long press), drag:VIEW@X1,Y1>X2,Y2,
 * pinch:VIEW@X,Y*SCALE.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private Host host;

	@Test
	public void run() {
		host = new Host();
		host.start();
		System.out.println("=== MainActivity, tabs: " + host.tabLabel(host.app.getString(R.string.tag_site)) + " | "
				+ host.tabLabel(host.app.getString(R.string.tag_notification)));
		show("start");
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (!step.isEmpty()) {
				String lastToast = host.toast();
				try {
					perform(step);
				} catch (RuntimeException | AssertionError e) {
					System.out.println("=== cannot do " + step + ": " + e);
					continue;
				}
				show(step);
				if (host.toast() != null && !host.toast().equals(lastToast)) {
					System.out.println("  [toast] " + host.toast());
				}
			}
		}
		host.stop();
	}

	private int id(String name) {
		int id = host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no view id " + name);
		}
		return id;
	}

	private void perform(String step) {
		int colon = step.indexOf(':');
		String verb = colon < 0 ? step : step.substring(0, colon);
		String arg = colon < 0 ? "" : step.substring(colon + 1).trim();
		switch (verb) {
		case "menu":
			host.menu(id(arg));
			break;
		case "tap":
			if (arg.contains(" > ")) {
				host.tapRow(arg.substring(0, arg.indexOf(" > ")), arg.substring(arg.indexOf(" > ") + 3));
			} else {
				host.tapRow(arg);
			}
			break;
		case "type":
			host.type(id(arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1));
			break;
		case "click":
			host.click(id(arg));
			break;
		case "ok":
			host.dialogButton(DialogInterface.BUTTON_POSITIVE);
			break;
		case "cancel":
			host.dialogButton(DialogInterface.BUTTON_NEGATIVE);
			break;
		case "back":
			host.back();
			break;
		case "tab":
			host.showTab(arg);
			break;
		case "wait":
			long end = System.currentTimeMillis() + Long.parseLong(arg);
			host.waitFor(() -> System.currentTimeMillis() > end, Long.parseLong(arg) + 1000);
			break;
		case "storage":
			ShadowEnvironment.setExternalStorageState(
					arg.equals("mounted") ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
			break;
		case "time":
			host.setTime(Integer.parseInt(arg.substring(0, arg.indexOf(':'))), Integer.parseInt(arg.substring(arg.indexOf(':') + 1)));
			break;
		case "press":
		case "drag":
		case "pinch":
			// VIEW@X,Y (press), VIEW@X1,Y1>X2,Y2 (drag), VIEW@X,Y*SCALE (pinch): pixels in the view
			int view = id(arg.substring(0, arg.indexOf('@')));
			String[] n = arg.substring(arg.indexOf('@') + 1).split("[,>*]");
			float[] f = new float[n.length];
			for (int i = 0; i < n.length; i++) {
				f[i] = Float.parseFloat(n[i].trim());
			}
			if (verb.equals("press")) {
				host.longPress(view, f[0], f[1]);
			} else if (verb.equals("drag")) {
				host.drag(view, f[0], f[1], f[2], f[3]);
			} else {
				host.pinch(view, f[0], f[1], f[2]);
			}
			break;
		default:
			throw new IllegalArgumentException("unknown step " + step);
		}
	}

	private void show(String step) {
		String screen = host.screen() != host.current()
				? host.screen().getClass().getSimpleName() + " \"" + host.screen().getTitle() + "\", tab " : "";
		System.out.println("=== after " + step + ": " + screen + host.current().getClass().getSimpleName()
				+ (host.dialog() != null ? " with a dialog" : ""));
		for (String text : host.screenTexts()) {
			System.out.println("  " + text);
		}
	}
}
