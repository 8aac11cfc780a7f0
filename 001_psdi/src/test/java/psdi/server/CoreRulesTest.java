/*
 * Checks server-core rules on the in-memory database shared with ServerJobsTest. It covers how
 * SqlFormat binds values and how synonym translation ranks site over organization. It also covers
 * connection sharing per key, refusals of unknown names with reload requests to other servers,
 * event topic dispatch and account layout. The local sql helper runs several statements on one
 * connection and commits, and refusal turns an expected MXException into a string that tests can
 * compare.
 */
package psdi.server;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.GLFormat;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.server.event.EventTopicTree;
import psdi.util.MXException;

/**
 * Rules of the server core that the jobs rest on.
 */
public class CoreRulesTest {

	@BeforeClass
	public static void inMemory() {
		// Same URL as ServerJobsTest, so both classes use one in-memory database in a JVM.
		System.setProperty("mxe.db.url", ServerJobsTest.MEM_URL);
	}

	private static void sql(String... statements) throws Exception {
		DBManager dbm = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			Statement s = con.createStatement();
			for (String sql : statements)
				s.execute(sql);
			// Committed before the free, since an uncommitted change is rolled back when the key
			// is last freed.
			con.commit();
		} finally {
			dbm.freeConnection(key);
		}
	}

	interface Call {
		void run() throws Exception;
	}

	/** The error key and message of the MXException the call throws. */
	private static String refusal(Call c) throws Exception {
		try {
			c.run();
		} catch (MXException e) {
			return e.getErrorKey() + ": " + e.getMessage();
		}
		// Gives null when the call returns normally, so an assertEquals against an expected
		// refusal then fails.
		return null;
	}

	@Test
	public void sqlFormatBindsOnlyOutsideQuotesAndWritesValuesByType() throws Exception {
		MXServer s = MXServer.getMXServer();
		// Placeholders inside quotes stay as text, including :2 after the doubled quote in 'it''s
		// :2', while :yes and :NO become 1 and 0.
		SqlFormat f = new SqlFormat("a = :1 and b = ':1' and c = 'it''s :2' and d = :yes and e = :NO and f = :2");
		// The string value is quoted with its apostrophe doubled, so O'NEIL becomes 'O''NEIL'. The
		// numeric REPORTEDPRIORITY value 3 is written without quotes.
		f.setObject(1, "PERSON", "PERSONID", "O'NEIL");
		f.setObject(2, "SR", "REPORTEDPRIORITY", "3");
		assertEquals("a = 'O''NEIL' and b = ':1' and c = 'it''s :2' and d = 1 and e = 0 and f = 3", f.format());
		// A value that does not fit the field's type is refused at setObject, so it never reaches
		// the SQL text.
		assertEquals("invalidtype: The value 1 or 1=1 does not fit the type of the field.",
				refusal(() -> f.setObject(2, "SR", "REPORTEDPRIORITY", "1 or 1=1")));
		// Formatting with an unbound :3 fails, and only the error key before the first colon is
		// compared.
		assertEquals("sqlformatparam", refusal(() -> new SqlFormat("x = :3").format()).split(":")[0]);
		psdi.mbo.MboRemote sr = s.getMboSet("SR", new UserInfo("T")).add();
		// Bound to a new SR, :reportedby gives null for the empty field, :hasld gives 0 and :user
		// gives the user name T.
		assertEquals("p = null and h = 0 and u = 'T'", new SqlFormat(sr, "p = :reportedby and h = :hasld and u = :user").format());
	}

	@Test
	public void synonymsOfTheSiteComeBeforeThoseOfTheOrganizationAndOfAll() throws Exception {
		MXServer s = MXServer.getMXServer();
		sql("insert into synonymdomain (domainid, maxvalue, value, defaults, orgid) values ('SRSTATUS', 'NEW', 'NEWORG', 1, 'ORG1')",
				"insert into synonymdomain (domainid, maxvalue, value, defaults, orgid, siteid) values ('SRSTATUS', 'NEW', 'NEWSITE', 1, 'ORG1', 'SITE1')",
				"insert into site (siteid, orgid) values ('SITE1', 'ORG1')");
		try {
			// Before the cache reload, the translator still returns the base value, so new synonym
			// rows take effect only after a reload.
			assertEquals("NEW", s.getMaximoDD().getTranslator().toExternalDefaultValue("SRSTATUS", "NEW", "SITE1", "ORG1"));
			s.reloadMaximoCache("MAXIMODD", false);
			Translate t = s.getMaximoDD().getTranslator();
			// SITE1 gets its own default, another site of ORG1 falls back to the organization's
			// default, and no site or organization gives the value for all.
			assertEquals("NEWSITE", t.toExternalDefaultValue("SRSTATUS", "NEW", "SITE1", "ORG1"));
			assertEquals("NEWORG", t.toExternalDefaultValue("SRSTATUS", "NEW", "SITE2", "ORG1"));
			assertEquals("NEW", t.toExternalDefaultValue("SRSTATUS", "NEW", null, null));
			assertNull(t.toInternalString("SRSTATUS", "NEWSITE"));
			assertEquals("'NEW','NEWORG','NEWSITE'", t.toExternalList("SRSTATUS", "NEW"));
			assertEquals("''", t.toExternalList("SRSTATUS", "NOSUCH"));
			// a site set with delayed validation, as integration sets it, still fills the organization
			psdi.mbo.MboRemote sr = s.getMboSet("SR", new UserInfo("T")).add();
			// Even with validation delayed, setting the site fills in its organization.
			sr.setValue("siteid", "SITE1", psdi.mbo.MboConstants.DELAYVALIDATION);
			assertEquals("ORG1", sr.getString("orgid"));
			// the site's own name of a status is a valid status of the record
			((psdi.mbo.StatefulMbo) sr).changeStatus("NEWSITE", new java.util.Date(), null);
			assertEquals("NEWSITE", sr.getString("status"));
		} finally {
			// The rows are removed and the dictionary reloaded, so the extra synonyms do not reach
			// later tests.
			sql("delete from site where siteid = 'SITE1'");
			sql("delete from synonymdomain where orgid = 'ORG1'");
			s.reloadMaximoCache("MAXIMODD", false);
		}
	}

	@Test
	public void aConnectionIsSharedPerKeyAndRolledBackWhenLastFreed() throws Exception {
		DBManager dbm = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		// The same key gives the same connection, held twice. The first free therefore keeps it
		// open, and the inserted row is still visible.
		assertSame(con, dbm.getConnection(key));
		con.createStatement().execute("insert into language (maxlangcode, languagename) values ('XX', 'Test')");
		dbm.freeConnection(key);
		assertTrue(con.createStatement().executeQuery("select 1 from language where maxlangcode = 'XX'").next());
		// The second free is the last, and it rolls back the insert: the count is 0 and the
		// language list keeps its one entry.
		dbm.freeConnection(key);
		assertEquals(0, ServerJobsTest.count("select count(*) from language where maxlangcode = ?", "XX"));
		assertEquals(1, MXServer.getMXServer().getLanguageList().length);
	}

	@Test
	public void unknownNamesAreRefusedAndReloadsReachTheOtherServers() throws Exception {
		MXServer s = MXServer.getMXServer();
		assertEquals("noservice: There is no service NOPE.", refusal(() -> s.lookup("NOPE")));
		assertEquals("noobject: There is no object NOPE.", refusal(() -> s.getMboSet("NOPE", s.getSystemUserInfo())));
		// A system session row for another server, into which the reloads called with true write
		// their requests.
		sql("insert into maxsession (maxsessionid, serverhost, servername, issystem) values (-1, 'otherhost', 'OTHER', 1)");
		try {
			s.reloadMaximoCache("MAXVARS", "BASELANGUAGE/SYSTEM", true);
			s.reloadMaximoCache(true);
			DBManager dbm = s.getDBManager();
			Connection con = dbm.getConnection(dbm.getSystemConnectionKey());
			try {
				// Both requests are joined with a comma in call order. Reading them clears them,
				// so a second read gives null, and this server's own row holds none.
				assertEquals("MAXVARS(BASELANGUAGE/SYSTEM),ALL", MaxSession.getServerInfo(con, "otherhost", "OTHER"));
				assertNull(MaxSession.getServerInfo(con, "otherhost", "OTHER"));
				assertNull(MaxSession.getServerInfo(con, s.getServerHost(), s.getName()));
			} finally {
				dbm.freeConnection(dbm.getSystemConnectionKey());
			}
		} finally {
			sql("delete from maxsession where maxsessionid = -1");
		}
	}

	@Test
	public void eventsReachTheListenersOfTheTopicAndAboveWhileActive() throws Exception {
		final int[] calls = { 0 };
		EventListener l = new EventListener() {
			public boolean eventValidate(EventMessage m) {
				calls[0]++;
				return true;
			}

			public void eventAction(EventMessage m) {
			}

			public void preSaveEventAction(EventMessage m) {
			}

			public void postCommitEventAction(EventMessage m) {
			}
		};
		EventTopicTree tree = new EventTopicTree();
		int handle = tree.register("maximo.asset", l);
		tree.register("maximo.sr", l);
		// Registered on maximo.asset, the listener also receives events of the deeper topic.
		tree.eventValidate("maximo.asset.statuschange.active", new EventMessage("maximo.asset.statuschange.active", null));
		assertEquals(1, calls[0]);
		tree.setActive(false);
		// While the tree is inactive, nothing is delivered, even with a null message.
		tree.eventValidate("maximo.asset.add", null);
		tree.setActive(true);
		tree.unregister("maximo.asset", handle);
		// After unregistering with the handle that register returned, asset events no longer reach
		// the listener, so calls stays at 1.
		tree.eventValidate("maximo.asset.add", null);
		assertEquals(1, calls[0]);
	}

	@Test
	public void glAccountsFollowTheLayoutOfTheirOrganization() throws Exception {
		// Called only so that the server and its database are up before the raw SQL runs.
		MXServer.getMXServer();
		// The layout has three segments of lengths 4, 3 and 3, separated by '-', and the last
		// segment has no delimiter.
		sql("delete from glconfigure where orgid = 'ORG1'", "insert into glconfigure (orgid, glorder, glcomplength, delimiter) values "
				+ "('ORG1', 0, 4, '-'), ('ORG1', 1, 3, '-'), ('ORG1', 2, 3, null)");
		GLFormat gl = new GLFormat("6000-???-350", "ORG1");
		// The ??? segment counts as unfilled: it is kept as empty text and written as underscores
		// in a query string.
		assertArrayEquals(new String[] { "6000", "", "350" }, gl.getSegments());
		assertEquals("6000-___-350", gl.toQueryString());
		// Merging fills only the empty middle segment with 222, and 6000 and 350 stay.
		gl.mergeString("1111-222-333");
		assertEquals("6000-222-350", gl.toDisplayString());
		// A five-character first segment exceeds its length of 4, so the account is refused.
		assertEquals("invalidglformat", refusal(() -> new GLFormat("60000-222-350", true, "ORG1")).split(":")[0]);
	}
}
