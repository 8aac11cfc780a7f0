/*
 * Tests start center configuration against the in-memory database. The first test loads a group's
 * template into a user's start center, checks its portlets and columns, adds favorite
 * applications, saves it back over the template and deletes it. The second test builds a
 * result-set portlet on a saved query and reads its rows and graph data. The third test checks
 * that a template label names a portlet. Each test inserts its fixture rows with its own ids and
 * user names.
 */
package psdi.app.scconfig;

import static org.junit.Assert.*;
import static psdi.app.workorder.WorkOrderJobsTest.sql;
import static psdi.app.workorder.WorkOrderJobsTest.value;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.app.rsconfig.RSConfigSetRemote;
import psdi.app.workorder.WorkOrderJobsTest;
import psdi.mbo.MboSetData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

/**
 * A start center loaded from the template of a group, its portlets, saved back as the template,
 * and deleted with its portlets.
 */
public class StartCenterJobsTest {

	/**
	 * Runs once, before any test looks up the server, so that the server lookups in this class use
	 * the in-memory url given by WorkOrderJobsTest.
	 */
	@BeforeClass
	public static void inMemory() {
		System.setProperty("mxe.db.url", WorkOrderJobsTest.MEM_URL);
	}

	/**
	 * Three portlets. The quick insert sits in column 0, and the favorites and the bulletin board
	 * sit in column 1, which later gives one left and two right portlets. "WN" is the page layout
	 * the loaded start center must report.
	 */
	static final String TEMPLATE = "<startcenter layout=\"WN\" description=\"Planner\" contentuid=\"\">"
			+ "<quickinsert portletid=\"actionscfg\" description=\"Quick Insert\" ordernum=\"1\" columnnum=\"0\" minormax=\"1\" rowstodisplay=\"5\">"
			+ "<action app=\"WOTRACK\" optionname=\"INSERT\" description=\"New work order\" ordernum=\"1\"/></quickinsert>"
			+ "<favoriteapplications portletid=\"faconfig\" description=\"Favorites\" ordernum=\"2\" columnnum=\"1\">"
			+ "<application app=\"WOTRACK\" ordernum=\"1\"/></favoriteapplications>"
			+ "<bulletinboard portletid=\"bboard\" description=\"Bulletins\" ordernum=\"3\" columnnum=\"1\"/></startcenter>";

