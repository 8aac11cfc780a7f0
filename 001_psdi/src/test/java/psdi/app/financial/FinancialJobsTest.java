/*
 * Exercises GL components and the FINANCIAL service against the in-memory H2 database. start seeds
 * organization FN9O, only when it is absent, with a two-segment account layout, two accounts
 * sharing the segment 6100, an open period FN01, an earlier closed period FN00 and a VAT rate.
 * exec and query are local helpers on the server's DBManager that free the connection in finally.
 * The tests call the service, switch components on and off with and without an interactive user,
 * and run the update of old default accounts.
 */
package psdi.app.financial;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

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
 * GL components and the financial service through MXServer on the shipped script, in an
 * organization FN9O whose accounts have two segments of four characters (6100-0200).
 */
public class FinancialJobsTest {

	/**
	 * Server taken once in start and used by exec, component and the tests.
	 */
	static MXServer s;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("mxe.db.url", "jdbc:h2:mem:psditest;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
		s = MXServer.getMXServer();
		// The guard lets start run again in the same JVM without inserting FN9O and its fixed-key
		// rows a second time.
		if (query("select count(*) from organization where orgid = ?", "FN9O").equals("0")) {
			exec("insert into organization (orgid, itemsetid) values ('FN9O', 'FN9SET')");
			// glorder 0 and 1 give two segments of length 4, with '-' after the first, so a full
			// account reads 6100-0200.
			exec("insert into glconfigure (orgid, glorder, glcomplength, delimiter) values ('FN9O', 0, 4, '-'), ('FN9O', 1, 4, null)");
			exec("insert into maxvars (varname, varvalue, orgid) values ('DISABLEGLSWITCH', '0', 'FN9O'), ('GLCHECKCOA', '0', 'FN9O'), ('GLVALIDATEFP', '1', 'FN9O')");
			exec("insert into glcomponents (glorder, compvalue, orgid, active, glcomponentsid) values (0, '6100', 'FN9O', 1, 9001), (1, '0200', 'FN9O', 1, 9002), (1, '0300', 'FN9O', 1, 9003)");
			exec("insert into chartofaccounts (glaccount, orgid, active, glcomp01, glcomp02, chartofaccountsid) values "
					+ "('6100-0200', 'FN9O', 1, '6100', '0200', 9001), ('6100-0300', 'FN9O', 1, '6100', '0300', 9002)");
			exec("insert into financialperiods (financialperiod, orgid, periodstart, periodend, financialperiodsid) values "
					+ "('FN01', 'FN9O', TIMESTAMP '2020-01-01 00:00:00', TIMESTAMP '2020-02-01 00:00:00', 9001)");
			// Only FN00 has a close date, which makes it the closed period that
			// getActiveFinancialPeriod asks about.
			exec("insert into financialperiods (financialperiod, orgid, periodstart, periodend, periodclosedate, financialperiodsid) values "
					+ "('FN00', 'FN9O', TIMESTAMP '2019-12-01 00:00:00', TIMESTAMP '2020-01-01 00:00:00', TIMESTAMP '2020-01-05 00:00:00', 9002)");
			exec("insert into tax (typecode, taxcode, orgid, effective, taxrate, taxid) values ('1', 'VAT', 'FN9O', TIMESTAMP '2000-01-01 00:00:00', 7.5, 9001)");
		}
	}

