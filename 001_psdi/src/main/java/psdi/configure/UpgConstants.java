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

	/**
	 * The tables of the system data that an upgrade loads from its metadata documents, in the
	 * order they load: domains before what refers to them.
	 */
	public static final String[] SYSDATATABLES = {"MAXDOMAIN", "ALNDOMAIN", "SYNONYMDOMAIN", "NUMERICDOMAIN", "MAXMESSAGES",
		"MAXAPPS", "MAXMENU", "MAXRELATIONSHIP"};

	/** The metadata tables of the system itself. */
	public static final String[] SYSTEMTABLES = {"MAXOBJECT", "MAXATTRIBUTE", "MAXTABLE", "MAXVIEW", "MAXVIEWCOLUMN",
		"MAXSYSINDEXES", "MAXSYSKEYS", "MAXSEQUENCE", "MAXVARS", "MAXVARTYPE"};
}
