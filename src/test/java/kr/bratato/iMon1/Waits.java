package kr.bratato.iMon1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import recorder.Recorder;

/**
 * Waiting in the tests: the app's network threads post to the main looper, so a test idles the
 * looper and sleeps a little until what it waits for has happened, or fails after a timeout.
 */
final class Waits {

	static final long TIMEOUT_MS = 5000;

	private Waits() {
	}

	static void until(Host host, String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			host.idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Until the recorder has logged this line. */
	static void logged(Host host, Recorder recorder, String line) {
		until(host, "the recorder's \"" + line + "\" in " + recorder.log(), () -> recorder.log().contains(line));
	}

	/** Until the activity has started another one; returns its intent. */
	static Intent started(Host host, Activity activity) {
		Intent[] intent = new Intent[1];
		until(host, "an activity started by " + activity.getClass().getSimpleName(),
				() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return intent[0];
	}
}
