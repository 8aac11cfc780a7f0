/*
 * Exercises the asset business objects end to end against the server and an in-memory H2 database
 * running in Oracle mode. Each test gets an ASSET set through the server, adds or fetches records,
 * calls one asset operation and saves, then reads the tables back over plain JDBC. start seeds one
 * organization, one site and two operating locations, and its site and org fields are used by
 * every helper and by other test classes that call start. sql and query borrow a connection from
 * the server's DBManager and always free it in finally. start must run before any helper, since
 * newAsset and every query filter by site.
 */
package psdi.app.asset;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;

/**
 * The asset jobs, each through the server on the shipped script: get the set, add or fetch, run
 * the job, save, read the database back.
 */
public class AssetJobsTest {

	public static String site;	// a site of its own for this class, so the shared database may hold others
	/**
	 * Organization the seeded site belongs to; start sets it together with site, so both are null
	 * or both are set.
	 */
	public static String org;

	/**
	 * start is public and other classes call it from their own setup, so it must tolerate being
	 * called more than once.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// A second call returns at once; without this guard, each caller would insert another
		// organization, site and pair of locations.
		if (site != null)
			return;
		// An mxe.db.url given on the command line is kept; otherwise the shared in-memory H2
		// database is used, and DB_CLOSE_DELAY=-1 keeps it open between connections so every test
		// class sees the same data.
		if (System.getProperty("mxe.db.url") == null)
			System.setProperty("mxe.db.url", "jdbc:h2:mem:psditest;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
		// The suffix is the last five decimal digits of nanoTime: for example, 1234567890123 gives
		// 90123, so the site is S90123 and the org is O90123; a small remainder such as 42 is not
		// padded and gives S42.
		String n = Long.toString(System.nanoTime() % 100000);
		site = "S" + n;
		org = "O" + n;
		// Rows go in parent first: the organization, then the site that names it, then the
		// locations that name both.
		sql("insert into organization (orgid, itemsetid) values (?, ?)", org, "SET1");
		sql("insert into site (siteid, orgid) values (?, ?)", site, org);
		// L1 and L2 are OPERATING locations keyed from the locations sequence; createWithDefaults
		// uses L1, and the occupancy test uses L2.
		sql("insert into locations (location, siteid, orgid, type, status, locationsid) values (?, ?, ?, 'OPERATING', 'OPERATING', locationsseq.nextval)", "L1", site, org);
		sql("insert into locations (location, siteid, orgid, type, status, locationsid) values (?, ?, ?, 'OPERATING', 'OPERATING', locationsseq.nextval)", "L2", site, org);
	}

	/**
	 * Runs one parameterized update and commits it. Every parameter is bound as a string in order,
	 * so numbers are either inlined in the SQL or passed as text. When the statement throws, the
	 * commit is skipped, but the connection is still freed under the same key.
	 */
	public static void sql(String sql, String... params) throws Exception {
		DBManager dbm = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
			con.commit();
		} finally {
			dbm.freeConnection(key);
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when no row matches. Tests
	 * use null to assert that a row is gone, and they read counts as text such as "1". Nothing is
	 * committed, since it only reads.
	 */
	public static String query(String sql, String... params) throws Exception {
		DBManager dbm = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			dbm.freeConnection(key);
		}
	}

	/**
	 * Gets the ASSET set under the system user; tests call it again whenever they need a set apart
	 * from one they have already saved or failed to save.
	 */
	public static MboSetRemote assets() throws Exception {
		MXServer s = MXServer.getMXServer();
		return s.getMboSet("ASSET", s.getSystemUserInfo());
	}

	/**
	 * Adds a record to the given set and fills its keys without saving, so the caller decides when
	 * the set is written. The site is set with flag 2L, and the org and location with 11L, passed
	 * straight to setValue. A null location leaves the field unset, which gives an asset with no
	 * location.
	 */
	public static Asset newAsset(MboSetRemote set, String assetnum, String location) throws Exception {
		Asset a = (Asset) set.add();
		a.setValue("assetnum", assetnum);
		a.setValue("siteid", site, 2L);
		a.setValue("orgid", org, 11L);
		if (location != null)
			a.setValue("location", location, 11L);
		return a;
	}

