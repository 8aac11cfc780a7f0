/*
 * Drives admin mode and heartbeat reloads of system variables through the running server on a
 * shared in-memory H2 database. The sql, count and waitFor helpers run statements on pooled
 * connections and poll for conditions, and DirectorySyncTest reuses all three. turnOn seeds two
 * sessions and three logout minutes, then starts the ON reload on a background thread, since the
 * tests join that thread only after the wait has ended. Each admin mode test then ends the wait
 * with LOGOUTMIN or CANCEL and calls cleanUp.
 */
package psdi.security;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.server.MaxSessionThread;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXException;

/**
 * Admin mode and the system variable reloads of the heartbeat, through the running server.
 */
public class AdminModeTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
	 * so the server and every test see one database; NON_KEYWORDS=VALUE lets columns named VALUE
	 * be used.
	 */
	static final String MEM_URL = "jdbc:h2:mem:psditest;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void inMemory() {
		// Must be set before the server is first obtained in this JVM, so that the started server
		// reads this URL.
		System.setProperty("mxe.db.url", MEM_URL);
	}

	/**
	 * Runs the statement on a connection of its own and commits; a query gives its first value.
	 */
	static Object sql(String sql, Object... params) throws Exception {
		MXServer s = MXServer.getMXServer();
		// A fresh key per call; the finally frees it even when the statement throws.
		ConnectionKey key = new ConnectionKey();
		Connection con = s.getDBManager().getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			Object result = null;
			// execute returns true only for a result set, so inserts and updates give null, and so
			// does a query with no rows.
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				result = rs.next() ? rs.getObject(1) : null;
			}
			ps.close();
			// Committed before the free, because CoreRulesTest shows that the last free of a key
			// rolls back uncommitted work.
			con.commit();
			return result;
		} finally {
			s.getDBManager().freeConnection(key);
		}
	}

	static int count(String sql, Object... params) throws Exception {
		// A query that yields no row gives null, which fails here with a NullPointerException.
		return ((Number) sql(sql, params)).intValue();
	}

	static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Polls every 200 ms for up to 30 seconds; once the deadline passes, the assertion fails
		// with the given message, and an exception from the condition ends the wait at once.
		for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(200))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	static final String BULLETINS = "select count(*) from bulletinboard where subject like '[system:AdminLogoutSubject]%'";

	/**
	 * Turns admin mode on in a thread of its own, as the admin mode dialog does, with a user and an
	 * administrator logged in and 3 logout minutes, and waits until the users are told and new sessions refused.
	 */
	static Thread turnOn(final Exception[] failure) throws Exception {
		final MXServer s = MXServer.getMXServer();
		// The negative ids are what cleanUp deletes by. -12 is an ordinary user and -13 an
		// administrator, and the tests expect only -12 to be logged out.
		sql("insert into maxsession (maxsessionid, userid, serverhost, servername, issystem, active, adminlogout) values " +
				"(-12, 'AMUSER', ?, ?, 0, 1, 0), (-13, 'MAXADMIN', ?, ?, 0, 1, 0)", s.getServerHost(), s.getName(), s.getServerHost(), s.getName());
		s.getConfig().setProperty("mxe.adminmode.logoutmin", "3");
		Thread on = new Thread() {
			public void run() {
				try {
					// Any failure is kept in failure[0], so a test can assert it after the join.
					s.reloadMaximoCache("ADMINMODE", "ON", false);
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		on.start();
		final AdminModeManager amm = (AdminModeManager) s.getMaximoCache("ADMINMODE");
		final SecurityService security = (SecurityService) s.lookup("SECURITY");
		// Ready once the manager reports pending, exactly one logout notice is posted, and new
		// sessions are refused.
		waitFor("bulletin posted", () -> amm.isAdminModePendingThisInstance() && count(BULLETINS) == 1 && !security.isAllowNewSessions());
		return on;
	}

	static void cleanUp(Thread on) throws Exception {
		// The join has a limit so a wait that never ends cannot hang the suite; the logout setting
		// and the seeded sessions are removed even when the test fails.
		on.join(30000);
		MXServer.getMXServer().getConfig().remove("mxe.adminmode.logoutmin");
		sql("delete from maxsession where maxsessionid in (-12, -13)");
	}

	@Test
	public void onTellsUsersRefusesSessionsSuspendsCronTasksThenChangedMinutesEndTheWaitAndOffUndoesIt() throws Exception {
		MXServer s = MXServer.getMXServer();
		AdminModeManager amm = (AdminModeManager) s.getMaximoCache("ADMINMODE");
		SecurityService security = (SecurityService) s.lookup("SECURITY");
		Exception[] failure = new Exception[1];
		Thread on = turnOn(failure);
		try {
			assertFalse(security.isAllowNewSessions());
			assertTrue(sql("select subject from bulletinboard where subject like '[system:AdminLogoutSubject]%'").toString().contains("3 minutes"));
			assertEquals("ON", sql("select varvalue from maxvars where varname = 'ADMINRESTART'"));

			// Lowering the minutes from 3 to 1 and reloading LOGOUTMIN ends the pending wait, so
			// the ON thread can finish and be joined.
			s.getConfig().setProperty("mxe.adminmode.logoutmin", "1");
			s.reloadMaximoCache("ADMINMODE", "LOGOUTMIN", false);
			on.join(30000);
			assertNull(failure[0]);
			assertTrue(amm.isAdminModeOnThisInstance());
			assertTrue(s.getCronTaskManager().isReadyForAdminMode());
			// Only the ordinary user is marked for logout, and the administrator's session stays.
			assertEquals(1, count("select logout from maxsession where maxsessionid = -12"));
			assertEquals(0, count("select logout from maxsession where maxsessionid = -13"));
			assertEquals(0, count(BULLETINS));
			// This server's own system session is inactive while admin mode is on, and it is
			// active again after OFF.
			assertEquals(0, count("select active from maxsession where issystem = 1 and servername = ?", s.getName()));

			s.reloadMaximoCache("ADMINMODE", "OFF", false);
			assertFalse(amm.isAdminModeOnThisInstance());
			assertTrue(security.isAllowNewSessions());
			assertFalse(s.getCronTaskManager().isReadyForAdminMode());
			assertEquals("OFF", sql("select varvalue from maxvars where varname = 'ADMINRESTART'"));
			assertEquals(1, count("select active from maxsession where issystem = 1 and servername = ?", s.getName()));
		} finally {
			cleanUp(on);
		}
	}

	@Test
	public void cancelWhilePendingLeavesTheSessionsAndLetsUsersIn() throws Exception {
		MXServer s = MXServer.getMXServer();
		AdminModeManager amm = (AdminModeManager) s.getMaximoCache("ADMINMODE");
		Exception[] failure = new Exception[1];
		Thread on = turnOn(failure);
		try {
			// Cancelling while pending lets the ON thread return without turning admin mode on or
			// logging anyone out.
			s.reloadMaximoCache("ADMINMODE", "CANCEL", false);
			on.join(30000);
			assertNull(failure[0]);
			assertFalse(amm.isAdminModeOnThisInstance() || amm.isAdminModePendingThisInstance());
			assertTrue(((SecurityService) s.lookup("SECURITY")).isAllowNewSessions());
			assertFalse(s.getCronTaskManager().isReadyForAdminMode());
			assertEquals(0, count("select logout from maxsession where maxsessionid = -12"));
			assertEquals(0, count(BULLETINS));
			assertEquals("OFF", sql("select varvalue from maxvars where varname = 'ADMINRESTART'"));
		} finally {
			cleanUp(on);
		}
	}

	@Test
	public void offBeforeOnTurnsAFreshInstanceOffAndCancelOrABadKeyIsRefused() throws Exception {
		// The manager is built outside the server's cache. OFF succeeds although ON never ran, and
		// CANCEL then has nothing to cancel.
		AdminModeManager fresh = new AdminModeManager();
		fresh.init(MXServer.getMXServer());
		fresh.reload("OFF");
		assertFalse(fresh.isAdminModeOnThisInstance());
		assertTrue(((SecurityService) MXServer.getMXServer().lookup("SECURITY")).isAllowNewSessions());
		assertRefused(fresh, "CANCEL", "EndAdminModeOff");
		assertRefused(fresh, "SLEEP", "AdminModeBadKey");
	}

	@Test
	public void offIsRefusedWhileConfiguring() throws Exception {
		// While CONFIGURING is 1, OFF is refused. The finally restores the value because later
		// tests share the database.
		sql("update maxvars set varvalue = '1' where varname = 'CONFIGURING'");
		try {
			assertRefused((AdminModeManager) MXServer.getMXServer().getMaximoCache("ADMINMODE"), "OFF", "AdminModeIsConfiguring");
		} finally {
			sql("update maxvars set varvalue = '0' where varname = 'CONFIGURING'");
		}
	}

	private static void assertRefused(AdminModeManager amm, String key, String error) {
		// Passes only if reload throws an MXException with the given error key; a normal return
		// fails the test.
		try {
			amm.reload(key);
			fail(key + " was taken");
		} catch (MXException e) {
			assertEquals(error, e.getErrorKey());
		}
	}

	/**
	 * The request is left in the server's MAXSESSION row as another server leaves it; the heartbeat
	 * is woken instead of waiting for its minute.
	 */
	private static void heartbeat(String request) throws Exception {
		MXServer s = MXServer.getMXServer();
		// The request goes into the reloadcache column of this server's system session row.
		sql("update maxsession set reloadcache = ? where issystem = 1 and serverhost = ? and servername = ?", request, s.getServerHost(), s.getName());
		// Interrupting each heartbeat thread cuts its sleep short, so the request is read at once.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof MaxSessionThread)
				t.interrupt();
	}

	@Test
	public void heartbeatReloadsSystemVariablesByNameAndScopeByPlainNameAndAllAndClearsTheRequest() throws Exception {
		final MXServer s = MXServer.getMXServer();
		final MaxVarServiceRemote vars = ((AppService) s.lookup("SECURITY")).getMaxVar();
		// HBORGVAR is organization-scoped, so it is read with an organization id, while HBVAR is
		// read with null.
		sql("insert into maxvartype (varname, vartype) values ('HBVAR', 'SYSTEM'), ('HBORGVAR', 'ORG')");
		sql("insert into maxvars (varname, varvalue, orgid) values ('HBVAR', 'A', null), ('HBORGVAR', 'X', 'HBORG')");
		assertEquals("A", vars.getString("HBVAR", null));
		assertEquals("X", vars.getString("HBORGVAR", "HBORG"));
		sql("update maxvars set varvalue = case varname when 'HBVAR' then 'B' else 'Y' end where varname in ('HBVAR', 'HBORGVAR')");
		// The database now holds B and Y, yet the cached value is still A until a reload.
		assertEquals("A", vars.getString("HBVAR", null));

		// A name with a /SYSTEM scope reloads only that variable, so HBORGVAR still reads X.
		heartbeat("MAXVARS(HBVAR/SYSTEM)");
		waitFor("HBVAR reloaded", () -> "B".equals(vars.getString("HBVAR", null)));
		assertEquals("X", vars.getString("HBORGVAR", "HBORG"));
		// A plain name without a scope also reloads the variable at its organization scope.
		heartbeat("MAXVARS(HBORGVAR)");
		waitFor("HBORGVAR reloaded", () -> "Y".equals(vars.getString("HBORGVAR", "HBORG")));
		sql("update maxvars set varvalue = 'C' where varname = 'HBVAR'");
		// A bare MAXVARS request reloads every variable.
		heartbeat("MAXVARS");
		waitFor("MAXVARS reloaded", () -> "C".equals(vars.getString("HBVAR", null)));
		// After handling the requests, the heartbeat sets the column back to null.
		waitFor("request cleared", () -> sql("select reloadcache from maxsession where issystem = 1 and servername = ?", s.getName()) == null);
	}
}
