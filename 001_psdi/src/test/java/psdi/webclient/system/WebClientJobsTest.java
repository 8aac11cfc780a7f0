package psdi.webclient.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;

/**
 * The web client's jobs, each as the requests a browser sends to the running server (signed in
 * as the administrator of the shipped data), checked on the page and in the database.
 */
public class WebClientJobsTest extends WebClientBrowser {

	private String event(String type, String target, String value) throws Exception {
		return value == null ? send("event", type, "targetid", target) : send("event", type, "targetid", target, "value", value);
	}

	/** Opens the people application on the person (picked from the list filtered to it). */
	private String openPerson(String personId) throws Exception {
		send("event", "loadapp", "value", "person");
		event("togglefilter", "results", null);
		event("setfiltervalue", "results_personid_filter", "=" + personId);
		event("filterrows", "results", null);
		return send("event", "selectrecord", "targetid", "results", "row", "0");
	}

	private static String field(String page, String id) {
		Matcher m = Pattern.compile("id=\"" + Pattern.quote(id) + "\" size=\"\\d+\" value=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	private static void dbUpdate(String sql, String param) throws Exception {
		DBManager db = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = db.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, param);
			ps.executeUpdate();
			con.commit();
		} finally {
			db.freeConnection(key);
		}
	}

	@Test
	public void openAnApplicationTypeValuesWithSmartFillAndSave() throws Exception {
		String page = send("event", "loadapp", "value", "person");
		assertTrue(page.contains("<title>People</title>") && page.contains("<b class=\"tab\">List</b>"));
		page = openPerson("CDAVIS");
		assertEquals("CDAVIS", field(page, "personid_tb"));
		page = event("setvalue", "supervisor_tb", "BAK");
		assertEquals("ABAKER", field(page, "supervisor_tb"));
		page = event("setvalue", "supervisor_tb", "A");
		assertTrue(page.contains("class=\"dialog\" id=\"lookup_person\""));
		event("dialogcancel", "lookup_person", null);
		event("setvalue", "displayname_tb", "Carl Davies");
		assertEquals(null, message(event("SAVE", "PERSON", null)));
		assertEquals("ABAKER", db("select supervisor from person where personid = ?", "CDAVIS"));
		assertEquals("Carl Davies", db("select displayname from person where personid = ?", "CDAVIS"));
	}

	@Test
	public void filterPageSortAndMoveBetweenRows() throws Exception {
		send("event", "loadapp", "value", "person");
		String page = event("sortcolumn", "results", "personid desc");
		assertTrue(page.indexOf(">MJONES<") < page.indexOf(">JSMITH<"));
		assertTrue(page.contains("rows 1 - 2"));
		page = event("scrollnext", "results", null);
		assertTrue(page.contains("rows 3 - 4") && !page.contains(">MJONES<"));
		page = event("nextrow", "results", null);
		assertTrue(page.contains("<tr class=\"current\"><td><a href=\"?event=selectrecord&amp;targetid=results&amp;row=3\""));
		event("togglefilter", "results", null);
		event("setfiltervalue", "results_status_filter", "=INACTIVE");
		page = event("filterrows", "results", null);
		assertTrue(page.contains(">MJONES<") && !page.contains(">JSMITH<"));
		page = event("clearfilter", "results", null);
		assertTrue(page.contains(">JSMITH<"));
	}

	@Test
	public void addCopyDeleteSelectRowsAndShowDetails() throws Exception {
		dbUpdate("delete from phone where personid = ?", "EFOX");
		openPerson("EFOX");
		event("addrow", "phones", null);
		event("setvalue", "phones_d_phonenum_tb", "555-7001");
		event("setvalue", "phones_d_type_tb", "HOME");
		event("copytonewrow", "phones", null);
		String page = event("setvalue", "phones_d_phonenum_tb", "555-7002");
		assertTrue(page.contains(">555-7001<") && page.contains(">555-7002<"));
		event("SAVE", "PERSON", null);
		assertEquals("2", db("select count(*) from phone where personid = ?", "EFOX"));
		assertEquals("HOME", db("select type from phone where phonenum = ?", "555-7002"));
		page = send("event", "toggledeleterow", "targetid", "phones", "row", "0");
		assertTrue(page.contains("[undelete]"));
		event("SAVE", "PERSON", null);
		assertEquals("1", db("select count(*) from phone where personid = ?", "EFOX"));
		event("toggleselectrecords", "phones", null);
		page = send("event", "toggleselectrow", "targetid", "phones", "row", "0");
		assertTrue(page.contains("row=0\">[x]</a>"));
		boolean open = send("event", "toggledetailstate", "targetid", "phones", "row", "0").contains("class=\"details\"");
		page = send("event", "toggledetailstate", "targetid", "phones", "row", "0");
		assertEquals(!open, page.contains("class=\"details\"") && field(page, "phones_d_phonenum_tb") != null);
	}

	@Test
	public void lookupReturnsTheChosenValue() throws Exception {
		openPerson("EFOX");
		String page = event("selectvalue", "supervisor_tb", null);
		assertTrue(page.contains("class=\"dialog\" id=\"lookup_person\"") && page.contains(">JSMITH<"));
		Matcher m = Pattern.compile("targetid=person&amp;row=(\\d+)\">JSMITH<").matcher(page);
		assertTrue(m.find());
		page = send("event", "selectrecord", "targetid", "person", "row", m.group(1));
		assertFalse(page.contains("class=\"dialog\""));
		assertEquals("JSMITH", field(page, "supervisor_tb"));
	}

	@Test
	public void datePickerAndCalendar() throws Exception {
		openPerson("JSMITH");
		String page = event("selectvalue", "birthdate_tb", null);
		assertTrue(page.contains("class=\"calendar\" id=\"datepopup_calendar\""));
		event("changedate", "datepopup_calendar", "currentdate");
		String year = send("event", "changedate", "targetid", "datepopup_calendar", "value", "previousyear");
		event("changedate", "datepopup_calendar", "nextmonth");
		event("changedate", "datepopup_calendar", "previousmonth");
		event("changedate", "datepopup_calendar", "nextyear");
		page = event("changedate", "datepopup_calendar", "previousyear");
		assertEquals(year.substring(year.indexOf("<b>")), page.substring(page.indexOf("<b>")));
		event("changedate", "datepopup_calendar", "day:7");
		page = event("setdate", "datepopup_calendar", "closedialog");
		assertFalse(page.contains("class=\"dialog\""));
		event("SAVE", "PERSON", null);
		assertEquals("07", db("select to_char(birthdate, 'DD') from person where personid = ?", "JSMITH"));
		event("selectvalue", "birthdate_tb", null);
		event("changedate", "datepopup_calendar", "day:9");
		page = event("setdate", "datepopup_calendar", "canceldialog");
		assertFalse(page.contains("class=\"dialog\"") || field(page, "birthdate_tb").contains("/9/"));
	}

	@Test
	public void dateTimePickerSpinsTheTime() throws Exception {
		dbUpdate("update person set lastcontact = timestamp '2024-03-05 10:20:00' where personid = ?", "CDAVIS");
		openPerson("CDAVIS");
		assertTrue(event("selectvalue", "lastcontact_tb", null).contains("id=\"datetimepopup_calendar\""));
		event("increment", "datetimepopup_calendar_hours", null);
		event("decrement", "datetimepopup_calendar_minutes", null);
		event("setdate", "datetimepopup_calendar", "closedialog");
		event("SAVE", "PERSON", null);
		assertEquals("2024-03-05 11:19", db("select to_char(lastcontact, 'YYYY-MM-DD HH24:MI') from person where personid = ?", "CDAVIS"));
	}

	@Test
	public void goToALinkedApplicationAndBack() throws Exception {
		String page = openPerson("EFOX");
		String supervisor = field(page, "supervisor_tb");
		page = event("applink", "supervisor_tb", "person");
		assertEquals(supervisor, field(page, "personid_tb"));
		assertTrue(page.contains(">Return<"));
		page = event("linkreturn", "PERSON", null);
		assertEquals("EFOX", field(page, "personid_tb"));
		assertFalse(page.contains(">Return<"));
	}

	@Test
	public void savedQueriesAndWhereClauses() throws Exception {
		send("event", "loadapp", "value", "person");
		String page = event("usequery", "PERSON", "ACTIVEPEOPLE");
		event("sortcolumn", "results", "status desc");
		assertFalse(page.contains(">INACTIVE<"));
		page = event("sqlwhere", "PERSON", "status = 'INACTIVE'");
		assertTrue(page.contains(">MJONES<") && !page.contains(">ABAKER<"));
		page = event("useAllRecsQuery", "PERSON", null);
		assertTrue(page.contains(">MJONES<") && page.contains("rows 1 - 2"));
		page = event("useqbe", "PERSON", "personid=EFOX");
		assertTrue(page.contains(">EFOX<") && !page.contains(">ABAKER<"));
	}

	@Test
	public void hierarchyMoveGoesToAReport() throws Exception {
		dbUpdate("update person set supervisor = 'JSMITH' where personid = ?", "ABAKER");
		String page = openPerson("JSMITH");
		Matcher m = Pattern.compile("targetid=reports_personid_cell&amp;row=(\\d+)\">ABAKER<").matcher(page);
		assertTrue(m.find());
		page = send("event", "click", "targetid", "reports_personid_cell", "row", m.group(1));
		assertEquals("ABAKER", field(page, "personid_tb"));
	}

	@Test
	public void dialogOkSavesCancelClosesWithMenusButtonsAndTabs() throws Exception {
		openPerson("MJONES");
		String page = event("showmenu", "PERSON_mainrec_menus", "actions");
		assertTrue(page.contains("?event=CHANGESUP&amp;targetid=PERSON"));
		page = event("CHANGESUP", "PERSON", null);
		assertTrue(page.contains("class=\"dialog\" id=\"CHANGESUP\""));
		event("setvalue", "changesup_supervisor_tb", "EFOX");
		page = event("click", "changesup_ok_pb", null);
		assertFalse(page.contains("class=\"dialog\""));
		assertEquals("EFOX", db("select supervisor from person where personid = ?", "MJONES"));
		event("click", "changesup_pb", null);
		event("setvalue", "changesup_supervisor_tb", "CDAVIS");
		page = event("click", "changesup_cancel_pb", null);
		assertFalse(page.contains("class=\"dialog\""));
		assertEquals("EFOX", db("select supervisor from person where personid = ?", "MJONES"));
		page = event("changetab", "PERSON", "list");
		assertTrue(page.contains("<b class=\"tab\">List</b>"));
		page = event("gototab", "PERSON", "main");
		assertTrue(page.contains("<b class=\"tab\">Person</b>"));
	}

	@Test
	public void externalLinkQuickInsertAndLicensedControl() throws Exception {
		String page = openPerson("ABAKER");
		assertFalse(page.contains("payroll_pb"));
		page = event("click", "directory_pb", null);
		assertTrue(page.contains("class=\"external\"><a href=\"http://localhost/directory\""));
		page = event("click", "newperson_pb", null);
		assertEquals("", field(page, "personid_tb"));
		event("setvalue", "personid_tb", "WCNEW");
		event("setvalue", "displayname_tb", "Wanda New");
		event("SAVE", "PERSON", null);
		assertEquals("Wanda New", db("select displayname from person where personid = ?", "WCNEW"));
	}

	@Test
	public void startCenterPortletsAndTheirActions() throws Exception {
		String page = send();
		assertTrue(page.contains("<title>Start Center</title>"));
		Matcher m = Pattern.compile("class=\"portlet\" id=\"(sc_pane\\d_faconfig_(\\d+))\"").matcher(page);
		assertTrue(m.find());
		String portlet = m.group(1), layout = m.group(2);
		assertTrue(page.contains("value=PERSON\">PERSON</a>"));
		page = event("toggleportlet", portlet, null);
		assertTrue(page.contains("[maximize]"));
		assertEquals("0", db("select minormax from layout where layoutid = ?", layout));
		event("toggleportlet", portlet, null);
		assertEquals("1", db("select minormax from layout where layoutid = ?", layout));
		assertTrue(event("sort", portlet, "app").contains("[sort asc]"));
		assertTrue(event("refreshdata", portlet, null).contains("[sort ]"));
		event("scroll", portlet, "next");
		assertTrue(event("scroll", portlet, "previous").contains("value=PERSON\">PERSON</a>"));
		assertFalse(event("togglefilter", portlet, null).contains("name=\"targetid\" value=\"" + portlet + "\""));
		page = event("editportlet", portlet, null);
		assertEquals("Favorite Applications", field(page, "fa_description_tb"));
		page = event("changeapp", "FACONFIG", "startcntr");
		assertTrue(page.contains(portlet));
		page = event("deleteportlet", portlet, null);
		assertTrue(message(page).endsWith("?"));
		page = send("event", "deleteportlet", "targetid", portlet, "messagereturn", "8");
		assertFalse(page.contains(portlet));
		assertEquals(null, db("select layoutid from layout where layoutid = ?", layout));
	}

	@Test
	public void startCenterOptionLinkOpensItsSetup() throws Exception {
		String page = send();
		assertTrue(page.contains("targetid=sc_scoptions_cs_hl\">Change Content<"));
		page = event("click", "sc_scoptions_cs_hl", null);
		assertTrue(page.contains("<title>Start Center Setup</title>"));
		assertEquals("Administration", field(page, "scc_description_tb"));
	}

	@Test
	public void unknownUsersAndUnauthorizedApplicationsAreRefused() throws Exception {
		HttpClient stranger = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String page = stranger.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ui/")).POST(HttpRequest.BodyPublishers
				.ofString("username=nobody")).header("Content-Type", "application/x-www-form-urlencoded").build(), HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(page.contains("Unknown or inactive user."));
		page = send("event", "loadapp", "value", "person");
		page = event("changeapp", "PERSON", "nosuchapp");
		assertEquals("You may not open the application nosuchapp.", message(page));
		assertTrue(page.contains("<title>People</title>"));
	}

	@Test
	public void startCenterTabsSwitchBetweenStartCenters() throws Exception {
		dbUpdate("insert into scconfig (scconfigid, userid, groupname, description, layout, isdefault, display) "
				+ "select scconfigseq.nextval, 'MAXADMIN', 'MAXADMIN', ?, 'EQ', 0, 1 from dual", "Second Center");
		try {
			String page = event("changeapp", "STARTCNTR", "startcntr");
			assertTrue(page.contains("<b class=\"tab\">Administration</b>"));
			Matcher m = Pattern.compile("value=startcntr&amp;uniqueid=(\\d+)\">Second Center<").matcher(page);
			assertTrue(m.find());
			page = send("event", "changeapp", "targetid", "STARTCNTR", "value", "startcntr", "uniqueid", m.group(1));
			assertTrue(page.contains("<b class=\"tab\">Second Center</b>") && !page.contains("class=\"portlet\""));
		} finally {
			dbUpdate("delete from scconfig where description = ?", "Second Center");
		}
	}
}
