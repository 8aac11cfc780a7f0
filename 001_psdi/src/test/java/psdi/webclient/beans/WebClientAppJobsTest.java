/*
 * Works through the web client applications the way a browser does and checks each job on the
 * returned page, in its message or in the database. Each step is an event posted with the
 * inherited send as name and value pairs, and the rendered HTML comes back. event, open and pick
 * wrap the common sequences of loading an application, filtering the list and selecting a row.
 * Records are written straight into the server's database through dbUpdate or insertWO. Every test
 * uses keys with its own prefix, so queries on a description or a key pattern match only its own
 * rows. report follows a report link on the returned page.
 */
package psdi.webclient.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.webclient.system.WebClientBrowser;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.runtime.WebClientServer;

/**
 * The jobs of the web client applications (tickets, work orders, CIs, reports, ...), each as the
 * requests a browser sends to the running server (signed in as the administrator), checked on the
 * page and in the database.
 */
public class WebClientAppJobsTest extends WebClientBrowser {

	/**
	 * Shorthand for an event aimed at one control; for example, event("SAVE", "WOTRACK") posts
	 * event=SAVE and targetid=WOTRACK.
	 */
	private String event(String type, String target) throws Exception {
		return send("event", type, "targetid", target);
	}

	/** Opens the application on the record whose key column is the value (list filtered to it). */
	private String open(String app, String keyColumn, String key) throws Exception {
		// Loading the application shows its list; pick then narrows that list to the one record.
		send("event", "loadapp", "value", app);
		// List columns have ids of the form results_<column>, which pick extends to the filter
		// field id.
		return pick("results", "results_" + keyColumn, key);
	}

	/** Filters the table to the row whose column (its id) has the value and selects it. */
	private String pick(String table, String column, String key) throws Exception {
		event("togglefilter", table);
		// The value is sent as "=" plus the key. Row 0 is selected afterwards, so the key must
		// match exactly one row.
		send("event", "setfiltervalue", "targetid", column + "_filter", "value", "=" + key);
		event("filterrows", table);
		return send("event", "selectrecord", "targetid", table, "row", "0");
	}

	/** The report the page opens (its external link to the report window), as the window shows it. */
	private String report(String page) throws Exception {
		// The report window's address is the href of the page's external link.
		Matcher m = Pattern.compile("class=\"external\"><a href=\"(/report\\?[^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		// The href is HTML-escaped, so &amp; is turned back into & before the URL is requested
		// from the local server on the current port.
		return browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + m.group(1).replace("&amp;", "&"))).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	private static void dbUpdate(String sql) throws Exception {
		// Writes through the server's own connection pool rather than over HTTP, so the rows are
		// there for the next request without any page round trip.
		DBManager db = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = db.getConnection(key);
		try {
			con.createStatement().executeUpdate(sql);
			// An explicit commit makes the row visible on the other connections the server uses.
			con.commit();
		} finally {
			// freeConnection runs in finally and with the same key, so the connection goes back to
			// the pool even when the statement fails.
			db.freeConnection(key);
		}
	}

	@Test
	public void actionMenusOfferTheActionsOfTheApplicationBeans() throws Exception {
		// Each entry is an application and the space-separated events its Actions menu must link
		// to; every link targets the application itself.
		String[][] menus = { { "WOTRACK", "OWNERSHIP DELETE DUPLICATE createWorkorder REMOVEWP REMOVESP NEWWRKPKG METERREAD REPDOWN EDITHIST STARTTIMER"
				+ " STOPTIMER MASSMOVE ASGNEWPRNT CREATECOMM" }, { "SR", "OWNERSHIP CREATESR CREATEPROB CREATEINC CREATEWO CREATECHNG CREATEREL"
				+ " CREATESOL TEMPLATE STARTTIMER STOPTIMER VIEWCOSTS EDITHIST DUPLICATE SIMILARTKT INSERT OWNER" } };
		for (String[] menu : menus) {
			send("event", "loadapp", "value", menu[0]);
			String page = send("event", "showmenu", "targetid", menu[0] + "_mainrec_menus", "value", "actions");
			for (String action : menu[1].split(" "))
				assertTrue(action, page.contains("<li><a href=\"?event=" + action + "&amp;targetid=" + menu[0] + "\">"));
		}
		send("event", "loadapp", "value", "activity");
		// The activity's main tab must offer the selectpredtasks button on predwos_tb.
		assertTrue(send("event", "changetab", "targetid", "ACTIVITY", "value", "main").contains("?event=click&amp;targetid=predwos_tb\">[selectpredtasks]"));
	}

	@Test
	public void ticketOwnershipCreateRecordsTimerAndTemplate() throws Exception {
		// The ticket is inserted with historyflag 0 and hasld 0 and a key from ticketseq, so the
		// request is an ordinary, non-history one.
		dbUpdate("insert into ticket (ticketid, class, description, status, statusdate, siteid, orgid, historyflag, hasld, ticketuid)"
				+ " values ('WC14SR1', 'SR', 'Printer jams', 'NEW', current_timestamp, 'BEDFORD', 'EAGLENA', 0, 0, next value for ticketseq)");
		open("sr", "ticketid", "WC14SR1");
		// OWNERSHIP makes the signed-in user, MAXADMIN, the owner.
		event("OWNERSHIP", "SR");
		assertEquals("MAXADMIN", db("select owner from ticket where ticketid = ?", "WC14SR1"));
		String page = event("CREATEINC", "SR");
		// Records made from the request point back to it through origrecordid, which is how these
		// queries find them.
		String inc = db("select ticketid from ticket where origrecordid = ? and class = 'INCIDENT'", "WC14SR1");
		assertEquals("Incident " + inc + " was created.", message(page));
		assertEquals("Printer jams", db("select description from ticket where ticketid = ?", inc));
		// Opening the request again before each job makes it the current record once more.
		open("sr", "ticketid", "WC14SR1");
		page = event("CREATEWO", "SR");
		assertEquals("Work order " + db("select wonum from workorder where origrecordid = ?", "WC14SR1") + " was created.", message(page));
		open("sr", "ticketid", "WC14SR1");
		page = event("CREATESOL", "SR");
		assertEquals("Solution " + db("select solution from ticket where ticketid = ?", "WC14SR1") + " was created.", message(page));
		assertEquals("Printer jams", db("select s.description from solution s, ticket t where s.solution = t.solution and t.ticketid = ?", "WC14SR1"));
		open("sr", "ticketid", "WC14SR1");
		event("STARTTIMER", "SR");
		assertEquals("ACTIVE", db("select timerstatus from labtrans where ticketid = ?", "WC14SR1"));
		event("STOPTIMER", "SR");
		assertEquals("COMPLETE", db("select timerstatus from labtrans where ticketid = ?", "WC14SR1"));
		dbUpdate("insert into tktemplate (templateid, description, class, tktemplateid) values ('WC14T', 'Printer', 'SR', next value for tktemplateseq)");
		// The template is set and the status is RESOLVED directly in the database, so the refusal
		// comes from the status rather than from the template choice.
		dbUpdate("update ticket set templateid = 'WC14T', status = 'RESOLVED' where ticketid = 'WC14SR1'");
		page = open("sr", "ticketid", "WC14SR1");
		page = event("TEMPLATE", "SR");
		assertEquals("A template cannot be applied to a resolved, closed or history ticket.", message(page));
	}

