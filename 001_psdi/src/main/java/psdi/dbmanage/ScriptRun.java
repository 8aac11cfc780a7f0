package psdi.dbmanage;

import java.io.PrintStream;
import java.sql.Connection;

import psdi.dbmanage.statement.ChangeStatement;
import psdi.dbmanage.statement.Script;

/**
 * Runs a database change script on a connection, statement by statement, writing each to the
 * output. It does not commit: the caller commits after the run or rolls back on its error. In
 * development mode every statement of the script is validated before the first one runs, so a
 * script with a bad statement changes nothing; otherwise each is validated just before it runs.
 */
public class ScriptRun
{
	private PrintStream out = System.out;
	private Connection con;
	private Script script;
	private boolean developmentMode = false;

	public ScriptRun()
	{
	}

	public void setOutputStream(PrintStream out)
	{
		this.out = out;
	}

	public void setConnection(Connection con)
	{
		this.con = con;
	}

	public void setScript(Script script)
	{
		this.script = script;
	}

	/** Read the script from an XML script file (.dbc). */
	public void giveScriptFile(String path) throws Exception
	{
		script = Script.createFromFile(path);
	}

	public void setDevelopmentMode(boolean developmentMode)
	{
		this.developmentMode = developmentMode;
	}

	public void run() throws Exception
	{
		// The connection must be on the script before any statement validates or runs, since
		// statements reach it through the script.
		script.setConnection(new ScriptConnection(con, out));
		if (developmentMode)
			for (ChangeStatement statement : script.getStatements())
				statement.validate();
		for (ChangeStatement statement : script.getStatements())
		{
			// Outside development mode, statements before a bad one have already run, uncommitted.
			if (!developmentMode)
				statement.validate();
			// Printed before it runs, so a failing statement is the last one in the output.
			out.println("\t" + script.getName() + ": " + statement);
			statement.run();
		}
	}
}
