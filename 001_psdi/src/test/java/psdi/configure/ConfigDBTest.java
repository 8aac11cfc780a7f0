/*
 * Drives ConfigDB and DropBackup through their setup, process and endProcess steps on fresh
 * in-memory H2 databases built by DBManager. A test first stages pending changes as SQL rows in
 * the configuration tables, marked by CHANGED flags. It then runs a tool through run, which
 * captures what the tool prints, and checks information_schema and the metadata tables.
 * newDatabase, sql and value each open their own JDBC connection by url, so a test can hold only a
 * url between calls. Refusal cases go through assertRefused, which stages the changes, runs
 * ConfigDB, compares the state before and after, and undoes the staging.
 */
package psdi.configure;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import psdi.server.DBManager;

/**
 * ConfigDB, RestoreFromBackup and DropBackup as their mains run them, on an in-memory database
 * made as the server makes it.
 */
public class ConfigDBTest {

	/**
	 * The folder is passed as the tool's -d directory and is fresh for each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Counts the databases created so far, so each newDatabase call gets a distinct name, for
	 * example configdb1 on the first call.
	 */
	static int dbs = 0;

	/** A new database as the server creates it; returns its url. */
	public static String newDatabase() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections
		// that sql and value open. NON_KEYWORDS=VALUE lets VALUE be used as a column name.
		String url = "jdbc:h2:mem:configdb" + (++dbs) + ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
		Properties config = new Properties();
		// The url from maximo.properties is replaced so that DBManager builds its schema in the
		// new database.
		config.load(ConfigDBTest.class.getResourceAsStream("/maximo.properties"));
		config.setProperty("mxe.db.url", url);
		new DBManager(config).createSchemaIfAbsent();
		return url;
	}

	/**
	 * Runs the statements in order on one connection, which is closed even when a statement fails.
	 * Later connections see the results under JDBC's default auto-commit.
	 */
	static void sql(String url, String... statements) throws Exception {
		Connection con = DriverManager.getConnection(url, "maximo", "maximo");
		try {
			for (String s : statements)
				con.createStatement().execute(s);
		} finally {
			con.close();
		}
	}

	static String value(String url, String query) throws Exception {
		Connection con = DriverManager.getConnection(url, "maximo", "maximo");
		try {
			ResultSet rs = con.createStatement().executeQuery(query);
			// Returns the first column of the first row, or null when the query returns no rows.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	/** Run a tool as its main does (setup, process, endProcess) and return what it printed. */
	String run(CommonShell shell, String url, String... options) throws Exception {
		// Every option flag given by the caller is added with an empty value, next to the fixed
		// url, folder, -l and -e entries.
		HashMap params = new HashMap();
		params.put("-a", url);
		params.put("-d", tmp.getRoot().getPath());
		params.put("-l", "");
		params.put("-e", "");
		for (String o : options)
			params.put(o, "");
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is swapped for an autoflushing buffer so that the tool's messages can be
		// asserted. It is restored after endProcess.
		System.setOut(new PrintStream(printed, true));
		// errors becomes false only when both setup and process return, so a failure in either
		// reaches endProcess as true.
		boolean errors = true;
		try {
			shell.setup(params);
			shell.process();
			errors = false;
		} finally {
			shell.endProcess(errors);
			System.setOut(console);
		}
		return printed.toString();
	}

	/**
	 * Pending changes for one run. WIDGET is inserted ('I') with a WIDGETID unique column, a
	 * rowstamp, a sequence and a descending index. PERSON is altered ('A'): it gains NICKNAME and
	 * a required LEVELNUM with default 3, DISPLAYNAME is widened to 80 and PRIMARYPHONE is
	 * removed. DMPACKAGE is removed. WIDGETVIEW is added, showing widgets with qty above 0.
	 */
	static final String[] NEW_ALTER_DROP_VIEW = {
		"INSERT INTO MAXOBJECTCFG (OBJECTNAME, ENTITYNAME, SITEORGTYPE, CHANGED) VALUES ('WIDGET', 'WIDGET', 'SITE', 'I')",
		"INSERT INTO MAXTABLECFG (TABLENAME, UNIQUECOLUMNNAME, ADDROWSTAMP) VALUES ('WIDGET', 'WIDGETID', 1)",
		"INSERT INTO MAXATTRIBUTECFG (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, COLUMNNAME, ENTITYNAME, MAXTYPE, LENGTH, SCALE, REQUIRED, PRIMARYKEYCOLSEQ, CHANGED) VALUES "
			+ "('WIDGET', 'WIDGETNUM', 1, 'WIDGETNUM', 'WIDGET', 'UPPER', 12, 0, 1, 1, 'I'), ('WIDGET', 'DESCRIPTION', 2, 'DESCRIPTION', 'WIDGET', 'ALN', 100, 0, 0, null, 'I'), "
			+ "('WIDGET', 'QTY', 3, 'QTY', 'WIDGET', 'DECIMAL', 10, 2, 0, null, 'I'), ('WIDGET', 'WIDGETID', 4, 'WIDGETID', 'WIDGET', 'BIGINT', 19, 0, 1, null, 'I')",
		"INSERT INTO MAXSEQUENCE (TBNAME, NAME, SEQUENCENAME) VALUES ('WIDGET', 'WIDGETID', 'WIDGETSEQ')",
		"INSERT INTO MAXSYSINDEXES (NAME, TBNAME, UNIQUERULE, CHANGED) VALUES ('WIDGET_NDX3', 'WIDGET', 'D', 'Y')",
		"INSERT INTO MAXSYSKEYS (IXNAME, COLNAME, COLSEQ, ORDERING, CHANGED) VALUES ('WIDGET_NDX3', 'DESCRIPTION', 1, 'D', 'Y')",
		"UPDATE MAXOBJECTCFG SET CHANGED = 'A' WHERE OBJECTNAME = 'PERSON'",
		"INSERT INTO MAXATTRIBUTECFG (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, COLUMNNAME, ENTITYNAME, MAXTYPE, LENGTH, REQUIRED, DEFAULTVALUE, CHANGED) VALUES "
			+ "('PERSON', 'NICKNAME', 7, 'NICKNAME', 'PERSON', 'ALN', 30, 0, null, 'I'), ('PERSON', 'LEVELNUM', 8, 'LEVELNUM', 'PERSON', 'INTEGER', 12, 1, '3', 'I')",
		"UPDATE MAXATTRIBUTECFG SET LENGTH = 80, CHANGED = 'A' WHERE OBJECTNAME = 'PERSON' AND ATTRIBUTENAME = 'DISPLAYNAME'",
		"UPDATE MAXATTRIBUTECFG SET CHANGED = 'R' WHERE OBJECTNAME = 'PERSON' AND ATTRIBUTENAME = 'PRIMARYPHONE'",
		"UPDATE MAXOBJECTCFG SET CHANGED = 'R' WHERE OBJECTNAME = 'DMPACKAGE'",
		"INSERT INTO MAXOBJECTCFG (OBJECTNAME, ENTITYNAME, ISVIEW, CHANGED) VALUES ('WIDGETVIEW', 'WIDGETVIEW', 1, 'I')",
		"INSERT INTO MAXVIEWCFG (VIEWNAME, VIEWWHERE) VALUES ('WIDGETVIEW', 'widget.qty > 0')",
		"INSERT INTO MAXVIEWCOLUMNCFG (VIEWNAME, VIEWCOLUMNNAME, TABLENAME, TABLECOLUMNNAME) VALUES ('WIDGETVIEW', 'WIDGETNUM', 'WIDGET', 'WIDGETNUM'), "
			+ "('WIDGETVIEW', 'QTY', 'WIDGET', 'QTY')",
		"INSERT INTO MAXATTRIBUTECFG (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, COLUMNNAME, ENTITYNAME, MAXTYPE, LENGTH, SCALE, CHANGED) VALUES "
			+ "('WIDGETVIEW', 'WIDGETNUM', 1, 'WIDGETNUM', 'WIDGETVIEW', 'UPPER', 12, 0, 'I'), ('WIDGETVIEW', 'QTY', 2, 'QTY', 'WIDGETVIEW', 'DECIMAL', 10, 2, 'I')"};

	@Test
	public void configuresNewAlteredRemovedTablesAndViews() throws Exception {
		String url = newDatabase();
		sql(url, NEW_ALTER_DROP_VIEW);
		String printed = run(new ConfigDB(), url);
		assertTrue(printed, printed.contains("Creating table WIDGET.") && printed.contains("Check the indexes of the new tables: WIDGET."));

		// Lists each column as name:nullable:length, where non-character columns count as length
		// 0. For example, the required UPPER column WIDGETNUM of length 12 reads
		// "WIDGETNUM:NO:12".
		String cols = "select listagg(column_name || ':' || is_nullable || ':' || coalesce(character_maximum_length, 0), ',') within group (order by ordinal_position) "
			+ "from information_schema.columns where table_name = ";
		// ROWSTAMP is expected as the last column and as not null, since ADDROWSTAMP is 1.
		assertEquals("WIDGETNUM:NO:12,DESCRIPTION:YES:100,QTY:YES:0,WIDGETID:NO:0,ROWSTAMP:NO:0", value(url, cols + "'WIDGET'"));
		assertEquals("WIDGET_NDX1,WIDGET_NDX2,WIDGET_NDX3", value(url, "select listagg(index_name, ',') within group (order by index_name) "
			+ "from information_schema.indexes where table_name = 'WIDGET'"));
		assertEquals("WIDGETSEQ", value(url, "select sequence_name from information_schema.sequences where sequence_name = 'WIDGETSEQ'"));
		// The insert gives no rowstamp, yet one must be filled in. With qty 2 above 0, the row
		// shows in the view.
		sql(url, "insert into widget (widgetnum, qty, widgetid) values ('W1', 2, widgetseq.nextval)");
		assertNotNull(value(url, "select rowstamp from widget"));
		assertEquals("W1", value(url, "select widgetnum from widgetview"));
		// PRIMARYPHONE must be absent from the list, and LEVELNUM must be not null with 3 in every
		// existing row, as its default gives.
		assertEquals("DISPLAYNAME:YES:80,NICKNAME:YES:30,LEVELNUM:NO:0",
			value(url, cols + "'PERSON' and column_name in ('DISPLAYNAME', 'PRIMARYPHONE', 'NICKNAME', 'LEVELNUM')"));
		assertEquals("3", value(url, "select min(levelnum) from person"));
		assertNull(value(url, "select table_name from information_schema.tables where table_name = 'DMPACKAGE'"));

		assertEquals("ASSET,WIDGET,WIDGETVIEW", value(url, "select listagg(objectname, ',') within group (order by objectname) from maxobject "
			+ "where objectname in ('ASSET', 'WIDGET', 'WIDGETVIEW', 'DMPACKAGE')"));
		// The count of PERSON attributes must equal their highest number after PRIMARYPHONE is
		// removed.
		assertEquals(value(url, "select count(*) from maxattribute where objectname = 'PERSON'"),
			value(url, "select max(attributeno) from maxattribute where objectname = 'PERSON'"));
		assertEquals("D", value(url, "select ordering from maxsyskeys where ixname = 'WIDGET_NDX3'"));
		// After a successful run no object is left with a pending flag, and CONFIGURING is back to
		// 0.
		assertEquals("0", value(url, "select count(*) from maxobjectcfg where changed != 'N'"));
		assertEquals("2", value(url, "select varvalue from maxvars where varname = 'DBVERSION'"));
		assertEquals("0", value(url, "select varvalue from maxvars where varname = 'CONFIGURING'"));
	}

	@Test
	public void createsTableWithoutUniqueColumn() throws Exception {
		String url = newDatabase();
		// GADGET has no unique column name and no ADDROWSTAMP value, but it must still be created
		// with GADGETNUM as its first column.
		sql(url, "INSERT INTO MAXOBJECTCFG (OBJECTNAME, ENTITYNAME, CHANGED) VALUES ('GADGET', 'GADGET', 'I')",
			"INSERT INTO MAXTABLECFG (TABLENAME) VALUES ('GADGET')",
			"INSERT INTO MAXATTRIBUTECFG (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, COLUMNNAME, ENTITYNAME, MAXTYPE, LENGTH, CHANGED) VALUES "
				+ "('GADGET', 'GADGETNUM', 1, 'GADGETNUM', 'GADGET', 'UPPER', 12, 'I')");
		run(new ConfigDB(), url);
		assertEquals("GADGETNUM", value(url, "select column_name from information_schema.columns where table_name = 'GADGET'"));
	}

	@Test
	public void rebuildsTableAndRestoresItsRows() throws Exception {
		String url = newDatabase();
		sql(url, NEW_ALTER_DROP_VIEW);
		run(new ConfigDB(), url);
		// One row is kept through the rebuild. QTY becomes INTEGER, DESCRIPTION shrinks to 3, and
		// a required COLOR with default RED is added. WIDGETVIEW is marked for removal.
		sql(url, "insert into widget (widgetnum, description, qty, widgetid) values ('W1', 'First', 5.4, widgetseq.nextval)",
			"UPDATE MAXOBJECTCFG SET CHANGED = 'M' WHERE OBJECTNAME = 'WIDGET'",
			"UPDATE MAXATTRIBUTECFG SET MAXTYPE = 'INTEGER', LENGTH = 12, SCALE = 0, CHANGED = 'A' WHERE ATTRIBUTENAME = 'QTY' AND OBJECTNAME = 'WIDGET'",
			"UPDATE MAXATTRIBUTECFG SET LENGTH = 3, CHANGED = 'A' WHERE OBJECTNAME = 'WIDGET' AND ATTRIBUTENAME = 'DESCRIPTION'",
			"INSERT INTO MAXATTRIBUTECFG (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, COLUMNNAME, ENTITYNAME, MAXTYPE, LENGTH, REQUIRED, DEFAULTVALUE, CHANGED) "
				+ "VALUES ('WIDGET', 'COLOR', 5, 'COLOR', 'WIDGET', 'UPPER', 10, 1, 'RED', 'I')",
			"UPDATE MAXOBJECTCFG SET CHANGED = 'R' WHERE OBJECTNAME = 'WIDGETVIEW'");
		String printed = run(new ConfigDB(), url, "-r");
		assertTrue(printed, printed.contains("Restoring the data of table WIDGET."));

		// The restored row is traced as 'First' cut to 'Fir', 5.4 stored as 5, and COLOR filled
		// with RED.
		assertEquals("W1 Fir 5 RED", value(url, "select widgetnum || ' ' || description || ' ' || qty || ' ' || color from widget"));
		assertNull(value(url, "select table_name from information_schema.views where table_name = 'WIDGETVIEW'"));
		assertEquals("0", value(url, "select restoredata from maxtable where tablename = 'WIDGET'"));
		assertEquals("INTEGER", value(url, "select maxtype from maxattribute where objectname = 'WIDGET' and attributename = 'QTY'"));

		// Once the rebuild is done nothing is pending. A new change to SR is refused until
		// DropBackup removes the backup table XXWIDGET, after which ConfigDB updates the metadata.
		assertTrue(run(new ConfigDB(), url).contains("There are no pending changes"));
		sql(url, "UPDATE MAXOBJECTCFG SET CHANGED = 'A' WHERE OBJECTNAME = 'SR'");
		assertTrue(run(new ConfigDB(), url).contains("Run DropBackup first."));
		run(new DropBackup(), url);
		assertNull(value(url, "select table_name from information_schema.tables where table_name = 'XXWIDGET'"));
		assertTrue(run(new ConfigDB(), url).contains("Updating the object metadata."));
	}

	@Test
	public void refusalsChangeNothing() throws Exception {
		String url = newDatabase();
		// Every case below is staged and undone by assertRefused, so each one starts with nothing
		// pending.
		assertRefused(url, "There are no pending changes to configure.");
		assertRefused(url, "Object NOATTR has no attributes.",
			"INSERT INTO MAXOBJECTCFG (OBJECTNAME, ENTITYNAME, CHANGED) VALUES ('NOATTR', 'NOATTR', 'I')");
		// TKDUP already exists on TICKET, so creating it on PERSON is refused.
		assertRefused(url, "An index to be created has the name of an index of another table.",
			"CREATE INDEX TKDUP ON TICKET (STATUS)", "INSERT INTO MAXSYSINDEXES (NAME, TBNAME, CHANGED) VALUES ('TKDUP', 'PERSON', 'Y')");
		// The name is 34 characters long, over the 30 allowed.
		assertRefused(url, "An index to be created has a name longer than 30 characters.",
			"INSERT INTO MAXSYSINDEXES (NAME, TBNAME, CHANGED) VALUES ('PERSON_INDEX_WITH_A_VERY_LONG_NAME', 'PERSON', 'Y')");
		// NEWSITE's entity SITE names a table that already exists.
		assertRefused(url, "The table to be created exists already: SITE",
			"INSERT INTO MAXOBJECTCFG (OBJECTNAME, ENTITYNAME, CHANGED) VALUES ('NEWSITE', 'SITE', 'I')",
			"INSERT INTO MAXATTRIBUTECFG (OBJECTNAME, ATTRIBUTENAME, COLUMNNAME, ENTITYNAME, MAXTYPE, LENGTH, CHANGED) VALUES ('NEWSITE', 'SITEID', 'SITEID', 'SITE', 'UPPER', 8, 'I')");
		assertRefused(url, "The storage partition MAXDATA does not exist.",
			"UPDATE MAXOBJECTCFG SET CHANGED = 'A' WHERE OBJECTNAME = 'PERSON'", "UPDATE MAXTABLECFG SET STORAGEPARTITION = 'MAXDATA' WHERE TABLENAME = 'PERSON'");
		assertRefused(url, "View BADVIEW: column NAME shows PERSON.NAME, which does not exist.",
			"UPDATE MAXOBJECTCFG SET CHANGED = 'A' WHERE OBJECTNAME = 'PERSON'",
			"INSERT INTO MAXOBJECTCFG (OBJECTNAME, ENTITYNAME, ISVIEW, CHANGED) VALUES ('BADVIEW', 'BADVIEW', 1, 'I')",
			"INSERT INTO MAXVIEWCFG (VIEWNAME) VALUES ('BADVIEW')",
			"INSERT INTO MAXVIEWCOLUMNCFG (VIEWNAME, VIEWCOLUMNNAME, TABLENAME, TABLECOLUMNNAME) VALUES ('BADVIEW', 'NAME', 'PERSON', 'NAME')",
			"INSERT INTO MAXATTRIBUTECFG (OBJECTNAME, ATTRIBUTENAME, COLUMNNAME, ENTITYNAME, MAXTYPE, LENGTH, CHANGED) VALUES ('BADVIEW', 'NAME', 'NAME', 'BADVIEW', 'ALN', 62, 'I')");
		// A MAXSESSION row stands for a server running on the database.
		assertRefused(url, "ConfigureDB cannot run while a server is running on this database.",
			"UPDATE MAXOBJECTCFG SET CHANGED = 'A' WHERE OBJECTNAME = 'PERSON'",
			"INSERT INTO MAXSESSION (MAXSESSIONID, SERVERHOST, SERVERNAME, ISSYSTEM, SERVERTIMESTAMP) VALUES (99, 'localhost', 'MXServer', 1, CURRENT_TIMESTAMP)");
	}

	/**
	 * With the pending changes, ConfigDB shows the message and leaves database and metadata as
	 * they were; the changes are then taken back.
	 */
	void assertRefused(String url, String message, String... pending) throws Exception {
		// Concatenates DBVERSION, CONFIGURING, the pending count, the maxobject count and the
		// table count into one string, so a change to any of them breaks the equality check.
		String before = "select (select varvalue from maxvars where varname = 'DBVERSION') || (select varvalue from maxvars where varname = 'CONFIGURING') "
			+ "|| (select count(*) from maxobjectcfg where changed != 'N') || (select count(*) from maxobject) || (select count(*) from information_schema.tables) from dual";
		sql(url, pending);
		String state = value(url, before);
		String printed = run(new ConfigDB(), url);
		assertTrue(printed, printed.contains(message));
		assertEquals(state, value(url, before));
		// Undoes every kind of staging used by refusalsChangeNothing. Attributes with 'I' are
		// deleted before their objects, and all remaining flags are then reset to N. A new case
		// that stages other rows needs its own undo here.
		sql(url, "DELETE FROM MAXSESSION", "DELETE FROM MAXSYSINDEXES WHERE CHANGED = 'Y'", "DROP INDEX IF EXISTS TKDUP",
			"UPDATE MAXTABLECFG SET STORAGEPARTITION = NULL", "DELETE FROM MAXATTRIBUTECFG WHERE CHANGED = 'I'",
			"DELETE FROM MAXOBJECTCFG WHERE CHANGED = 'I'", "DELETE FROM MAXVIEWCOLUMNCFG", "DELETE FROM MAXVIEWCFG",
			"UPDATE MAXOBJECTCFG SET CHANGED = 'N'");
	}
}