	/**
	 * Before any save, a new asset already has status NOT READY and a total cost of zero. The save
	 * then writes the asset row, one CREATED row in assettrans and exactly one assetstatus row.
	 */
	@Test
	public void createWithDefaults() throws Exception {
		MboSetRemote set = assets();
		Asset a = newAsset(set, "A100", "L1");
		assertEquals("NOT READY", a.getString("status"));
		assertEquals(0.0, a.getDouble("totalcost"), 0);
		set.save();
		assertEquals("NOT READY", query("select status from asset where assetnum = 'A100' and siteid = ?", site));
		assertEquals("CREATED", query("select transtype from assettrans where assetnum = 'A100' and siteid = ?", site));
		assertEquals("1", query("select count(*) from assetstatus where assetnum = 'A100' and siteid = ?", site));
	}

	/**
	 * Reloads a saved asset by number within this class's site through a new set, so the result
	 * reflects the database rather than the record held by the set that created it; getMbo(0) is
	 * the first match.
	 */
	public static Asset fetch(String assetnum) throws Exception {
		MboSetRemote set = assets();
		set.setWhere("assetnum = '" + assetnum + "' and siteid = '" + site + "'");
		return (Asset) set.getMbo(0);
	}

	/**
	 * Once loaded from the database, status, location and startmeasure are read-only, and
	 * replaceassetsite holds the asset's own site even though newAsset never sets it.
	 */
	@Test
	public void fieldRulesOnLoad() throws Exception {
		MboSetRemote set = assets();
		newAsset(set, "A110", null);
		set.save();
		Asset a = fetch("A110");
		assertTrue(a.getMboValue("status").isReadOnly());
		assertTrue(a.getMboValue("location").isReadOnly());
		assertTrue(a.getMboValue("startmeasure").isReadOnly());
		assertEquals(site, a.getString("replaceassetsite"));
	}

	/**
	 * Once A120 holds L2, saving A121 into L2 fails with locisoccupied, and no A121 row reaches
	 * the table. An unknown location is rejected by setValue itself with notvalid, before any
	 * save.
	 */
	@Test
	public void saveRefusesAnOccupiedLocation() throws Exception {
		MboSetRemote set = assets();
		newAsset(set, "A120", "L2");
		set.save();
		set = assets();
		newAsset(set, "A121", "L2");
		try {
			set.save();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("locisoccupied", e.getErrorKey());
		}
		assertNull(query("select assetnum from asset where assetnum = 'A121'"));
		try {
			newAsset(set, "A122", null).setValue("location", "NOWHERE");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("notvalid", e.getErrorKey());
		}
	}

	/**
	 * A130 is saved alone; then A131 is added through its ASSETCHILDREN set, which gives the child
	 * its parent link even though no site or parent is set on it. Deleting the parent is refused
	 * with subrelation while it has a child, whereas deleting the child removes both its row and
	 * its assettrans rows.
	 */
	@Test
	public void deleteRefusedForAParentAndCascadesForAChild() throws Exception {
		MboSetRemote set = assets();
		newAsset(set, "A130", null);
		set.save();
		Asset parent = fetch("A130");
		Asset child = (Asset) parent.getMboSet("ASSETCHILDREN").add();
		child.setValue("assetnum", "A131");
		child.setValue("orgid", org, 11L);
		// Saving the parent's own set also writes the child that was added through the relation.
		parent.getThisMboSet().save();
		assertEquals("A130", query("select parent from asset where assetnum = 'A131' and siteid = ?", site));
		assertEquals("1", query("select children from asset where assetnum = 'A130' and siteid = ?", site));
		try {
			fetch("A130").delete();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("subrelation", e.getErrorKey());
		}
		Asset c = fetch("A131");
		c.delete();
		c.getThisMboSet().save();
		assertNull(query("select assetnum from asset where assetnum = 'A131' and siteid = ?", site));
		assertEquals("0", query("select count(*) from assettrans where assetnum = 'A131' and siteid = ?", site));
	}

