/*
 * Runs the LDAPSYNC and VMMSYNC cron tasks against an in-memory UnboundID directory, loaded from
 * an LDIF resource and listening on a free loopback port. startDirectory builds the directory and
 * records its URL. activate writes that URL into a task's url parameter, switches the task on or
 * off with a one-second schedule and reloads the cron task cache; the tests then poll the database
 * through AdminModeTest's helpers. Because the directory and the database last for the whole
 * class, tests undo their changes in finally blocks.
 */
package psdi.security;

import static org.junit.Assert.*;
import static psdi.security.AdminModeTest.count;
import static psdi.security.AdminModeTest.sql;
import static psdi.security.AdminModeTest.waitFor;

import java.net.InetAddress;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import psdi.security.ldap.LdapSyncCronTask;
import psdi.security.ldap.LdapSyncException;
import psdi.security.ldap.LdapSyncTask;
import psdi.security.ldap.LoadSyncSettings;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLoggerFactory;

/**
 * The LDAPSYNC and VMMSYNC cron tasks of the running server read the shipped directory, served by
 * an in-memory LDAP server on 127.0.0.1.
 */
public class DirectorySyncTest {

	/**
	 * Shared by all tests and shut down in stopDirectory, so any change a test makes must be
	 * reverted before the test ends.
	 */
	static InMemoryDirectoryServer directory;
	static String url;

	@BeforeClass
	public static void startDirectory() throws Exception {
		// Set here too, because this class may be the first to start the server in the JVM.
		System.setProperty("mxe.db.url", AdminModeTest.MEM_URL);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the listener take any free port, and the real port is read back through
		// getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		directory = new InMemoryDirectoryServer(config);
		// The true argument clears the directory before the entries are imported.
		directory.importFromLDIF(true, new LDIFReader(DirectorySyncTest.class.getResourceAsStream("/psdi/security/ldap/directory.ldif")));
		directory.startListening();
		url = "ldap://127.0.0.1:" + directory.getListenPort();
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
	}

	/**
	 * Points the instance at the directory and lets the server run it every second.
	 */
	private static void activate(String task, boolean active) throws Exception {
		// Only the url parameter is rewritten, and the task's other parameters stay as stored.
		sql("update crontaskparam set value = ? where crontaskname = ? and parameter = 'url'", url, task);
		sql("update crontaskinstance set active = ?, schedule = '1s' where crontaskname = ?", active ? 1 : 0, task);
		// The cron task cache is reloaded so that the changed schedule and active flag take
		// effect.
		MXServer.getMXServer().reloadMaximoCache("CRONTASK", false);
	}

	@Test
	public void ldapSyncCopiesUsersAndGroupsAndASecondRunTakesOnlyTheChanges() throws Exception {
		// Deleting ldapsyncparams drops the stored last-modified mark, so the first run reads the
		// whole directory rather than only changes.
		sql("delete from ldapsyncparams");
		sql("delete from groupuser where groupname in ('LDPLANNERS', 'LDAUDITORS')");
		activate("LDAPSYNC", true);
		try {
			// Three memberships across the two groups mark the first run as done.
			waitFor("first run", () -> count("select count(*) from groupuser where groupname in ('LDPLANNERS', 'LDAUDITORS')") == 3);
			assertEquals("Jane Doe", sql("select displayname from person where personid = 'LDJDOE'"));
			assertEquals("jdoe@localhost", sql("select primaryemail from person where personid = 'LDJDOE'"));
			assertEquals("ldjdoe", sql("select loginid from maxuser where userid = 'LDJDOE'"));
			assertEquals("Planners", sql("select description from maxgroup where groupname = 'LDPLANNERS'"));
			assertEquals(1, count("select count(*) from groupuser where groupname = 'LDAUDITORS' and userid = 'LDCRUIZ'"));
			assertEquals(1, count("select count(*) from ldapsyncparams where taskname = 'LDAPSYNC' and paramname = 'lastmodified'"));

			// This is a local change to a person the directory leaves alone, and the second run
			// must keep it, showing that only changed entries are copied.
			sql("update person set displayname = 'Changed Here' where personid = 'LDBWONG'");
			directory.modify("uid=ldjdoe,ou=users,dc=example,dc=com", new com.unboundid.ldap.sdk.Modification(
					com.unboundid.ldap.sdk.ModificationType.REPLACE, "cn", "Jane Roe"));
			// Adds two members, one of them an entry the directory does not hold. LDAUDITORS has
			// one member before, so the expected total of 2 shows the missing entry is skipped.
			directory.modify("cn=ldauditors,ou=groups,dc=example,dc=com", new com.unboundid.ldap.sdk.Modification(
					com.unboundid.ldap.sdk.ModificationType.ADD, "member", "uid=ldjdoe,ou=users,dc=example,dc=com", "uid=ldgone,ou=users,dc=example,dc=com"));
			waitFor("second run", () -> count("select count(*) from groupuser where groupname = 'LDAUDITORS'") == 2
					&& "Jane Roe".equals(sql("select displayname from person where personid = 'LDJDOE'")));
			assertEquals("Changed Here", sql("select displayname from person where personid = 'LDBWONG'"));
		} finally {
			// The task is switched off first, then the dangling member is removed, so later tests
			// see the directory as imported.
			activate("LDAPSYNC", false);
			directory.modify("cn=ldauditors,ou=groups,dc=example,dc=com", new com.unboundid.ldap.sdk.Modification(
					com.unboundid.ldap.sdk.ModificationType.DELETE, "member", "uid=ldgone,ou=users,dc=example,dc=com"));
		}
	}

