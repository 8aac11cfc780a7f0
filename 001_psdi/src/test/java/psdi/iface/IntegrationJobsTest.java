/*
 * Runs the integration jobs against one server on an in-memory H2 database, with a temporary
 * global directory. Person messages, including nested phones, are built as strings by the small
 * helpers. They are sent in through the MIC service, file import, the file consumer or a JMS
 * queue, and the result is checked by querying tables through a pooled connection. Other tests
 * cover outbound publishing on commit, schema and sample generation, and the classification
 * process. All tests share one database, so each uses its own person id prefix, IT1 to IT9.
 */
package psdi.iface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.jms.BytesMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.axiom.om.OMElement;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import psdi.iface.app.extsystem.MaxExtIfaceInRemote;
import psdi.iface.load.FileConsumer;
import psdi.iface.load.FileLoaderImpl;
import psdi.iface.load.RecoveryService;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicSetIn;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.PublishChannelListener;
import psdi.iface.util.XMLUtils;
import psdi.iface.webservices.MosSchemaGenerator;
import psdi.iface.webservices.WebServicesUtil;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.txn.Transactable;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The integration jobs, each through the start the server gives it, on messages and files made
 * here.
 */
public class IntegrationJobsTest {

	/**
	 * Set once in start and shared by every test.
	 */
	static MXServer server;
	static MicService mic;

