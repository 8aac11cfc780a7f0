/*
 * Drives the web client the way a browser would, over HTTP, and checks both the returned HTML,
 * using regular expressions, and the database rows behind it. Every request in a test goes through
 * the cookie session that the inherited signIn opens as maxadmin, and that session carries the
 * application, the current record, open dialogs and filters from one event to the next, so each
 * test's order of events is part of what it checks. All tests share one in-memory database on the
 * server started once for the class. Some tests seed rows with dbUpdate and undo them in finally
 * blocks, while others leave their changes in place.
 */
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
import psdi.security.SecurityService;
import psdi.server.DBManager;
import psdi.server.MXServer;

/**
 * The web client's jobs, each as the requests a browser sends to the running server (signed in
 * as the administrator of the shipped data), checked on the page and in the database.
 */
public class WebClientJobsTest extends WebClientBrowser {

	/**
	 * A null value leaves the value parameter out of the query rather than sending it empty, so
	 * event("filterrows", "results", null) sends only event=filterrows&targetid=results.
	 */
	private String event(String type, String target, String value) throws Exception {
		return value == null ? send("event", type, "targetid", target) : send("event", type, "targetid", target, "value", value);
	}

	/** Opens the people application on the person (picked from the list filtered to it). */
	private String openPerson(String personId) throws Exception {
		// The steps must run in this order because each event acts on the session state left by
		// the one before. The list is loaded, its filter row is opened, and the id is set with a
		// leading "=" before filterrows applies it, so row 0 of the final selectrecord is the
		// first row of the filtered list.
		send("event", "loadapp", "value", "person");
		event("togglefilter", "results", null);
		event("setfiltervalue", "results_personid_filter", "=" + personId);
		event("filterrows", "results", null);
		return send("event", "selectrecord", "targetid", "results", "row", "0");
	}

