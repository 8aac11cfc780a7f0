package psdi.configure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Base of the command line tools that work on the database (ConfigDB, RestoreFromBackup,
 * DropBackup, Upgrade). It reads the options, connects with the settings of the properties
 * file, writes the log, runs or logs the statements (doSql) and gives the tools their messages.
 *
 * Options are keyed by their first two characters: -f properties file, -k properties directory,
 * -a database url, -u user, -p password, -d output directory, -o output file, -l log every
 * statement that changes the database, -e execute those statements.
 */
public abstract class CommonShell implements UpgConstants
{
	/** Messages by key, shared by all shells of the JVM so that a nested shell sees what its caller loaded. */
	protected static Map messageCache = new HashMap();

	/** The message group in MAXMESSAGES that holds the texts of the tools. */
	public static final String MSGGROUP = "configdb";

	public Connection con = null;
	public Util util = null;
	public int dbIn = 0;
	public String sYes = "1";
	public String sNo = "0";
	public String schemaOwner = null;
	public String url = null;
	public String userName = null;
	public Driver driver = null;
	public MXServer mxs = null;
	public PrintStream out = System.out;
	public boolean log = false;
	public boolean execute = false;
	public String lastSqlIssued = "";
	public String classShortName = null;
	public String propFileNameDefault = "maximo.properties";
	public String propDirDefault = "";
	public String servername = null;
	public String hostname = null;

	protected static MXLogger myLogger = MXLoggerFactory.getLogger("maximo.upgrade");

	/**
	 * The install root (-d of the shell that was set up from the command line): the tools live
	 * in <root>/tools/maximo, with classes/psdi/upgrade, en/<scripts> and log under it.
	 */
	protected static String installDir = "";

	protected PrintStream logFile = null;   // the log file alone; out writes to it and to the console
	protected boolean nested = false;       // the connection belongs to the calling shell

	public CommonShell()
	{
		// This is the class name without its package, for example "psdi.configure.ConfigDB" gives
		// "ConfigDB". It names the default log, "ConfigDB.log".
		classShortName = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
	}

	/**
	 * A shell started by the server: the settings are the server's.
	 */
	public CommonShell(MXServer server)
	{
		this();
		mxs = server;
	}

	public abstract void process() throws Exception;

	/**
	 * Set up from the command line options: open the log, connect, then let the tool read its
	 * own options (setupInstance, endSetupInstance).
	 */
	public void setup(HashMap params) throws Exception
	{
		log = params.containsKey("-l");
		execute = params.containsKey("-e");

		String outdir = (String)params.get("-d");
		String outfile = (String)params.get("-o");
		// The install root is static, so every shell of the JVM, nested ones too, sees the root of
		// the last shell set up from the command line.
		installDir = (outdir == null) ? "" : outdir;
		// The log is opened before connecting. That way out already writes to both the console and
		// the file when Util is built with it, and connection errors reach the log.
		openLog(outdir == null || outdir.equals("") ? "." : outdir, outfile);

		url = setupFromPropfile((String)params.get("-f"), (String)params.get("-u"), (String)params.get("-p"),
			(String)params.get("-a"), propDirDefault, (String)params.get("-k"));
		// These come from Util, so they can be read only after the connection is made.
		dbIn = util.dbIn;
		sYes = util.getYes();
		sNo = util.getNo();

		setupInstance(params);
		endSetupInstance(outdir, outfile, params);
	}