	@BeforeClass
	public static void start() throws Exception {
		// Sets the URL only when no server is running yet, so a server already started in this JVM
		// keeps its own database. DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its
		// last connection closes.
		if (!MXServer.isStarted())
			System.setProperty("mxe.db.url", "jdbc:h2:mem:psditest;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
		server = MXServer.getMXServer();
		// Error extracts and queue error files are written under this fresh directory and are read
		// back later through MicUtil.getMeaGlobalDir.
		server.getConfig().setProperty("mxe.int.globaldir", Files.createTempDirectory("integration").toString());
		mic = (MicService) server.lookup("MIC");
	}

	/**
	 * Wraps the objects in the given root and an MXPERSONSet in the integration namespace;
	 * message("SyncMXPERSON", "") gives an empty set.
	 */
	static byte[] message(String root, String objects) {
		return ("<" + root + " xmlns=\"urn:psdi:integration\" transLanguage=\"EN\"><MXPERSONSet>" + objects + "</MXPERSONSet></" + root + ">")
				.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A null action leaves out the action attribute and a null name leaves out DISPLAYNAME, so the
	 * processing sees those fields as absent. The phones are appended unchanged as child elements.
	 */
	static String person(String id, String action, String name, String phones) {
		return "<PERSON" + (action == null ? "" : " action=\"" + action + "\"") + "><PERSONID>" + id + "</PERSONID>"
				+ (name == null ? "" : "<DISPLAYNAME>" + name + "</DISPLAYNAME>") + phones + "</PERSON>";
	}

	/**
	 * Every phone gets type WORK.
	 */
	static String phone(String num, String action) {
		return "<PHONE" + (action == null ? "" : " action=\"" + action + "\"") + "><PHONENUM>" + num + "</PHONENUM><TYPE>WORK</TYPE></PHONE>";
	}

	/**
	 * Sends the data as external system EXTSYS1 with a new user and a fresh transaction, and
	 * returns the response bytes, which are null for a Sync.
	 */
	static byte[] apply(String service, byte[] data) throws Exception {
		return mic.processExternalData(data, service, "EXTSYS1", mic.getNewUserInfo(), new MXTransaction());
	}

	/**
	 * Binds the one parameter and joins the first column of every row with commas, giving an empty
	 * string when no row matches. The connection is freed in finally even when the query fails.
	 */
	static String query(String sql, String param) throws Exception {
		DBManager dbm = server.getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			StringBuffer sb = new StringBuffer();
			while (rs.next())
				sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
			return sb.toString();
		} finally {
			dbm.freeConnection(key);
		}
	}

	static String phones(String person) throws Exception {
		return query("select phonenum from phone where personid = ? order by phonenum", person);
	}

	/**
	 * Returns the error key of the exception the processing throws; fail throws when there is
	 * none, so the final return is never reached.
	 */
	static String error(String service, byte[] data) throws Exception {
		try {
			apply(service, data);
		} catch (MXException e) {
			return e.getErrorKey();
		}
		fail("no error");
		return null;
	}

	@Test
	public void inboundObjectStructureCreatesChangesReplacesAndDeletes() throws Exception {
		String answer = new String(apply("MXPERSONCREATE", message("CreateMXPERSON",
				person("IT1A", null, "First", phone("100", null)) + person("IT1B", null, "Second", phone("200", null) + phone("201", null)))), "UTF-8");
		// A Create answers with the key set of each created person, including a numeric PERSONUID.
		assertTrue(answer, answer.matches(".*<CreateMXPERSONResponse .*<PERSONMboKeySet><PERSON><PERSONID>IT1A</PERSONID><PERSONUID>\\d+</PERSONUID></PERSON>"
				+ "<PERSON><PERSONID>IT1B</PERSONID>.*"));
		assertEquals("100", phones("IT1A"));
		assertEquals("200,201", phones("IT1B"));

		// Change with per-phone actions edits only those children: 101 is added and 100 removed.
		assertNull(apply("MXPERSONINTERFACE", message("SyncMXPERSON", person("IT1A", "Change", "Changed", phone("101", "Add") + phone("100", "Delete")))));
		assertEquals("Changed", query("select displayname from person where personid = ?", "IT1A"));
		assertEquals("101", phones("IT1A"));

		// Replace takes the listed phones as the whole set, so 200 and 201 go and 202 stays.
		// DISPLAYNAME, absent from the message, keeps its value Second.
		apply("MXPERSONINTERFACE", message("SyncMXPERSON", person("IT1B", "Replace", null, phone("202", null))));
		assertEquals("202", phones("IT1B"));
		assertEquals("Second", query("select displayname from person where personid = ?", "IT1B"));
		// deleteForInsert naming PHONE on a Change drops the existing phones before inserting the
		// listed ones, leaving 203 and 204.
		apply("MXPERSONINTERFACE", message("SyncMXPERSON", person("IT1B", "Change", null, phone("203", null) + phone("204", null))
				.replace("<PERSON ", "<PERSON deleteForInsert=\"PHONE\" ")));
		assertEquals("203,204", phones("IT1B"));

		// The delete removes the person's phones as well.
		apply("MXPERSONDELETE", message("DeleteMXPERSON", person("IT1A", null, null, "")));
		assertEquals("", query("select personid from person where personid = ?", "IT1A"));
		assertEquals("", phones("IT1A"));
	}

	@Test
	public void inboundFaultsAreReported() throws Exception {
		// A Sync with no action creates IT2A, so the Create below meets a duplicate key.
		apply("MXPERSONINTERFACE", message("SyncMXPERSON", person("IT2A", null, "Fault", "")));
		assertEquals("duplicatekey", error("MXPERSONCREATE", message("CreateMXPERSON", person("IT2A", null, "Again", ""))));
		assertEquals("doesntexist", error("MXPERSONUPDATE", message("UpdateMXPERSON", person("IT2MISSING", null, "None", ""))));
		assertEquals("invalidActionInd", error("MXPERSONINTERFACE", message("SyncMXPERSON", person("IT2A", "Merge", "X", ""))));
		apply("MXPERSONINTERFACE", message("SyncMXPERSON", person("IT2A", null, null, phone("300", null))));
		// Changing a phone the person lacks raises doesntexist and leaves phone 300 in place.
		assertEquals("doesntexist", error("MXPERSONINTERFACE", message("SyncMXPERSON", person("IT2A", "Change", null, phone("399", "Change")))));
		assertEquals("300", phones("IT2A"));
	}

	/** Skips the people named SKIP. */
	public static class SkipProcess extends MicSetIn {
		public SkipProcess() throws MXException, RemoteException {
		}

		public int checkBusinessRules(MboSetRemote set, String table) throws MXException, RemoteException {
			// Returns 2 when the current object's display name is SKIP and 1 otherwise; the test
			// below shows that 2 drops that one object.
			return "SKIP".equals(struc.getCurrentData("DISPLAYNAME")) ? 2 : 1;
		}
	}

	@Test
	public void skipTransactionDropsOnlyItsObject() throws Exception {
		// Registers structure ITSKIP with SkipProcess as its process class and PERSON as its only
		// object. It adds a Sync interface and a Create interface for it.
		MicUtil.update("insert into maxintobject (intobjectname, processclass) values ('ITSKIP', ?)", new Object[] { SkipProcess.class.getName() });
		MicUtil.update("insert into maxintobjdetail (intobjectname, objectname, objectorder) values ('ITSKIP', 'PERSON', 1)", new Object[0]);
		MicUtil.update("insert into maxifacein (ifacename, intobjectname, operation) values ('ITSKIP', 'ITSKIP', 'Sync'), ('ITSKIPCREATE', 'ITSKIP', 'Create')", new Object[0]);
		mic.processExternalData(message("SyncMXPERSON", person("IT8A", null, "Kept", "") + person("IT8B", null, "SKIP", "") + person("IT8C", null, "Kept", "")), "ITSKIP", null,
				mic.getNewUserInfo(), new MXTransaction());
		// Only IT8B, named SKIP, is missing; its neighbours on either side are saved.
		assertEquals("IT8A,IT8C", query("select personid from person where personid like ? order by 1", "IT8%"));
		String answer = new String(mic.processExternalData(message("CreateMXPERSON", person("IT8D", null, "SKIP", "") + person("IT8E", null, "Kept", "")),
				"ITSKIPCREATE", null, mic.getNewUserInfo(), new MXTransaction()), "UTF-8");
		// The Create response lists only the objects that were kept, and it is null when every
		// object is skipped.
		assertTrue(answer, answer.contains("<PERSONID>IT8E</PERSONID>") && !answer.contains("IT8D"));
		assertNull(mic.processExternalData(message("CreateMXPERSON", person("IT8F", null, "SKIP", "")), "ITSKIPCREATE", null, mic.getNewUserInfo(),
				new MXTransaction()));
	}

	@Test
	public void xmlFileImportLoadsEachObjectAndReportsTheBadOne() throws Exception {
		MaxExtIfaceInRemote in = extIfaceIn();
		byte[] file = message("SyncMXPERSON", person("IT3A", null, "One", phone("500", null)) + person("IT3B", "Merge", "Bad", "")
				+ person("IT3C", null, "Three", ""));
		in.importData(new ByteArrayInputStream(file), "XML", null, false, in, false, "people.xml", null);
		// The object with the invalid Merge action is left out while the others load. The set
		// carries warnings rather than the import throwing.
		assertEquals("IT3A,IT3C", query("select personid from person where personid like ? order by 1", "IT3%"));
		assertEquals("500", phones("IT3A"));
		assertTrue(in.getThisMboSet().hasWarnings());
		// A message with an empty set imports without throwing.
		in.importData(new ByteArrayInputStream(message("SyncMXPERSON", "")), "XML", null, false, in, false, "empty.xml", null);

		file = message("SyncMXPERSON", person("IT3D", null, "Previewed", "") + person("IT3E", "Merge", "Bad", ""));
		// With both flags true, nothing is saved, not even the valid IT3D. The extract file
		// written under the global directory holds only the failing object and its error text.
		FileLoaderImpl loader = in.importData(new ByteArrayInputStream(file), "XML", null, true, in, true, "preview.xml", null);
		assertEquals("", query("select personid from person where personid like ? order by 1", "IT3D"));
		String extract = new String(Files.readAllBytes(new File(MicUtil.getMeaGlobalDir() + "/errorextract/EXTSYS1/XMLfiles/"
				+ loader.getExtractOutputFile()).toPath()), "UTF-8");
		assertTrue(extract, extract.contains("IT3E") && !extract.contains("IT3D") && extract.contains("Merge is not a valid action"));
	}

	@Test
	public void flatFileImportLoadsEachRecordAndReportsTheBadOne() throws Exception {
		MaxExtIfaceInRemote in = extIfaceIn();
		// The first line names the system, interface, action and language, and the second names
		// the columns. The quoted field keeps its comma, and IT4B, with an empty PHONENUM, is the
		// record not loaded.
		String file = "EXTSYS1,MXPERSONINTERFACE,AddChange,EN\nPERSONID,DISPLAYNAME,PHONENUM,TYPE\nIT4A,\"Flat, One\",400,WORK\n"
				+ "IT4B,Flat Two,,WORK\nIT4C,Flat Three,402,HOME\n";
		in.importData(new ByteArrayInputStream(file.getBytes("UTF-8")), "FLAT", ",", false, in, false, "people.txt", "\"");
		assertEquals("IT4A,IT4C", query("select personid from person where personid like ? order by 1", "IT4%"));
		assertEquals("Flat, One", query("select displayname from person where personid = ?", "IT4A"));
		assertEquals("402", phones("IT4C"));
		try {
			// The file's lines are the system line, the column line, IT4D, then IT4E,extra with
			// two values for one column. The parse error therefore reports 4, the line of the bad
			// record.
			in.importData(new ByteArrayInputStream("EXTSYS1,MXPERSONINTERFACE\nPERSONID\nIT4D\nIT4E,extra\n".getBytes("UTF-8")), "FLAT", ",", false, in,
					false, "bad.txt", null);
			fail("loaded");
		} catch (MXException e) {
			assertEquals("import_flat_parsing_error", e.getErrorKey());
			assertEquals("4", e.getParameters()[0]);
		}
		// IT4D, on the line before the bad one, was already saved when the parse error was thrown.
		assertEquals("IT4D", query("select personid from person where personid = ?", "IT4D"));
	}

	@Test
	public void fileConsumerLoadsAFileResumingAfterTheLastFinishedDocument() throws Exception {
		File dir = Files.createTempDirectory("inbox").toFile();
		File file = new File(dir, "EXTSYS1_MXPERSONINTERFACE_1.xml");
		Files.write(file.toPath(), message("SyncMXPERSON", person("IT9A", null, "Done", "") + person("IT9B", null, "Two", "") + person("IT9C", null, "Three", "")));
		// With recovery unit 2 recorded for this file name, IT9A is not loaded, while IT9B and
		// IT9C are.
		new RecoveryService(file.getName()).writeRecoveryUnit("2");
		new FileConsumer(dir, 30).consume();
		assertEquals("IT9B,IT9C", query("select personid from person where personid like ? order by 1", "IT9%"));
		// After consuming, the file is moved into a processed subfolder and no recovery remains
		// for its name.
		assertTrue(new File(dir, "processed/" + file.getName()).exists() && !file.exists());
		assertTrue(!new RecoveryService(file.getName()).startRecovery());
	}

	static MaxExtIfaceInRemote extIfaceIn() throws Exception {
		MboSetRemote set = server.getMboSet("MAXEXTIFACEIN", server.getSystemUserInfo());
		set.setWhere("extsysname = 'EXTSYS1' and ifacename = 'MXPERSONINTERFACE'");
		return (MaxExtIfaceInRemote) set.getMbo(0);
	}

	/**
	 * Polls up to 150 times at 100 ms, about 15 seconds, then returns the result of one last
	 * comparison.
	 */
	static boolean waitFor(String sql, String param, String expected) throws Exception {
		for (int i = 0; i < 150 && !expected.equals(query(sql, param)); i++)
			Thread.sleep(100);
		return expected.equals(query(sql, param));
	}

	@Test
	public void continuousQueueAppliesMessagesAndParksAndRedeliversTheBadOne() throws Exception {
		// create=false joins the broker the server already runs in this JVM instead of starting a
		// new one.
		javax.jms.Connection con = new ActiveMQConnectionFactory("vm://mxbroker?create=false").createConnection();
		try {
			Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createQueue("MXCQIN"));
			TextMessage good = session.createTextMessage(new String(message("SyncMXPERSON", person("IT5A", null, "Queued", "")), "UTF-8"));
			// These properties name the sender, the interface and a message id that the tracking
			// and error rows below are looked up by.
			good.setStringProperty("SENDER", "EXTSYS1");
			good.setStringProperty("INTERFACE", "MXPERSONINTERFACE");
			good.setStringProperty("MEAMessageID", "IT5A-MSG");
			producer.send(good);
			assertTrue(waitFor("select personid from person where personid = ?", "IT5A", "IT5A"));
			assertTrue(waitFor("select status from maxintmsgtrk where meamessageid = ?", "IT5A-MSG", "PROCESSED"));

			TextMessage bad = session.createTextMessage(new String(message("SyncMXPERSON", person("IT5B", "Merge", "Queued", "")), "UTF-8"));
			bad.setStringProperty("SENDER", "EXTSYS1");
			bad.setStringProperty("INTERFACE", "MXPERSONINTERFACE");
			bad.setStringProperty("MEAMessageID", "IT5B-MSG");
			producer.send(bad);
			// The status and the error count are concatenated, so HOLD2 means status HOLD after
			// two failed attempts.
			assertTrue(waitFor("select status || errorcount from maxinterrormsg where meamessageid = ?", "IT5B-MSG", "HOLD2"));
			File errorFile = new File(MicUtil.getMeaGlobalDir() + "/jmsqueue/cqin/IT5B-MSG.xml");
			assertTrue(errorFile.exists());
			// Gives the queue time to show that the held message is not applied while it waits.
			Thread.sleep(1500);
			assertEquals("", query("select personid from person where personid = ?", "IT5B"));
			// The corrected document is written over the error file, and RETRY makes the queue
			// process it again. After that the error row and the file are both removed.
			Files.write(errorFile.toPath(), message("SyncMXPERSON", person("IT5B", null, "Corrected", "")));
			MicUtil.update("update maxinterrormsg set status = 'RETRY' where meamessageid = ?", new Object[] { "IT5B-MSG" });
			assertTrue(waitFor("select displayname from person where personid = ?", "IT5B", "Corrected"));
			assertTrue(waitFor("select count(*) from maxinterrormsg where meamessageid = ?", "IT5B-MSG", "0"));
			assertTrue(!errorFile.exists());
		} finally {
			con.close();
		}
	}

