/*
 * Runs the site store through one site's whole life on Robolectric's application: add it, read it
 * back, change it and delete it, checking the site count after each step. Each test opens the
 * shared singleton store itself and closes it afterwards.
 */
package kr.bratato.iMon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteDBManagerTest {

	private final SiteDBManager db = SiteDBManager.getInstance();

	@Before
	public void open() {
		// The store is a singleton kept across tests, so it is closed before init, and each test
		// starts from its own open.
		db.close();
		db.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Reads the id from column 0 of the last row of getAllSites, so it needs at least one site in
	 * the store.
	 */
	private long lastId() {
		Cursor c = db.getAllSites();
		c.moveToLast();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void addGetUpdateDeleteSite() {
		assertEquals(0, db.getSiteCount());
		assertTrue(db.addSite("Shop", "127.0.0.1", 10101, true, "admin", "s3cret", false));
		assertEquals(1, db.getSiteCount());
		long id = lastId();

		Site site = db.getSite(id);
		assertEquals("Shop", site.name);
		assertEquals(10101, site.port);
		assertTrue(site.autoLogin);
		assertEquals("s3cret", site.password);
		// The plain password comes back from getSite, and the test expects getSiteEncoded to hold
		// its Base64 form.
		assertEquals("s3cret", new String(java.util.Base64.getDecoder().decode(db.getSiteEncoded(id).password)));

		site.name = "Office";
		site.password = "";
		site.pushnotification = true;
		assertTrue(db.updateSite(id, site));
		Site updated = db.getSite(id);
		assertEquals("Office", updated.name);
		assertEquals("", updated.password);
		assertTrue(updated.pushnotification);
		assertEquals(1, db.getSiteCount());

		db.deleteSite(id);
		assertNull(db.getSite(id));
		assertEquals(0, db.getSiteCount());
	}
}
