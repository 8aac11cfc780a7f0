/*
 * Runs the screen upgrade tools end to end. Some tests start a tool's main in a separate JVM and
 * check its printed output and the files it writes; others drive MXScreenDiff and
 * MXApplyTransactions in the same process. Each test builds its own H2 database in Oracle mode
 * from the classpath scripts, applies a transaction script to stored presentations and reads the
 * result back from maxpresentation, so tests share nothing beyond the per-test temporary folder.
 */
package psdi.webclient.upgrade;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import psdi.util.MXFormat;

/**
 * The mobile screen tools as their mains run them, on the shipped samples and a database made
 * from the shipped scripts.
 */
public class ScreenToolsTest {

	/**
	 * A new folder for each test, deleted afterwards; it is the working directory of the child
	 * JVMs and holds the scripts, copies and databases the tests write.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Run a main in a new JVM in the directory, classes of extra first; returns what it printed. */
	public static String run(File dir, String extra, String main, String... args) throws Exception {
		// The child uses the test JVM's own java executable and inherits its classpath, with extra
		// placed first so its entries are searched before the test's.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				extra + File.pathSeparator + System.getProperty("java.class.path"), main));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one stream capture everything, and reading it to the end
		// before waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// A nonzero exit code fails the test, with the child's whole output as the message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	public static String sample(String name) throws Exception {
		// Resolves the sample through the classpath to a file path, which only works while the
		// samples sit on disk rather than inside a jar.
		return new File(ScreenToolsTest.class.getResource("/samples/" + name).toURI()).getPath();
	}

	/** A database from the shipped scripts at the url. */
	public static Connection newDatabase(String url) throws Exception {
		// The same user and password are written into the properties files that the child tools
		// read.
		Connection con = DriverManager.getConnection(url, "maximo", "maximo");
		// The three scripts run in this order on one connection; for an in-memory url the database
		// lives only while a connection stays open, which is why the open connection is returned.
		for (String script : new String[] {"schema", "configure", "screens"})
			con.createStatement().execute("RUNSCRIPT FROM 'classpath:/db/" + script + ".sql' CHARSET 'UTF-8'");
		return con;
	}

	public static String presentation(Connection con, String app) throws Exception {
		PreparedStatement ps = con.prepareStatement("select presentation from maxpresentation where app = ?");
		ps.setString(1, app);
		ResultSet rs = ps.executeQuery();
		// Reads only the first matching row and returns null when the app has none, so a caller
		// that calls contains on the result fails with an exception.
		return rs.next() ? MXFormat.clobToString(rs.getClob(1)) : null;
	}

	/**
	 * Formats each child of the root into one string, so presentations are compared by their
	 * sections' formatted text and the root's own attributes play no part.
	 */
	private String sections(String xml) throws Exception {
		MXUpgradeUtility util = new MXUpgradeUtility();
		Element root = MXUpgradeUtility.parseString(xml).getDocumentElement();
		StringBuffer sb = new StringBuffer();
		for (Object section : MXScreenDiff.getChildElements(root))
			util.getFormattedElement(sb, 0, (Element) section);
		return sb.toString();
	}