	/**
	 * Read the properties file (the directory propdir, else propDirDefault, else the name as it
	 * is, else the resource of that name on the class path; the server's settings when started
	 * by the server), connect to the database and make the Util. Values given on the command
	 * line win over the file. Returns the database url.
	 */
	public String setupFromPropfile(String pfName, String conName, String password, String conURL,
		String sPropDirDefault, String propdir) throws Exception
	{
		Properties properties = null;
		if (mxs != null)
			properties = mxs.getConfig();
		else
		{
			if (pfName == null || pfName.length() <= 0)
				pfName = propFileNameDefault;
			if (propdir == null || propdir.length() <= 0)
				propdir = sPropDirDefault;

			File file = (propdir != null && propdir.length() > 0) ? new File(propdir, pfName) : new File(pfName);
			// A missing file falls back to a class path resource of the same name. When both are
			// missing, the error names the file path that was tried.
			InputStream in = file.exists() ? new FileInputStream(file) : getClass().getResourceAsStream("/" + pfName);
			if (in == null)
				throw new Exception("Error reading properties file: " + file.getPath() + " not found");
			properties = new Properties();
			try
			{
				properties.load(in);
			}
			finally
			{
				in.close();
			}
		}

		// A value given on the command line wins over the file. Without a URL, "" is passed to the
		// driver.
		url = (conURL != null && conURL.length() > 0) ? conURL : properties.getProperty("mxe.db.url", "");
		if (conName == null || conName.length() <= 0)
			conName = properties.getProperty("mxe.db.user", "maximo");
		if (password == null || password.length() <= 0)
			password = properties.getProperty("mxe.db.password", "maximo");

		driver = (Driver)Class.forName(properties.getProperty("mxe.db.driver", "org.h2.Driver")).getDeclaredConstructor().newInstance();
		// Registering the instance makes getConnection find it even when the driver does not
		// register itself on loading.
		DriverManager.registerDriver(driver);
		con = DriverManager.getConnection(url, conName, password);
		// Nothing is committed on its own. Changes persist only through doSql("commit"), and
		// endProcess rolls back after errors.
		con.setAutoCommit(false);
		userName = conName;

		// Unqualified names must resolve to the schema owner (alter session set current_schema).
		schemaOwner = properties.getProperty("mxe.db.schemaowner");
		if (schemaOwner != null && schemaOwner.length() > 0)
			con.setSchema(schemaOwner.toUpperCase());

		// Util receives the owner as configured. The field is upper-cased only afterwards.
		util = new Util(con, out, schemaOwner);
		if (schemaOwner != null)
			schemaOwner = schemaOwner.toUpperCase();

		return url;
	}

	/**
	 * Set up a shell that works inside another one, on its connection. outdir, when it is a
	 * directory, gets this shell's log file.
	 */
	public void setupNested(Connection con, Util util, String schemaOwner, Driver driver, String outdir,
		boolean log, boolean execute, HashMap params, String url) throws Exception
	{
		// Marking the shell nested keeps endProcess from closing the caller's connection.
		nested = true;
		this.con = con;
		this.util = util;
		this.schemaOwner = schemaOwner;
		this.driver = driver;
		this.log = log;
		this.execute = execute;
		this.url = url;
		dbIn = util.dbIn;
		sYes = util.getYes();
		sNo = util.getNo();

		// Without a directory no log file is opened, so out stays the console and logSql writes
		// there.
		if (outdir != null && new File(outdir).isDirectory())
			openLog(outdir, null);

		setupInstance(params);
		endSetupInstance(outdir, null, params);
	}

	/** Hook for the options of a tool, after the connection is made; nothing by default. */
	public void setupInstance(HashMap params) throws Exception
	{
	}

	/** Hook for the last part of a tool's setup (outdir, outfile as given); nothing by default. */
	public void endSetupInstance(String outdir, String outfile, HashMap params) throws Exception
	{
	}

	/** Hook for a tool's own clean up in endProcess; nothing by default. */
	public void endProcessInstance() throws Exception
	{
	}