	@Test
	public void ticketCostsDuplicateAndSimilarTickets() throws Exception {
		dbUpdate("insert into ticket (ticketid, class, description, status, statusdate, siteid, orgid, historyflag, hasld, ticketuid)"
				+ " values ('WC14SR2', 'SR', 'WC14 mail is slow', 'NEW', current_timestamp, 'BEDFORD', 'EAGLENA', 0, 0, next value for ticketseq)");
		// One finished labor line of 1.5 hours by WC14TECH gives the costs dialog a row to show.
		dbUpdate("insert into labtrans (labtransid, ticketid, ticketclass, laborcode, regularhrs, timerstatus)"
				+ " values (next value for labtransseq, 'WC14SR2', 'SR', 'WC14TECH', 1.5, 'COMPLETE')");
		open("sr", "ticketid", "WC14SR2");
		String page = event("VIEWCOSTS", "SR");
		assertTrue(page.contains("class=\"dialog\" id=\"costs\"") && page.contains(">WC14TECH<"));
		event("dialogcancel", "costs");
		// DUPLICATE makes an unsaved copy, and SAVE stores it. Afterwards the copy is the only
		// other ticket with this description, which the query relies on.
		assertEquals("The record was duplicated.", message(event("DUPLICATE", "SR")));
		event("SAVE", "SR");
		String copy = db("select ticketid from ticket where description = ? and ticketid <> 'WC14SR2'", "WC14 mail is slow");
		open("sr", "ticketid", "WC14SR2");
		page = event("SIMILARTKT", "SR");
		assertTrue(page, page.contains("class=\"dialog\" id=\"similartkt\"") && page.contains(">" + copy + "<"));
		// Once hasactivity and isglobal are set, DUPLICATE asks through a dialog instead of
		// copying at once, and the similar-ticket search opens its global form.
		dbUpdate("update ticket set hasactivity = 1, isglobal = 1 where ticketid = 'WC14SR2'");
		open("sr", "ticketid", "WC14SR2");
		assertTrue(event("DUPLICATE", "SR").contains("class=\"dialog\" id=\"duplicate\""));
		event("click", "duplicate_ok_pb");
		// The count of 3 is the original, the first copy, and the copy made through the dialog.
		assertEquals("3", db("select count(*) from ticket where description = ?", "WC14 mail is slow"));
		page = event("SIMILARTKT", "SR");
		assertTrue(page, page.contains("class=\"dialog\" id=\"similartkt-global\"") && page.contains(">" + copy + "<"));
	}

	@Test
	public void stoppingATimerOfAnEarlierDayConfirmsItsLaborTransaction() throws Exception {
		insertWO("WC30T1", null, 0);
		dbUpdate("insert into ticket (ticketid, class, description, status, statusdate, siteid, orgid, historyflag, hasld, ticketuid)"
				+ " values ('WC30SR1', 'SR', 'Late timer', 'NEW', current_timestamp, 'BEDFORD', 'EAGLENA', 0, 0, next value for ticketseq)");
		// Each row lists the application, its key column, the key, the target for events, and the
		// labtrans column that points back to the record: refwo for work orders and ticketid for
		// tickets.
		String[][] apps = { { "wotrack", "wonum", "WC30T1", "WOTRACK", "refwo" }, { "sr", "ticketid", "WC30SR1", "SR", "ticketid" } };
		for (String[] a : apps) {
			open(a[0], a[1], a[2]);
			event("STARTTIMER", a[3]);
			// Moving startdate back one day turns the running timer into one from an earlier day,
			// and stopping it then asks for confirmation.
			dbUpdate("update labtrans set startdate = startdate - 1 where " + a[4] + " = '" + a[2] + "'");
			assertTrue(event("STOPTIMER", a[3]).contains("class=\"dialog\" id=\"confirmlabtrans\""));
			// Cancel leaves the timer ACTIVE; only OK on a second STOPTIMER completes it.
			event("click", "confirmlabtrans_cancel_pb");
			assertEquals("ACTIVE", db("select timerstatus from labtrans where " + a[4] + " = ?", a[2]));
			event("STOPTIMER", a[3]);
			event("click", "confirmlabtrans_ok_pb");
			assertEquals("COMPLETE", db("select timerstatus from labtrans where " + a[4] + " = ?", a[2]));
		}
	}

	/** A work order row of site BEDFORD (WAPPR), a task or child when a parent is given. */
	private static void insertWO(String wonum, String parent, int istask) throws Exception {
		// The SQL is built from literals. A null parent becomes SQL NULL, istask is written as
		// given, and the flags and actual costs all start at 0.
		dbUpdate("insert into workorder (workorderid, wonum, siteid, orgid, description, status, statusdate, woclass, istask, parent, historyflag, hasld,"
				+ " chargestore, parentchgsstatus, haslinear, actlabcost, actmatcost, actservcost, acttoolcost) values (next value for workorderseq, '" + wonum + "', 'BEDFORD', 'EAGLENA', 'Pump " + wonum + "', 'WAPPR', current_timestamp,"
				+ " 'WORKORDER', " + istask + ", " + (parent == null ? "null" : "'" + parent + "'") + ", 0, 0, 0, 0, 0, 0, 0, 0, 0)");
	}

