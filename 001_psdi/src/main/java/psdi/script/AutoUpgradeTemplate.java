package psdi.script;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import psdi.configure.Util;

/**
 * Base of the database scripts written as classes (hot fixes, product updates). A script
 * describes its changes in init(); the constructor runs it on the connection and commits.
 *
 * newIndexArray holds one entry per index: {{table}, {suffix}, {column, ...}}. Each index is
 * created as <TABLE>_NDX<suffix> (or the next free name) with its metadata, unless the table
 * already has an index on exactly those columns. The parameter -t names the storage partition
 * (tablespace) of the indexes.
 */
public abstract class AutoUpgradeTemplate
{
	protected Connection con = null;
	protected HashMap params = null;
	protected PrintStream out = null;
	protected String scriptFileName = null;
	protected String[][][] newIndexArray = null;

	public AutoUpgradeTemplate(Connection con) throws Exception
	{
		this(con, new HashMap(), null);
	}

	public AutoUpgradeTemplate(Connection con, PrintStream out) throws Exception
	{
		this(con, new HashMap(), out);
	}

	/**
	 * init() and process() run inside this constructor, before a subclass's field initializers and
	 * constructor body, so init() itself must set scriptFileName and newIndexArray.
	 */
	public AutoUpgradeTemplate(Connection con, HashMap params, PrintStream out) throws Exception
	{
		this.con = con;
		this.params = (params != null) ? params : new HashMap();
		this.out = (out != null) ? out : System.out;
		init();
		process();
	}

	/** Describe the changes of the script (scriptFileName, newIndexArray). */
	public abstract void init() throws Exception;

	protected void process() throws Exception
	{
		Util util = new Util(con, out, null);
		String space = (String)params.get("-t");
		// An empty -t counts the same as no -t.
		if (space != null && space.length() == 0)
			space = null;
		if (!util.nativeSpaceExists(space))
			throw new Exception(scriptFileName + ": storage partition " + space + " does not exist.");

		out.println(scriptFileName + ": started");
		for (int xx = 0; newIndexArray != null && xx < newIndexArray.length; xx++)
		{
			String table = newIndexArray[xx][0][0];
			String[] columns = newIndexArray[xx][2];
			// An index already on exactly these columns is kept, so running the script again adds
			// no duplicate.
			String existing = util.nativeIndexExistsForColumns(table, columns);
			if (existing != null)
			{
				out.println(scriptFileName + ": index " + existing + " of " + table + " already covers these columns");
				continue;
			}

			// The first statement is the one printed; all run in order on one Statement, which is
			// closed even when one fails.
			ArrayList list = util.addIndex(table, columns, newIndexArray[xx][1][0], false, space);
			out.println(scriptFileName + ": " + list.get(0));
			Statement s = con.createStatement();
			try
			{
				for (int yy = 0; yy < list.size(); yy++)
					s.execute((String)list.get(yy));
			}
			finally
			{
				s.close();
			}
		}
		// A failure anywhere above skips this commit.
		if (!con.getAutoCommit())
			con.commit();
		out.println(scriptFileName + ": finished");
	}
}
