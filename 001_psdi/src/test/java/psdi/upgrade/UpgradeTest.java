/*
 * Runs the upgrade end to end against an H2 database in Oracle mode, built from classpath scripts,
 * and against a temporary copy of the /upgrade resource tree, then checks what it printed and what
 * it left in the database. sample() builds a fresh copy of both before each test. sql and value
 * open a new connection on every call, so each check sees what earlier runs committed. Most tests
 * call run, which drives Upgrade in this JVM with System.out captured; upgradesSampleDatabase goes
 * through ScreenToolsTest.run instead. Several tests break one thing, run once to see where the
 * upgrade stops and which level it records, then repair it and run again to see it resume.
 */
package psdi.upgrade;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import psdi.webclient.upgrade.ScreenToolsTest;

/**
 * Upgrade as its main runs it, on the shipped sample: a database made from the shipped scripts
 * and upgrade/sampledb.sql, and a copy of the sample install root (upgrade/).
 */
public class UpgradeTest {

	/**
	 * TemporaryFolder gives every test its own directory, which is deleted afterwards, so the H2
	 * file and the root copy never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JDBC URL of this test's H2 database; set in sample() and passed to Upgrade as -a.
	 */
	String url;
	/**
	 * The copied resource tree that Upgrade gets as -d; tests edit the answer and script files
	 * inside it.
	 */
	File root;

	@Before
	public void sample() throws Exception {
		// MODE=Oracle lets H2 accept the Oracle syntax the scripts use, and NON_KEYWORDS=VALUE
		// lets VALUE be a column name, which the maxmessages and synonymdomain queries below rely
		// on.
		url = "jdbc:h2:" + tmp.getRoot() + "/db;MODE=Oracle;NON_KEYWORDS=VALUE";
		// The scripts run in this order on one connection because each builds on the tables of the
		// ones before it, with the sample data last.
		sql("RUNSCRIPT FROM 'classpath:/db/schema.sql'", "RUNSCRIPT FROM 'classpath:/db/configure.sql'",
			"RUNSCRIPT FROM 'classpath:/db/upgrade.sql'", "RUNSCRIPT FROM 'classpath:/upgrade/sampledb.sql'");
		root = tmp.newFolder("root");
		// Paths.get needs the resource URI to be a plain file location, so the resources must sit
		// in a directory rather than a jar.
		Path from = Paths.get(getClass().getResource("/upgrade").toURI());
		try (Stream<Path> files = Files.walk(from)) {
			// The cast turns the stream's iterator into an Iterable, so an enhanced for loop can
			// let the IOException of Files.copy propagate, which a forEach lambda could not.
			for (Path p : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(p)) {
					// Each file keeps its path relative to /upgrade under root; its parent folders
					// are created first because Files.copy does not create them.
					Files.createDirectories(root.toPath().resolve(from.relativize(p)).getParent());
					Files.copy(p, root.toPath().resolve(from.relativize(p)));
				}
		}
	}

	/**
	 * Statements run in order on one connection; there is no commit call, so the JDBC default of
	 * auto-commit is what makes each change visible to Upgrade.
	 */
	void sql(String... statements) throws Exception {
		try (Connection con = DriverManager.getConnection(url, "maximo", "maximo")) {
			for (String s : statements)
				con.createStatement().execute(s);
		}
	}