	@Test
	public void workOrderOwnershipTimerAndDeleteWithChildren() throws Exception {
		// WC14W1 gets a child work order and a task, so the delete has both kinds of children to
		// remove.
		insertWO("WC14W1", null, 0);
		insertWO("WC14W2", "WC14W1", 0);
		insertWO("WC14W3", "WC14W1", 1);
		open("wotrack", "wonum", "WC14W1");
		event("OWNERSHIP", "WOTRACK");
		assertEquals("MAXADMIN", db("select owner from workorder where wonum = ?", "WC14W1"));
		event("STARTTIMER", "WOTRACK");
		assertEquals("ACTIVE", db("select timerstatus from labtrans where refwo = ?", "WC14W1"));
		// A second STARTTIMER while one is running is refused with a message rather than starting
		// another timer.
		assertEquals("Your timer is already running on this work order.", message(event("STARTTIMER", "WOTRACK")));
		event("STOPTIMER", "WOTRACK");
		assertEquals("COMPLETE", db("select timerstatus from labtrans where refwo = ?", "WC14W1"));
		assertEquals("No timer of yours runs on this work order.", message(event("STOPTIMER", "WOTRACK")));
		assertEquals("Work order WC14W1 is not a history record.", message(event("EDITHIST", "WOTRACK")));
		String page = event("DELETE", "WOTRACK");
		// DELETE first asks for confirmation. Its yes link resends DELETE with messagereturn=8,
		// and sending that performs the delete.
		assertTrue(page.contains("?event=DELETE&amp;targetid=WOTRACK&amp;messagereturn=8"));
		page = send("event", "DELETE", "targetid", "WOTRACK", "messagereturn", "8");
		assertEquals("Record WC14W1 was deleted.", message(page));
		// WC14W% matches the parent, the child and the task, so a count of 0 shows that the
		// children went too.
		assertEquals("0", db("select count(*) from workorder where wonum like ?", "WC14W%"));
	}

	@Test
	public void newWorkOrderOnAnAssetWithOpenWorkIsSavedAfterTheSimilarCheck() throws Exception {
		dbUpdate("insert into asset (assetuid, assetid, assetnum, siteid, orgid, description) values (next value for assetseq, next value for assetidseq, 'WC14A9', 'BEDFORD', 'EAGLENA', 'Boiler')");
		insertWO("WC14S1", null, 0);
		// An existing work order on WC14A9 gives the asset open work, and that is what the similar
		// check looks for.
		dbUpdate("update workorder set assetnum = 'WC14A9' where wonum = 'WC14S1'");
		open("wotrack", "wonum", "WC14S1");
		event("addrow", "WOTRACK");
		send("event", "setvalue", "targetid", "siteid_tb", "value", "BEDFORD");
		send("event", "setvalue", "targetid", "description_tb", "value", "WC14 boiler leaks");
		send("event", "setvalue", "targetid", "assetnum_tb", "value", "WC14A9");
		// The save stops at the alreadyreported dialog, which lists WC14S1, and writes nothing
		// yet.
		String page = event("SAVE", "WOTRACK");
		assertTrue(page, page.contains("class=\"dialog\" id=\"alreadyreported\"") && page.contains(">WC14S1<"));
		assertEquals(null, db("select wonum from workorder where description = ?", "WC14 boiler leaks"));
		// The dialog's save button completes the save, keeping the asset.
		event("click", "alreadyreported_save_pb");
		assertEquals("WC14A9", db("select assetnum from workorder where description = ?", "WC14 boiler leaks"));
	}

	@Test
	public void addTheListedCIsToACollection() throws Exception {
		dbUpdate("insert into ci (ciid, cinum, description, status) values (next value for ciseq, 'WC14CI1', 'Mail server', 'OPERATING')");
		open("ci", "cinum", "WC14CI1");
		// ACICOLLECT is started from the list tab, where it acts on the listed CIs.
		String page = send("event", "changetab", "targetid", "CI", "value", "list");
		page = event("ACICOLLECT", "CI");
		assertTrue(page.contains("class=\"dialog\" id=\"ACICOLLECT\""));
		send("event", "setvalue", "targetid", "acicollect_collectionnum_tb", "value", "WC14COL");
		event("click", "acicollect_ok_pb");
		assertEquals("WC14CI1", db("select cinum from collectdetails where collectionnum = ?", "WC14COL"));
	}

	@Test
	public void adHocReportOfTheListedWorkOrders() throws Exception {
		insertWO("WC14R1", null, 0);
		open("wotrack", "wonum", "WC14R1");
		send("event", "changetab", "targetid", "WOTRACK", "value", "list");
		String page = event("CREATEREPT", "WOTRACK");
		assertTrue(page.contains("class=\"dialog\" id=\"CREATEREPT\""));
		send("event", "setvalue", "targetid", "createrept_title_tb", "value", "Pumps");
		event("click", "createrept_all_pb");
		// Submitting returns a page that carries the report link, and report() fetches what the
		// link shows.
		String r = report(event("click", "createrept_submit_pb"));
		assertTrue(r, r.contains("<h1>Pumps</h1>") && r.contains("<th>WONUM</th>") && r.contains("<td>WC14R1</td>"));
		assertTrue(r.contains("<td>" + db("select description from workorder where wonum = ?", "WC14R1") + "</td>"));
	}

	@Test
	public void savedReportRunsAlsoAfterARestart() throws Exception {
		insertWO("WC18R1", null, 0);
		open("wotrack", "wonum", "WC18R1");
		event("CREATEREPT", "WOTRACK");
		send("event", "setvalue", "targetid", "createrept_title_tb", "value", "WC18 run");
		// Setting the save field to Y stores the report, so it can be run again after the restart.
		send("event", "setvalue", "targetid", "createrept_save_tb", "value", "Y");
		event("click", "createrept_all_pb");
		assertTrue(report(event("click", "createrept_submit_pb")).contains("<td>WC18R1</td>"));
		// The server is stopped and started again. The page must therefore come from what was
		// saved rather than from memory, and because port is read anew, the browser signs in again
		// on it.
		MXServer.getMXServer().stop();
		WebClientRuntime.reset();	// what a new JVM starts without
		MXServer.getMXServer();
		port = WebClientServer.getPort();
		signIn();
		open("wotrack", "wonum", "WC18R1");
		// The table's cell id and row number are read from the run reports page, because the saved
		// report's row is not known in advance.
		Matcher row = Pattern.compile("targetid=(reportFilesWOTRACK_table_title_cell)&amp;row=(\\d+)\">WC18 run<").matcher(event("RUNREPORTS", "WOTRACK"));
		assertTrue(row.find());
		String r = report(send("event", "click", "targetid", row.group(1), "row", row.group(2)));
		assertTrue(r, r.contains("<h1>WC18 run</h1>") && r.contains("<td>WC18R1</td>"));
	}

