package psdi.dbmanage;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The connection that the statements of a script run on, with the log of the run. Statements
 * are not committed here: the caller of the script commits or rolls back.
 */
public class ScriptConnection
{
	private Connection con;
	private PrintStream out;
	private ServerType serverType;
	private Unruly unruly = new Unruly();

	public ScriptConnection(Connection con, PrintStream out) throws SQLException
	{
		this.con = con;
		// A null stream falls back to System.out, so logging never hits null.
		this.out = (out == null) ? System.out : out;
		// The server type is read once, when the connection is given.
		serverType = ServerType.getServer(con);
	}

	public Connection getConnection()
	{
		return con;
	}

	public ServerType getServerType()
	{
		return serverType;
	}

	public PrintStream getOutputStream()
	{
		return out;
	}

	/** The watch over a statement that runs many SQL statements: their number and time. */
	public Unruly getUnruly()
	{
		return unruly;
	}

	/**
	 * Run one SQL statement; the rows it changed. An error of the database comes as an
	 * MXSystemException (group system, key sql) holding the SQLException.
	 */
	public int doSql(String sql) throws MXException
	{
		// Counted before running, so a failing statement is counted too.
		unruly.count++;
		try
		{
			Statement s = con.createStatement();
			try
			{
				// A statement with a result set counts 0 rows; an update count of -1 also becomes
				// 0.
				return s.execute(sql) ? 0 : Math.max(s.getUpdateCount(), 0);
			}
			finally
			{
				s.close();
			}
		}
		catch (SQLException e)
		{
			// The statement and message are logged before the throw, so the output shows which
			// statement failed.
			out.println(sql);
			out.println(e.getMessage());
			throw new MXSystemException("system", "sql", new Object[] {String.valueOf(e.getErrorCode())}, e);
		}
	}

	/**
	 * Whether an insert failed because it gave no value to a required column (NOT NULL).
	 */
	public boolean isInsertMissingRequired(String sql, MXException e)
	{
		// Only inserts whose cause is a SQLException, as doSql gives, qualify.
		if (!sql.trim().toLowerCase().startsWith("insert") || !(e.getCause() instanceof SQLException))
			return false;
		SQLException se = (SQLException)e.getCause();
		// 1400 is Oracle's cannot-insert-NULL code; 23502 is the standard SQLSTATE of a null in a
		// NOT NULL column, which some drivers also give as the error code.
		return se.getErrorCode() == 23502 || se.getErrorCode() == 1400 || "23502".equals(se.getSQLState());
	}

	public class Unruly
	{
		private long started;
		private int count;

		public void start()
		{
			started = System.currentTimeMillis();
			// The count restarts, so stop() reports only statements since start().
			count = 0;
		}

		public void stop()
		{
			out.println("\t" + count + " statement(s), " + (System.currentTimeMillis() - started) + " ms");
		}
	}
}