	/**
	 * Finish the run: the tool's clean up, then roll back after errors, close the connection
	 * (unless it belongs to a calling shell) and the log. Calling it again does nothing more.
	 */
	public void endProcess(boolean errors) throws Exception
	{
		try
		{
			endProcessInstance();
		}
		finally
		{
			// con is cleared in finally so that a second call skips it, even when rollback or
			// close threw.
			if (con != null && !nested)
			{
				try
				{
					if (errors)
						con.rollback();
					con.close();
				}
				finally
				{
					con = null;
				}
			}
			if (logFile != null)
			{
				out.print(new Date());
				out.println(" --- Finished ----");
				logFile.close();
				logFile = null;
				// out is set back to the console so later output is not written to the closed
				// file.
				out = System.out;
			}
		}
	}

	/**
	 * Open the log file (outdir/outfile, by default <tool>.log) and send out to the console and
	 * to it.
	 */
	protected void openLog(String outdir, String outfile) throws Exception
	{
		if (outfile == null || outfile.equals(""))
			outfile = classShortName + ".log";
		// The file is opened to append, so runs add to the same log. Output is flushed
		// automatically and encoded as UTF-8.
		logFile = new PrintStream(new FileOutputStream(new File(outdir, outfile), true), true, "UTF-8");
		final PrintStream console = System.out;
		final PrintStream file = logFile;
		out = new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				console.write(b);
				file.write(b);
			}

			public void write(byte[] b, int off, int len)
			{
				console.write(b, off, len);
				file.write(b, off, len);
			}

