/*
 * Runs the server's main jobs through real starts. These are creating and then reusing a file
 * database, stopping on a signal and printing versions from a child JVM. They also include saving
 * adds, updates and deletes in one transaction and changing status through a status handler. Tests
 * that start their own server or process use a TemporaryFolder, and the rest share the in-memory
 * database. The count helper here is also used by CoreRulesTest.
 */
package psdi.server;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import psdi.dm.DMPkgDefStatusHandler;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The jobs of the server core, each through the real start on the shipped script.
 */
public class ServerJobsTest {

	/**
	 * The database name psditest makes this the same in-memory database as in AdminModeTest and
	 * CoreRulesTest.
	 */
	static final String MEM_URL = "jdbc:h2:mem:psditest;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void inMemory() {
		System.setProperty("mxe.db.url", MEM_URL);
	}

	/**
	 * Binds the single parameter as a string and returns the first column of the first row; the
	 * connection is freed without a commit because it only reads.
	 */
	static int count(String sql, String param) throws Exception {
		DBManager dbm = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			dbm.freeConnection(key);
		}
	}

	@Test
	public void startCreatesTheDatabaseAndASecondStartReusesIt() throws Exception {
		// A server left running by an earlier test is stopped, so the next getMXServer starts
		// again on the file URL.
		MXServer old = MXServer.isStarted() ? MXServer.getMXServer() : null;
		if (old != null)
			old.stop();
		// A file database in the temporary folder, so the data survives the stop and the restart.
		System.setProperty("mxe.db.url", "jdbc:h2:" + tmp.getRoot() + "/psdi;MODE=Oracle;NON_KEYWORDS=VALUE");
		System.setProperty("mxe.report.dir", tmp.getRoot().getPath());	// a setting the shipped file lacks
		try {
			MXServer s = MXServer.getMXServer();
			assertTrue(MXServer.isStarted());
			// The system property supplies a setting the properties file lacks.
			assertEquals(tmp.getRoot().getPath(), s.getProperty("mxe.report.dir"));
			assertTrue(s.getMaximoCacheNames().containsAll(Arrays.asList("MAXVARS", "MAXIMODD", "MAXMESSAGECACHE")));
			assertTrue(s.lookup("security") instanceof psdi.security.SecurityService);
			assertEquals("EN", s.getMaxVarService().getString("BASELANGUAGE", null));
			// The start must leave a live heartbeat thread.
			boolean heartbeat = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				heartbeat |= t instanceof MaxSessionThread && t.isAlive();
			assertTrue(heartbeat);
			MboSetRemote persons = s.getMboSet("PERSON", s.getSystemUserInfo());
			MboRemote p = persons.add();
			p.setValue("personid", "KEEP");
			p.setValue("displayname", "Kept Person");
			// The saved person lets the second start prove it reused the file database instead of
			// creating a new one.
			persons.save();
			s.stop();
			assertFalse(MXServer.isStarted());

			s = MXServer.getMXServer();
			persons = s.getMboSet("PERSON", s.getSystemUserInfo());
			persons.setWhere("personid = 'KEEP'");
			assertEquals("Kept Person", persons.getMbo(0).getString("displayname"));
			// After the restart there is exactly one system session row for this server, not one
			// per start.
			assertEquals(1, count("select count(*) from maxsession where issystem = 1 and servername = ?", s.getName()));
			s.stop();
		} finally {
			// Restored in finally, so later tests get the in-memory database even if this test
			// fails.
			System.setProperty("mxe.db.url", MEM_URL);
			System.clearProperty("mxe.report.dir");
		}
	}

	@Test
	public void aSignalStopsTheServerStartedOnTheShippedSettingsCleanly() throws Exception {
		// A child JVM on the same classpath runs the server's main in the temporary folder, with
		// its error stream merged into the output.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dwebclient.port=0", "psdi.server.MXServer").directory(tmp.getRoot()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Reads until a line starting with "Server " appears. If the stream ends first, readLine
		// gives null and the test fails with a NullPointerException.
		do
			line = out.readLine();
		while (!line.startsWith("Server "));
		p.destroy();	// SIGTERM
		p.waitFor();
		// The child's database lives under data/ in the working folder, and zero session rows
		// means the signal stop removed them.
		Connection con = DriverManager.getConnection("jdbc:h2:" + tmp.getRoot() + "/data/psdi;MODE=Oracle;NON_KEYWORDS=VALUE", "maximo", "maximo");
		ResultSet rs = con.createStatement().executeQuery("select count(*) from maxsession");
		rs.next();
		assertEquals(0, rs.getInt(1));
		con.close();
		File trace = new File(tmp.getRoot(), "data/psdi.trace.db");
		// Passes if H2 wrote no trace file, or if the file holds no "already closed" message.
		assertFalse(trace.exists() && new String(Files.readAllBytes(trace.toPath())).contains("already closed"));
	}

	/**
	 * Runs psdi.util.Version in a child JVM on the in-memory URL and returns its trimmed combined
	 * output.
	 */
	private String version(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dmxe.db.url=" + MEM_URL, "psdi.util.Version"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out.trim();
	}

	@Test
	public void versionPrintsTheVersionAndOneLinePerProductDescriptor() throws Exception {
		String base = "Base Services 7.1.1.4-LA20090408-0634 Build 20081211-0842 DB Build V7114-118";
		String[] products = { "Package Deployment 7.1.1.4 Build 20081211-0842 DB Build V7114-118",
				"Server Core 7.1.1.4 Build 20081211-0842 DB Build V7114-118" };
		String classes = new File(MXServer.class.getResource("/maximo.properties").toURI()).getParent();
		for (String out : new String[] { version(), version("-k" + classes) }) {
			// Lines are split at any line break, together with a comma just before it, giving one
			// base line and two product lines.
			List<String> lines = Arrays.asList(out.split(",?\\R"));
			assertEquals(base, lines.get(0));
			assertEquals(3, lines.size());
			assertTrue(lines.containsAll(Arrays.asList(products)));
		}
		// An empty folder given with -k yields only the base line.
		assertEquals(base, version("-k" + tmp.newFolder()));
		// -k without a folder gives an error line, then the base line followed by a comma.
		String bad = version("-k");
		assertTrue(bad, bad.startsWith("BMXAA6941E - Error getting version information.\n" + base + ","));
	}

	@Test
	public void objectsAreAddedValidatedRelatedAndSavedInOneTransaction() throws Exception {
		MXServer s = MXServer.getMXServer();
		UserInfo ui = new UserInfo("TESTER");
		MboSetRemote srs = s.getMboSet("sr", ui);
		MboRemote a = srs.add();
		assertEquals("NEW", a.getString("status"));
		// A new SR gets a numeric ticket id, a positive ticketuid and a report date when it is
		// added.
		assertTrue(a.getString("ticketid").matches("\\d+"));
		assertTrue(a.getLong("ticketuid") > 0);
		assertFalse(a.isNull("reportdate"));
		a.setValue("description", "Printer jammed");
		a.setValue("reportedbyname", "Walk In");
		// Setting the name fills in reportedby in upper case.
		assertEquals("WALK IN", a.getString("reportedby"));
		try {
			// A person who is not active is refused with the message checked below.
			a.setValue("reportedbyname", "Mary Jones");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("Mary Jones is not an active person and cannot be used for Reported By Name.", e.getMessage());
		}
		try {
			// Priority 9 is refused, and 2 is then accepted.
			a.setValue("reportedpriority", 9);
			fail();
		} catch (MXApplicationException e) {
			assertEquals("9 is not a valid value for Reported Priority.", e.getMessage());
		}
		a.setValue("reportedpriority", 2);
		a.setValue("reportedbyid", "JSMITH");
		// The person relationship follows the reportedbyid that was just set.
		assertEquals("John Smith", a.getMboSet("person").getMbo(0).getString("displayname"));
		// The long description is stored as a separate longdescription row, which is checked after
		// the reload.
		a.setValue("description_longdescription", "It jams on every job.");
		MboRemote b = srs.add();
		b.setValue("description", "To be deleted");
		srs.save();
		String idA = a.getString("ticketid"), idB = b.getString("ticketid");

		// update, delete and insert reach the database in one save
		srs = s.getMboSet("SR", ui);
		srs.setWhere("ticketid in ('" + idA + "', '" + idB + "')");
		// Sorted so that getMbo(0) is the record a and getMbo(1) is b.
		srs.setOrderBy("ticketid");
		a = srs.getMbo(0);
		assertEquals("It jams on every job.", a.getString("description_longdescription"));
		assertEquals(1, count("select count(*) from longdescription where ldownertable = ? and ldownercol = 'DESCRIPTION'", "TICKET"));
		a.setValue("description", "Printer fixed");
		// The update, the delete and the insert are held back and written together by the one
		// save.
		srs.getMbo(1).delete();
		MboRemote c = srs.add();
		c.setValue("description", "New one");
		srs.save();
		assertEquals(1, count("select count(*) from ticket where description = ?", "Printer fixed"));
		assertEquals(0, count("select count(*) from ticket where ticketid = ?", idB));
		assertEquals(1, count("select count(*) from ticket where description = ?", "New one"));

		// a save that fails in the database leaves nothing of it behind
		srs = s.getMboSet("SR", ui);
		srs.setWhere("ticketid = '" + idA + "'");
		srs.getMbo(0).setValue("description", "Not saved");
		MboRemote d = srs.add();
		// d takes c's ticketuid, so the database rejects its insert after a's update has been sent
		// in the same save.
		d.setValue("ticketuid", c.getLong("ticketuid"), 11L);
		try {
			srs.save();
			fail();
		} catch (MXException e) {
			assertEquals("sql", e.getErrorKey());
		}
		// a's update is rolled back with the failed insert, and only a and c remain from idA on,
		// since b was deleted.
		assertEquals(0, count("select count(*) from ticket where description = ?", "Not saved"));
		assertEquals(2, count("select count(*) from ticket where ticketid >= ?", idA));
	}

	/** An object of status like a deployment package definition, whose own classes are not in yet. */
	public static class PkgDefSet extends MboSet {
		public PkgDefSet(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Each added record is a PkgDef, so status changes go through its handler.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new PkgDef(ms);
		}
	}

	/**
	 * Its three overrides give the handler, the history set and the status list that the status
	 * test relies on.
	 */
	public static class PkgDef extends StatefulMbo {
		public PkgDef(MboSet ms) throws RemoteException {
			super(ms);
		}

		/**
		 * Each call builds a new handler bound to this record.
		 */
		protected StatusHandler getStatusHandler() {
			return new DMPkgDefStatusHandler(this);
		}

		protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
			// The history relationship has the same name as the table that the test queries after
			// the save.
			return getMboSet("DMPKGDEFSTATUS");
		}

		public String getStatusListName() {
			return "DMPKGDEFSTATUS";
		}
	}

	@Test
	public void statusChangeGoesThroughTheStatusHandlerAndIsRecorded() throws Exception {
		MXServer s = MXServer.getMXServer();
		UserInfo ui = new UserInfo("TESTER");
		// The set is built by hand on an AppService and initialised with the DMPACKAGEDEF
		// definition, so its records are PkgDef.
		MboSet set = new PkgDefSet(new AppService(s));
		set.initMboSet(s.getMaximoDD().getMboSetInfo("DMPACKAGEDEF"), ui);
		PkgDef def = (PkgDef) set.add();
		def.setValue("pkgdefname", "PKG1");
		// A new definition starts in WAPPR.
		assertEquals("WAPPR", def.getString("status"));
		try {
			// The handler refuses WAPPR to LOCKED, and then APPR is allowed, with its memo
			// recorded.
			def.changeStatus("LOCKED", new Date(), null);
			fail();
		} catch (MXApplicationException e) {
			assertEquals("The status of PKG1 cannot change from WAPPR to LOCKED.", e.getMessage());
		}
		def.changeStatus("APPR", new Date(), "ready");
		set.save();
		// The save writes both the new status and a history row holding the memo and the user who
		// made the change.
		assertEquals(1, count("select count(*) from dmpackagedef where status = 'APPR' and pkgdefname = ?", "PKG1"));
		assertEquals(1, count("select count(*) from dmpkgdefstatus where status = 'APPR' and memo = 'ready' and changeby = 'TESTER' "
				+ "and pkgdefname = ?", "PKG1"));
	}
}
