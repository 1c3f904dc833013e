package kr.bratato.iMon1;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app in Robolectric from its launcher activity and prints
 * what shows on the screen. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		Host host = new Host();
		Activity sites = host.start();
		System.out.println("=== MainActivity, tabs: " + host.tabLabel(sites.getString(R.string.tag_site)) + " | "
				+ host.tabLabel(sites.getString(R.string.tag_notification)));
		System.out.println("=== tab " + sites.getClass().getSimpleName());
		for (String text : Host.screenTexts(sites)) {
			System.out.println("  " + text);
		}
		host.stop();
	}
}