	@Test
	public void savedReportWithTheSameTitleIsReplacedOnYes() throws Exception {
		insertWO("WC14R2", null, 0);
		open("wotrack", "wonum", "WC14R2");
		String first = null;
		// The first pass saves the report and notes its stored name. The second pass uses the same
		// title and must meet a replace question.
		for (int i = 0; i < 2; i++) {
			event("CREATEREPT", "WOTRACK");
			send("event", "setvalue", "targetid", "createrept_title_tb", "value", "WC14 saved");
			send("event", "setvalue", "targetid", "createrept_save_tb", "value", "Y");
			event("click", "createrept_all_pb");
			String page = event("click", "createrept_submit_pb");
			if (i == 1) {
				assertEquals("You have a report with this title. Replace it?", message(page));
				// The yes link answers with messagereturn=8 on createuserreport, which the next
				// send does.
				assertTrue(page.contains("?event=createuserreport&amp;targetid=createrept_submit_pb&amp;messagereturn=8"));
				send("event", "createuserreport", "targetid", "createrept_submit_pb", "messagereturn", "8");
			} else
				first = db("select reportname from report where description = ?", "WC14 saved");
		}
		// One report keeps the title but under a different name, so the first was replaced rather
		// than kept beside the second.
		assertEquals("1", db("select count(*) from report where description = ?", "WC14 saved"));
		assertFalse(first.equals(db("select reportname from report where description = ?", "WC14 saved")));
	}

	@Test
	public void uploadAFlatFileAndLoadItThroughTheEnterpriseService() throws Exception {
		// Preview N loads the file through the person interface, so the person row exists
		// afterwards.
		assertEquals("The file people.txt was processed.", message(upload("N", "AWC14P1")));
		assertEquals("Uploaded One", db("select displayname from person where personid = ?", "AWC14P1"));
	}

	@Test
	public void previewAnUploadedFile() throws Exception {
		String page = upload("Y", "AWC14P2");
		// Preview Y only checks the file and reports that it can be loaded; no person row is
		// written.
		assertTrue(page, page.contains("class=\"dialog\" id=\"previewresults\"") && page.contains("The file people.txt can be loaded."));
		assertEquals(null, db("select displayname from person where personid = ?", "AWC14P2"));
	}

	/** Opens the data import dialog of the person service and uploads a file of one person, as a preview or not; returns the page. */
	private String upload(String preview, String person) throws Exception {
		// The interface's row number in the EXTSYS1 page is found by its MXPERSONINTERFACE label
		// rather than assumed.
		String page = open("extsystem", "extsysname", "EXTSYS1");
		Matcher row = Pattern.compile("targetid=extifacein&amp;row=(\\d+)\"[^>]*>MXPERSONINTERFACE<").matcher(page);
		assertTrue(page, row.find());
		send("event", "selectrecord", "targetid", "extifacein", "row", row.group(1));
		page = event("dataimport", "EXTSYSTEM");
		// The dialog's form must post multipart data with event=loadData and
		// targetid=dataimport_upload, the same fields that the body below sends by hand.
		assertTrue(page, page.contains("class=\"dialog\" id=\"dataimport\"") && page.contains("enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"event\""
				+ " value=\"loadData\"><input type=\"hidden\" name=\"targetid\" value=\"dataimport_upload\"><input type=\"file\" name=\"file\">"));
		send("event", "setvalue", "targetid", "dataimport_filetype_tb", "value", "FLAT");
		send("event", "setvalue", "targetid", "dataimport_ispreview_tb", "value", preview);
		// Flat file layout: a first line naming the system, interface, AddChange and EN, then the
		// column names, then one row for the given person.
		String file = "EXTSYS1,MXPERSONINTERFACE,AddChange,EN\nPERSONID,DISPLAYNAME\n" + person + ",Uploaded One\n";
		String boundary = "wc14boundary";
		// Each part opens with --boundary and CRLF, and the body ends with --boundary--. The same
		// boundary must appear in the Content-Type header below, or the parts cannot be split.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"event\"\r\n\r\nloadData\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"targetid\"\r\n\r\ndataimport_upload\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"people.txt\"\r\nContent-Type: text/plain\r\n\r\n" + file
				+ "\r\n--" + boundary + "--\r\n";
		return browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ui/")).POST(HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void assetCatalogSearchByClassAndAttributeValue() throws Exception {
		for (String c : new String[] { "WC14PIPE", "WC14PUMP" }) {
			// Each class is its own ancestor and can be used with ASSET; only WC14PUMP gets the
			// WC14COLOR attribute.
			dbUpdate("insert into classstructure (classstructureid, description, hierarchypath, classstructureuid)"
					+ " values ('" + c + "', 'Pumps', '" + c + "', next value for classstructureseq)");
			dbUpdate("insert into classusewith (classusewithid, classstructureid, objectname) values (next value for classusewithseq, '" + c + "', 'ASSET')");
			dbUpdate("insert into classancestor (classancestorid, classstructureid, ancestor) values (next value for classancestorseq, '" + c + "', '" + c + "')");
		}
		dbUpdate("insert into classspec (classspecid, classstructureid, assetattrid) values (next value for classspecseq, 'WC14PUMP', 'WC14COLOR')");
		// Two pumps of class WC14PUMP, one with the value RED and one with BLUE, so the search has
		// one match and one miss.
		for (String a : new String[] { "WC14A1,RED", "WC14A2,BLUE" }) {
			String[] v = a.split(",");
			dbUpdate("insert into asset (assetuid, assetid, assetnum, siteid, description, classstructureid) values (next value for assetseq, next value for assetidseq, '" + v[0]
					+ "', 'BEDFORD', 'Pump " + v[1] + "', 'WC14PUMP')");
			dbUpdate("insert into assetspec (assetspecid, assetnum, siteid, assetattrid, classstructureid, alnvalue) values (next value for assetspecseq, '"
					+ v[0] + "', 'BEDFORD', 'WC14COLOR', 'WC14PUMP', '" + v[1] + "')");
		}
		send("event", "loadapp", "value", "asset");
		String page = event("click", "searchclass_tb");
		// The node's value is a number taken from the page, since it is not known beforehand.
		Matcher node = Pattern.compile("<li><a href=\"\\?event=selectnode&amp;targetid=classify_classes&amp;value=(\\d+)\">WC14PUMP<").matcher(page);
		assertTrue(page, node.find());
		send("event", "selectnode", "targetid", "classify_classes", "value", node.group(1));
		// The spec row is opened before its value field exists to be filled with RED.
		send("event", "toggledetailstate", "targetid", "classify_specs", "row", "0");
		send("event", "setvalue", "targetid", "classify_specs_d_value_tb", "value", "RED");
		event("click", "classify_search_pb");
		event("dialogcancel", "classify");
		// The search takes effect on the asset list, which is rendered after the dialog closes:
		// only WC14A1 matches.
		page = send("event", "render", "targetid", "ASSET");
		assertTrue(page, page.contains(">WC14A1<") && !page.contains(">WC14A2<"));
	}

