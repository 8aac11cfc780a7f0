/*
 * Runs scripts through one ScriptRun on an in-memory H2 connection and reads the table back to see
 * which statements ran. The first script is free-form SQL with comments, a REM line, a go
 * separator and an unterminated last statement. The second is a .dbc XML script whose sql elements
 * each carry a server target.
 */
package psdi.dbmanage;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import psdi.dbmanage.statement.Script;

/**
 * The splitting of free-form SQL and the choice of statements by server.
 */
public class ScriptRunTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitsFreeFormSqlAndSkipsOtherServers() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:scriptrun;MODE=Oracle", "sa", "");
		// Autocommit is off so that the rollback further down can show whether anything the script
		// ran was committed.
		con.setAutoCommit(false);
		con.createStatement().execute("create table t (n integer, s varchar2(100))");
		ScriptRun run = new ScriptRun();
		run.setOutputStream(new PrintStream(new ByteArrayOutputStream()));
		run.setConnection(con);
		run.setScript(Script.createFromSQLScript("x", "-- a comment; not run\n"
			+ "insert into t values (1, 'a;\n-- kept\nb');\n"
			+ "/* insert into t values (9, 'no');\n   still comment */\n"
			+ "REM insert into t values (9, 'no');\n"
			+ "insert into t values (2,\n 'two')\n"
			+ "go\n"
			+ "commit;\n"
			+ "insert into t values (3, 'no terminator')"));
		run.run();
		// The semicolon and the -- line inside the quoted string stay in the value, with the
		// newlines turned to spaces. The block comment and the REM line insert nothing, go ends
		// the second insert, and the last insert runs without a terminator.
		assertEquals("1:a; -- kept b,2:two,3:no terminator", rows(con));
		con.rollback();
		assertNull(rows(con));		// the commit of the script is left to the caller

		File dbc = tmp.newFile("x.dbc");
		Files.write(dbc.toPath(), ("<script><freeform description=\"d\"><sql target=\"all\">insert into t values (1, 'all');</sql>"
			+ "<sql target=\"not_oracle\">insert into t values (2, 'not oracle');</sql>"
			+ "<sql target=\"oracle\">insert into t values (3, 'oracle');</sql></freeform></script>").getBytes("UTF-8"));
		// Reuses the same run, connection and table, so the rows below come only from the XML
		// script.
		run.giveScriptFile(dbc.getPath());
		run.setDevelopmentMode(true);
		run.run();
		// Rows 1 and 3 are inserted and row 2 is not, so the sql element targeted not_oracle is
		// skipped on this connection.
		assertEquals("1:all,3:oracle", rows(con));
		con.close();
	}

	String rows(Connection con) throws Exception {
		// Joins every row as n:s in order of n into one comma-separated string; on an empty table
		// the aggregate gives null.
		ResultSet rs = con.createStatement().executeQuery("select listagg(n || ':' || s, ',') within group (order by n) from t");
		rs.next();
		return rs.getString(1);
	}
}
