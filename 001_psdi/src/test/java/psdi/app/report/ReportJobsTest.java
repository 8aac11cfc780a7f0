/*
 * Exercises report definitions through the server's REPORT set: field rules and refused values,
 * duplicating a report with its labels and lookups under a new name, and deleting it together with
 * its dialog in the library presentation. It also covers generating the library XML and running an
 * ad-hoc report through the BIRTREPORT service, which checks application access first. Rows are
 * seeded and checked with plain SQL through the work order test helpers, on the in-memory database
 * every test class points the server at before its first lookup.
 */
package psdi.app.report;

import static org.junit.Assert.*;
import static psdi.app.workorder.WorkOrderJobsTest.sql;
import static psdi.app.workorder.WorkOrderJobsTest.value;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;

import psdi.app.workorder.WorkOrderJobsTest;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

/**
 * The rules of a report definition, its duplicate under a new name and its delete.
 */
public class ReportJobsTest {

	@BeforeClass
	public static void inMemory() {
		System.setProperty("mxe.db.url", WorkOrderJobsTest.MEM_URL);
	}

	/**
	 * Sets one attribute and expects the set to be refused with the given error key; a Boolean
	 * uses the boolean setter and anything else is cast to String, so a value of another type
	 * fails with a ClassCastException instead of the expected key.
	 */
	static void refused(MboRemote mbo, String attribute, Object value, String key) throws Exception {
		try {
			if (value instanceof Boolean)
				mbo.setValue(attribute, ((Boolean) value).booleanValue());
			else
				mbo.setValue(attribute, (String) value);
			// Reached only when the value was accepted, which fails the test.
			fail();
		} catch (MXApplicationException e) {
			assertEquals(key, e.getErrorKey());
		}
	}