	@Test
	public void filterTheListByAClassificationPickedFromTheTree() throws Exception {
		// Each pair is a class and one of its ancestors, and a class row is created only where the
		// two match. This makes WC14FANX a descendant of WC14FAN, while WC14MOTOR stands alone.
		String[][] classes = { { "WC14FAN", "WC14FAN" }, { "WC14FANX", "WC14FAN" }, { "WC14FANX", "WC14FANX" }, { "WC14MOTOR", "WC14MOTOR" } };
		for (int i = 0; i < classes.length; i++) {
			if (classes[i][0].equals(classes[i][1]))
				dbUpdate("insert into classstructure (classstructureid, hierarchypath, classstructureuid) values ('" + classes[i][0] + "', '"
						+ classes[i][0] + "', next value for classstructureseq)");
			dbUpdate("insert into classancestor (classancestorid, classstructureid, ancestor) values (next value for classancestorseq, '" + classes[i][0]
					+ "', '" + classes[i][1] + "')");
			dbUpdate("insert into classusewith (classusewithid, classstructureid, objectname) values (next value for classusewithseq, '" + classes[i][0]
					+ "', 'ASSET')");
		}
		for (String a : new String[] { "WC14B1,WC14FAN", "WC14B2,WC14FANX", "WC14B3,WC14MOTOR" })
			dbUpdate("insert into asset (assetuid, assetid, assetnum, siteid, classstructureid) values (next value for assetseq, next value for assetidseq, '" + a.split(",")[0]
					+ "', 'BEDFORD', '" + a.split(",")[1] + "')");
		send("event", "loadapp", "value", "asset");
		String page = event("searchmore", "ASSET");
		assertTrue(page.contains("class=\"dialog\" id=\"searchmore\""));
		// WC14B limits the search to this test's three assets.
		send("event", "setvalue", "targetid", "searchmore_assetnum_tb", "value", "WC14B");
		page = event("classtree", "searchmore_class_tb");
		Matcher row = Pattern.compile("targetid=classtree_classes&amp;row=(\\d+)\"[^>]*>WC14FAN<").matcher(page);
		assertTrue(page, row.find());
		send("event", "selectrecord", "targetid", "classtree_classes", "row", row.group(1));
		page = event("click", "searchmore_find_pb");
		// Picking WC14FAN finds the assets of WC14FAN and of its descendant WC14FANX, but not
		// WC14MOTOR.
		assertTrue(page, page.contains(">WC14B1<") && page.contains(">WC14B2<") && !page.contains(">WC14B3<"));
		// The asset's own class stays WC14FAN; the search does not change it.
		assertEquals("WC14FAN", db("select classstructureid from asset where assetnum = ?", "WC14B1"));
	}

	@Test
	public void pickAPredecessorTaskOfAnActivity() throws Exception {
		insertWO("WC14T0", null, 0);
		insertWO("WC14T1", "WC14T0", 1);
		insertWO("WC14T2", "WC14T0", 1);
		// The tasks get task ids 10 and 20, and the saved relation stores the predecessor's task
		// id, 10, rather than its wonum.
		dbUpdate("update workorder set taskid = 10 where wonum = 'WC14T1'");
		dbUpdate("update workorder set taskid = 20 where wonum = 'WC14T2'");
		open("activity", "wonum", "WC14T2");
		String page = event("selectpredtasks", "predwos_tb");
		// The dialog for WC14T2 lists its sibling task but not the task itself.
		assertTrue(page, page.contains("class=\"dialog\" id=\"selectpredtasks\"") && page.contains(">WC14T1<") && !page.contains(">WC14T2<"));
		Matcher row = Pattern.compile("targetid=selectpredtasks_list&amp;row=(\\d+)\"[^>]*>WC14T1<").matcher(page);
		assertTrue(row.find());
		event("toggleselectrecords", "selectpredtasks_list");
		send("event", "toggleselectrow", "targetid", "selectpredtasks_list", "row", row.group(1));
		event("click", "selectpredtasks_ok_pb");
		event("SAVE", "ACTIVITY");
		assertEquals("10", db("select predtaskid from wotaskrelation where wonum = ?", "WC14T2"));
	}

