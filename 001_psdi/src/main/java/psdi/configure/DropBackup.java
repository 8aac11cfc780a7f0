package psdi.configure;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import psdi.server.MXServer;

/**
 * Drop the backup tables of rebuilt tables whose rows were restored. ConfigDB does not run
 * while such tables remain.
 */
public class DropBackup extends CommonShell
{
	public DropBackup()
	{
	}

	public DropBackup(MXServer server)
	{
		super(server);
	}

	public void process() throws Exception
	{
		ArrayList tables = new ArrayList();
		Statement s = util.createStatement();
		try
		{
			ResultSet rs = s.executeQuery(util.getOldBackupTables(null));
			while (rs.next())
				tables.add(rs.getString(1));
		}
		finally
		{
			s.close();
		}

		for (int xx = 0; xx < tables.size(); xx++)
		{
			String backup = util.getBackupTableName((String)tables.get(xx));
			showMsg(getDisplayMessage("DroppingTable", new String[] {backup}));
			doSql("drop table " + backup.toLowerCase());
		}
		doSql("commit");
	}

	public static void main(String argv[])
	{
		CommonShell.run(new DropBackup(), argv);
	}
}