	@Test
	public void mobileDiffWritesTheScriptThatTurnsTheBaselineIntoTheNewVersion() throws Exception {
		File script = new File(tmp.getRoot(), "transactions.xml");
		// Each option carries its value with no space between them, as in -b followed by the
		// baseline path.
		String out = run(tmp.getRoot(), "", "psdi.webclient.upgrade.MXMobileDiff", "-b" + sample("mobile/baseline.xml"),
				"-m" + sample("mobile/mxversion.xml"), "-t" + script);
		assertTrue(out, out.contains("MOBILEWO:::mobilescreen:::wolist") && out.contains("Processing Complete."));
		String written = new String(Files.readAllBytes(script.toPath()));
		assertTrue(written, written.contains("<move before=\"wolist_status\" child=\"wolist_wonum\" container=\"wolist\"/>"));

		// Applied to the baseline, the script gives the new version's sections
		Connection con = newDatabase("jdbc:h2:mem:mobilediff;MODE=Oracle;NON_KEYWORDS=VALUE");
		String baseline = new String(Files.readAllBytes(new File(sample("mobile/baseline.xml")).toPath()));
		// Doubling each quote lets the baseline XML be embedded as an SQL string literal.
		con.createStatement().execute("update maxpresentation set presentation = '" + baseline.replace("'", "''") + "' where app = 'MOBILEWO'");
		MXApplyTransactions apply = new MXApplyTransactions();
		apply.setConnection(con);
		apply.setTransactionStream(script.getPath());
		apply.setLogStream(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
		apply.applyTransactions();
		String mod = new String(Files.readAllBytes(new File(sample("mobile/mxversion.xml")).toPath()));
		// The baseline with the written script applied must give the same sections as the new
		// version.
		assertEquals(sections(mod), sections(presentation(con, "MOBILEWO")));
		con.close();
	}

	@Test
	public void applyKeepsWhatItCannotPlaceAndImportsAppsWithoutBaseline() throws Exception {
		Connection con = newDatabase("jdbc:h2:mem:apply;MODE=Oracle;NON_KEYWORDS=VALUE");
		File script = tmp.newFile("t.xml");
		FileWriter w = new FileWriter(script);
		// The remove names a control that does not exist, the modify clears main_desc's label, and
		// the add puts a textbox before main_desc; custapp is marked import and carries a whole
		// presentation.
		w.write("<updatescript><app id=\"asset\"><remove control=\"nosuchcontrol\"/><modify control=\"main_desc\" label=\"\"/>"
				+ "<add control=\"textbox\" container=\"main_grid1\" before=\"main_desc\" id=\"main_new\"/></app>"
				+ "<app id=\"custapp\" import=\"true\"><presentation id=\"custapp\"><page id=\"p\"/></presentation></app></updatescript>");
		w.close();
		MXApplyTransactions apply = new MXApplyTransactions();
		apply.setConnection(con);
		apply.setTransactionStream(script.getPath());
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		apply.setLogStream(new java.io.PrintStream(log, true));
		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// The update script document and element are set here, and the log is later expected to
		// list the remove that could not be applied under "Transactions not applied".
		apply.setUpdateScriptDocument(doc);
		apply.setUpdateScriptElement(doc.createElement("updatescript"));
		apply.applyTransactions();
		assertTrue(log.toString(), log.toString().contains("Transactions not applied:\n<updatescript>\n\t<remove control=\"nosuchcontrol\"/>"));
		String asset = presentation(con, "ASSET");
		// The new textbox lands between main_assetnum and main_desc with only its id, and
		// main_desc shows no label attribute.
		assertTrue(asset, asset.contains("<textbox dataattribute=\"assetnum\" id=\"main_assetnum\"/>\n\t\t\t\t\t<textbox id=\"main_new\"/>\n\t\t\t\t\t<textbox dataattribute=\"description\" id=\"main_desc\"/>"));
		// The imported app must now have a stored presentation that keeps its page.
		assertTrue(presentation(con, "custapp").contains("<page id=\"p\"/>"));
		con.close();
	}

	@Test
	public void screenDiffAddsAControlBeforeASiblingWithoutId() throws Exception {
		Connection con = newDatabase("jdbc:h2:mem:screendiff;MODE=Oracle;NON_KEYWORDS=VALUE");
		// The blank element has no id, so the diff must place the new control relative to a
		// sibling that cannot be named by id.
		String base = "<presentation id=\"asset\"><section id=\"s\"><blank/></section></presentation>";
		con.createStatement().execute("update maxpresentation set presentation = '" + base + "' where app = 'ASSET'");
		MXScreenDiff diff = new MXScreenDiff();
		diff.setLogStream(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
		org.w3c.dom.Document doc = MXUpgradeUtility.parseString("<updatescript/>");
		diff.setUpdateScriptDocument(doc);
		diff.setUpdateScriptElement(doc.getDocumentElement());
		java.util.HashMap baselines = new java.util.HashMap();
		// Baselines are keyed by file name; here the old and new presentations differ only by
		// textbox t before the blank.
		baselines.put("base6.xml", MXUpgradeUtility.parseString("<presentationset>" + base + "</presentationset>").getDocumentElement());
		diff.comparePresentations(baselines, MXUpgradeUtility.parseString("<presentationset>" + base.replace("<blank/>", "<textbox id=\"t\"/><blank/>")
				+ "</presentationset>").getDocumentElement());
		File script = new File(tmp.getRoot(), "t.xml");
		diff.writeFormatedDocument(script.getPath(), doc.getDocumentElement());
		MXApplyTransactions apply = new MXApplyTransactions();
		apply.setConnection(con);
		apply.setTransactionStream(script.getPath());
		apply.setLogStream(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
		apply.applyTransactions();
		String asset = presentation(con, "ASSET");
		// After applying the generated script, t sits directly before the blank.
		assertTrue(asset, asset.contains("<textbox id=\"t\"/>\n\t\t<blank/>"));
		con.close();
	}

	@Test
	public void upgradeScreensAppliesTheCustomerChangesToTheNewRelease() throws Exception {
		File dir = tmp.getRoot();
		// Copies the samples into a screen-upgrade folder under the working directory, where
		// UpgradeScreens is then run with no arguments.
		for (String f : new String[] {"base6.xml", "base7.xml", "baselines/mobilewo.xml"}) {
			new File(dir, "screen-upgrade/" + f).getParentFile().mkdirs();
			Files.copy(new File(sample("screen-upgrade/" + f)).toPath(), new File(dir, "screen-upgrade/" + f).toPath());
		}
		// A file database, unlike an in-memory one, outlives the connection closed below and can
		// be opened by the child JVM.
		String url = "jdbc:h2:" + new File(dir, "db").getPath() + ";MODE=Oracle;NON_KEYWORDS=VALUE";
		newDatabase(url).close();
		FileWriter w = new FileWriter(new File(dir, "maximo.properties"));
		// maximo.properties in the working directory gives the child the driver, url and
		// credentials.
		w.write("mxe.db.driver=org.h2.Driver\nmxe.db.url=" + url + "\nmxe.db.user=maximo\nmxe.db.password=maximo\nmxe.db.schemaowner=PUBLIC\n");
		w.close();

		String out = run(dir, "", "psdi.upgrade.UpgradeScreens");
		assertTrue(out, out.contains("UpgradeScreens.process() ** Processing Complete."));
		String script = new String(Files.readAllBytes(new File(dir, "transactions.xml").toPath()));
		assertTrue(script, script.contains("<modify control=\"main_desc\" label=\"Asset Title\"/>"));
		// Besides transactions.xml, the run leaves cust6.xml and upg7.xml in the screen-upgrade
		// folder.
		assertTrue(new File(dir, "screen-upgrade/cust6.xml").exists() && new File(dir, "screen-upgrade/upg7.xml").exists());
		Connection con = DriverManager.getConnection(url, "maximo", "maximo");
		String asset = presentation(con, "ASSET");
		// ASSET is now at version 7.1, with the customer's serial textbox right after main_status.
		assertTrue(asset, asset.contains("version=\"7.1\"") && asset.contains("id=\"main_status\"/>\n\t\t\t\t\t<textbox dataattribute=\"serialnum\" id=\"main_serial\"/>"));
		assertTrue(presentation(con, "MOBILEWO").contains("<mobilemessage key=\"synced\" msgid=\"BMXZY0001E\" value=\"Work orders synchronized\"/>"));
		con.close();
	}

	@Test
	public void patchMobileNumbersTheMessagesWithoutIdAcrossAllApps() throws Exception {
		String url = "jdbc:h2:" + new File(tmp.getRoot(), "db").getPath() + ";MODE=Oracle;NON_KEYWORDS=VALUE";
		Connection con = newDatabase(url);
		// MOBILE2 has one message with no msgid attribute and one with an empty msgid.
		con.createStatement().execute("insert into maxpresentation (app, presentation) values ('MOBILE2', "
				+ "'<mobileapp-cdc name=\"MOBILE2\"><mobilemessages><mobilemessage key=\"a\"/><mobilemessage key=\"b\" msgid=\"\"/></mobilemessages></mobileapp-cdc>')");
		con.close();
		File props = tmp.newFolder("props");
		FileWriter w = new FileWriter(new File(props, "test.properties"));
		w.write("mxe.db.driver=org.h2.Driver\nmxe.db.url=" + url + "\nmxe.db.user=maximo\nmxe.db.password=maximo\n");
		w.close();

		// -debug writes the changed presentations to files and leaves the table as it is
		run(tmp.getRoot(), props.getPath(), "psdi.webclient.upgrade.MXPatchMobile", "-ptest.properties", "-debug");
		String file = new String(Files.readAllBytes(new File(tmp.getRoot(), "presentations/mobile2.xml").toPath()));
		assertTrue(file, file.contains("<mobilemessage key=\"b\" msgid=\"BMXZY0003E\"/>"));
		con = DriverManager.getConnection(url, "maximo", "maximo");
		// With -debug the stored presentation still holds no assigned message id.
		assertFalse(presentation(con, "MOBILE2").contains("BMXZY"));
		con.close();

		String out = run(tmp.getRoot(), props.getPath(), "psdi.webclient.upgrade.MXPatchMobile", "-ptest.properties");
		assertTrue(out, out.contains("-- Processing Complete."));
		con = DriverManager.getConnection(url, "maximo", "maximo");
		String wo = presentation(con, "MOBILEWO");
		// Existing ids such as BMXAA1001I are kept, while synced in MOBILEWO receives BMXZY0001E.
		assertTrue(wo, wo.contains("key=\"nowork\" msgid=\"BMXAA1001I\"") && wo.contains("key=\"synced\" msgid=\"BMXZY0001E\""));
		// Numbering continues across apps: after MOBILEWO's 0001E, MOBILE2's a and b get 0002E and
		// 0003E, as the debug file showed.
		assertTrue(presentation(con, "MOBILE2").contains("key=\"a\" msgid=\"BMXZY0002E\""));
		con.close();
	}
}