	/**
	 * Parent and child are created in one save. The call that passes a table rolls OPERATING down
	 * to the child, sets the child's active PM to INACTIVE and records the PM's former status
	 * ACTIVE under its number. The next call rolls DECOMMISSIONED down, after which any change
	 * back to OPERATING fails with isdecommissioned.
	 */
	@Test
	public void statusChangeRollsToChildren() throws Exception {
		MboSetRemote set = assets();
		Asset parent = newAsset(set, "A140", null);
		Asset child = (Asset) parent.getMboSet("ASSETCHILDREN").add();
		child.setValue("assetnum", "A141");
		child.setValue("orgid", org, 11L);
		set.save();
		// The PM is inserted by SQL after the save, so that the status change finds it attached to
		// the child.
		sql("insert into pm (pmnum, siteid, orgid, assetnum, status, pmid) values ('PM141', ?, ?, 'A141', 'ACTIVE', pmseq.nextval)", site, org);
		Asset p = fetch("A140");
		java.util.Hashtable changed = new java.util.Hashtable();
		p.changeStatus("OPERATING", true, false, false, true, changed);
		p.getThisMboSet().save();
		assertEquals("OPERATING", query("select status from asset where assetnum = 'A141' and siteid = ?", site));
		assertEquals("INACTIVE", query("select status from pm where pmnum = 'PM141' and siteid = ?", site));
		assertEquals("ACTIVE", changed.get("PM141"));
		p = fetch("A140");
		p.changeStatus("DECOMMISSIONED", true, false, false, false);
		p.getThisMboSet().save();
		assertEquals("DECOMMISSIONED", query("select status from asset where assetnum = 'A141' and siteid = ?", site));
		try {
			fetch("A140").changeStatus("OPERATING", false, false, false, false);
			fail();
		} catch (MXApplicationException e) {
			assertEquals("isdecommissioned", e.getErrorKey());
		}
	}

	/**
	 * A reportDowntime over a three-hour window with 2.5 hours reported adds 2.5 to totdowntime
	 * and leaves three assetstatus rows, counting the one written at creation. calculateDownTime
	 * gives the window's length in hours: 3 * 3600000 ms is 3.0.
	 */
	@Test
	public void downtimeIsRecorded() throws Exception {
		MboSetRemote set = assets();
		newAsset(set, "A150", null);
		set.save();
		Asset a = fetch("A150");
		java.util.Date end = MXServer.getMXServer().getDate();
		a.reportDowntime(a, new java.util.Date(end.getTime() - 3 * 3600000L), end, 2.5, "BRK", false);
		a.getThisMboSet().save();
		assertEquals(2.5, Double.parseDouble(query("select totdowntime from asset where assetnum = 'A150' and siteid = ?", site)), 1e-9);
		assertEquals("3", query("select count(*) from assetstatus where assetnum = 'A150' and siteid = ?", site));
		assertEquals(3.0, a.calculateDownTime(new java.util.Date(end.getTime() - 3 * 3600000L), end), 1e-9);
	}