	@Test
	public void workOrderDuplicateFollowUpAndRemovePlans() throws Exception {
		insertWO("WC14D1", null, 0);
		open("wotrack", "wonum", "WC14D1");
		send("event", "changetab", "targetid", "WOTRACK", "value", "list");
		String page = event("DUPLICATE", "WOTRACK");
		// From the list tab, DUPLICATE also switches to the Work Order tab to show the copy.
		assertTrue(message(page).equals("The record was duplicated.") && page.contains("<b class=\"tab\">Work Order</b>"));
		event("SAVE", "WOTRACK");
		assertEquals("2", db("select count(distinct wonum) from workorder where description = ?", "Pump WC14D1"));
		open("wotrack", "wonum", "WC14D1");
		page = event("createWorkorder", "WOTRACK");
		// createWorkorder gives no message. The follow-up has no parent, takes the description,
		// and its new number is shown in wonum_tb.
		assertEquals(page, null, message(page));
		assertEquals(null, db("select parent from workorder where origrecordid = ?", "WC14D1"));
		assertTrue(page.contains("id=\"wonum_tb\" size=\"10\" value=\"" + db("select wonum from workorder where origrecordid = ?", "WC14D1") + "\""));
		assertEquals("Pump WC14D1", db("select description from workorder where origrecordid = ?", "WC14D1"));
		insertWO("WC14D2", null, 0);
		insertWO("WC14D3", "WC14D2", 1);
		// With a job plan, a safety plan and a task child, DUPLICATE asks through a dialog instead
		// of copying at once.
		dbUpdate("update workorder set jpnum = 'WC14JP', safetyplanid = 'WC14SP' where wonum = 'WC14D2'");
		open("wotrack", "wonum", "WC14D2");
		assertTrue(event("DUPLICATE", "WOTRACK").contains("class=\"dialog\" id=\"duplicate\""));
		assertEquals("The record was duplicated.", message(event("click", "duplicate_ok_pb")));
		event("SAVE", "WOTRACK");
		assertEquals("2", db("select count(distinct wonum) from workorder where description = ?", "Pump WC14D2"));
		open("wotrack", "wonum", "WC14D2");
		// REMOVEWP also deletes the task child.
		assertEquals("The job plan was removed from work order WC14D2.", message(event("REMOVEWP", "WOTRACK")));
		assertEquals("0", db("select count(*) from workorder where parent = ?", "WC14D2"));
		assertEquals("The safety plan was removed from work order WC14D2.", message(event("REMOVESP", "WOTRACK")));
		// After REMOVESP both plan fields are empty, so coalesce gives null.
		assertEquals(null, db("select coalesce(jpnum, safetyplanid) from workorder where wonum = ?", "WC14D2"));
	}

	@Test
	public void workOrderMeterReadingsDowntimeAndHistoryGuards() throws Exception {
		insertWO("WC14M1", null, 0);
		open("wotrack", "wonum", "WC14M1");
		// Without an asset or location on the work order, both jobs refuse with a message.
		assertEquals("Meter readings need an asset or a location on the work order.", message(event("METERREAD", "WOTRACK")));
		assertEquals("Downtime needs an asset on the work order.", message(event("REPDOWN", "WOTRACK")));
		dbUpdate("insert into asset (assetuid, assetid, assetnum, siteid, orgid, status) values (next value for assetseq, next value for assetidseq, 'WC14A8', 'BEDFORD', 'EAGLENA', 'OPERATING')");
		dbUpdate("insert into assetmeter (assetmeterid, assetnum, siteid, metername, lastreading, active) values (next value for assetmeterseq, 'WC14A8', 'BEDFORD', 'WC14HOURS', 100, 1)");
		dbUpdate("update workorder set assetnum = 'WC14A8' where wonum = 'WC14M1'");
		open("wotrack", "wonum", "WC14M1");
		// The first pass cancels, so its 150 is dropped; the second pass saves 150 against the
		// last reading of 100. That leaves one row, 150 with delta 50.
		for (String button : new String[] { "meterread_cancel_pb", "meterread_ok_pb" }) {
			assertTrue(event("METERREAD", "WOTRACK").contains("class=\"dialog\" id=\"meterread\""));
			send("event", "toggledetailstate", "targetid", "meterread_asset", "row", "0");
			send("event", "setvalue", "targetid", "meterread_asset_d_new_tb", "value", "150");
			event("click", button);
			event("SAVE", "WOTRACK");
		}
		assertEquals("150 50", db("select listagg(cast(reading as int) || ' ' || cast(delta as int), ',') from meterreading where assetnum = ?", "WC14A8"));
		assertTrue(event("REPDOWN", "WOTRACK").contains("class=\"dialog\" id=\"repdown\""));
		// 08:00 to 11:30 is 3.5 hours, and 3.5 × 60 gives the 210 asserted below, so downtime is
		// stored in hours.
		send("event", "setvalue", "targetid", "repdown_start_tb", "value", "2024-05-01 08:00");
		send("event", "setvalue", "targetid", "repdown_end_tb", "value", "2024-05-01 11:30");
		event("click", "repdown_ok_pb");
		assertEquals("210", db("select cast(sum(downtime) * 60 as int) from assetstatus where assetnum = ?", "WC14A8"));
		// With historyflag 1, both jobs refuse and name the record and its class.
		dbUpdate("update workorder set historyflag = 1 where wonum = 'WC14M1'");
		open("wotrack", "wonum", "WC14M1");
		assertEquals("Work order WC14M1 (WORKORDER) is a history record.", message(event("MASSMOVE", "WOTRACK")));
		assertEquals("Work order WC14M1 (WORKORDER) is a history record.", message(event("CREATECOMM", "WOTRACK")));
	}

	@Test
	public void closedRecordsAreHistoryAndReadOnlyUntilEditHistory() throws Exception {
		insertWO("WC18H1", null, 0);
		open("wotrack", "wonum", "WC18H1");
		send("event", "setvalue", "targetid", "status_tb", "value", "CLOSE");
		event("SAVE", "WOTRACK");
		// After a save with status CLOSE, the description renders as a plain span rather than an
		// input, so the record is read-only.
		assertTrue(open("wotrack", "wonum", "WC18H1").contains("<span id=\"description_tb\">Pump WC18H1</span>"));
		// EDITHIST allows this one change and save, and the record keeps historyflag 1.
		event("EDITHIST", "WOTRACK");
		send("event", "setvalue", "targetid", "description_tb", "value", "WC18 reopened");
		event("SAVE", "WOTRACK");
		assertEquals("1", db("select historyflag from workorder where description = ?", "WC18 reopened"));
		dbUpdate("insert into ticket (ticketid, class, description, status, statusdate, siteid, orgid, historyflag, hasld, ticketuid)"
				+ " values ('WC18SR1', 'SR', 'Old request', 'NEW', current_timestamp, 'BEDFORD', 'EAGLENA', 0, 0, next value for ticketseq)");
		open("sr", "ticketid", "WC18SR1");
		// The same holds for a service request closed with status CLOSED.
		send("event", "setvalue", "targetid", "status_tb", "value", "CLOSED");
		event("SAVE", "SR");
		assertTrue(open("sr", "ticketid", "WC18SR1").contains("<span id=\"description_tb\">Old request</span>"));
	}

