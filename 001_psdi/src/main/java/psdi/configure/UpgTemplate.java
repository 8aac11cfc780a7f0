package psdi.configure;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Base of the upgrade hooks that ConfigDB and Upgrade load by name. A hook is built with the
 * shell that runs it and does its work in process(), on the shell's connection; its statements
 * go through the shell (logged with -l, run with -e).
 */
public abstract class UpgTemplate implements UpgConstants
{
	protected CommonShell shell = null;

	public UpgTemplate(CommonShell shell)
	{
		this.shell = shell;
	}

	/**
	 * Do the work of the hook; false tells the caller that it failed.
	 */
	public abstract boolean process() throws Exception;

	public Util getUtil()
	{
		return shell.util;
	}

	public int getDbIn()
	{
		return shell.util.dbIn;
	}

	public Connection getDbConnection()
	{
		return shell.con;
	}

	public void doSql(String sql) throws Exception
	{
		shell.doSql(sql);
	}

	public void doSql(ArrayList list) throws Exception
	{
		for (int xx = 0; xx < list.size(); xx++)
			doSql((String)list.get(xx));
	}

	public boolean isLoggingSql()
	{
		return shell.log;
	}

	public PrintStream getLogStream()
	{
		return shell.getOutstream();
	}
}