	/**
	 * L3 and L4 are added here, not in start, so A160 begins alone in L4. Moving it to L3 updates
	 * location and writes a MOVED transaction whose fromloc is L4, and the moved flag stays 0,
	 * unlike the move to another site below. An unknown target fails with movelocationnotfound.
	 */
	@Test
	public void moveBetweenLocationsWritesHistory() throws Exception {
		sql("insert into locations (location, siteid, orgid, type, status, locationsid) values ('L3', ?, ?, 'OPERATING', 'OPERATING', locationsseq.nextval)", site, org);
		sql("insert into locations (location, siteid, orgid, type, status, locationsid) values ('L4', ?, ?, 'OPERATING', 'OPERATING', locationsseq.nextval)", site, org);
		MboSetRemote set = assets();
		newAsset(set, "A160", "L4");
		set.save();
		Asset a = fetch("A160");
		a.moveAssetWithinNonInventory("L3", "moved", MXServer.getMXServer().getDate(), "MAXADMIN", null, null, false, true, false);
		a.getThisMboSet().save();
		assertEquals("L3", query("select location from asset where assetnum = 'A160' and siteid = ?", site));
		assertEquals("L4", query("select fromloc from assettrans where assetnum = 'A160' and transtype = 'MOVED' and siteid = ?", site));
		assertEquals("0", query("select moved from asset where assetnum = 'A160' and siteid = ?", site));
		a = fetch("A160");
		try {
			a.moveAssetWithinNonInventory("NOWHERE", null, MXServer.getMXServer().getDate(), "MAXADMIN", null, null, false, true, false);
			fail();
		} catch (MXApplicationException e) {
			assertEquals("movelocationnotfound", e.getErrorKey());
		}
	}

	/**
	 * duplicate carries the description over, but gives the copy a non-null number other than A170
	 * and resets its status to NOT READY; the copy is never saved.
	 */
	@Test
	public void duplicateCopiesWithoutKeyAndStatus() throws Exception {
		MboSetRemote set = assets();
		Asset a = newAsset(set, "A170", null);
		a.setValue("description", "Pump");
		set.save();
		a = fetch("A170");
		MboRemote copy = a.duplicate();
		assertEquals("Pump", copy.getString("description"));
		assertFalse(copy.isNull("assetnum"));
		assertFalse("A170".equals(copy.getString("assetnum")));
		assertEquals("NOT READY", copy.getString("status"));
	}

	/**
	 * With A181 added under A180: the child is not top, it has parents, its root parent is A180,
	 * and the parent's getChildren set holds A181 as its first record.
	 */
	@Test
	public void hierarchy() throws Exception {
		MboSetRemote set = assets();
		Asset top = newAsset(set, "A180", null);
		Asset mid = (Asset) top.getMboSet("ASSETCHILDREN").add();
		mid.setValue("assetnum", "A181");
		mid.setValue("orgid", org, 11L);
		set.save();
		Asset m = fetch("A181");
		assertFalse(m.isTop());
		assertTrue(m.hasParents());
		assertEquals("A180", m.getRootParent().getString("assetnum"));
		assertEquals("A181", fetch("A180").getChildren().getMbo(0).getString("assetnum"));
	}

	/**
	 * A linear asset with an LRM and start and end measures cannot have the flag toggled
	 * (islinear_measures). A linear asset without an LRM cannot be saved at all
	 * (islinear_needsLRM).
	 */
	@Test
	public void linearFlagCannotBeClearedWithMeasures() throws Exception {
		MboSetRemote set = assets();
		Asset a = newAsset(set, "A190", null);
		a.setValue("islinear", true, 11L);
		a.setValue("lrm", "KM", 11L);
		a.setValue("startmeasure", 0.0, 11L);
		a.setValue("endmeasure", 10.0, 11L);
		set.save();
		try {
			fetch("A190").canToggleIsLinear();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("islinear_measures", e.getErrorKey());
		}
		set = assets();
		a = newAsset(set, "A191", null);
		a.setValue("islinear", true, 11L);
		try {
			set.save();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("islinear_needsLRM", e.getErrorKey());
		}
	}

	/**
	 * createWorkorder and createServiceRequest each write their record without a further save,
	 * carrying the asset number. The work order is found by wonum and site, the ticket by ticketid
	 * alone.
	 */
	@Test
	public void createsARelatedWorkOrderAndServiceRequest() throws Exception {
		MboSetRemote set = assets();
		newAsset(set, "A220", null);
		set.save();
		MboRemote wo = fetch("A220").createWorkorder(null);
		assertEquals("A220", query("select assetnum from workorder where wonum = ? and siteid = ?", wo.getString("wonum"), site));
		MboRemote sr = fetch("A220").createServiceRequest(null);
		assertEquals("A220", query("select assetnum from ticket where ticketid = ?", sr.getString("ticketid")));
	}

