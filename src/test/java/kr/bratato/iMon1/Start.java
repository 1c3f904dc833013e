package kr.bratato.iMon1;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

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

/**
 * The start command (README): runs the app in Robolectric from its launcher activity, does the
 * user's steps given in the system property "steps", and prints what shows on the screen after
 * each. Not part of the test suite.
 *
 * Steps, separated by ';': menu:ITEM, tap:ROW TEXT, type:FIELD=TEXT, click:VIEW, ok, cancel,
 * back, tab:TAG, wait:MILLISECONDS, storage:mounted|unmounted. ITEM, FIELD and VIEW are the id
 * names of R.id (menu:add, type:name=Shop, click:addSave); TAG is site or notification.
 * A finger on the screen: touch:VIEW or touch:X,Y (a tap), hold:VIEW (pressed for a second),
 * doubletap:X,Y; X and Y are pixels of the window. The video a screen shows is saved after each
 * step as target/video-N.png, and the sound the app plays is counted.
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
			host.tapRow(arg);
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
		showMedia();
	}

	private int shown;
	private final ByteArrayOutputStream sound = new ByteArrayOutputStream();

	/** Saves what a SurfaceView on screen (the video) shows, and tells how much sound was played. */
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
			Bitmap picture = view instanceof SurfaceView ? ((ShadowSurfaceViews) Shadow.extract(view)).picture() : null;
			if (picture != null) {
				File file = new File("target", "video-" + shown + ".png");
				try (FileOutputStream out = new FileOutputStream(file)) {
					picture.compress(Bitmap.CompressFormat.PNG, 100, out);
					System.out.println("  [video] " + picture.getWidth() + "x" + picture.getHeight() + " in " + file);
				} catch (IOException e) {
					System.out.println("  [video] not saved: " + e);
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