	@Test
	public void publisherSendsOnCommitAndNothingOnRollback() throws Exception {
		// Enables outbound interfaces for EXTSYS1 and re-registers the listeners so the change
		// takes effect; finally turns them off and registers again.
		MicUtil.update("update maxextifaceout set enabled = 1 where extsysname = 'EXTSYS1'", new Object[0]);
		PublishChannelListener.registerAll();
		javax.jms.Connection con = new ActiveMQConnectionFactory("vm://mxbroker?create=false").createConnection();
		try {
			con.start();
			Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue("MXSQOUT"));
			MboSetRemote persons = server.getMboSet("PERSON", server.getSystemUserInfo());
			persons.add().setValue("personid", "IT6A");
			persons.save();
			// Waits up to 5 seconds for the message published when the save commits.
			BytesMessage sent = (BytesMessage) consumer.receive(5000);
			byte[] body = new byte[(int) sent.getBodyLength()];
			sent.readBytes(body);
			assertTrue(new String(body, "UTF-8").contains("<PERSONID>IT6A</PERSONID>"));
			assertEquals("EXTSYS1", sent.getStringProperty("destination"));

			persons = server.getMboSet("PERSON", server.getSystemUserInfo());
			persons.add().setValue("personid", "IT6B");
			// The extra member throws from fireEventsAfterDB, so the save fails and is rolled
			// back. No message arrives within 1.5 seconds, and IT6B is not in the table.
			persons.getMXTransaction().add(new FailingTransactable());
			try {
				persons.save();
				fail("saved");
			} catch (MXException e) {
				assertEquals("failed", e.getErrorKey());
			}
			assertNull(consumer.receive(1500));
			assertEquals("", query("select personid from person where personid = ?", "IT6B"));
		} finally {
			con.close();
			MicUtil.update("update maxextifaceout set enabled = 0 where extsysname = 'EXTSYS1'", new Object[0]);
			PublishChannelListener.registerAll();
		}
	}

	/** Fails the save after every member has written. */
	static class FailingTransactable implements Transactable {
		public boolean validateTransaction(MXTransaction t) {
			return true;
		}

		public void fireEventsAfterDB(MXTransaction t) throws MXException {
			// Throws with key failed after the database writes, which the test asserts as the
			// save's error.
			throw new MXApplicationException("test", "failed");
		}

		public void fireEventsBeforeDB(MXTransaction t) {
		}

		public void saveTransaction(MXTransaction t) {
		}

		public void commitTransaction(MXTransaction t) {
		}

		public void fireEventsAfterDBCommit(MXTransaction t) {
		}

		public void rollbackTransaction(MXTransaction t) {
		}

		public void undoTransaction(MXTransaction t) {
		}
	}

	@Test
	public void schemaGeneratorWritesSchemaAndSampleAndWebServicesUtilConverts() throws Exception {
		// Port 0 lets the system pick a free port, and the verify path answers OK with a body of
		// exactly two bytes.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/meaweb/verify", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, 2);
				ex.getResponseBody().write("OK".getBytes());
				ex.close();
			}
		});
		http.start();
		try {
			// Points the web application URL at the local server so that the generator's check of
			// it succeeds.
			server.getConfig().setProperty("mxe.int.webappurl", "http://127.0.0.1:" + http.getAddress().getPort() + "/meaweb");
			MosSchemaGenerator gen = new MosSchemaGenerator("MXPERSON");
			String sample = gen.generateSampleXml("SyncMXPERSON");
			assertTrue(gen.isSchemaGenerated());
			String xsd = WebServicesUtil.getSchema("MXPERSON.xsd");
			assertTrue(xsd.contains("name=\"MXPERSON_PHONEType\"") && xsd.contains("name=\"PERSONID\" type=\"xsd:string\""));
			// A name climbing out with .. gives null rather than a schema.
			assertNull(WebServicesUtil.getSchema("../MXPERSON.xsd"));
			// The sample fills each field with its type name, as in PHONENUM holding string, and
			// contains no XML comments.
			assertTrue(sample, sample.contains("<PHONENUM>string</PHONENUM>") && sample.contains("<SyncMXPERSON") && !sample.contains("<!--"));
			// Converts the sample from a DOM document to an Axiom element and on to JDOM, keeping
			// the root name and the first child set.
			OMElement om = WebServicesUtil.convertToOMElement(XMLUtils.convertBytesToDocument(sample.getBytes("UTF-8")));
			assertEquals("SyncMXPERSON", om.getLocalName());
			assertEquals("MXPERSONSet", ((org.jdom.Element) WebServicesUtil.convertToJDOM(om).getRootElement().getChildren().get(0)).getName());
		} finally {
			http.stop(0);
		}
		// With the server stopped and the path changed, generating the schema fails with
		// invalidwebappurl.
		server.getConfig().setProperty("mxe.int.webappurl", "http://127.0.0.1:" + http.getAddress().getPort() + "/gone");
		try {
			new MosSchemaGenerator("MXPERSON").generateSchema();
			fail("verified");
		} catch (MXException e) {
			assertEquals("invalidwebappurl", e.getErrorKey());
		}
	}

	static byte[] classification(String objects) {
		return ("<SyncMXCLASSIFICATION xmlns=\"urn:psdi:integration\"><MXCLASSIFICATIONSet>" + objects + "</MXCLASSIFICATIONSet></SyncMXCLASSIFICATION>")
				.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A null path leaves out HIERARCHYPATH so the missing-path error can be provoked.
	 */
	static String classStructure(String path, String id, String desc) {
		return "<CLASSSTRUCTURE>" + (path == null ? "" : "<HIERARCHYPATH>" + path + "</HIERARCHYPATH>") + "<CLASSIFICATIONID>" + id
				+ "</CLASSIFICATIONID><DESCRIPTION>" + desc + "</DESCRIPTION></CLASSSTRUCTURE>";
	}

	@Test
	public void classificationProcessFindsByHierarchyPathAndSetsTheParent() throws Exception {
		// In Java source the double backslash is one backslash, so the second path is IT7 \ PUMP,
		// and its parent is found by the path IT7.
		apply("MXCLASSIFICATIONINTERFACE", classification(classStructure("IT7", "IT7", "Top") + classStructure("IT7 \\ PUMP", "PUMP", "Pump")));
		String top = query("select classstructureid from classstructure where hierarchypath = ?", "IT7");
		assertEquals(top, query("select parent from classstructure where hierarchypath = ?", "IT7 \\ PUMP"));
		MicUtil.update("insert into classification (classificationid, description, classificationuid) values ('PUMP', 'Pump', 1)", new Object[0]);
		// The lower-case path matches the existing structure, so its description changes.
		// CLASSIFICATIONDESC updates the classification row inserted just above.
		apply("MXCLASSIFICATIONINTERFACE", classification(classStructure("it7 \\ pump", "PUMP", "Pumps").replace("</CLASSSTRUCTURE>",
				"<CLASSIFICATIONDESC>Pumps of all kinds</CLASSIFICATIONDESC></CLASSSTRUCTURE>")));
		assertEquals("Pumps", query("select description from classstructure where upper(hierarchypath) = ?", "IT7 \\ PUMP"));
		assertEquals("Pumps of all kinds", query("select description from classification where classificationid = ?", "PUMP"));
		// A structure without a path is refused, and so is a path whose parent path NONE does not
		// exist.
		assertEquals("needhierarchypath", error("MXCLASSIFICATIONINTERFACE", classification(classStructure(null, "X", "X"))));
		assertEquals("parenthierarchydoesnotexist", error("MXCLASSIFICATIONINTERFACE", classification(classStructure("NONE \\ X", "X", "X"))));
	}
}