	/**
	 * Change and release come back as work orders of their own woclass, problem and incident as
	 * tickets of their own class; each is looked up by its key and class and must carry A221.
	 */
	@Test
	public void createsARelatedChangeReleaseProblemAndIncident() throws Exception {
		MboSetRemote set = assets();
		newAsset(set, "A221", null);
		set.save();
		for (MboRemote wo : new MboRemote[] { fetch("A221").createChange(null), fetch("A221").createRelease(null) })
			assertEquals("A221", query("select assetnum from workorder where wonum = ? and siteid = ? and woclass = ?", wo.getString("wonum"), site, wo.getString("woclass")));
		for (MboRemote tk : new MboRemote[] { fetch("A221").createProblem(null), fetch("A221").createIncident(null) })
			assertEquals("A221", query("select assetnum from ticket where ticketid = ? and class = ?", tk.getString("ticketid"), tk.getString("class")));
	}

	/**
	 * assetid is read as a formatted string, so grouping commas such as in 1,234 are stripped
	 * before it is bound into the contract tables. One approved warranty covering the asset gives
	 * one warranty for today. A lease running from yesterday to tomorrow comes back as the lease
	 * contract, and no purchase contract is found. The W and L prefixes on the site keep each
	 * run's contracts apart.
	 */
	@Test
	public void warrantyAndLeaseContracts() throws Exception {
		MboSetRemote set = assets();
		newAsset(set, "A230", null);
		set.save();
		Asset a = fetch("A230");
		String id = a.getString("assetid").replace(",", "");
		sql("insert into contract (contractnum, revisionnum, orgid, contracttype, status) values (?, 0, ?, 'WARRANTY', 'APPR')", "W" + site, org);
		sql("insert into contlineasset (contractnum, revisionnum, orgid, assetid, coverschildren) values (?, 0, ?, ?, 1)", "W" + site, org, id);
		sql("insert into contract (contractnum, revisionnum, orgid, contracttype, status) values (?, 0, ?, 'LEASE', 'APPR')", "L" + site, org);
		sql("insert into contractasset (contractnum, revisionnum, orgid, assetid, startdate, enddate) values (?, 0, ?, ?, "
				+ "dateadd('DAY', -1, current_timestamp), dateadd('DAY', 1, current_timestamp))", "L" + site, org, id);
		java.util.List warranties = a.getWarrantyInfo(MXServer.getMXServer().getDate(), false);
		assertEquals(1, warranties.size());
		assertEquals("L" + site, a.getLeaseContractForAsset().getMbo(0).getString("contractnum"));
		assertTrue(a.getPurchaseContractForAsset().isEmpty());
	}

	/**
	 * Meter group G plus the site holds RUNHOURS, and setting groupname copies that meter onto the
	 * asset at save. With the reading at 150 and a PM meter of frequency 100 last generated at 0,
	 * 150 - 0 reaches the interval of 100. So autoWogen creates a work order for PM240 on A240 and
	 * moves lastpmwogenread up to 150.
	 */
	@Test
	public void metersFromTheGroupAndWorkFromTheirReadings() throws Exception {
		sql("insert into meteringroup (groupname, metername, sequence, meteringroupid) values (?, 'RUNHOURS', 1, meteringroupseq.nextval)", "G" + site);
		MboSetRemote set = assets();
		Asset a = newAsset(set, "A240", null);
		a.setValue("groupname", "G" + site, 11L);
		a.setValue("autowogen", true, 11L);
		set.save();
		assertEquals("RUNHOURS", query("select metername from assetmeter where assetnum = 'A240' and siteid = ?", site));
		sql("update assetmeter set lastreading = 150 where assetnum = 'A240' and siteid = ?", site);
		sql("insert into pm (pmnum, siteid, orgid, assetnum, status, description, pmid) values ('PM240', ?, ?, 'A240', 'ACTIVE', 'Service', pmseq.nextval)", site, org);
		sql("insert into pmmeter (pmnum, siteid, metername, frequency, lastpmwogenread, pmmeterid) values ('PM240', ?, 'RUNHOURS', 100, 0, pmmeterseq.nextval)", site);
		a = fetch("A240");
		a.autoWogen();
		a.getThisMboSet().save();
		assertEquals("A240", query("select assetnum from workorder where pmnum = 'PM240' and siteid = ?", site));
		assertEquals("150", query("select cast(lastpmwogenread as integer) from pmmeter where pmnum = 'PM240' and siteid = ?", site));
	}