	/**
	 * Runs literal SQL with no parameters and commits it; it is only used with constant
	 * statements.
	 */
	static void exec(String sql) throws Exception {
		DBManager dbm = s.getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			con.createStatement().executeUpdate(sql);
			con.commit();
		} finally {
			dbm.freeConnection(key);
		}
	}

	/**
	 * Binds exactly one string parameter, so every statement passed must have exactly one
	 * placeholder. It returns the first column of the first row, or null.
	 */
	static String query(String sql, String param) throws Exception {
		DBManager dbm = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			dbm.freeConnection(key);
		}
	}

	/**
	 * 6100-0200 is in the chart and 6100-0400 is not. Question marks leave a segment open: valid
	 * as a partial account but not fully specified. A date inside FN01 resolves to FN01. A date in
	 * closed FN00 puts closedfinperioduseopen to an interactive user, and once answer 2 is stored
	 * the open FN01 comes back. The epoch lies in no period, giving invalidfinperiod. VAT type 1
	 * is valid at rate 7.5.
	 */
	@Test
	public void theServiceChecksAccountsPeriodsAndTaxes() throws Exception {
		FinancialServiceRemote fs = (FinancialServiceRemote) s.lookup("FINANCIAL");
		UserInfo ui = s.getSystemUserInfo();
		assertTrue(fs.validateFullGLAccount(ui, "6100-0200", "FN9O"));
		assertFalse(fs.validateFullGLAccount(ui, "6100-0400", "FN9O"));
		assertTrue(fs.validatePartialGLAccount(ui, "6100-????", "FN9O"));
		assertFalse(fs.isFullySpecified(ui, "6100-????", "FN9O"));
		Date inPeriod = new Date(java.sql.Timestamp.valueOf("2020-01-15 00:00:00").getTime());
		assertEquals("FN01", fs.getSpecificFinancialPeriod(ui, inPeriod, "FN9O"));
		// Only this interactive user meets the question; ui, the system user, is not marked
		// interactive here.
		UserInfo asking = new UserInfo("FN9U");
		asking.setInteractive(true);
		Date inClosed = new Date(java.sql.Timestamp.valueOf("2019-12-15 00:00:00").getTime());
		try {
			fs.getActiveFinancialPeriod(asking, inClosed, "FN9O");
			fail();
		} catch (MXApplicationYesNoCancelException e) {
			assertEquals("closedfinperioduseopen", e.getInteractionId());
		}
		MXApplicationYesNoCancelException.setUserInput("closedfinperioduseopen", asking, 2);
		assertEquals("FN01", fs.getActiveFinancialPeriod(asking, inClosed, "FN9O"));
		try {
			fs.getSpecificFinancialPeriod(ui, new Date(0), "FN9O");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("invalidfinperiod", e.getErrorKey());
		}
		assertTrue(fs.validateTax(ui, "1", "VAT", "FN9O"));
		assertEquals(7.5, fs.getTaxRate(ui, "1", "VAT", "FN9O"), 0.0001);
	}

	/**
	 * Loads the FN9O component with the given value for the given user, whose interactive setting
	 * decides whether its saves can raise questions.
	 */
	static GLComponents component(UserInfo ui, String value) throws Exception {
		MboSetRemote comps = s.getMboSet("GLCOMPONENTS", ui);
		comps.setWhere("orgid = 'FN9O' and compvalue = '" + value + "'");
		return (GLComponents) comps.getMbo(0);
	}

	/**
	 * Deactivating 0300 deactivates 6100-0300 but leaves 6100-0200, whose second segment differs.
	 * Reactivating as an interactive user first raises activaterelatedglaccounts. With answer 8
	 * stored, the retried save activates both the component and 6100-0300.
	 */
	@Test
	public void inactivatingAComponentInactivatesItsAccountsAndActivatingAsksToActivateThem() throws Exception {
		UserInfo ui = new UserInfo("FN9U");
		GLComponents comp = component(ui, "0300");
		comp.setValue("active", false);
		comp.getThisMboSet().save();
		assertEquals("0", query("select active from chartofaccounts where glaccount = ?", "6100-0300"));
		assertEquals("1", query("select active from chartofaccounts where glaccount = ?", "6100-0200"));

		ui.setInteractive(true);
		comp = component(ui, "0300");
		comp.setValue("active", true);
		try {
			comp.getThisMboSet().save();
			fail();
		} catch (MXApplicationYesNoCancelException e) {
			assertEquals("activaterelatedglaccounts", e.getInteractionId());
		}
		MXApplicationYesNoCancelException.setUserInput("activaterelatedglaccounts", ui, 8);
		comp.getThisMboSet().save();
		assertEquals("1", query("select active from glcomponents where compvalue = ? and orgid = 'FN9O'", "0300"));
		assertEquals("1", query("select active from chartofaccounts where glaccount = ?", "6100-0300"));
	}

	/**
	 * The same activation by a user who is not interactive raises no question and activates 0500
	 * together with 6100-0500.
	 */
	@Test
	public void aUserWhoCannotBeAskedActivatesAComponentWithItsAccounts() throws Exception {
		exec("insert into glcomponents (glorder, compvalue, orgid, active, glcomponentsid) values (1, '0500', 'FN9O', 0, 9004)");
		exec("insert into chartofaccounts (glaccount, orgid, active, glcomp01, glcomp02, chartofaccountsid) values ('6100-0500', 'FN9O', 0, '6100', '0500', 9003)");
		GLComponents comp = component(new UserInfo("FN9U"), "0500");
		comp.setValue("active", true);
		comp.getThisMboSet().save();
		assertEquals("1", query("select active from glcomponents where compvalue = ? and orgid = 'FN9O'", "0500"));
		assertEquals("1", query("select active from chartofaccounts where glaccount = ?", "6100-0500"));
	}

	/**
	 * Each default row names 6100-0300 as the current account and 6100-0200 as the old one: the
	 * INVRESCODE default for the item's commodity group, the vendor RBNI default and the storeroom
	 * control account. update OLDDEFACCOUNTS rewrites the inventory, invcost and company rows that
	 * still hold 6100-0200, and sets the default's oldgldefault to the new account.
	 */
	@Test
	public void updatePushesAChangedAccountDefaultIntoTheRowsHoldingTheOldOne() throws Exception {
		exec("insert into item (itemnum, itemsetid, commoditygroup, itemid) values ('FN9I', 'FN9SET', 'FN9CG', 9901)");
		exec("insert into inventory (itemnum, itemsetid, location, siteid, orgid, glaccount, controlacc, inventoryid) values ('FN9I', 'FN9SET', 'FN9ST', 'FN9S', 'FN9O', '6100-0200', '6100-0200', 9901)");
		exec("insert into invcost (itemnum, itemsetid, location, siteid, orgid, glaccount, invcostid) values ('FN9I', 'FN9SET', 'FN9ST', 'FN9S', 'FN9O', '6100-0200', 9901)");
		exec("insert into accountdefaults (dfltgroup, groupvalue, orgid, gldefault, oldgldefault, accountdefaultsid) values ('INVRESCODE', 'FN9CG', 'FN9O', '6100-0300', '6100-0200', 9901)");
		exec("insert into companyaccdef (type, orgid, rbniacc, oldrbniacc, companyaccdefid) values ('V', 'FN9O', '6100-0300', '6100-0200', 9901)");
		exec("insert into companies (company, orgid, type, rbniacc, companiesid) values ('FN9V', 'FN9O', 'V', '6100-0200', 9901)");
		exec("insert into locations (location, siteid, orgid, type, controlacc, oldcontrolacc, locationsid) values ('FN9ST', 'FN9S', 'FN9O', 'STOREROOM', '6100-0300', '6100-0200', 9901)");
		((FinancialServiceRemote) s.lookup("FINANCIAL")).update(s.getSystemUserInfo(), "OLDDEFACCOUNTS", "FN9O");
		assertEquals("6100-0300", query("select glaccount from inventory where itemnum = ?", "FN9I"));
		assertEquals("6100-0300", query("select glaccount from invcost where itemnum = ?", "FN9I"));
		assertEquals("6100-0300", query("select oldgldefault from accountdefaults where groupvalue = ?", "FN9CG"));
		assertEquals("6100-0300", query("select rbniacc from companies where company = ?", "FN9V"));
		assertEquals("6100-0300", query("select controlacc from inventory where itemnum = ?", "FN9I"));
		// invcost is seeded without a control account, and the update leaves it null.
		assertNull(query("select controlacc from invcost where itemnum = ?", "FN9I"));
	}
}
