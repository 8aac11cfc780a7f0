/*
 * Drives work orders through the server's WORKORDER set against the shared in-memory database:
 * asset and location defaults, account merging, task ids and duplicates, owner history,
 * predecessors, and the work view row written on save. Each test seeds its own organisation, site,
 * locations and assets with direct SQL so that tests share no rows. The users are interactive, so
 * the code can raise yes/no/cancel questions; each test stores an answer for an interaction before
 * the field change that raises it. The sql and value helpers are also used by the report and
 * ticket tests.
 */
package psdi.app.workorder;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;

/**
 * The work order jobs through the real start: asset and location fields, tasks, owner history,
 * predecessors and the work view after commit.
 */
public class WorkOrderJobsTest {

	/** The in-memory database that all test classes of the module share. */
	public static final String MEM_URL = "jdbc:h2:mem:psditest;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void inMemory() {
		System.setProperty("mxe.db.url", MEM_URL);
	}

	/** Runs the statement with the parameters on a connection of its own and commits. */
	public static void sql(String sql, Object... params) throws Exception {
		// Each call takes its own connection under a new key and hands it back in finally, so a
		// failed statement leaves no connection checked out; parameters bind in order from index
		// 1.
		DBManager dbm = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.execute();
			// Committed here so the seeded rows are visible to other connections, such as the ones
			// the server's sets read through.
			con.commit();
		} finally {
			dbm.freeConnection(key);
		}
	}

	/**
	 * Returns the first column of the first row as text, or null when the query finds no row; like
	 * sql, it frees its connection in every case. Counts also come back as text, which is why the
	 * tests compare them with strings such as "2".
	 */
	public static String value(String sql, Object... params) throws Exception {
		DBManager dbm = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			dbm.freeConnection(key);
		}
	}

	@Test
	public void assetBringsLocationAndMergedAccountAndTasksGetIds() throws Exception {
		MXServer s = MXServer.getMXServer();
		// Three account segments of 4, 3 and 3 characters joined by '-', the layout that the
		// merged accounts below follow.
		sql("insert into glconfigure (orgid, glorder, glcomplength, delimiter) values ('WOORG', 1, 4, '-'), ('WOORG', 2, 3, '-'), ('WOORG', 3, 3, null)");
		sql("insert into locations (location, siteid, orgid, glaccount, priority, locationsid) values ('WOLOC1', 'WOSITE', 'WOORG', '????-200-350', 3, next value for locationsseq)");
		sql("insert into asset (assetnum, siteid, orgid, location, glaccount, priority, assetid) values ('WOA1', 'WOSITE', 'WOORG', 'WOLOC1', '6000-???-???', 2, next value for assetseq)");
		UserInfo ui = new UserInfo("WOTESTER");
		ui.setInteractive(true);
		MboSetRemote wos = s.getMboSet("WORKORDER", ui);
		WO wo = (WO) wos.add();
		wo.setValue("siteid", "WOSITE");
		wo.setValue("orgid", "WOORG");
		wo.setValue("description", "Pump leaks");
		// Setting the asset brings its location and merges the accounts: the asset's 6000-???-???
		// fills the first segment and the location's ????-200-350 the other two, giving
		// 6000-200-350; the priority is the asset's 2, not the location's 3.
		wo.setValue("assetnum", "WOA1");
		assertEquals("WOLOC1", wo.getString("location"));
		assertEquals("6000-200-350", wo.getString("glaccount"));
		assertEquals(2, wo.getInt("assetlocpriority"));
		// taskid cannot be edited on the parent work order; tasks get their ids as children.
		assertTrue(wo.getMboValue("taskid").isReadOnly());

		MboSetRemote tasks = wo.getMboSet("WOACTIVITY");
		// Task ids step by ten in the order tasks are added, and each task takes the parent's
		// asset.
		MboRemote t1 = tasks.add();
		MboRemote t2 = tasks.add();
		assertEquals(10, t1.getInt("taskid"));
		assertEquals(20, t2.getInt("taskid"));
		assertTrue(t2.getBoolean("istask"));
		assertEquals("WOA1", t2.getString("assetnum"));
		// The owner history row is written with the session's user as ownerchangeby.
		wo.getMboSet("OWNERHISTORY").add();
		wos.save();
		String wonum = wo.getString("wonum");
		assertEquals("WOLOC1", value("select location from workorder where wonum = ? and siteid = 'WOSITE'", wonum));
		assertEquals("2", value("select count(*) from workorder where parent = ? and istask = 1", wonum));
		assertEquals("WOTESTER", value("select ownerchangeby from woownerhistory where wonum = ?", wonum));
		assertEquals("Pump leaks", value("select description from workview where class = 'WORKORDER' and recordkey = ? and ownerid = ?", wonum,
				wo.getLong("workorderid")));
		// The first task gets its own primary row in multiassetlocci, keyed by its wonum.
		assertEquals("1", value("select count(*) from multiassetlocci where recordkey = ? and isprimary = 1", t1.getString("wonum")));

		// a task id used by another task of the work order is refused; predecessors read as a list
		MboRemote t3 = tasks.add();
		// 10 is already t1's id, so t3 is refused and then removed so that it is not saved with
		// the set.
		try {
			t3.setValue("taskid", 10);
			fail();
		} catch (MXApplicationException e) {
			assertEquals("DuplicateTaskID", e.getErrorKey());
		}
		tasks.remove(t3);
		// A predecessor link from t2 to t1 is written directly, and the work order is reloaded so
		// its tasks read the link from the database.
		sql("insert into wotaskrelation (wonum, siteid, predwonum, predrefwonum, predtaskid, wotaskrelationid) values (?, 'WOSITE', ?, ?, 10, next value for wotaskrelationseq)",
				t2.getString("wonum"), t1.getString("wonum"), t1.getString("wonum"));
		wos = s.getMboSet("WORKORDER", ui);
		wos.setWhere("wonum = '" + wonum + "'");
		MboSetRemote saved = wos.getMbo(0).getMboSet("WOACTIVITY");
		// Ordered by task id, index 1 is t2, whose predecessor list shows t1's task id 10 and
		// cannot be edited.
		saved.setOrderBy("taskid");
		assertEquals("10", saved.getMbo(1).getString("predwos"));
		assertTrue(((psdi.mbo.Mbo) saved.getMbo(1)).getMboValue("predwos").isReadOnly());
		// a task added to the children of the work order is kept until the save
		assertEquals(30, wos.getMbo(0).getMboSet("CHILDREN").add().getInt("taskid"));
		// Saving the reloaded set writes the added child, raising the task count from 2 to 3.
		wos.save();
		assertEquals("3", value("select count(*) from workorder where parent = ? and istask = 1", wonum));
	}

	@Test
	public void locationBringsItsAssetAfterTheUserAgrees() throws Exception {
		MXServer s = MXServer.getMXServer();
		sql("insert into locations (location, siteid, orgid, glaccount, locationsid) values ('WOLOC2', 'WOSITE2', 'WOORG2', '7000-100', next value for locationsseq),"
				+ " ('WOLOC3', 'WOSITE2', 'WOORG2', '7000-100', next value for locationsseq)");
		sql("insert into asset (assetnum, siteid, orgid, location, assetid) values ('WOA2', 'WOSITE2', 'WOORG2', 'WOLOC2', next value for assetseq),"
				+ " ('WOA3', 'WOSITE2', 'WOORG2', 'WOLOC3', next value for assetseq)");
		// WOA4 also sits at WOLOC2 but is a child of WOA2 and has its own account, which leads to
		// the account question at the end.
		sql("insert into asset (assetnum, siteid, orgid, location, glaccount, parent, assetid) values ('WOA4', 'WOSITE2', 'WOORG2', 'WOLOC2', "
				+ "'8000-???', 'WOA2', next value for assetseq)");
		sql("insert into glconfigure (orgid, glorder, glcomplength, delimiter) values ('WOORG2', 1, 4, '-'), ('WOORG2', 2, 3, null)");
		UserInfo ui = new UserInfo("WOTESTER2");
		ui.setInteractive(true);
		MboRemote wo = s.getMboSet("WORKORDER", ui).add();
		wo.setValue("siteid", "WOSITE2");
		wo.setValue("orgid", "WOORG2");
		// With no asset yet, choosing WOLOC2 fills in WOA2 without a question and takes the
		// location's account 7000-100.
		wo.setValue("location", "WOLOC2");
		assertEquals("WOA2", wo.getString("assetnum"));
		assertEquals("7000-100", wo.getString("glaccount"));

		// The answer is stored before the change that asks for it; with it in place, picking WOA3
		// moves the location to WOA3's WOLOC3 instead of throwing.
		MXApplicationYesNoCancelException.setUserInput("woassetlocation_change", ui, 8);
		wo.setValue("assetnum", "WOA3");
		assertEquals("WOLOC3", wo.getString("location"));
		// Moving the location away from the asset's own location asks wolocationasset_change; no
		// answer is stored for it yet, so setValue throws with that interaction id.
		try {
			wo.setValue("location", "WOLOC2");
			fail();
		} catch (MXApplicationYesNoCancelException e) {
			assertEquals("wolocationasset_change", e.getInteractionId());
		}
		MXApplicationYesNoCancelException.setUserInput("wolocationasset_change", ui, 8);
		// Repeated with a stored answer, the location takes WOLOC2 and brings its asset WOA2 back.
		wo.setValue("location", "WOLOC2");
		assertEquals("WOA2", wo.getString("assetnum"));

		// an asset whose account differs asks before the account changes
		try {
			// WOA4's account 8000-??? differs from the current 7000-100, so the WOGL question is
			// raised; once it is answered, the merge keeps the second segment and gives 8000-100.
			wo.setValue("assetnum", "WOA4");
			fail();
		} catch (MXApplicationYesNoCancelException e) {
			assertEquals("WOGL", e.getInteractionId());
		}
		MXApplicationYesNoCancelException.setUserInput("WOGL", ui, 8);
		wo.setValue("assetnum", "WOA4");
		assertEquals("8000-100", wo.getString("glaccount"));
	}

	@Test
	public void locationMergesTheAccountOfTheAssetItBrings() throws Exception {
		// Two 4-character segments, so the asset's first segment and the location's second make up
		// one account.
		sql("insert into glconfigure (orgid, glorder, glcomplength, delimiter) values ('VOORG', 1, 4, '-'), ('VOORG', 2, 4, null)");
		sql("insert into locations (location, siteid, orgid, glaccount, locationsid) values ('VOL1', 'VOSITE', 'VOORG', '????-0100', next value for locationsseq),"
				+ " ('VOL2', 'VOSITE', 'VOORG', '????-0200', next value for locationsseq)");
		sql("insert into asset (assetnum, siteid, orgid, location, glaccount, assetid) values ('VOA1', 'VOSITE', 'VOORG', 'VOL1', '7100-????', next value for assetseq),"
				+ " ('VOA2', 'VOSITE', 'VOORG', 'VOL2', '7200-????', next value for assetseq)");
		UserInfo ui = new UserInfo("VOTESTER");
		ui.setInteractive(true);
		MboRemote wo = MXServer.getMXServer().getMboSet("WORKORDER", ui).add();
		wo.setValue("siteid", "VOSITE");
		wo.setValue("orgid", "VOORG");
		// Choosing VOL2 brings VOA2, and the merged account takes 7200 from the asset and 0200
		// from the location.
		wo.setValue("location", "VOL2");
		assertEquals("7200-0200", wo.getString("glaccount"));
		// Both questions are answered up front, so whichever of them the change to VOL1 raises
		// already has its answer.
		MXApplicationYesNoCancelException.setUserInput("wolocationasset_change", ui, 8);
		MXApplicationYesNoCancelException.setUserInput("WOGL", ui, 8);
		wo.setValue("location", "VOL1");
		assertEquals("VOA1", wo.getString("assetnum"));
		assertEquals("7100-0100", wo.getString("glaccount"));
	}

	@Test
	public void cancelOfTheAssetPromptAppliesNothingOfTheNewLocation() throws Exception {
		sql("insert into locations (location, siteid, orgid, priority, locationsid) values ('WOLOC5', 'WOSITE5', 'WOORG5', 1, next value for locationsseq),"
				+ " ('WOLOC6', 'WOSITE5', 'WOORG5', 2, next value for locationsseq)");
		sql("insert into asset (assetnum, siteid, orgid, location, assetid) values ('WOA5', 'WOSITE5', 'WOORG5', 'WOLOC5', next value for assetseq),"
				+ " ('WOA6', 'WOSITE5', 'WOORG5', 'WOLOC6', next value for assetseq)");
		UserInfo ui = new UserInfo("WOTESTER5");
		ui.setInteractive(true);
		MboRemote wo = MXServer.getMXServer().getMboSet("WORKORDER", ui).add();
		wo.setValue("siteid", "WOSITE5");
		wo.setValue("orgid", "WOORG5");
		wo.setValue("location", "WOLOC5");
		// WOA5 has no priority, and the value 1 matches that of WOLOC5.
		assertEquals("1", wo.getString("assetlocpriority"));
		// A different stored answer for the asset question; the asserts show the change to WOLOC6
		// keeps the earlier asset and priority 1 rather than WOLOC6's 2.
		MXApplicationYesNoCancelException.setUserInput("wolocationasset_change", ui, 4);
		wo.setValue("location", "WOLOC6");
		assertEquals("WOA5", wo.getString("assetnum"));
		assertEquals("1", wo.getString("assetlocpriority"));
	}
}