	@Test
	public void vmmSyncTurnsMemberManagerEventsIntoUsersPeopleGroupsAndMembers() throws Exception {
		sql("delete from groupuser where groupname in ('LDPLANNERS', 'LDAUDITORS')");
		// This entry has no uid, and the later check that its mail never reaches the email table
		// shows the sync skips it.
		directory.add("dn: cn=ldnouid,ou=users,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: No Uid", "sn: Uid", "mail: nouid@localhost");
		activate("VMMSYNC", true);
		try {
			// Two LDPLANNERS members mark a finished run; the task is stopped before the
			// assertions read the copied rows.
			waitFor("members", () -> count("select count(*) from groupuser where groupname = 'LDPLANNERS'") == 2);
		} finally {
			activate("VMMSYNC", false);
			directory.delete("cn=ldnouid,ou=users,dc=example,dc=com");
		}
		assertEquals(0, count("select count(*) from email where emailaddress = 'nouid@localhost'"));
		assertEquals("ACTIVE", sql("select status from maxuser where userid = 'LDCRUIZ'"));
		assertEquals("Carla Ruiz", sql("select displayname from person where personid = 'LDCRUIZ'"));
		assertEquals("bwong@localhost", sql("select emailaddress from email where personid = 'LDBWONG' and isprimary = 1"));
		assertEquals("WORK", sql("select type from phone where personid = 'LDJDOE' and phonenum = '555-0201'"));
		assertEquals(0, count("select count(*) from email where personid = 'LDCRUIZ'"));
		assertEquals("Auditors", sql("select description from maxgroup where groupname = 'LDAUDITORS'"));
		assertEquals(1, count("select count(*) from phone where personid = 'LDJDOE'"));
	}

	@Test
	public void aSynchronizerOfTheWrongClassOrAMissingSettingIsRefused() throws Exception {
		Properties p = new Properties();
		p.setProperty("userbasedn", "ou=users,dc=example,dc=com");
		p.setProperty("groupbasedn", "ou=groups,dc=example,dc=com");
		try {
			// Without url, LoadSyncSettings must refuse the settings with a message naming the
			// missing setting.
			new LoadSyncSettings(p);
			fail("no url");
		} catch (LdapSyncException e) {
			assertTrue(e.getMessage().contains("url"));
		}
		p.setProperty("url", url);
		// java.lang.Object is not a synchronizer, so init must refuse it.
		p.setProperty("synchronizerclass", "java.lang.Object");
		LdapSyncTask task = new LdapSyncTask();
		task.setLogger(MXLoggerFactory.getLogger("maximo.crontask.LDAPSYNC"));
		try {
			task.init(new LoadSyncSettings(p));
			fail("wrong class");
		} catch (LdapSyncException e) {
			assertTrue(e.getMessage().startsWith("BMXAA6768E"));
		}
	}

	@Test
	public void anUnreachableDirectoryFailsTheRunAndKeepsTheStoredParameters() throws Exception {
		sql("delete from ldapsyncparams where taskinstance = 'DOWN'");
		// A stored last-modified value for instance DOWN, which the failed run must leave
		// unchanged.
		sql("insert into ldapsyncparams (taskname, taskinstance, paramname, paramvalue, ldapsyncparamsid) values ('LDAPSYNC', 'DOWN', 'lastmodified', '20200101000000.000Z', -12)");
		Properties p = new Properties();
		// Nothing must accept connections on port 1, so the run fails to reach the directory.
		p.setProperty("url", "ldap://127.0.0.1:1");
		p.setProperty("userbasedn", "ou=users,dc=example,dc=com");
		p.setProperty("groupbasedn", "ou=groups,dc=example,dc=com");
		try {
			// Called directly rather than through the scheduler, so its exception reaches the
			// test.
			new LdapSyncCronTask().cronAction("DOWN", p, MXServer.getMXServer().getSystemUserInfo());
			fail("directory down");
		} catch (MXException e) {
			assertEquals("ldapsyncfailed", e.getErrorKey());
		}
		assertEquals("20200101000000.000Z", sql("select paramvalue from ldapsyncparams where taskinstance = 'DOWN'"));
	}
}
