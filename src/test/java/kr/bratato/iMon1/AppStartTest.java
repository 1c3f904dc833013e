/*
 * Starts the app through Host under Robolectric and checks the first screen: the Sites tab with an
 * empty list and its hint. A second test checks that the Notifications tab opens its own activity
 * with a list.
 */
package kr.bratato.iMon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private final Host host = new Host();

	/**
	 * Host.stop destroys the activities and services that start built, so each test begins without
	 * them.
	 */
	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void startsOnSiteListWithAddSitesHint() {
		Activity sites = host.start();
		assertTrue(sites instanceof SiteListActivity);
		assertTrue(((IMonApplication) sites.getApplication()).isInitialized());
		assertEquals(View.VISIBLE, sites.findViewById(R.id.messageAddSites).getVisibility());
		assertEquals(0, ((ListView) sites.findViewById(R.id.listSites)).getCount());
		assertTrue(Host.screenTexts(sites).contains(sites.getString(R.string.message_addSites)));
	}

	@Test
	public void notificationsTabOpens() {
		host.start();
		Activity notifications = host.showTab(host.app.getString(R.string.tag_notification));
		assertTrue(notifications instanceof NotificationActivity);
		// The label is compared with literal English text, not with a string resource.
		assertEquals("Notifications", host.tabLabel(host.app.getString(R.string.tag_notification)));
		assertTrue(notifications.findViewById(R.id.notificationlist) instanceof ListView);
	}
}