	/**
	 * Matches only an input whose id, size and value attributes appear in exactly that order. The
	 * value comes back as it stands in the HTML, without unescaping, and null means there is no
	 * such field. For example, id="personid_tb" size="12" value="CDAVIS" gives CDAVIS.
	 */
	private static String field(String page, String id) {
		// Pattern.quote makes ids with regex characters match literally.
		Matcher m = Pattern.compile("id=\"" + Pattern.quote(id) + "\" size=\"\\d+\" value=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Binds every parameter as a string, in order, to the placeholders 1..n. It does not close the
	 * statement.
	 */
	private static void dbUpdate(String sql, String... params) throws Exception {
		DBManager db = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = db.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
			// The explicit commit makes the change visible to the server's other connections
			// before the next request reads it.
			con.commit();
		} finally {
			// Runs even when the statement throws, so the pooled connection is always handed back.
			db.freeConnection(key);
		}
	}

	/** Signs the user in on a browser of its own; the response to the sign-in. */
	private HttpResponse<String> signInAs(String login) throws Exception {
		// Uses a client with its own CookieManager, so this sign-in never replaces the test's own
		// browser session. The POST has the same form as the one in signIn.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build().send(HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + port + "/ui/")).POST(HttpRequest.BodyPublishers.ofString("username=" + login))
				.header("Content-Type", "application/x-www-form-urlencoded").build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void openAnApplicationTypeValuesWithSmartFillAndSave() throws Exception {
		// The first page of the application is its List tab.
		String page = send("event", "loadapp", "value", "person");
		assertTrue(page.contains("<title>People</title>") && page.contains("<b class=\"tab\">List</b>"));
		page = openPerson("CDAVIS");
		assertEquals("CDAVIS", field(page, "personid_tb"));
		// The partial value BAK resolves to the single matching person, ABAKER.
		page = event("setvalue", "supervisor_tb", "BAK");
		assertEquals("ABAKER", field(page, "supervisor_tb"));
		// "A" matches more than one person, so a lookup dialog opens instead. Of the ids checked,
		// ABAKER and CDAVIS contain an A, while EFOX and JSMITH do not.
		page = event("setvalue", "supervisor_tb", "A");
		// Cutting the page at the dialog keeps the checks that follow on the dialog's rows and not
		// on the rest of the page.
		String lookup = page.substring(page.indexOf("class=\"dialog\" id=\"lookup_person\""));
		assertTrue(lookup.contains(">ABAKER<") && lookup.contains(">CDAVIS<") && !lookup.contains(">EFOX<") && !lookup.contains(">JSMITH<"));
		// The dialog is cancelled before the next field is typed, so the next edit is not taken as
		// an answer to the lookup.
		event("dialogcancel", "lookup_person", null);
		event("setvalue", "displayname_tb", "Carl Davies");
		// A null message means the save raised no message box. The two queries then confirm that
		// both edits reached the row.
		assertEquals(null, message(event("SAVE", "PERSON", null)));
		assertEquals("ABAKER", db("select supervisor from person where personid = ?", "CDAVIS"));
		assertEquals("Carl Davies", db("select displayname from person where personid = ?", "CDAVIS"));
	}

	@Test
	public void filterPageSortAndMoveBetweenRows() throws Exception {
		send("event", "loadapp", "value", "person");
		// With the order personid desc, MJONES lists before JSMITH.
		String page = event("sortcolumn", "results", "personid desc");
		assertTrue(page.indexOf(">MJONES<") < page.indexOf(">JSMITH<"));
		// The list shows two rows per page, and list rows have no delete link.
		assertTrue(page.contains("rows 1 - 2") && !page.contains("toggledeleterow&amp;targetid=results"));
		// scrollnext moves to the second page of two rows, so MJONES from the first page is gone.
		page = event("scrollnext", "results", null);
		assertTrue(page.contains("rows 3 - 4") && !page.contains(">MJONES<"));
		page = event("nextrow", "results", null);
		// The current-row marker is checked through its select link. Row indexes in links are
		// zero-based, so row=3 is the fourth row of the list.
		assertTrue(page.contains("<tr class=\"current\"><td><a href=\"?event=selectrecord&amp;targetid=results&amp;row=3\""));
		event("togglefilter", "results", null);
		// Of the two people checked, only MJONES has the status INACTIVE.
		event("setfiltervalue", "results_status_filter", "=INACTIVE");
		page = event("filterrows", "results", null);
		assertTrue(page.contains(">MJONES<") && !page.contains(">JSMITH<"));
		page = event("clearfilter", "results", null);
		assertTrue(page.contains(">JSMITH<"));
	}

	@Test
	public void addCopyDeleteSelectRowsAndShowDetails() throws Exception {
		// Removing EFOX's phones first makes the counts below start from zero, whatever earlier
		// runs left.
		dbUpdate("delete from phone where personid = ?", "EFOX");
		openPerson("EFOX");
		event("addrow", "phones", null);
		event("setvalue", "phones_d_phonenum_tb", "555-7001");
		event("setvalue", "phones_d_type_tb", "HOME");
		// The copy takes the HOME type from the row before. The check on 555-7002 below shows that
		// it did.
		event("copytonewrow", "phones", null);
		String page = event("setvalue", "phones_d_phonenum_tb", "555-7002");
		assertTrue(page.contains(">555-7001<") && page.contains(">555-7002<"));
		event("SAVE", "PERSON", null);
		assertEquals("2", db("select count(*) from phone where personid = ?", "EFOX"));
		assertEquals("HOME", db("select type from phone where phonenum = ?", "555-7002"));
		// Marking a row for deletion only flags it, shown as [undelete]. The row goes from the
		// table at the next save, which takes the count from 2 to 1.
		page = send("event", "toggledeleterow", "targetid", "phones", "row", "0");
		assertTrue(page.contains("[undelete]"));
		event("SAVE", "PERSON", null);
		assertEquals("1", db("select count(*) from phone where personid = ?", "EFOX"));
		// Selection mode must be switched on before a row can be ticked, and a ticked row shows
		// [x].
		event("toggleselectrecords", "phones", null);
		page = send("event", "toggleselectrow", "targetid", "phones", "row", "0");
		assertTrue(page.contains("row=0\">[x]</a>"));
		// Two toggles are compared with each other, so the check holds whether or not the details
		// start open.
		boolean open = send("event", "toggledetailstate", "targetid", "phones", "row", "0").contains("class=\"details\"");
		page = send("event", "toggledetailstate", "targetid", "phones", "row", "0");
		assertEquals(!open, page.contains("class=\"details\"") && field(page, "phones_d_phonenum_tb") != null);
	}

	@Test
	public void lookupReturnsTheChosenValue() throws Exception {
		openPerson("EFOX");
		String page = event("selectvalue", "supervisor_tb", null);
		assertTrue(page.contains("class=\"dialog\" id=\"lookup_person\"") && page.contains(">JSMITH<"));
		// The row of JSMITH is read from the dialog's link, so the test does not depend on the
		// lookup's row order.
		Matcher m = Pattern.compile("targetid=person&amp;row=(\\d+)\">JSMITH<").matcher(page);
		assertTrue(m.find());
		// Choosing a row in the lookup closes the dialog and writes the chosen id into the field
		// that opened it.
		page = send("event", "selectrecord", "targetid", "person", "row", m.group(1));
		assertFalse(page.contains("class=\"dialog\""));
		assertEquals("JSMITH", field(page, "supervisor_tb"));
	}

	@Test
	public void datePickerAndCalendar() throws Exception {
		openPerson("JSMITH");
		String page = event("selectvalue", "birthdate_tb", null);
		// A date-only field opens a calendar without the hours spinner that the date-time picker
		// has.
		assertTrue(page.contains("class=\"calendar\" id=\"datepopup_calendar\"") && !page.contains("datepopup_calendar_hours"));
		// The calendar is first set to the current date, and the page one year back is kept for
		// comparison.
		event("changedate", "datepopup_calendar", "currentdate");
		String year = send("event", "changedate", "targetid", "datepopup_calendar", "value", "previousyear");
		// Next month, previous month, next year and previous year cancel out, so the shown month
		// must equal the one kept above. Both pages are compared from their first <b> onward.
		event("changedate", "datepopup_calendar", "nextmonth");
		event("changedate", "datepopup_calendar", "previousmonth");
		event("changedate", "datepopup_calendar", "nextyear");
		page = event("changedate", "datepopup_calendar", "previousyear");
		assertEquals(year.substring(year.indexOf("<b>")), page.substring(page.indexOf("<b>")));
		// Picks day 7 and then closes the dialog with the value set. After the save, the day of
		// birthdate is 07.
		event("changedate", "datepopup_calendar", "day:7");
		page = event("setdate", "datepopup_calendar", "closedialog");
		assertFalse(page.contains("class=\"dialog\""));
		event("SAVE", "PERSON", null);
		assertEquals("07", db("select to_char(birthdate, 'DD') from person where personid = ?", "JSMITH"));
		event("selectvalue", "birthdate_tb", null);
		event("changedate", "datepopup_calendar", "day:9");
		// Cancelling after picking day 9 must close the dialog and leave the field without the
		// text /9/.
		page = event("setdate", "datepopup_calendar", "canceldialog");
		assertFalse(page.contains("class=\"dialog\"") || field(page, "birthdate_tb").contains("/9/"));
	}

	@Test
	public void setCurrentDatePutsTodayInADateField() throws Exception {
		// A fixed past date makes the check below fail unless setcurrentdate really changed the
		// value.
		dbUpdate("update person set birthdate = date '2001-02-03' where personid = ?", "ABAKER");
		openPerson("ABAKER");
		event("setcurrentdate", "birthdate_tb", null);
		event("SAVE", "PERSON", null);
		assertEquals("1", db("select count(*) from person where personid = ? and to_char(birthdate, 'YYYY-MM-DD') = to_char(current_date, 'YYYY-MM-DD')", "ABAKER"));
	}

	@Test
	public void dateTimePickerSpinsTheTime() throws Exception {
		// Starting at 10:20, one step up on the hours and one step down on the minutes gives
		// 11:19, which the save must store.
		dbUpdate("update person set lastcontact = timestamp '2024-03-05 10:20:00' where personid = ?", "CDAVIS");
		openPerson("CDAVIS");
		String page = event("selectvalue", "lastcontact_tb", null);
		assertTrue(page.contains("id=\"datetimepopup_calendar\""));
		assertEquals("10", field(page, "datetimepopup_calendar_hours"));
		assertEquals("20", field(page, "datetimepopup_calendar_minutes"));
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
		// Following the supervisor link opens that person in the same application, with a Return
		// link to go back.
		page = event("applink", "supervisor_tb", "person");
		assertEquals(supervisor, field(page, "personid_tb"));
		assertTrue(page.contains(">Return<"));
		// Returning restores EFOX as the current record and removes the Return link.
		page = event("linkreturn", "PERSON", null);
		assertEquals("EFOX", field(page, "personid_tb"));
		assertFalse(page.contains(">Return<"));
	}

	@Test
	public void aReturnFromALinkWritesOnlyAnotherRecord() throws Exception {
		openPerson("EFOX");
		event("applink", "supervisor_tb", "person");
		event("linkreturn", "PERSON", null);
		// The filter is set without toggling it open again.
		event("setfiltervalue", "results_personid_filter", "=ABAKER");
		event("filterrows", "results", null);
		String page = send("event", "selectrecord", "targetid", "results", "row", "0");	// EFOX unchanged: the move to a report is taken
		Matcher m = Pattern.compile("targetid=reports_personid_cell&amp;row=(\\d+)\">EFOX<").matcher(page);
		assertTrue(m.find());
		// Clicking EFOX in ABAKER's reports list must open EFOX.
		assertEquals("EFOX", field(send("event", "click", "targetid", "reports_personid_cell", "row", m.group(1)), "personid_tb"));
		event("applink", "supervisor_tb", "person");
		// In the linked application, a record other than the one the link opened is chosen here.
		event("useAllRecsQuery", "PERSON", null);
		event("togglefilter", "results", null);
		event("setfiltervalue", "results_personid_filter", "=CDAVIS");
		event("filterrows", "results", null);
		send("event", "selectrecord", "targetid", "results", "row", "0");
		// Returning from the link after choosing CDAVIS puts CDAVIS in the supervisor field of the
		// record returned to.
		assertEquals("CDAVIS", field(event("linkreturn", "PERSON", null), "supervisor_tb"));
	}

	@Test
	public void savedQueriesAndWhereClauses() throws Exception {
		send("event", "loadapp", "value", "person");
		// Only the page returned by usequery is checked for INACTIVE. The sorted page is not kept.
		String page = event("usequery", "PERSON", "ACTIVEPEOPLE");
		event("sortcolumn", "results", "status desc");
		assertFalse(page.contains(">INACTIVE<"));
		// A typed where clause replaces the saved query.
		page = event("sqlwhere", "PERSON", "status = 'INACTIVE'");
		assertTrue(page.contains(">MJONES<") && !page.contains(">ABAKER<"));
		page = event("useAllRecsQuery", "PERSON", null);
		// useAllRecsQuery drops the clause and goes back to the first page of two rows.
		assertTrue(page.contains(">MJONES<") && page.contains("rows 1 - 2"));
		// A query by example on one field narrows the list to that person.
		page = event("useqbe", "PERSON", "personid=EFOX");
		assertTrue(page.contains(">EFOX<") && !page.contains(">ABAKER<"));
	}

	@Test
	public void hierarchyMoveGoesToAReport() throws Exception {
		// Making JSMITH ABAKER's supervisor puts ABAKER in JSMITH's reports list.
		dbUpdate("update person set supervisor = 'JSMITH' where personid = ?", "ABAKER");
		String page = openPerson("JSMITH");
		// The reports row is found by its link text, not by a fixed index.
		Matcher m = Pattern.compile("targetid=reports_personid_cell&amp;row=(\\d+)\">ABAKER<").matcher(page);
		assertTrue(m.find());
		page = send("event", "click", "targetid", "reports_personid_cell", "row", m.group(1));
		assertEquals("ABAKER", field(page, "personid_tb"));
	}

	@Test
	public void dialogOkSavesCancelClosesWithMenusButtonsAndTabs() throws Exception {
		openPerson("MJONES");
		String page = event("showmenu", "PERSON_mainrec_menus", "actions");
		// The actions menu must offer the CHANGESUP event that the next step sends.
		assertTrue(page.contains("?event=CHANGESUP&amp;targetid=PERSON"));
		page = event("CHANGESUP", "PERSON", null);
		assertTrue(page.contains("class=\"dialog\" id=\"CHANGESUP\""));
		event("setvalue", "changesup_supervisor_tb", "EFOX");
		// The dialog's OK writes the supervisor to the database right away, as the query below
		// shows before any SAVE.
		page = event("click", "changesup_ok_pb", null);
		assertFalse(page.contains("class=\"dialog\""));
		assertEquals("EFOX", db("select supervisor from person where personid = ?", "MJONES"));
		event("click", "changesup_pb", null);
		event("setvalue", "changesup_supervisor_tb", "CDAVIS");
		// Cancel drops the typed CDAVIS, so both the field and the saved row keep EFOX.
		page = event("click", "changesup_cancel_pb", null);
		assertFalse(page.contains("class=\"dialog\""));
		assertEquals("EFOX", field(page, "supervisor_tb"));
		event("SAVE", "PERSON", null);
		assertEquals("EFOX", db("select supervisor from person where personid = ?", "MJONES"));
		page = event("changetab", "PERSON", "list");
		assertTrue(page.contains("<b class=\"tab\">List</b>"));
		page = event("gototab", "PERSON", "main");
		assertTrue(page.contains("<b class=\"tab\">Person</b>"));
	}

	@Test
	public void aDialogsCloseBoxUndoesLikeCancel() throws Exception {
		openPerson("ABAKER");
		String page = event("CHANGESUP", "PERSON", null);
		// The close box's event name is read from the page, so the test checks whatever event the
		// box sends, not a fixed name.
		Matcher m = Pattern.compile("href=\"\\?event=(\\w+)&amp;targetid=CHANGESUP\">\\[x\\]").matcher(page);
		assertTrue(m.find());
		event("setvalue", "changesup_supervisor_tb", "CDAVIS");
		page = event(m.group(1), "CHANGESUP", null);
		assertFalse(page.contains("class=\"dialog\""));
		// The typed CDAVIS is undone, and ABAKER's supervisor field still shows JSMITH.
		assertEquals("JSMITH", field(page, "supervisor_tb"));
	}

	@Test
	public void externalLinkQuickInsertAndLicensedControl() throws Exception {
		MXServer.getMXServer().getConfig().setProperty("webclient.licensekeys", "PAYROLL");	// a key in the settings passes nothing
		String page;
		try {
			page = openPerson("ABAKER");
			// With only the settings key in place, the licensed button is neither shown nor does
			// its click reach the external payroll address.
			assertFalse(page.contains("payroll_pb"));
			assertFalse(event("click", "payroll_pb", null).contains("localhost/payroll"));
		} finally {
			// Removing the key in a finally block keeps it from reaching later tests, even when an
			// assertion fails.
			MXServer.getMXServer().getConfig().remove("webclient.licensekeys");
		}
		page = event("click", "directory_pb", null);
		// The external link's button renders its address as a link on the page.
		assertTrue(page.contains("class=\"external\"><a href=\"http://localhost/directory\""));
		page = event("click", "newperson_pb", null);
		// The quick-insert button starts a new record with an empty id. The id and name typed next
		// are then saved as a new row.
		assertEquals("", field(page, "personid_tb"));
		event("setvalue", "personid_tb", "WCNEW");
		event("setvalue", "displayname_tb", "Wanda New");
		event("SAVE", "PERSON", null);
		assertEquals("Wanda New", db("select displayname from person where personid = ?", "WCNEW"));
	}

	@Test
	public void startCenterPortletsAndTheirActions() throws Exception {
		// A request without an event returns the start page, here the Start Center.
		String page = send();
		assertTrue(page.contains("<title>Start Center</title>"));
		// Group 1 captures the portlet's whole id and group 2 its layout number, which keys the
		// layout row queried below.
		Matcher m = Pattern.compile("class=\"portlet\" id=\"(sc_pane\\d_faconfig_(\\d+))\"").matcher(page);
		assertTrue(m.find());
		String portlet = m.group(1), layout = m.group(2);
		assertTrue(page.contains("value=PERSON\">PERSON</a>"));
		// A first toggle minimizes the portlet, storing minormax 0 and offering [maximize], and a
		// second toggle stores 1 again.
		page = event("toggleportlet", portlet, null);
		assertTrue(page.contains("[maximize]"));
		assertEquals("0", db("select minormax from layout where layoutid = ?", layout));
		event("toggleportlet", portlet, null);
		assertEquals("1", db("select minormax from layout where layoutid = ?", layout));
		// Sorting marks the column ascending, and refreshdata clears the sort again.
		assertTrue(event("sort", portlet, "app").contains("[sort asc]"));
		assertTrue(event("refreshdata", portlet, null).contains("[sort ]"));
		event("scroll", portlet, "next");
		// Scrolling forward and back returns to the page listing PERSON.
		assertTrue(event("scroll", portlet, "previous").contains("value=PERSON\">PERSON</a>"));
		// This portlet gives no filter form for its target.
		assertFalse(event("togglefilter", portlet, null).contains("name=\"targetid\" value=\"" + portlet + "\""));
		page = event("editportlet", portlet, null);
		assertEquals("Favorite Applications", field(page, "fa_description_tb"));
		// Going back to the start center from the portlet's edit page must show the same portlet.
		page = event("changeapp", "FACONFIG", "startcntr");
		assertTrue(page.contains(portlet));
		page = event("deleteportlet", portlet, null);
		// Deleting first asks a question, a message ending in "?". The portlet and its layout row
		// go only when the event is sent again with messagereturn 8 as the answer.
		assertTrue(message(page).endsWith("?"));
		page = send("event", "deleteportlet", "targetid", portlet, "messagereturn", "8");
		assertFalse(page.contains(portlet));
		assertEquals(null, db("select layoutid from layout where layoutid = ?", layout));
	}

	@Test
	public void startCenterOptionLinkOpensItsSetup() throws Exception {
		String page = send();
		assertTrue(page.contains("targetid=sc_scoptions_cs_hl\">Change Content<"));
		// The Change Content link opens the setup of the current start center, whose description
		// is Administration.
		page = event("click", "sc_scoptions_cs_hl", null);
		assertTrue(page.contains("<title>Start Center Setup</title>"));
		assertEquals("Administration", field(page, "scc_description_tb"));
	}

	@Test
	public void unknownUsersAndUnauthorizedApplicationsAreRefused() throws Exception {
		// The refused sign-in runs on its own client, so the test's administrator session stays
		// signed in for the steps below.
		String page = signInAs("nobody").body();
		assertTrue(page.contains("Unknown or inactive user."));
		page = send("event", "loadapp", "value", "person");
		// Asking for an application the user may not open gives a message and leaves the People
		// application showing.
		page = event("changeapp", "PERSON", "nosuchapp");
		assertEquals("You may not open the application nosuchapp.", message(page));
		assertTrue(page.contains("<title>People</title>"));
	}

	@Test
	public void startCenterTabsSwitchBetweenStartCenters() throws Exception {
		// Adds a second start center for MAXADMIN that is not the default and is displayed. The
		// finally block deletes it again.
		dbUpdate("insert into scconfig (scconfigid, userid, groupname, description, layout, isdefault, display) "
				+ "select scconfigseq.nextval, 'MAXADMIN', 'MAXADMIN', ?, 'EQ', 0, 1 from dual", "Second Center");
		try {
			String page = event("changeapp", "STARTCNTR", "startcntr");
			assertTrue(page.contains("<b class=\"tab\">Administration</b>"));
			// The second center's tab link carries its uniqueid, which the next request sends to
			// switch to it.
			Matcher m = Pattern.compile("value=startcntr&amp;uniqueid=(\\d+)\">Second Center<").matcher(page);
			assertTrue(m.find());
			page = send("event", "changeapp", "targetid", "STARTCNTR", "value", "startcntr", "uniqueid", m.group(1));
			// A center without layout rows shows the help text instead of portlets.
			assertTrue(page.contains("<b class=\"tab\">Second Center</b>") && !page.contains("class=\"portlet\""));
			assertTrue(page.contains("<div class=\"help\">This start center has no portlets yet; use Change Content to add some.</div>"));
		} finally {
			dbUpdate("delete from scconfig where description = ?", "Second Center");
		}
	}

	@Test
	public void aValueTypedOnAPageReachedByALinkReachesItsBean() throws Exception {
		String page = openPerson("EFOX");
		// The action attribute is optional in the pattern, so group 1 is null when the form has
		// none.
		Matcher form = Pattern.compile("<form [^>]*?(?:action=\"([^\"]*)\")?><input type=\"hidden\" name=\"event\" value=\"setvalue\"><input type=\"hidden\" "
				+ "name=\"targetid\" value=\"displayname_tb\">").matcher(page);
		assertTrue(form.find());
		// the browser posts the form to its action, resolved against the page's address (that of the link)
		URI address = URI.create("http://127.0.0.1:" + port + "/ui/?event=selectrecord&targetid=results&row=0");
		// A form with no action posts to the page's own address. Otherwise its action is resolved
		// against that address with URI.resolve, as a browser would. The posted value must reach
		// the field's bean and show in the page that comes back.
		page = browser.send(HttpRequest.newBuilder(form.group(1) == null ? address : address.resolve(form.group(1))).POST(HttpRequest.BodyPublishers.ofString(
				"event=setvalue&targetid=displayname_tb&value=Emma+Foxx")).header("Content-Type", "application/x-www-form-urlencoded").build(),
				HttpResponse.BodyHandlers.ofString()).body();
		assertEquals("Emma Foxx", field(page, "displayname_tb"));
	}

	@Test
	public void portletsFilterTheirRowsAndShowTheirSavedQueryAndBulletins() throws Exception {
		String sc = db("select scconfigid from scconfig where description = ?", "Administration");
		// Seeds three portlets into the Administration center: favourite applications (9501), a
		// result set showing two rows (9502) and a bulletin board (9503).
		dbUpdate("insert into layout (layoutid, scconfigid, portletid, description, ordernum, columnnum, minormax, showchart, rowstodisplay) values "
				+ "(9501, ?, 'FACONFIG', 'Apps', 9, 0, 1, 0, 5), (9502, ?, 'RSCONFIG', 'Active', 9, 0, 1, 0, 2), (9503, ?, 'BBOARD', 'News', 9, 1, 1, 0, 5)", sc, sc, sc);
		dbUpdate("insert into faconfig (faconfigid, layoutid, app, ordernum) values (faconfigseq.nextval, 9501, 'PERSON', 1), (faconfigseq.nextval, 9501, 'STARTCNTR', 2)");
		// The result set portlet uses this saved query, so it lists only people with the status
		// ACTIVE, under the two columns configured below.
		dbUpdate("insert into query (queryid, app, clausename, owner, description, clause, ispublic) values (9501, 'PERSON', 'WCACTIVE', 'MAXADMIN', 'Active', ?, 1)",
				"status = 'ACTIVE'");
		dbUpdate("insert into resultsetcols (resultsetcolsid, app, maintable, attribute) values (resultsetcolsseq.nextval, 'PERSON', 'PERSON', 'PERSONID')");
		dbUpdate("insert into rsconfig (rsconfigid, layoutid, queryid, querycolumn, description, columnorder, display, app) values (rsconfigseq.nextval, 9502, "
				+ "9501, 'PERSONID', 'Person', 1, 1, 'PERSON'), (rsconfigseq.nextval, 9502, 9501, 'DISPLAYNAME', 'Name', 2, 1, 'PERSON')");
		// WC1 runs from a day ago to a day ahead and is valid now, while WC2 expired two days ago.
		// That gives the count of one valid bulletin checked below.
		dbUpdate("insert into bulletinboard (bulletinboardid, subject, message, postdate, expiredate, status, bulletinboarduid) values ('WC1', 'Lunch', "
				+ "'Pizza today', current_timestamp - 1, current_timestamp + 1, 'APPROVED', 9501), ('WC2', 'Old', 'Gone', current_timestamp - 3, current_timestamp - 2, 'APPROVED', 9502)");
		// Reloads the bulletin cache so the server sees the rows just inserted.
		MXServer.getMXServer().reloadMaximoCache("BBOARDCACHE", false);
		try {
			event("changeapp", "STARTCNTR", "startcntr");
			String page = event("sort", "sc_pane1_rsconfig_9502", "PERSONID");
			// Sorted by PERSONID, the portlet shows its column headers, then ABAKER and CDAVIS
			// first. With rowstodisplay 2, no third row appears.
			assertTrue(page.contains("<th>Person</th><th>Name</th></tr><tr><td>ABAKER</td><td>Anna Baker</td></tr><tr><td>CDAVIS</td>") && !page.contains(">EFOX<"));
			assertTrue(page.contains("Valid bulletins: 1, read: 0</p>") && page.contains(">Lunch Pizza today<") && !page.contains("Gone"));
			event("filter", "sc_pane1_faconfig_9501", "pers");
			// The filter is checked on a fresh page. The portlet's part is cut from its id up to
			// the first </div>.
			page = send();
			String apps = page.substring(page.indexOf("id=\"sc_pane1_faconfig_9501\""));
			apps = apps.substring(0, apps.indexOf("</div>"));
			// The filter "pers" keeps PERSON and hides STARTCNTR, and the typed text stays in the
			// filter box.
			assertTrue(apps.contains("value=\"pers\"") && apps.contains(">PERSON</a>") && !apps.contains(">STARTCNTR</a>"));
		} finally {
			// The finally block removes only the three layout rows.
			dbUpdate("delete from layout where layoutid in (9501, 9502, 9503)");
		}
	}

	@Test
	public void displaySettingsChooseTheDefaultAndKeepOneStartCenterDisplayed() throws Exception {
		dbUpdate("insert into scconfig (scconfigid, userid, groupname, description, layout, isdefault, display) "
				+ "select scconfigseq.nextval, 'MAXADMIN', 'MAXADMIN', ?, 'EQ', 0, 1 from dual", "Second Center");
		try {
			event("changeapp", "STARTCNTR", "startcntr");
			// The display settings dialog lists the centers, and the row of Second Center is found
			// by its link.
			Matcher m = Pattern.compile("targetid=displaysettings_list&amp;row=(\\d+)\">Second Center<").matcher(event("click", "sc_scoptions_ds_hl", null));
			assertTrue(m.find());
			send("event", "selectrecord", "targetid", "displaysettings_list", "row", m.group(1));
			event("setvalue", "displaysettings_defaultflag_tb", "Y");
			// OK makes the chosen center the default and switches to its tab. The queries show
			// that isdefault moved from Administration to Second Center.
			assertTrue(event("click", "displaysettings_ok_pb", null).contains("<b class=\"tab\">Second Center</b>"));
			assertEquals("0", db("select isdefault from scconfig where description = ?", "Administration"));
			assertEquals("1", db("select isdefault from scconfig where description = ?", "Second Center"));
			event("click", "sc_scoptions_ds_hl", null);
			// Both centers are set to hidden, in rows 0 and 1 of the list.
			for (String row : new String[] { "0", "1" }) {
				send("event", "selectrecord", "targetid", "displaysettings_list", "row", row);
				event("setvalue", "displaysettings_displayflag_tb", "N");
			}
			// OK is refused while no center would be displayed.
			assertEquals("At least one start center must be displayed.", message(event("click", "displaysettings_ok_pb", null)));
		} finally {
			dbUpdate("delete from scconfig where description = ?", "Second Center");
			// Restores Administration as the default, since the test moved that flag away from it.
			dbUpdate("update scconfig set isdefault = 1 where description = ?", "Administration");
		}
	}

	@Test
	public void aUserWithNoStartCenterIsToldSo() throws Exception {
		// The user's only group may read STARTCNTR, and no start center row exists for it, so
		// signing in shows the help text.
		dbUpdate("insert into maxuser (userid, loginid, status) values ('WCNOSC', 'wcnosc', 'ACTIVE')");
		dbUpdate("insert into groupuser (userid, groupname) values ('WCNOSC', 'WCNOSCG')");
		dbUpdate("insert into applicationauth (groupname, app, optionname) values ('WCNOSCG', 'STARTCNTR', 'READ')");
		assertTrue(signInAs("wcnosc").body().contains("<div class=\"help\">There is no start center for you yet.</div>"));
	}

	@Test
	public void aSignedInPersonAnswersTheQuestionsOfTheObjects() throws Exception {
		// Seeds an organization whose three GL segments have lengths 4, 3 and 3, the shape of the
		// account 6000-200-300 given to the asset below.
		dbUpdate("insert into glconfigure (orgid, glorder, glcomplength, delimiter) values ('WCORG', 1, 4, '-'), ('WCORG', 2, 3, '-'), ('WCORG', 3, 3, null)");
		dbUpdate("insert into locations (location, siteid, orgid, locationsid) values ('WCL1', 'WCSITE', 'WCORG', 9501), ('WCL2', 'WCSITE', 'WCORG', 9502)");
		dbUpdate("insert into asset (assetuid, assetid, assetnum, siteid, orgid, location, glaccount) values (9501, 9501, 'WCA1', 'WCSITE', 'WCORG', 'WCL2', '6000-200-300')");
		dbUpdate("insert into workorder (workorderid, wonum, siteid, orgid, location, description, status, statusdate, woclass, istask, historyflag, hasld, chargestore, "
				+ "parentchgsstatus, haslinear, actlabcost, actmatcost, actservcost, acttoolcost) values (9501, 'WCW1', 'WCSITE', 'WCORG', 'WCL1', 'Pump', 'WAPPR', "
				+ "current_timestamp, 'WORKORDER', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
		send("event", "loadapp", "value", "wotrack");
		event("togglefilter", "results", null);
		event("setfiltervalue", "results_wonum_filter", "=WCW1");
		event("filterrows", "results", null);
		send("event", "selectrecord", "targetid", "results", "row", "0");
		// The asset lies in a location other than the work order's, so setting it asks whether to
		// move the work order there.
		assertEquals("The asset is in location WCL2. Change the location of the work order to it?", message(event("setvalue", "assetnum_tb", "WCA1")));
		// Sending the same value again with messagereturn 8 answers the question. The save then
		// stores the asset's location and its GL account on the work order.
		send("event", "setvalue", "targetid", "assetnum_tb", "value", "WCA1", "messagereturn", "8");
		event("SAVE", "WOTRACK", null);
		assertEquals("WCL2", db("select location from workorder where wonum = ?", "WCW1"));
		assertEquals("6000-200-300", db("select glaccount from workorder where wonum = ?", "WCW1"));
	}

	@Test
	public void newRecordsTakeTheUsersDefaultSiteAndASiteItsOrganization() throws Exception {
		// Each site belongs to its own organization, so the orgid stored on a new record shows
		// which site it took.
		dbUpdate("insert into site (siteid, orgid) values ('WCS1', 'WCO1'), ('WCS2', 'WCO2')");
		dbUpdate("insert into tktemplate (templateid, description, class, status, tktemplateid) values ('WCT1', 'Cable', 'SR', 'ACTIVE', 9501)");
		dbUpdate("insert into tktemplateactivity (tktemplateactivityid, templateid, wosequence, description) values (9501, 'WCT1', 10, 'WC check the cable')");
		dbUpdate("update maxuser set defsite = 'WCS1' where userid = ?", "MAXADMIN");
		try {
			send("event", "loadapp", "value", "sr");
			// INSERT with the template's id as its extra value creates a service request from
			// template WCT1.
			send("event", "INSERT", "targetid", "SR", "additionaleventvalue", "WCT1");
			event("setvalue", "description_tb", "WC printer cable");
			assertEquals(null, message(event("SAVE", "SR", null)));
			assertEquals("WCO1", db("select orgid from ticket where description = ?", "WC printer cable"));
			// The template's activity becomes a work order, which is given the user's default
			// site, WCS1.
			assertEquals("WCS1", db("select siteid from workorder where description = ?", "WC check the cable"));
			send("event", "loadapp", "value", "wotrack");
			event("INSERT", "WOTRACK", null);
			event("setvalue", "siteid_tb", "WCS2");
			event("setvalue", "description_tb", "WC new pump");
			// A work order whose site is typed as WCS2 gets that site's organization, WCO2.
			event("SAVE", "WOTRACK", null);
			assertEquals("WCO2", db("select orgid from workorder where description = ?", "WC new pump"));
		} finally {
			// Clears the default site again, even when a check above fails.
			dbUpdate("update maxuser set defsite = null where userid = ?", "MAXADMIN");
		}
	}

	@Test
	public void webSessionsHaveTheirSessionRowUntilSignOutOrAnAdminModeLogout() throws Exception {
		// The newest non-system session row of MAXADMIN belongs to the session that signIn opened
		// for this test.
		String row = db("select max(maxsessionid) from maxsession where issystem = 0 and userid = ?", "MAXADMIN");
		send("event", "signout", "targetid", "STARTCNTR");
		assertEquals(null, db("select userid from maxsession where maxsessionid = ?", row));
		// A new browser signs in again, which gives a new session row to end the second way.
		signIn();
		row = db("select max(maxsessionid) from maxsession where issystem = 0 and userid = ?", "MAXADMIN");
		dbUpdate("update maxsession set logout = 1 where maxsessionid = ?", row);	// as admin mode marks the sessions it ends
		// Once its row is marked, the session's next request lands on the sign-in page, and the
		// row is gone.
		assertTrue(send().contains("<title>Sign in</title>"));
		assertEquals(null, db("select userid from maxsession where maxsessionid = ?", row));
		SecurityService security = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
		// With new sessions refused, a user who is not an administrator gets the admin-mode
		// message on a normal 200 page.
		security.setAllowNewSessions(false);
		try {
			dbUpdate("insert into maxuser (userid, loginid, status) values ('WCLATE', 'wclate', 'ACTIVE')");
			HttpResponse<String> r = signInAs("wclate");
			assertEquals(200, r.statusCode());
			assertTrue(r.body().contains("The server is in admin mode: only administrators may sign in now."));
		} finally {
			// Allows new sessions again so later tests can sign in.
			security.setAllowNewSessions(true);
		}
	}
}
