/*
 * Tests configuration items through the server's CI set. AssetJobsTest.start only ensures the
 * database is seeded, and its query helper is reused. pair creates two items in one save, the
 * first linked to the second through CHILDCI, and returns their generated numbers; fetch reloads
 * one by number. The tests check keys and stamps on create, status changes rolling across the
 * relation, and delete with undelete.
 */
package psdi.app.ci;

import static org.junit.Assert.*;
import static psdi.app.asset.AssetJobsTest.query;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.app.asset.AssetJobsTest;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

/** Configuration items: life cycle, status change rolled to related items, delete and undelete. */
public class CIJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		AssetJobsTest.start();
	}

	static MboSetRemote cis() throws Exception {
		MXServer s = MXServer.getMXServer();
		return s.getMboSet("CI", s.getSystemUserInfo());
	}

	/** Two new items, the first related to the second; returns their numbers. */
	static String[] pair() throws Exception {
		MboSetRemote set = cis();
		MboRemote a = set.add();
		MboRemote b = set.add();
		// The relation is added through the source's CHILDCI set, so only targetci needs setting.
		// b already has a number on add, which is why it can be read before the save.
		MboRemote rel = a.getMboSet("CHILDCI").add();
		rel.setValue("targetci", b.getString("cinum"));
		set.save();
		return new String[] { a.getString("cinum"), b.getString("cinum") };
	}

	static CI fetch(String cinum) throws Exception {
		MboSetRemote set = cis();
		set.setWhere("cinum = '" + cinum + "'");
		return (CI) set.getMbo(0);
	}

	@Test
	public void createKeysAndStampsTheItem() throws Exception {
		String[] n = pair();
		assertFalse(n[0].equals(n[1]));
		assertEquals("NOT READY", query("select status from ci where cinum = ?", n[0]));
		assertEquals("MAXADMIN", query("select changeby from ci where cinum = ?", n[0]));
		assertEquals(n[1], query("select targetci from cirelation where sourceci = ?", n[0]));
	}

	/**
	 * Changing the source to OPERATING also sets the target and writes its cistatus row. After
	 * DECOMMISSIONED, going back fails with StatusChangeFailure.
	 */
	@Test
	public void statusChangeRollsToRelatedItems() throws Exception {
		String[] n = pair();
		CI a = fetch(n[0]);
		a.changeStatus("OPERATING", MXServer.getMXServer().getDate(), "up");
		a.getThisMboSet().save();
		assertEquals("OPERATING", query("select status from ci where cinum = ?", n[1]));
		assertEquals("1", query("select count(*) from cistatus where cinum = ? and status = 'OPERATING'", n[1]));
		a = fetch(n[0]);
		a.changeStatus("DECOMMISSIONED", MXServer.getMXServer().getDate(), null);
		a.getThisMboSet().save();
		try {
			fetch(n[0]).changeStatus("OPERATING", MXServer.getMXServer().getDate(), null);
			fail();
		} catch (MXApplicationException e) {
			assertEquals("StatusChangeFailure", e.getErrorKey());
		}
	}

	/**
	 * delete only marks the item until the save, and undelete clears the mark. After the save, the
	 * source, its related target and the relation row are all gone.
	 */
	@Test
	public void deleteCascadesThroughRelationsAndUndeleteRestores() throws Exception {
		String[] n = pair();
		CI a = fetch(n[0]);
		a.delete();
		assertTrue(a.toBeDeleted());
		a.undelete();
		assertFalse(a.toBeDeleted());
		a.delete();
		a.getThisMboSet().save();
		assertNull(query("select cinum from ci where cinum = ?", n[0]));
		assertNull(query("select cinum from ci where cinum = ?", n[1]));
		assertNull(query("select sourceci from cirelation where sourceci = ?", n[0]));
	}
}
