/*
 * Drives a migration package definition through the server on the shared in-memory database. One
 * test creates a definition and checks its defaults, then moves its status through APPR, LOCKED,
 * APPR and WAPPR, checking at each step which fields are read-only and which actions throw. It
 * finally deletes the definition together with its messages. The other test checks that the
 * configuration object field rejects an unknown structure and lists only structures used with
 * MIGRATIONMGR.
 */
package psdi.dm;

import static org.junit.Assert.*;
import static psdi.app.workorder.WorkOrderJobsTest.value;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.app.workorder.WorkOrderJobsTest;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

/**
 * A migration package definition through its own classes: new values, status changes through its
 * status handler, and the edit and delete rules of each status.
 */
public class PackageDefinitionJobsTest {

	@BeforeClass
	public static void inMemory() {
		// Points the server at the same in-memory database URL the work order tests use.
		System.setProperty("mxe.db.url", WorkOrderJobsTest.MEM_URL);
	}

	@Test
	public void definitionStatusDecidesWhatMayBeChanged() throws Exception {
		MXServer s = MXServer.getMXServer();
		UserInfo ui = new UserInfo("DMTESTER");
		MboSetRemote defs = s.getMboSet("DMPACKAGEDEF", ui);
		DMPackageDef def = (DMPackageDef) defs.add();
		def.setValue("pkgdefname", "DMDEF10");
		def.setValue("type", "CHANGE");
		// A new definition takes its source from the server name in upper case.
		assertEquals(s.getName().toUpperCase(), def.getString("source"));
		assertEquals(36, def.getString("contentid").length());
		// A message is added as a child of the definition so that the delete at the end can show
		// it is removed with it.
		def.getMboSet("DMMESSAGE").add().setValue("message", "created");
		defs.save();

		defs = s.getMboSet("DMPACKAGEDEF", ui);
		defs.setWhere("pkgdefname = 'DMDEF10'");
		def = (DMPackageDef) defs.getMbo(0);
		// Read back from the database after the save, the definition carries the message filter
		// BYPKGDEF.
		assertEquals("BYPKGDEF", def.getString("msgfilter"));
		assertTrue(def.getMboValue("active").isReadOnly());
		try {
			// For a definition of type CHANGE, canSetWhere throws instead of returning.
			def.canSetWhere();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("SetWhereForChangePkg", e.getErrorKey());
		}
		def.changeStatus("APPR", s.getDate(), "approved");
		def.setReadOnly();
		// After approval, active becomes editable and description turns read-only, and an approved
		// definition cannot be deleted.
		assertFalse(def.getMboValue("active").isReadOnly());
		assertTrue(def.getMboValue("description").isReadOnly());
		try {
			def.delete();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("editActive", e.getErrorKey());
		}
		def.changeStatus("LOCKED", s.getDate(), null);
		try {
			def.cantPerformOnLocked();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("LockedPkgDef", e.getErrorKey());
		}
		try {
			// From LOCKED a direct move to WAPPR is refused, while going through APPR first is
			// allowed.
			def.changeStatus("WAPPR", s.getDate(), null);
			fail();
		} catch (MXApplicationException e) {
			assertEquals("invalidstatuschange", e.getErrorKey());
		}
		def.changeStatus("APPR", s.getDate(), null);
		def.changeStatus("WAPPR", s.getDate(), null);
		defs.save();
		// Four history rows match the four status changes that succeeded (APPR, LOCKED, APPR,
		// WAPPR); the refused change adds none.
		assertEquals("4", value("select count(*) from dmpkgdefstatus where pkgdefname = 'DMDEF10'"));

		// At WAPPR the delete succeeds, and the message rows for the definition go with it.
		def.delete();
		defs.save();
		assertEquals("0", value("select count(*) from dmpackagedef where pkgdefname = 'DMDEF10'"));
		assertEquals("0", value("select count(*) from dmmessage where pkgdefname = 'DMDEF10'"));
	}

	@Test
	public void objectStructureMustBeOneForTheMigrationManager() throws Exception {
		// Two structures end in TESTOS, and only DMTESTOS is marked for use with MIGRATIONMGR.
		WorkOrderJobsTest.sql("insert into maxintobject (intobjectname, description, usewith) values ('DMTESTOS', 'Migration test', 'MIGRATIONMGR'),"
				+ " ('INTTESTOS', 'Integration test', 'INTEGRATION')");
		MboRemote cfg = MXServer.getMXServer().getMboSet("DMCFGOBJECT", new UserInfo("DMTESTER")).add();
		cfg.setValue("cfgobjgroup", "DMGROUP10");
		try {
			cfg.setValue("cfgobject", "NOSUCHOS");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("mosObject", e.getErrorKey());
		}
		cfg.setValue("cfgobject", "DMTESTOS");
		MboSetRemote list = cfg.getList("cfgobject");
		// The QBE %TESTOS matches both inserted names, yet the list holds one row, so the
		// INTEGRATION structure is filtered out.
		list.setQbe("intobjectname", "%TESTOS");
		list.reset();
		assertEquals(1, list.count());
		assertEquals("DMTESTOS", list.getMbo(0).getString("intobjectname"));
	}
}
