package kr.bratato.iMon1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): runs the app in Robolectric from its launcher activity, does the
 * user's steps given in the system property "steps", and prints what shows on the screen after
 * each. Not part of the test suite.
 *
 * Steps, separated by ';': menu:ITEM, tap:ROW TEXT, type:FIELD=TEXT, click:VIEW, ok, cancel,
 * back, tab:TAG, wait:MILLISECONDS, storage:mounted|unmounted, push:HOST=EVENT (a push message
 * as the push service delivers it), screen:off|on. ITEM, FIELD and VIEW are the id names of
 * R.id (menu:add, type:name=Shop, click:addSave); TAG is a tab's tag (site, notification).
 * A finger on the screen: touch:VIEW or touch:X,Y (a tap), hold:VIEW (pressed for a second),
 * doubletap:X,Y; X and Y are pixels of the window. What image views and the video show is
 * saved after each step as target/screens/N-VIEW.png, and the sound the app plays is counted.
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
		case "touch":
		case "hold":
		case "doubletap":
			if (arg.matches("\\d+,\\d+")) {
				String[] xy = arg.split(",");
				host.touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 50, verb.equals("doubletap") ? 2 : 1);
			} else {
				host.touch(id(arg), verb.equals("hold") ? 1000 : 50);
			}
			break;
		case "storage":
			ShadowEnvironment.setExternalStorageState(
					arg.equals("mounted") ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
			break;
		case "push":
			int toasts = ShadowToast.shownToastCount();
			Notification shown = statusBar();
			host.push(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			showPush(toasts, shown);
			break;
		case "screen":
			host.screen(arg.equals("on"));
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

	/** What a push showed: NotificationPopup's toast (it comes from another thread) and the status bar. */
	private void showPush(int toasts, Notification shown) {
		host.waitFor(() -> ShadowToast.shownToastCount() > toasts, 1000);
		if (ShadowToast.shownToastCount() > toasts) {
			System.out.println("  [popup] " + Host.texts(ShadowToast.getLatestToast().getView()));
		}
		Notification notification = statusBar();
		if (notification != shown) {
			System.out.println("  [status bar] " + notification.tickerText + " (" + notification.number + ")");
		}
	}

	private Notification statusBar() {
		return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(0);
	}

	private void show(String step) {
		String screen = host.screen() != host.current()
				? host.screen().getClass().getSimpleName() + " \"" + host.screen().getTitle() + "\", tab " : "";
		System.out.println("=== after " + step + ": " + screen + host.current().getClass().getSimpleName()
				+ (host.dialog() != null ? " with a dialog" : ""));
		for (String text : host.screenTexts()) {
			System.out.println("  " + text);
		}
		showMedia();
	}

	private int shown;
	private final ByteArrayOutputStream sound = new ByteArrayOutputStream();

	/**
	 * Saves what the image views and a SurfaceView (the video) on screen show, and tells how much
	 * sound was played.
	 */
	private void showMedia() {
		shown++;
		if (shown == 1) {
			ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
				synchronized (sound) {
					sound.writeBytes(data);
				}
			});
		}
		List<View> views = new ArrayList<View>(List.of(host.current().getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
				views.add(((ViewGroup) view).getChildAt(j));
			}
			Bitmap picture = null;
			if (view instanceof SurfaceView) {
				picture = ((ShadowSurfaceViews) Shadow.extract(view)).picture();
			} else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
					&& view.getId() != View.NO_ID && view.isShown()) {
				picture = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			}
			if (picture != null) {
				String name = view.getId() == View.NO_ID ? "video" : host.app.getResources().getResourceEntryName(view.getId());
				File file = new File("target/screens", shown + "-" + name + ".png");
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					picture.compress(Bitmap.CompressFormat.PNG, 100, out);
					System.out.println("  [picture] " + picture.getWidth() + "x" + picture.getHeight() + " in " + file);
				} catch (IOException e) {
					System.out.println("  [picture] not saved: " + e);
				}
			}
		}
		synchronized (sound) {
			if (sound.size() > 0) {
				System.out.println("  [sound] " + sound.size() / 2 + " samples played");
				sound.reset();
			}
		}
	}
}
