/*
 * Runs the translation import's command-line entry, TDTImportMain.run, against a fresh in-memory
 * H2 database built by ScreenToolsTest.newDatabase. Each test then reads the results back with
 * plain SQL. settings must be called first: it creates the database, sets con and writes the
 * properties file that the import reads through its -p argument. xliff writes small XLIFF files
 * into a folder, so one test can use hand-made units instead of the shipped sample. A run that
 * succeeds returns 0.
 */
package psdi.xlate;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import psdi.webclient.upgrade.ScreenToolsTest;

/**
 * The translation import through its start, on a database made from the shipped scripts.
 */
public class TDTImportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Bumped by each settings call, so every test gets its own named in-memory database.
	 */
	static int dbs = 0;
	/**
	 * Set by settings; value and the direct inserts use it.
	 */
	Connection con;

	/** A new database and a settings file for it. */
	String settings() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named database alive between connections, so the import's
		// own connection sees the rows inserted here. NON_KEYWORDS=VALUE lets H2 accept the column
		// named value.
		String url = "jdbc:h2:mem:tdt" + (++dbs) + ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
		con = ScreenToolsTest.newDatabase(url);
		File props = tmp.newFile();
		FileWriter w = new FileWriter(props);
		w.write("mxe.db.driver=org.h2.Driver\nmxe.db.url=" + url + "\nmxe.db.user=maximo\nmxe.db.password=maximo\n");
		w.close();
		// Returned as a single argument, the option letter joined to the file path.
		return "-p" + props;
	}

	String value(String sql) throws Exception {
		ResultSet rs = con.createStatement().executeQuery(sql);
		// First column of the first row, or null when the query finds nothing.
		return rs.next() ? rs.getString(1) : null;
	}

	void xliff(File dir, String table, String idColumn, String units) throws Exception {
		FileWriter w = new FileWriter(new File(dir, table + ".xliff"));
		// The file's original names the target table, and the idcolumn prop names its key column
		// or columns. units goes into the body unchanged.
		w.write("<xliff version=\"1.2\"><file original=\"" + table + "\"><header><prop-group><prop prop-type=\"idcolumn\">" + idColumn
				+ "</prop></prop-group></header><body>" + units + "</body></file></xliff>");
		w.close();
	}

	@Test
	public void importsTheSampleIntoTheDatabaseAndMakesItsLanguageTheBase() throws Exception {
		String props = settings();
		// An ACTIVE person, so the test can check that the translated domain value reaches
		// existing data too.
		con.createStatement().execute("insert into person (personid, status, personuid) values ('TDT1', 'ACTIVE', 9001)");
		assertEquals(0, TDTImportMain.run(new String[] {"-d" + ScreenToolsTest.sample("xliff"), "-lde", props}));
		// the domain value in the case of its domain, carried into the data
		assertEquals("AKTIV", value("select value from synonymdomain where domainid = 'PERSONSTATUS' and maxvalue = 'ACTIVE'"));
		assertEquals("AKTIV", value("select status from person where personid = 'TDT1'"));
		assertEquals("Inaktiv", value("select description from synonymdomain where domainid = 'PERSONSTATUS' and maxvalue = 'INACTIVE'"));
		// message quotes doubled for the message format; a message on the do not translate list kept
		assertEquals("Den Dienst {0} gibt''s nicht.", value("select value from maxmessages where msgkey = 'noservice'"));
		assertTrue(value("select value from maxmessages where msgkey = 'version01'").startsWith("BMXAA6940E - Error"));
		// The language was given as lower-case de, yet the base language is stored upper case.
		assertEquals("DE", value("select varvalue from maxvars where varname = 'BASELANGUAGE'"));
		assertEquals("Deutsch", value("select varvalue from maxvars where varname = 'LOCAL_LANGUAGE'"));
	}

	@Test
	public void longDescriptionsOfTheVersionAndLaterOnlyAndNoFileWithWrongKeys() throws Exception {
		String props = settings();
		// Both rows are English; their ids match the LDTEXT:9101 and LDTEXT:9102 units below.
		con.createStatement().execute("insert into longdescription (ldownertable, ldownercol, ldkey, langcode, ldtext, longdescriptionid) "
				+ "values ('TICKET', 'DESCRIPTION', 1, 'EN', 'old one', 9101), ('TICKET', 'DESCRIPTION', 2, 'EN', 'new one', 9102)");
		File dir = tmp.newFolder();
		// With -v7.1, the unit marked 7.0 is expected to be left alone and the one marked 7.1.1 to
		// be imported, which also changes its langcode.
		xliff(dir, "LONGDESCRIPTION", "LONGDESCRIPTIONID",
				"<trans-unit id=\"LDTEXT:9101\" resname=\"LDTEXT\"><source>old one</source><target>alt</target><prop-group><prop prop-type=\"version\">7.0</prop></prop-group></trans-unit>"
				+ "<trans-unit id=\"LDTEXT:9102\" resname=\"LDTEXT\"><source>new one</source><target>neu</target><prop-group><prop prop-type=\"version\">7.1.1</prop></prop-group></trans-unit>");
		// The id column list does not fit the DESCRIPTION:PERSON unit, and the test expects that
		// file to change nothing.
		xliff(dir, "MAXOBJECT", "OBJECTNAME,DESCRIPTION",
				"<trans-unit id=\"DESCRIPTION:PERSON\" resname=\"DESCRIPTION\"><source>People</source><target>Personen</target></trans-unit>");
		assertEquals(0, TDTImportMain.run(new String[] {"-d" + dir, "-lDE", "-v7.1", props}));
		assertEquals("old one", value("select ldtext from longdescription where longdescriptionid = 9101"));
		assertEquals("neu", value("select ldtext from longdescription where longdescriptionid = 9102"));
		assertEquals("DE", value("select langcode from longdescription where longdescriptionid = 9102"));
		assertEquals("EN", value("select langcode from longdescription where longdescriptionid = 9101"));
		assertEquals("People", value("select description from maxobject where objectname = 'PERSON'"));
	}

	@Test
	public void englishIsNotImportedIntoAnEnglishBaseWithoutOverride() throws Exception {
		String props = settings();
		// English into an English base without an override leaves the English message as it is.
		assertEquals(0, TDTImportMain.run(new String[] {"-d" + ScreenToolsTest.sample("xliff"), "-len", props}));
		assertEquals("There is no service {0}.", value("select value from maxmessages where msgkey = 'noservice'"));
		// The same language with no -d folder is expected to return 1.
		assertEquals(1, TDTImportMain.run(new String[] {"-len", props}));
	}
}