	@Test
	public void workOrderMoveNewParentAndCommunicationDialogs() throws Exception {
		insertWO("WC14G0", null, 0);
		insertWO("WC14G1", null, 0);
		// The location's key comes from locationsseq.nextval, which the Oracle mode accepts.
		dbUpdate("insert into locations (location, siteid, orgid, type, status, locationsid) values ('WC14L1', 'BEDFORD', 'EAGLENA', 'OPERATING', 'OPERATING', locationsseq.nextval)");
		open("wotrack", "wonum", "WC14G1");
		assertTrue(event("MASSMOVE", "WOTRACK").contains("class=\"dialog\" id=\"MASSMOVE\""));
		send("event", "setvalue", "targetid", "massmove_location_tb", "value", "WC14L1");
		event("click", "massmove_ok_pb");
		assertEquals("WC14L1", db("select location from workorder where wonum = ?", "WC14G1"));
		assertTrue(event("ASGNEWPRNT", "WOTRACK").contains("class=\"dialog\" id=\"ASGNEWPRNT\""));
		// The new parent is picked in the dialog's own list with the same filter steps as the main
		// list.
		pick("asgnewprnt_list", "asgnewprnt_wonum", "WC14G0");
		event("click", "asgnewprnt_ok_pb");
		assertEquals("WC14G0", db("select parent from workorder where wonum = ?", "WC14G1"));
		assertTrue(event("CREATECOMM", "WOTRACK").contains("class=\"dialog\" id=\"CREATECOMM\""));
		event("click", "createcomm_new_pb");
		send("event", "setvalue", "targetid", "createcomm_subject_tb", "value", "WC14 pump news");
		event("click", "createcomm_ok_pb");
		// The communication log entry belongs to the work order: its ownerid is the workorderid.
		assertEquals(db("select workorderid from workorder where wonum = ?", "WC14G1"), db("select ownerid from commlog where subject = ?", "WC14 pump news"));
	}

	@Test
	public void duplicateWithChildrenCopiesThem() throws Exception {
		insertWO("WC14E1", null, 0);
		insertWO("WC14E2", "WC14E1", 1);
		dbUpdate("update workorder set taskid = 10 where wonum = 'WC14E2'");
		open("wotrack", "wonum", "WC14E1");
		event("DUPLICATE", "WOTRACK");
		// DUPCHILDREN asks for the children to be copied as well, so the copy gets a child with
		// the task's description.
		send("event", "setvalue", "targetid", "duplicate_dupflag_tb", "value", "DUPCHILDREN");
		event("click", "duplicate_ok_pb");
		event("SAVE", "WOTRACK");
		String copy = db("select wonum from workorder where description = ? and wonum <> 'WC14E1'", "Pump WC14E1");
		assertEquals("Pump WC14E2", db("select description from workorder where parent = ?", copy));
	}

	@Test
	public void newParentOnTheListTabGoesToTheSelectedRows() throws Exception {
		for (String wo : new String[] { "WC18P0", "WC18P1", "WC18P2" })
			insertWO(wo, null, 0);
		open("wotrack", "wonum", "WC18P1");
		// The list is filtered to this test's three work orders.
		send("event", "setfiltervalue", "targetid", "results_wonum_filter", "value", "WC18P");
		event("filterrows", "results");
		send("event", "changetab", "targetid", "WOTRACK", "value", "list");
		event("toggleselectrecords", "results");
		// Only row 2 is ticked. The assertions show that the new parent goes to WC18P2, the ticked
		// row, and not to WC18P1, the open record.
		send("event", "toggleselectrow", "targetid", "results", "row", "2");
		assertTrue(event("ASGNEWPRNT", "WOTRACK").contains("class=\"dialog\" id=\"ASGNEWPRNT\""));
		pick("asgnewprnt_list", "asgnewprnt_wonum", "WC18P0");
		event("click", "asgnewprnt_ok_pb");
		assertEquals("WC18P0", db("select parent from workorder where wonum = ?", "WC18P2"));
		assertEquals(null, db("select parent from workorder where wonum = ?", "WC18P1"));
	}

	@Test
	public void newWorkPackageFromTheListedWorkOrders() throws Exception {
		insertWO("WC14N1", null, 0);
		insertWO("WC14N2", null, 0);
		open("wotrack", "wonum", "WC14N1");
		send("event", "setfiltervalue", "targetid", "results_wonum_filter", "value", "WC14N");
		event("filterrows", "results");
		send("event", "changetab", "targetid", "WOTRACK", "value", "list");
		event("toggleselectrecords", "results");
		send("event", "toggleselectrow", "targetid", "results", "row", "0");
		send("event", "toggleselectrow", "targetid", "results", "row", "1");
		// With two rows ticked, ASGNEWPRNT gives no message.
		assertEquals(null, message(event("ASGNEWPRNT", "WOTRACK")));
		event("NEWWRKPKG", "WOTRACK");
		String parent = db("select parent from workorder where wonum = ?", "WC14N1");
		// NEWWRKPKG creates one new parent for both ticked work orders, at their site BEDFORD.
		assertTrue(parent != null && parent.equals(db("select parent from workorder where wonum = ?", "WC14N2")));
		assertEquals("BEDFORD", db("select siteid from workorder where wonum = ?", parent));
	}

