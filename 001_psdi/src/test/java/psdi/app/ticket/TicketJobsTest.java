/*
 * Checks service request behaviour: a ticket template applied through the template field copies
 * its fields and adds its activities, and the ticket is then saved and read back. A second test
 * sets the affected-user name to text that matches no person. Rows are seeded with direct SQL in
 * the shared in-memory database.
 */
package psdi.app.ticket;

import static org.junit.Assert.*;
import static psdi.app.workorder.WorkOrderJobsTest.sql;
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
 * A ticket template applied through the template field, with its activity, and the affected
 * person fields.
 */
public class TicketJobsTest {

	@BeforeClass
	public static void inMemory() {
		System.setProperty("mxe.db.url", WorkOrderJobsTest.MEM_URL);
	}

	@Test
	public void templateFillsTheTicketAndAddsItsActivities() throws Exception {
		MXServer s = MXServer.getMXServer();
		sql("insert into tktemplate (templateid, description, class, status, internalpriority, ownergroup, tktemplateid) "
				+ "values ('TKT1', 'Password reset', 'SR', 'ACTIVE', 2, 'HELPDESK', next value for tktemplateseq)");
		sql("insert into tktemplateactivity (templateid, wosequence, description, tktemplateactivityid) "
				+ "values ('TKT1', 10, 'Reset the password', next value for tktemplateactivityseq)");
		MboSetRemote srs = s.getMboSet("SR", new UserInfo("TKTESTER"));
		MboRemote sr = srs.add();
		assertEquals("SR", sr.getString("class"));
		sr.setValue("siteid", "TKSITE");
		// An unknown template id is refused at once with badtempid, before any of the template's
		// fields are copied.
		try {
			sr.setValue("templateid", "NOSUCH");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("badtempid", e.getErrorKey());
		}
		// the template dialog lists the templates of the ticket's class while it has none
		assertFalse(sr.getMboSet("TKTEMPLATE").isEmpty());
		// Applying TKT1 copies its description and owner group and creates the activity from its
		// template row; the activity takes the ticket's site and the ACTIVITY class.
		sr.setValue("templateid", "TKT1");
		assertEquals("Password reset", sr.getString("description"));
		assertEquals("HELPDESK", sr.getString("ownergroup"));
		assertTrue(sr.getBoolean("hasactivity"));
		MboRemote activity = sr.getMboSet("WOACTIVITY").getMbo(0);
		assertEquals("ACTIVITY", activity.getString("woclass"));
		assertEquals("TKSITE", activity.getString("siteid"));
		// The affected-user list is narrowed to one person and that record is passed to setValue,
		// so both name fields are filled from the chosen record rather than from typed text.
		MboSetRemote people = sr.getList("affectedusername");
		people.setQbe("personid", "JSMITH");
		people.reset();
		((Mbo) sr).setValue("affectedusername", people.getMbo(0));
		((Mbo) sr).setValue("reportedbyname", people.getMbo(0));
		assertEquals("JSMITH", sr.getString("affectedpersonid"));
		assertEquals("John Smith", sr.getString("affectedusername"));
		// After the save the activity is a work order row pointing back at the ticket through
		// origrecordid and origrecordclass, and the ticket shows in the work view with its
		// description.
		srs.save();
		String id = sr.getString("ticketid");
		assertEquals("Reset the password", value("select description from workorder where origrecordid = ? and origrecordclass = 'SR'", id));
		assertEquals("Password reset", value("select description from workview where class = 'SR' and recordkey = ?", id));
		// reloaded, the names come from the persons the lookups chose
		srs = s.getMboSet("SR", new UserInfo("TKTESTER"));
		srs.setWhere("ticketid = '" + id + "'");
		assertEquals("John Smith", srs.getMbo(0).getString("affectedusername"));
		assertEquals("John Smith", srs.getMbo(0).getString("reportedbyname"));
	}

	@Test
	public void aNameOfNoPersonKeepsTheAffectedDate() throws Exception {
		MboRemote sr = MXServer.getMXServer().getMboSet("SR", new UserInfo("TKTESTER")).add();
		sr.setValue("siteid", "TKSITE");
		sr.setValue("affecteddate", new java.util.Date());
		// A typed name that matches no person is stored upper-cased in affectedperson, and the
		// affected date set just before must survive the change.
		sr.setValue("affectedusername", "Nobody Known");
		assertEquals("NOBODY KNOWN", sr.getString("affectedperson"));
		assertFalse(sr.isNull("affecteddate"));
	}
}
