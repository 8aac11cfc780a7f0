package psdi.configure;

/**
 * Database kinds of the configuration and upgrade tools, as Util.dbIn and dbOut give them.
 * The numbers are fixed: callers test dbIn against 1, 2 and 3.
 */
public interface UpgConstants
{
	public static final int ORACLE = 1;
	public static final int SYBASE = 2;		// SQL Server
	public static final int DB2 = 3;
}
