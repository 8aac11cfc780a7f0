package psdi.configure;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import psdi.server.MXServer;

/**
 * Copy the rows of rebuilt tables back from the backup tables that ConfigDB made (maxtable
 * restoredata on). The backup tables stay until DropBackup drops them. When no table awaits
 * its rows any more, the configuration is marked finished (maxvar CONFIGURING).
 */
public class RestoreFromBackup extends CommonShell
{
	/** Version directory of the upgrade that runs this restore (psdi.upgrade.<dir>), or null. */
	protected String calloutSubdir = null;
	/** Set by an upgrade that adjusts text search itself at its end; the restore leaves text search alone anyway. */
	protected boolean bypassTextSearchForUpgrade = false;

	public RestoreFromBackup()
	{
	}

	public RestoreFromBackup(MXServer server)
	{
		super(server);
	}

	public void setUpgradeCallout(String subdir)
	{
		calloutSubdir = subdir;
	}

	public void setBypassTextSearchForUpgrade(boolean bypass)
	{
		bypassTextSearchForUpgrade = bypass;
	}

	/**
	 * Inside an upgrade, the callout psdi.upgrade.<dir>.UpgRfbRestoreTable<TABLE> (built with
	 * this shell) adjusts the rows of a table once they are back; a version without it has none.
	 */
	protected void upgradeCallout(String table) throws Exception
	{
		if (calloutSubdir == null)
			return;
		try
		{
			Class c = Class.forName("psdi.upgrade." + calloutSubdir + ".UpgRfbRestoreTable" + table.toUpperCase());
			((UpgTemplate)c.getConstructor(new Class[] {CommonShell.class}).newInstance(new Object[] {this})).process();
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	public void process() throws Exception
	{
		ArrayList tables = new ArrayList();
		Statement s = util.createStatement();
		try
		{
			ResultSet rs = s.executeQuery(util.getUnrestoredTables(null));
			while (rs.next())
				tables.add(rs.getString(1));
		}
		finally
		{
			s.close();
		}

		for (int xx = 0; xx < tables.size(); xx++)
		{
			String table = (String)tables.get(xx);
			String backup = util.getBackupTableName(table);
			if (!util.nativeTableExists(backup))
				throw new Exception(getDisplayMessage("NoBackupTable", new String[] {backup, table}));

			showMsg(getDisplayMessage("RestoringTable", new String[] {table}));
			String cols = "";
			s = util.createStatement();
			try
			{
				ResultSet rs = s.executeQuery("select * from " + backup + " where 1 = 0");
				for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++)
				{
					String column = rs.getMetaData().getColumnName(col);
					if (util.nativeColumnExists(table, column))
						cols += (cols.equals("") ? "" : ", ") + column.toLowerCase();
				}
			}
			finally
			{
				s.close();
			}

			doSql("insert into " + table.toLowerCase() + " (" + cols + ") select " + cols + " from " + backup.toLowerCase());
			doSql("update maxtablecfg set restoredata = " + sNo + " where tablename = '" + table + "'");
			doSql("update maxtable set restoredata = " + sNo + " where tablename = '" + table + "'");
			upgradeCallout(table);
			doSql("commit");
		}

		if (!util.rowFound(util.getUnrestoredTables(null)))
		{
			doSql(util.setConfigInProcess(false));
			doSql("commit");
		}
	}

	public static void main(String argv[])
	{
		CommonShell.run(new RestoreFromBackup(), argv);
	}
}