	@Test
	public void definitionRulesDuplicateAndDelete() throws Exception {
		MboSetRemote reports = MXServer.getMXServer().getMboSet("REPORT", new UserInfo("RPTTESTER"));
		Mbo r = (Mbo) reports.add();
		r.setValue("reportname", "rpt10a.rptdesign");
		r.setValue("appname", "WOTRACK");
		r.setValue("runtype", "REPORT");
		assertTrue(((ReportRemote) r).isQuickPrintable());
		assertFalse(r.getMboValue("ql").isReadOnly());
		assertTrue(r.getMboValue("toolbarsequence").isReadOnly());
		r.setValue("detail", true);
		// Once detail is true the record limit becomes required, which is why a limit is set
		// further down before the save can succeed.
		assertTrue(r.getMboValue("recordlimit").isRequired());
		r.setValue("dp", true);
		// While dp is true, turning detail off and switching to another run type are both refused;
		// dp is cleared afterwards so the save trips only on the record limit.
		refused(r, "detail", Boolean.FALSE, "disabledppad");
		refused(r, "runtype", "CRYSTAL", "wrongreporttype");
		r.setValue("dp", false);
		r.setValue("recordlimit", "0");
		// A limit of 0 is accepted by setValue and refused only when the set is saved.
		try {
			reports.save();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("invalidrecordlimit", e.getErrorKey());
		}
		r.setValue("recordlimit", "100");
		r.getMboSet("REPORT_LOOKUP").add().setValue("parametername", "where");
		reports.save();
		// The label goes straight into the table so the duplicate below can be shown to carry it
		// over.
		sql("insert into reportlabel (reportname, attributename, label, reportlabelid) values ('rpt10a.rptdesign', 'WONUM', 'Work', next value for reportlabelseq)");

		// The copy is renamed before the save; the checks show the label and the record limit
		// carried over while appname is left null.
		MboRemote copy = r.duplicate();
		copy.setValue("reportname", "rpt10b.rptdesign");
		reports.save();
		assertEquals("Work", value("select label from reportlabel where reportname = 'rpt10b.rptdesign'"));
		assertEquals("1", value("select count(*) from report where reportname = 'rpt10b.rptdesign' and appname is null and recordlimit = 100"));

		// A fresh set reads the saved copy so its generated reportnum can be used in the queries
		// below.
		reports = MXServer.getMXServer().getMboSet("REPORT", new UserInfo("RPTTESTER"));
		reports.setWhere("reportname = 'rpt10b.rptdesign'");
		copy = reports.getMbo(0);
		int num = copy.getInt("reportnum");
		assertEquals("1", value("select count(*) from reportlookup where reportnum = " + num));
		// Each report keeps its own single lookup row, so duplicating copied the lookup rather
		// than moving it.
		assertEquals("1", value("select count(*) from reportlookup where reportnum = " + r.getInt("reportnum")));
		sql("delete from maxpresentation where app = 'REPLIBRARY'");
		// The library holds the copy's dialog, keyed by its reportnum, and one other; the final
		// assert compares the whole remaining text, so the delete must remove only the copy's
		// dialog.
		sql("insert into maxpresentation (app, presentation, maxpresentationid) values ('REPLIBRARY', ?, next value for maxpresentationseq)",
				"<presentation id=\"replibrary\">\n<dialog id=\"reportd" + num + "\" label=\"b\">x</dialog>\n<dialog id=\"reportd1\" label=\"a\">y</dialog>\n</presentation>");
		copy.delete();
		reports.save();
		assertEquals("0", value("select count(*) from report where reportname = 'rpt10b.rptdesign'"));
		assertEquals("0", value("select count(*) from reportlabel where reportname = 'rpt10b.rptdesign'"));
		assertEquals("<presentation id=\"replibrary\">\n<dialog id=\"reportd1\" label=\"a\">y</dialog>\n</presentation>",
				value("select presentation from maxpresentation where app = 'REPLIBRARY'"));
	}
	@Test
	public void requestPageGoesIntoTheReportLibrary() throws Exception {
		// An application whose main table is WORKORDER, so the request-page dialog generated for
		// the report names that object.
		sql("insert into maxapps (app, description, maintbname) values ('RPTAPP', 'Report test', 'WORKORDER')");
		MboSetRemote reports = MXServer.getMXServer().getMboSet("REPORT", new UserInfo("RPTTESTER"));
		Report r = (Report) reports.add();
		r.setValue("reportname", "rpt10c.rptdesign");
		r.setValue("appname", "RPTAPP");
		r.setValue("runtype", "REPORT");
		MboRemote lookup = r.getMboSet("REPORT_LOOKUP").add();
		lookup.setValue("sequence", 1);
		lookup.setValue("parametername", "where");
		lookup.setValue("attributename", "SITEID");
		reports.save();

		// The base XML already holds the generic request page and the application's report list;
		// generateXML then adds a dialog whose id carries the report's number.
		String xml = r.getBaseReportXML();
		assertTrue(xml.contains("<dialog id=\"reportdDOV\" label=\"Request Page\""));
		assertTrue(xml.contains("<dialog id=\"reportFilesRPTAPP\" label=\"Reports\""));
		xml = r.generateXML(r, r.getMboSet("REPORT_LOOKUP"), xml);
		String dialog = "<dialog id=\"reportd" + r.getInt("reportnum") + "\" label=\"Request Page\" mboname=\"WORKORDER\"";
		assertTrue(xml, xml.contains(dialog));
		MboSetRemote library = MXServer.getMXServer().getMboSet("MAXPRESENTATION", new UserInfo("RPTTESTER"));
		library.setQbe("app", "replibrary");
		// Updates the library row when one exists and otherwise adds it, so the test passes
		// whether or not an earlier test left a REPLIBRARY row.
		MboRemote lib = library.isEmpty() ? library.add() : library.getMbo(0);
		lib.setValue("app", "replibrary");
		lib.setValue("presentation", xml);
		library.save();
		assertTrue(value("select presentation from maxpresentation where app = 'REPLIBRARY'").contains(dialog));
	}

	@Test
	public void adHocReportRunsOnlyForAUserOfAnApplicationOfItsObject() throws Exception {
		ReportAdminServiceRemote admin = (ReportAdminServiceRemote) MXServer.getMXServer().lookup("BIRTREPORT");
		// The design is kept only in the service's memory; runReport looks for a saved
		// REPORTDESIGN row first and falls back to this one.
		admin.putReportDesign("RPTPEOPLE", "PERSON", "People", new String[] { "personid" });
		assertTrue(admin.runReport(new UserInfo("MAXADMIN"), "RPTPEOPLE", "PERSON", "personid = 'JSMITH'").contains("<td>JSMITH</td>"));
		// Each pair is expected to fail the check runReport makes before it reads any record,
		// either the user's access to the application or the application's tie to the PERSON
		// object, and both end in noappaccess.
		for (String[] refused : new String[][] { { "RPTTESTER", "PERSON" }, { "MAXADMIN", "WOTRACK" } })
			try {
				admin.runReport(new UserInfo(refused[0]), "RPTPEOPLE", refused[1], null);
				fail();
			} catch (MXApplicationException e) {
				assertEquals("noappaccess", e.getErrorKey());
			}
	}
}