	/**
	 * The target site is the shared site plus M, in the same organization. With newsite,
	 * newassetnum and newstatus set, setAssetLocationNull returns the copy already in the new
	 * site. One save then writes the copy with its description, decommissions the original and
	 * sets the original's moved flag to 1.
	 */
	@Test
	public void moveToAnotherSiteCopiesTheAssetAndDecommissionsTheOld() throws Exception {
		sql("insert into site (siteid, orgid) values (?, ?)", site + "M", org);
		MboSetRemote set = assets();
		newAsset(set, "A250", null).setValue("description", "Compressor");
		set.save();
		Asset a = fetch("A250");
		a.setValue("newsite", site + "M", 11L);
		a.setValue("newassetnum", "A250", 11L);
		a.setValue("newstatus", a.getString("status"), 11L);
		Asset moved = a.setAssetLocationNull(site);
		assertEquals(site + "M", moved.getString("siteid"));
		a.getThisMboSet().save();
		assertEquals("Compressor", query("select description from asset where assetnum = 'A250' and siteid = ?", site + "M"));
		assertEquals("DECOMMISSIONED", query("select status from asset where assetnum = 'A250' and siteid = ?", site));
		assertEquals("1", query("select moved from asset where assetnum = 'A250' and siteid = ?", site));
	}

	/**
	 * A260 already exists in the target site, so checkForNewAssetSite raises a yes/no/cancel
	 * question with AssetSiteInteractionId. After answer 2 is stored for that id, the second call
	 * passes and the asset moves under the new number A261. The copy starts NOT READY, the
	 * original is decommissioned, and the A260 already in the target site stays OPERATING.
	 */
	@Test
	public void swapAsksForAnotherNumberWhenTheNewSiteHasTheAsset() throws Exception {
		String to = site + "R";
		sql("insert into site (siteid, orgid) values (?, ?)", to, org);
		sql("insert into asset (assetnum, siteid, orgid, status, assetid) values ('A260', ?, ?, 'OPERATING', assetseq.nextval)", to, org);
		MboSetRemote set = assets();
		newAsset(set, "A260", null);
		set.save();
		Asset a = fetch("A260");
		a.setValue("newsite", to, 11L);
		a.setValue("newassetnum", "A260", 11L);
		a.setValue("newstatus", a.getString("status"), 11L);
		try {
			a.checkForNewAssetSite(true);
			fail();
		} catch (MXApplicationYesNoCancelException e) {
			assertEquals("AssetSiteInteractionId", e.getInteractionId());
		}
		MXApplicationYesNoCancelException.setUserInput("AssetSiteInteractionId", a.getUserInfo(), 2);
		a.checkForNewAssetSite(true);
		a.setValue("newassetnum", "A261");
		a.setAssetLocationNull(site);
		a.getThisMboSet().save();
		assertEquals("NOT READY", query("select status from asset where assetnum = 'A261' and siteid = ?", to));
		assertEquals("DECOMMISSIONED", query("select status from asset where assetnum = 'A260' and siteid = ?", site));
		assertEquals("OPERATING", query("select status from asset where assetnum = 'A260' and siteid = ?", to));
	}
}