	@Test
	public void ticketCreatesProblemRequestChangeReleaseAndOwnerDialog() throws Exception {
		dbUpdate("insert into ticket (ticketid, class, description, status, statusdate, siteid, orgid, historyflag, hasld, ticketuid)"
				+ " values ('WC14SR3', 'SR', 'Disk full', 'NEW', current_timestamp, 'BEDFORD', 'EAGLENA', 0, 0, next value for ticketseq)");
		// Each row lists the event, the start of its message, and the query that finds the new
		// record through origrecordid. Problems and requests are tickets; changes and releases are
		// work orders.
		String[][] jobs = { { "CREATEPROB", "Problem ", "select ticketid from ticket where origrecordid = ? and class = 'PROBLEM'" },
				{ "CREATESR", "Service request ", "select ticketid from ticket where origrecordid = ? and class = 'SR'" },
				{ "CREATECHNG", "Change ", "select wonum from workorder where origrecordid = ? and woclass = 'CHANGE'" },
				{ "CREATEREL", "Release ", "select wonum from workorder where origrecordid = ? and woclass = 'RELEASE'" } };
		for (int i = 0; i < jobs.length; i++) {
			open("sr", "ticketid", "WC14SR3");
			String page = event(jobs[i][0], "SR");
			// The event name is the assertion's message, so a failure shows which job went wrong.
			assertEquals(jobs[i][0], jobs[i][1] + db(jobs[i][2], "WC14SR3") + " was created.", message(page));
		}
		open("sr", "ticketid", "WC14SR3");
		String page = event("OWNER", "SR");
		assertTrue(page, page.contains("class=\"dialog\" id=\"OWNER\""));
		send("event", "setvalue", "targetid", "owner_ownergroup_tb", "value", "WC14GRP");
		// A value typed in the owner dialog is dropped on cancel, so the saved ticket has no owner
		// group.
		event("dialogcancel", "OWNER");
		event("SAVE", "SR");
		assertEquals(null, db("select ownergroup from ticket where ticketid = ?", "WC14SR3"));
		dbUpdate("insert into tktemplate (templateid, description, class, status, ownergroup, tktemplateid) values ('WC14Q', 'Quick', 'SR', 'ACTIVE', 'WC14QG', next value for tktemplateseq)");
		send("event", "changetab", "targetid", "SR", "value", "list");
		// INSERT with additionaleventvalue WC14Q starts a new request from that template, and the
		// template's WC14QG owner group is what gets saved.
		assertTrue(send("event", "INSERT", "targetid", "SR", "additionaleventvalue", "WC14Q").contains("<b class=\"tab\">Service Request</b>"));
		send("event", "setvalue", "targetid", "description_tb", "value", "WC14 quick insert");
		event("SAVE", "SR");
		assertEquals("WC14QG", db("select ownergroup from ticket where description = ?", "WC14 quick insert"));
	}

	/** In work order tracking and for an activity that is no task. */
	@Test
	public void pickAPredecessorAmongTheSiblingWorkOrders() throws Exception {
		String[] apps = { "WOTRACK", "ACTIVITY" };
		for (int i = 0; i < apps.length; i++) {
			// Each pass uses its own prefix, WC14P0 then WC14P1, with a parent and two child work
			// orders that are not tasks.
			String wo = "WC14P" + i;
			insertWO(wo + "0", null, 0);
			insertWO(wo + "1", wo + "0", 0);
			insertWO(wo + "2", wo + "0", 0);
			open(apps[i], "wonum", wo + "2");
			String page = event("click", "predwos_tb");
			assertTrue(page, page.contains("class=\"dialog\" id=\"selectpredwos\"") && page.contains(">" + wo + "1<") && !page.contains(">" + wo + "2<"));
			Matcher row = Pattern.compile("targetid=selectpredwos_list&amp;row=(\\d+)\"[^>]*>" + wo + "1<").matcher(page);
			// The dialog lists only the sibling WC14P?1, as row 0 with no row 1; the record itself
			// and its parent are left out.
			assertTrue(row.find() && row.group(1).equals("0") && !page.contains("selectpredwos_list&amp;row=1"));
			event("toggleselectrecords", "selectpredwos_list");
			send("event", "toggleselectrow", "targetid", "selectpredwos_list", "row", row.group(1));
			event("click", "selectpredwos_ok_pb");
			event("SAVE", apps[i]);
			// For work orders, the relation stores the predecessor's wonum.
			assertEquals(wo + "1", db("select predwonum from wotaskrelation where wonum = ?", wo + "2"));
		}
	}

	@Test
	public void addOnlyTheSelectedCIsToACollection() throws Exception {
		dbUpdate("insert into ci (ciid, cinum, description, status) values (next value for ciseq, 'WC14CJ1', 'Web server', 'OPERATING')");
		dbUpdate("insert into ci (ciid, cinum, description, status) values (next value for ciseq, 'WC14CJ2', 'Database', 'OPERATING')");
		open("ci", "cinum", "WC14CJ1");
		send("event", "setfiltervalue", "targetid", "results_cinum_filter", "value", "WC14CJ");
		event("filterrows", "results");
		String page = send("event", "changetab", "targetid", "CI", "value", "list");
		// The row of WC14CJ2 is found by its label, and only that row is ticked.
		Matcher row = Pattern.compile("targetid=results&amp;row=(\\d+)\"[^>]*>WC14CJ2<").matcher(page);
		assertTrue(page, row.find());
		event("toggleselectrecords", "results");
		send("event", "toggleselectrow", "targetid", "results", "row", row.group(1));
		event("ACICOLLECT", "CI");
		send("event", "setvalue", "targetid", "acicollect_collectionnum_tb", "value", "WC14COL2");
		event("click", "acicollect_ok_pb");
		// Only the ticked CI is added to the collection, even though both are listed.
		assertEquals("WC14CJ2", db("select listagg(cinum, ',') from collectdetails where collectionnum = ?", "WC14COL2"));
	}

	@Test
	public void applyATemplateFromTheDialog() throws Exception {
		dbUpdate("insert into ticket (ticketid, class, description, status, statusdate, siteid, orgid, historyflag, hasld, ticketuid)"
				+ " values ('WC14SR4', 'SR', 'Password reset', 'NEW', current_timestamp, 'BEDFORD', 'EAGLENA', 0, 0, next value for ticketseq)");
		dbUpdate("insert into tktemplate (templateid, description, class, status, ownergroup, tktemplateid) values ('WC14T2', 'Reset', 'SR', 'ACTIVE', 'WC14TG', next value for tktemplateseq)");
		open("sr", "ticketid", "WC14SR4");
		String page = event("TEMPLATE", "SR");
		assertTrue(page, page.contains("class=\"dialog\" id=\"tktemplates\""));
		// Applying WC14T2 through the dialog and saving copies the template's WC14TG owner group
		// onto the ticket.
		send("event", "setvalue", "targetid", "tktemplates_templateid_tb", "value", "WC14T2");
		event("click", "tktemplates_ok_pb");
		event("SAVE", "SR");
		assertEquals("WC14TG", db("select ownergroup from ticket where ticketid = ?", "WC14SR4"));
		// A second TEMPLATE on the same request is refused once a template is applied.
		assertEquals("The template is already applied to this service request.", message(event("TEMPLATE", "SR")));
	}
}
