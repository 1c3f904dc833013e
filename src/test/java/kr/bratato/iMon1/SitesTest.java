/*
 * Drives site management the way a user would, through Host's menu, taps, typing and dialog
 * buttons. After each step it checks which activity is current, what the screen shows and what the
 * singleton site store holds. Sites a test needs beforehand are written straight into the store
 * before the host starts, so the site list reads them on opening. Export and import depend on the
 * external storage state the test sets through Robolectric.
 */
package kr.bratato.iMon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Site management from the Sites tab's menu, through the real activities and the site store. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {

	private final Host host = new Host();
	private final SiteDBManager db = SiteDBManager.getInstance();

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Re-opens the store on the host's application before adding. Three calls in a row leave three
	 * sites, all with auto login off and empty credentials.
	 */
	private void seed(String name, boolean push) {
		db.close();
		db.init(host.app);
		assertTrue(db.addSite(name, "127.0.0.1", 10101, false, "", "", push));
	}

	/**
	 * Counts the entries of the site list, so the current activity must be the one holding
	 * R.id.listSites.
	 */
	private int rows() {
		return ((ListView) host.current().findViewById(R.id.listSites)).getCount();
	}

	private boolean shows(String text) {
		return host.screenTexts().contains(text);
	}

	private void fill(String name, String address, String port) {
		host.type(R.id.name, name);
		host.type(R.id.address, address);
		host.type(R.id.port, port);
	}

	@Test
	public void addSite() {
		host.start();
		assertTrue(host.menu(R.id.add));
		assertTrue(host.current() instanceof AddEditSiteActivity);
		assertEquals("10101", ((TextView) host.view(R.id.port)).getText().toString());
		assertFalse(((CheckBox) host.view(R.id.autoLogin)).isChecked());
		fill("Shop", "127.0.0.1", "10101");
		// Ticking auto login is why a username and password are typed next.
		host.click(R.id.autoLogin);
		host.type(R.id.username, "admin");
		host.type(R.id.password, "1234");
		host.click(R.id.addSave);
		assertTrue(host.current() instanceof SiteListActivity);
		assertTrue(shows("Shop"));
		assertEquals(View.INVISIBLE, host.view(R.id.messageAddSites).getVisibility());
		// No site is seeded in this test, so the one just added is expected to have id 1.
		Site site = db.getSite(1);
		assertTrue(site.autoLogin);
		assertEquals("1234", site.password);
	}

	@Test
	public void addRefusesEmptyAndBadFields() {
		host.start();
		host.menu(R.id.add);
		// An empty name and address, a port that is not a number, and auto login with no username
		// each fail. All four error labels show after one save, not just the first.
		fill("", "", "port");
		host.click(R.id.autoLogin);
		host.click(R.id.addSave);
		assertTrue(host.current() instanceof AddEditSiteActivity);
		for (int label : new int[] { R.id.errorName, R.id.errorAddress, R.id.errorPort, R.id.errorUsername }) {
			assertEquals(View.VISIBLE, host.view(label).getVisibility());
		}
		assertEquals(host.app.getString(R.string.message_faliedToAddEdit), host.toast());
		assertEquals(0, db.getSiteCount());
	}

	@Test
	public void addRefusesDuplicateName() {
		seed("Shop", false);
		host.start();
		host.menu(R.id.add);
		// Only the name repeats, and a different address does not get it accepted.
		fill("Shop", "127.0.0.2", "10101");
		host.click(R.id.addSave);
		assertEquals(host.app.getString(R.string.error_sitename), host.toast());
		assertTrue(host.current() instanceof AddEditSiteActivity);
		assertEquals(1, db.getSiteCount());
	}

	@Test
	public void editSite() {
		seed("Shop", false);
		host.start();
		assertTrue(host.menu(R.id.edit));
		assertTrue(host.current() instanceof SelectSiteToEditActivity);
		// Editing goes through a selection screen, where tapping a row opens the add form with
		// that site's fields filled in.
		host.tapRow("Shop");
		assertTrue(host.current() instanceof AddEditSiteActivity);
		assertEquals("Shop", ((TextView) host.view(R.id.name)).getText().toString());
		host.type(R.id.name, "Office");
		host.click(R.id.addSave);
		assertTrue(host.current() instanceof SiteListActivity);
		assertTrue(shows("Office"));
		// The rename replaces the stored name and adds no second row, so the old name is gone.
		assertFalse(shows("Shop"));
	}

	@Test
	public void deleteTwoOfThree() {
		seed("A", false);
		seed("B", false);
		seed("C", false);
		host.start();
		assertTrue(host.menu(R.id.delete));
		assertTrue(host.current() instanceof DeleteSiteActivity);
		// Tapping rows checks them, and one click on delete removes every checked row and returns
		// to the list.
		host.tapRow("A");
		host.tapRow("C");
		host.click(R.id.delete);
		assertTrue(host.current() instanceof SiteListActivity);
		assertEquals(1, rows());
		assertTrue(shows("B"));
	}

	@Test
	public void deleteRefusesPushEnabledSite() {
		seed("Push", true);
		host.start();
		host.menu(R.id.delete);
		// A site with push notifications on raises a refusal dialog instead of being checked.
		// After OK its row is still unchecked and delete is still disabled.
		host.tapRow("Push");
		assertTrue(host.screenTexts().contains(host.app.getString(R.string.delete_failed_by_push_content)));
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(((ListView) host.view(R.id.listSites)).getCheckedItemPositions().get(0));
		assertFalse(host.view(R.id.delete).isEnabled());
	}

	@Test
	public void exportThenImport() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		seed("Shop", false);
		host.start();
		host.menu(R.id.export);
		assertTrue(shows(host.app.getString(R.string.message_DBExported)));
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Export writes the store to iMon/sites.db under external storage. Import later reads that
		// file back after a confirmation.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "iMon/sites.db").isFile());

		host.menu(R.id.delete);
		host.tapRow("Shop");
		host.click(R.id.delete);
		assertEquals(0, rows());

		host.menu(R.id.Import);
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(host.app.getString(R.string.message_completed), host.toast());
		assertEquals(1, rows());
		assertTrue(shows("Shop"));
	}

	@Test
	public void exportAndImportNeedMountedStorage() {
		// With storage unmounted, export shows its message at once, while import shows its own
		// only after the confirmation.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		host.start();
		host.menu(R.id.export);
		assertTrue(shows(host.app.getString(R.string.message_unmountedOrReadOnly)));
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.menu(R.id.Import);
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shows(host.app.getString(R.string.message_unmounted)));
	}

	@Test
	public void infoShowsVersion() {
		host.start();
		// No dialog is open before the menu, so the text found afterwards comes from the info
		// dialog.
		assertNull(host.dialog());
		host.menu(R.id.info);
		assertTrue(shows(String.format(host.app.getString(R.string.message_info),
				host.app.getString(R.string.version), host.app.getString(R.string.released))));
	}
}