	@Test
	public void groupTemplateIsLoadedSavedBackAndDeleted() throws Exception {
		MXServer s = MXServer.getMXServer();
		// The group row points at template 9001, which is how loading for PLANNERS finds this
		// template.
		sql("insert into sctemplate (sctemplateid, description, presentation, contentuid) values (9001, 'Planner', ?, '9001')", TEMPLATE);
		sql("insert into maxgroup (groupname, description, sctemplateid) values ('PLANNERS', 'Planners', 9001)");
		UserInfo ui = new UserInfo("SCTESTER");
		SCConfigServiceRemote service = (SCConfigServiceRemote) s.lookup("SCCONFIG");
		service.loadStartCenter("PLANNERS", ui);
		// The user had no start center before, so loading one group gives exactly one.
		ArrayList list = service.getStartCenters(ui);
		assertEquals(1, list.size());
		String id = (String) ((Hashtable) list.get(0)).get("scconfigid");
		// One layout row is expected for each of the template's three portlets, and the quick
		// insert's action row is expected to keep its app WOTRACK.
		assertEquals("3", value("select count(*) from layout where scconfigid = ?", id));
		assertEquals("WOTRACK", value("select a.app from actionscfg a, layout l where a.layoutid = l.layoutid and l.scconfigid = ?", id));

		MboSetRemote scs = s.getMboSet("SCCONFIG", ui);
		SCConfigRemote sc = (SCConfigRemote) scs.getMboForUniqueId(Long.parseLong(id));
		assertEquals("WN", sc.getPageLayout());
		// Column 0 holds the quick insert, so it goes to "leftcolumn". Column 1 holds favorites
		// and bulletins, so they go to "rightcolumn".
		TreeMap columns = sc.getAllPortletsByColumns();
		assertEquals(1, ((TreeMap) columns.get("leftcolumn")).size());
		assertEquals(2, ((TreeMap) columns.get("rightcolumn")).size());
		MboRemote portlet = sc.getMboSet("LAYOUTALL").getMbo(0);
		// With showchart on for the first portlet, validateShowGraph must reject the portlet with
		// the "showgraph" key.
		portlet.setValue("showchart", true);
		try {
			((psdi.app.scconfig.Layout) portlet).validateShowGraph();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("showgraph", e.getErrorKey());
		}

		// Ordering by app makes PERSON row 0, and only that row is selected. Adding the selection
		// to the template's WOTRACK therefore gives "PERSON,WOTRACK", with STARTCNTR left out.
		MboSetRemote apps = s.getMboSet("MAXAPPS", ui);
		apps.setWhere("app in ('PERSON', 'STARTCNTR')");
		apps.setOrderBy("app");
		apps.getMbo(0).select();
		// Index 1 is expected to be the favorites portlet, which has ordernum 2 in the template.
		Layout favorites = (Layout) sc.getMboSet("LAYOUTALL").getMbo(1);
		favorites.addToFAPortlet(apps);
		scs.save();
		assertEquals("PERSON,WOTRACK", value("select listagg(app, ',') within group (order by app) from faconfig where layoutid = ?",
				favorites.getLong("layoutid")));

		// The presentation is cleared first, so the checks below can only pass if saveAsTemplate
		// writes the XML again.
		sql("update sctemplate set presentation = null where sctemplateid = 9001");
		service.saveAsTemplate(id, ui);
		String xml = value("select presentation from sctemplate where sctemplateid = 9001");
		assertTrue(xml, xml.contains("<favoriteapplications") && xml.contains("app=\"WOTRACK\"") && xml.contains("<bulletinboard")
				&& xml.contains("layout=\"WN\""));

		scs = s.getMboSet("SCCONFIG", ui);
		scs.getMboForUniqueId(Long.parseLong(id)).delete();
		scs.save();
		assertEquals("0", value("select count(*) from layout where scconfigid = ?", id));
		// No faconfig row may be left without its layout, so deleting the start center must also
		// remove the favorites portlet's applications.
		assertEquals("0", value("select count(*) from faconfig f where not exists (select 1 from layout l where l.layoutid = f.layoutid)"));
	}
	@Test
	public void resultSetPortletRunsItsSavedQuery() throws Exception {
		MXServer s = MXServer.getMXServer();
		// The saved query 9101 restricts work orders to site RSSITE, so only the three orders
		// added below match it.
		sql("insert into query (queryid, app, clausename, owner, description, clause, ispublic) values (9101, 'WOTRACK', 'RSOPEN', 'RSTESTER', "
				+ "'Open work', ?, 1)", "siteid = 'RSSITE'");
		// Three result-set columns are defined for WOTRACK, and setDetails is expected to turn
		// them into three portlet columns.
		sql("insert into resultsetcols (app, maintable, attribute, resultsetcolsid) values ('WOTRACK', 'WORKORDER', 'WONUM', next value for resultsetcolsseq),"
				+ " ('WOTRACK', 'WORKORDER', 'DESCRIPTION', next value for resultsetcolsseq), ('WOTRACK', 'WORKORDER', 'STATUS', next value for resultsetcolsseq)");
		UserInfo ui = new UserInfo("RSTESTER");
		MboSetRemote wos = s.getMboSet("WORKORDER", ui);
		// Three orders are added on RSSITE, and only the first is then set to APPR.
		for (String d : new String[] { "Fix pump", "Fix valve", "Paint" }) {
			MboRemote wo = wos.add();
			wo.setValue("siteid", "RSSITE");
			wo.setValue("description", d);
		}
		wos.getMbo(0).setValue("status", "APPR");
		wos.save();

		MboSetRemote scs = s.getMboSet("SCCONFIG", ui);
		// A new start center gets one rsconfig portlet, whose RSCONFIG set is filled from query
		// 9101.
		MboRemote portlet = scs.add().getMboSet("LAYOUTALL").add();
		portlet.setValue("portletid", "rsconfig");
		RSConfigSetRemote columns = (RSConfigSetRemote) portlet.getMboSet("RSCONFIG");
		assertTrue(columns.setDetails(9101));
		assertEquals(3, columns.count());
		// STATUS is hidden and marked for the graph, while the other two columns are shown, so two
		// columns remain in the array after the save.
		for (int i = 0; i < 3; i++) {
			boolean status = columns.getMbo(i).getString("querycolumn").equals("STATUS");
			columns.getMbo(i).setValue("display", !status);
			columns.getMbo(i).setValue("isgraphon", status);
		}
		scs.save();
		assertEquals(2, columns.getColumnsAsArray().length);
		// Rows are ordered by description. "Fix pump" sorts before "Fix valve" and "Paint", so it
		// comes back as row 0.
		MboSetData data = columns.getResultSetData(0, 10, "description", null);
		assertEquals(3, data.getMboDataCount());
		assertEquals("Fix pump", data.getMboData(0).getMboValueData("DESCRIPTION").getData());
		assertEquals(2, columns.getDataForGraph().size());
	}

	@Test
	public void templateLabelsNameThePortlets() throws Exception {
		// The bulletin portlet carries contentuid 9002P1. The maxlabels row with that id supplies
		// "News", which must replace the description "Bulletins".
		sql("insert into sctemplate (sctemplateid, description, presentation, contentuid) values (9002, 'Lab', ?, 'T9002')",
				"<startcenter layout=\"NW\" description=\"Lab\" contentuid=\"T9002\"><bulletinboard portletid=\"bboard\" description=\"Bulletins\" "
						+ "contentuid=\"9002P1\" ordernum=\"1\" columnnum=\"0\"/></startcenter>");
		sql("insert into maxlabels (id, value, property, app, maxlabelsid) values ('9002P1', 'News', 'label', 'STARTCNTR', next value for maxlabelsseq)");
		SCConfigServiceRemote service = (SCConfigServiceRemote) MXServer.getMXServer().lookup("SCCONFIG");
		long id = service.loadStartCenterFromTemplate("9002", "LABGROUP", new UserInfo("LBLTESTER"), false);
		assertEquals("News", value("select description from layout where scconfigid = ?", id));
	}
}