	/**
	 * Returns column 1 of the first row, or null when there is no row; a SQL NULL also gives null,
	 * so assertNull cannot tell a missing row from an empty value.
	 */
	String value(String query) throws Exception {
		try (Connection con = DriverManager.getConnection(url, "maximo", "maximo")) {
			ResultSet rs = con.createStatement().executeQuery(query);
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Run Upgrade as main does (setup, process, endProcess); what it printed, and whether it failed. */
	String run(String... options) throws Exception {
		// Option letters are the keys. -e and -l map to empty strings and act as flags; each extra
		// option such as -v is added in the same way.
		HashMap params = new HashMap();
		params.put("-a", url);
		params.put("-d", root.getPath());
		// -k is the folder that holds maximo.properties on the test classpath.
		params.put("-k", new File(getClass().getResource("/maximo.properties").toURI()).getParent());
		params.put("-e", "");
		params.put("-l", "");
		for (String o : options)
			params.put(o, "");
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Everything Upgrade prints, including the FAILED line below, goes into the buffer and
		// becomes the return value.
		System.setOut(new PrintStream(printed, true));
		Upgrade upgrade = new Upgrade();
		// errors stays true unless process() returns, so endProcess also learns of a failure in
		// setup().
		boolean errors = true;
		try {
			upgrade.setup(params);
			upgrade.process();
			errors = false;
		} catch (Exception e) {
			// The exception is turned into a FAILED line, so callers check the returned text
			// rather than catch anything.
			System.out.println("FAILED: " + e.getMessage());
		} finally {
			// endProcess runs before System.out is restored, so its output is captured as well.
			upgrade.endProcess(errors);
			System.setOut(console);
		}
		return printed.toString();
	}

	@Test
	public void upgradesSampleDatabase() throws Exception {
		// as the README runs it: in the sample folder, whose screen-upgrade/ the screen step reads
		String printed = ScreenToolsTest.run(root, "", "psdi.upgrade.Upgrade", "-a" + url, "-d" + root, "-k" + new File(getClass()
			.getResource("/maximo.properties").toURI()).getParent(), "-l", "-e", "-v");
		// Both the data upgrade and the screen upgrade must report that they completed.
		assertTrue(printed, printed.contains("Upgrade from V600 complete.") && printed.contains("UpgradeScreens.process() ** Processing Complete."));
		assertFalse(printed, printed.contains("getRootPath"));
		// MAXUPG starts at V600-13, as the failure tests show; V7100-001 means every step
		// finished, and neither restart marker has a value left.
		assertEquals("V7100-001", value("select varvalue from maxvars where varname = 'MAXUPG'"));
		assertNull(value("select varvalue from maxvars where varname in ('LASTUPGCALLOUT', 'UPGVALIDATION')"));
		// new metadata: columns (filled), index, system data
		assertEquals("EN John Smith", value("select langcode || ' ' || nickname from person where personid = 'JSMITH'"));
		assertEquals("PERSON_NDX9", value("select index_name from information_schema.indexes where index_name = 'PERSON_NDX9'"));
		assertEquals("ASSET:Assets,WOTRACK:Work Order Tracking,WOTRACK2:Work Orders",
			value("select listagg(app || ':' || description, ',') within group (order by app) from maxapps"));
		assertEquals("Loaded by the upgrade.", value("select value from maxmessages where msgkey = 'UpgSample'"));
		assertEquals("ASSET:psdi.app.asset.AssetService,ITEM:psdi.app.item.ItemService,PLUSREPORT:com.example.ReportService",
			value("select listagg(servicename || ':' || classname, ',') within group (order by servicename) from maxservice"));
		assertNull(value("select classname from maxobject where objectname = 'PERSON'"));
		// updatedb: .sql (with a person lacking required columns), .dbc and a script class, to build 03
		assertEquals("V7114-3", value("select varvalue from maxvars where varname = 'SAMPLEDB'"));
		assertEquals("A10,B20,C3", value("select listagg(code || qty, ',') within group (order by code) from upgsample"));
		assertEquals("ACTIVE", value("select status from person where personid = 'UPGSAMPLE' and personuid is not null"));
		// the V600 callouts
		assertEquals("34", value("select count(distinct maxsysindexesid) from maxsysindexes"));
		assertEquals("PUMP/UPGUK 6100-200 6300-200,TOOLKIT/UPGNA 6200-100 -,TOOLKIT/UPGUK 6200-200 -", value("select listagg(itemnum "
			+ "|| '/' || orgid || ' ' || glaccount || ' ' || coalesce(controlacc, '-'), ',') within group (order by itemnum, orgid) "
			+ "from itemorginfo where itemorginfoid > 1"));
		assertEquals("V X COMPTYPE|X", value("select maxvalue || ' ' || value || ' ' || valueid from synonymdomain where domainid = 'COMPTYPE'"));
		assertEquals("C", value("select type from companies where company = 'INHOUSE'"));
		assertEquals("M30", value("select keyvalue from maxmenu where elementtype = 'HEADER'"));
		assertFalse(new File(root, "tools/maximo/classes/psdi/upgrade/V600/UpgCompTypeI.xml").exists());
	}

	@Test
	public void secondRunRestartsAfterLastFinishedCallout() throws Exception {
		// With MAXMENU renamed away, a callout after UpgradeCompType fails. The first run stops
		// there with that callout recorded as the last one done and MAXUPG still at V600-13.
		sql("ALTER TABLE MAXMENU RENAME TO MAXMENUAWAY");
		String printed = run("-v");
		assertTrue(printed, printed.contains("FAILED"));
		assertEquals("UpgradeCompType", value("select varvalue from maxvars where varname = 'LASTUPGCALLOUT'"));
		assertEquals("V600-13", value("select varvalue from maxvars where varname = 'MAXUPG'"));

		// With the table back, the run resumes after UpgradeCompType: the earlier system data
		// script is not printed again, and COMPTYPE has one synonym and no extra X value.
		sql("ALTER TABLE MAXMENUAWAY RENAME TO MAXMENU");
		printed = run();
		assertFalse(printed, printed.contains("FAILED"));
		assertFalse(printed, printed.contains("UpgradeLoadSysData04.sql"));
		assertEquals("V7100-001", value("select varvalue from maxvars where varname = 'MAXUPG'"));
		assertEquals("M30", value("select keyvalue from maxmenu where elementtype = 'HEADER'"));
		assertEquals("1", value("select count(*) from synonymdomain where domainid = 'COMPTYPE'"));
		assertEquals("0", value("select count(*) from alndomain where domainid = 'COMPTYPE' and value = 'X'"));
		assertEquals("PERSON_NDX9", value("select index_name from information_schema.indexes where index_name = 'PERSON_NDX9'"));
	}

	@Test
	public void failingPreChecksStopBeforeAnyChange() throws Exception {
		// The sample as shipped does not pass validation, so the first run stops here.
		String printed = run();
		assertTrue(printed, printed.contains("The database has not passed validation."));

		// CARL gets an address that is already in the sample, and DORA gets a null one, so the
		// e-mail check has one duplicate and one empty address to report.
		sql("INSERT INTO EMAIL (PERSONID, EMAILID, EMAILADDRESS) VALUES ('CARL', 3, 'anna@example.com'), ('DORA', 4, null)");
		printed = run("-v");
		assertTrue(printed, printed.contains("Some e-mail addresses are duplicate or empty."));
		// A failed check changes nothing: the version stays at V600-13, and PERSON has no LANGCODE
		// column yet.
		assertEquals("V600-13", value("select varvalue from maxvars where varname = 'MAXUPG'"));
		assertNull(value("select column_name from information_schema.columns where table_name = 'PERSON' and column_name = 'LANGCODE'"));
		// The check writes the people concerned into UpgEmail.xml under root, and that file is
		// also where the answers are read from.
		Path answers = root.toPath().resolve("tools/maximo/classes/psdi/upgrade/V600/UpgEmail.xml");
		String file = new String(Files.readAllBytes(answers), "UTF-8");
		assertTrue(file, file.contains("personid=\"CARL\"") && file.contains("personid=\"DORA\"") && file.contains("personid=\"ANNA\""));

		// Giving every empty newemailaddress a value answers the check, so the next run gets
		// through.
		Files.write(answers, file.replace("newemailaddress=\"\"", "newemailaddress=\"new@example.com\"").getBytes("UTF-8"));
		printed = run("-v");
		assertTrue(printed, printed.contains("Upgrade from V600 complete."));

		// V600-12 is not a level this upgrade starts from, so the run refuses it before doing
		// anything.
		sql("UPDATE MAXVARS SET VARVALUE = 'V600-12' WHERE VARNAME = 'MAXUPG'");
		assertTrue(run("-v").contains("The database version V600-12 is not one this upgrade starts from"));
	}

	@Test
	public void productAtLastReleaseRunsAllScriptsOfTheCurrentOne() throws Exception {
		// A product at V7113-01, the previous release, must run every script of the current one
		// and end at the same level and rows as a fresh sample.
		sql("INSERT INTO MAXVARS (VARNAME, VARVALUE) VALUES ('SAMPLEDB', 'V7113-01')");
		String printed = run("-v");
		assertTrue(printed, printed.contains("Upgrade from V600 complete."));
		assertEquals("V7114-3", value("select varvalue from maxvars where varname = 'SAMPLEDB'"));
		assertEquals("A10,B20,C3", value("select listagg(code || qty, ',') within group (order by code) from upgsample"));
	}

	@Test
	public void addressesDifferingOnlyInCaseAreDuplicates() throws Exception {
		sql("INSERT INTO EMAIL (PERSONID, EMAILID, EMAILADDRESS) VALUES ('CARL', 3, 'Anna@Example.com')");
		String printed = run("-v");
		assertTrue(printed, printed.contains("Some e-mail addresses are duplicate or empty."));
		assertEquals("V600-13", value("select varvalue from maxvars where varname = 'MAXUPG'"));
	}

	@Test
	public void failedScriptKeepsLevelOfLastGoodOne() throws Exception {
		// The .dbc is script 02 of the product. Pointing its update at a missing table makes it
		// fail.
		Path dbc = root.toPath().resolve("tools/maximo/en/upgrade/V7114_02.dbc");
		String good = new String(Files.readAllBytes(dbc), "UTF-8");
		Files.write(dbc, good.replace("update upgsample", "update nosuchtable").getBytes("UTF-8"));
		String printed = run("-v");
		assertTrue(printed, printed.contains("DATABASE SCRIPT UPDATE COMPLETED WITH ERROR."));
		// The level stays at V7114-1, from script 01, and upgsample keeps the A1,B2 rows that 01
		// left, with none of 02's changes.
		assertEquals("V7114-1", value("select varvalue from maxvars where varname = 'SAMPLEDB'"));
		assertEquals("A1,B2", value("select listagg(code || qty, ',') within group (order by code) from upgsample"));

		// With the file restored, the next run resumes at 02 and reaches V7114-3 with the final
		// quantities.
		Files.write(dbc, good.getBytes("UTF-8"));
		printed = run();
		assertFalse(printed, printed.contains("FAILED"));
		assertEquals("V7114-3", value("select varvalue from maxvars where varname = 'SAMPLEDB'"));
		assertEquals("A10,B20,C3", value("select listagg(code || qty, ',') within group (order by code) from upgsample"));
	}
}