			public void flush()
			{
				console.flush();
				file.flush();
			}
		}, true, "UTF-8");
		// The header goes to the file alone, not to the console.
		logFile.print(new Date());
		logFile.println(" --- " + classShortName + " ----");
	}

	/** The install root (-d); empty when none was given. */
	public String getInstallDir()
	{
		return installDir;
	}

	/** The directory of the tools under the install root: <root>/tools/maximo. */
	public String getRootDirName()
	{
		return installDir + File.separator + "tools" + File.separator + "maximo";
	}

	/**
	 * A statement of the Oracle dialect rewritten for SQL Server: sysdate, string
	 * concatenation, substr, nvl and the dual table.
	 */
	public static String reformatForSqlsvr(Connection con, String sql)
	{
		// For example, "select nvl(a,'x')||'y' from dual" becomes "select isnull(a,'x')+'y'". The
		// word-boundary patterns leave names like "mysysdate" untouched.
		return sql.replaceAll("(?i)\\bsysdate\\b", "getdate()").replace("||", "+").replaceAll("(?i)\\bsubstr\\(", "substring(")
			.replaceAll("(?i)\\bnvl\\(", "isnull(").replaceAll("(?i)\\s+from\\s+dual\\b", "");
	}

	public PrintStream getOutstream()
	{
		return out;
	}

	/**
	 * Run one statement: with -l it goes to the log, with -e it is executed. "commit" commits.
	 * A failing statement is shown before its error is thrown.
	 */
	public void doSql(String sql) throws Exception
	{
		// Blank statements are skipped before lastSqlIssued is set, so it keeps the previous
		// statement.
		if (sql == null || sql.trim().length() == 0)
			return;

		lastSqlIssued = sql;
		if (log)
			logSql(sql);
		if (!execute)
			return;

		// A "commit" is recognised only when executing. With -l alone it is just logged.
		if (sql.trim().equalsIgnoreCase("commit"))
		{
			con.commit();
			return;
		}

		Statement s = con.createStatement();
		try
		{
			s.execute(sql);
		}
		catch (Exception e)
		{
			// With -l the statement is already in the log, so it is shown only when logging is
			// off.
			if (!log)
				showMsg(sql);
			throw e;
		}
		finally
		{
			s.close();
		}
	}

	/**
	 * Run each statement of the list in turn.
	 */
	public void doSql(AbstractList list) throws Exception
	{
		if (list == null)
			return;
		for (int xx = 0; xx < list.size(); xx++)
			doSql((String)list.get(xx));
	}

	/**
	 * Call a stored procedure ("{call name}"), logged and executed like doSql.
	 */
	public void doCall(String sql) throws Exception
	{
		lastSqlIssued = sql;
		if (log)
			logSql(sql);
		if (!execute)
			return;

		CallableStatement cs = con.prepareCall(sql);
		try
		{
			cs.execute();
		}
		finally
		{
			cs.close();
		}
	}

	/**
	 * Run an outside command (like db2text), logged and executed like doSql; its output goes
	 * to out, and a failing command throws.
	 */
	public void execRuntime(String command) throws Exception
	{
		if (log)
			logSql(command);
		if (!execute)
			return;

		// Arguments are split on whitespace with no quoting. Standard error is merged so that a
		// single read drains both streams.
		Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// All output is read before waitFor. Waiting first could block once the pipe buffer fills.
		for (String line = r.readLine(); line != null; line = r.readLine())
			out.println(line);
		if (p.waitFor() != 0)
			throw new Exception(command + ": exit code " + p.exitValue());
	}

	public void doWait(int millis) throws Exception
	{
		Thread.sleep(millis);
	}

	/**
	 * Write a statement to the log file (to out when this shell has none).
	 */
	public void logSql(String sql)
	{
		// With a log file, statements go to the file alone and not to the console.
		if (logFile != null)
			logFile.println(sql + ";");
		else
			out.println(sql + ";");
	}

	public void showMsg(String str)
	{
		out.println(str);
	}

	/** The message of the exception; one made with its text alone (key null) shows that text. */
	public void showMXException(MXApplicationException e)
	{
		showMsg(e.getErrorKey() == null ? e.getErrorGroup() : getDisplayMessage(e.getErrorKey(), e.getParameters()));
	}

	public String getDisplayMessage(String key)
	{
		return getDisplayMessage(key, null);
	}

	public String getDisplayMessage(String key, Object[] params)
	{
		return getMessage(con, key, params);
	}

	/**
	 * The text of a message of the tools: from the message cache, else from MAXMESSAGES (group
	 * configdb), formatted with the parameters; without a text, the key and the parameters.
	 */
	static String getMessage(Connection con, String key, Object[] params)
	{
		// Only texts that were found are cached. A missing key is queried again on every call.
		String text = (String)messageCache.get(key);
		if (text == null && con != null)
		{
			try
			{
				PreparedStatement ps = con.prepareStatement("select value from maxmessages where msggroup = ? and msgkey = ?");
				try
				{
					ps.setString(1, MSGGROUP);
					ps.setString(2, key);
					ResultSet rs = ps.executeQuery();
					if (rs.next() && rs.getString(1) != null)
					{
						text = rs.getString(1);
						messageCache.put(key, text);
					}
				}
				finally
				{
					ps.close();
				}
			}
			catch (Exception e) {}   // no message table: the key stands in for the text
		}

		if (text == null)
			return key + (params == null || params.length == 0 ? "" : " " + Arrays.asList(params));
		// With no parameters the text is returned raw. With parameters it goes through
		// MessageFormat, where single quotes escape and {n} takes a parameter.
		return (params == null) ? text : MessageFormat.format(text, params);
	}

	/**
	 * Start a tool from the command line: options as ConfigDB takes them, setup, process, end.
	 */
	static void run(CommonShell shell, String argv[])
	{
		HashMap params = new HashMap();
		System.out.print(new Date());
		System.out.println(" --- Starting ----");

		boolean errors = false;
		try
		{
			for (int i = 0; i < argv.length; i++)
				params.put(argv[i].substring(0, 2), argv[i].substring(2));
			shell.setup(params);
			shell.process();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (e instanceof MXApplicationException)
				shell.showMXException((MXApplicationException)e);
			else
				shell.showMsg(e.getMessage());
			errors = true;
		}
		finally
		{
			try
			{
				shell.endProcess(errors);
			}
			catch (Exception e) {}
		}
		// The exit code is 1 after any error in setup or processing, and 0 otherwise.
		System.exit(errors ? 1 : 0);
	}
}
