package psdi.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import psdi.mbo.MaximoCache;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.FixedLoggers;

/**
 * The cache CRONTASK: the active cron task instances (CRONTASKINSTANCE with the class of their
 * CRONTASKDEF and the values of their CRONTASKPARAM rows), and the thread that runs each one
 * SCHEDULE after the last run ("30s", "10m", "1h", "1d"). Runs wait while the CronTaskManager
 * has the cron tasks suspended. A reload re-reads the instances after a change.
 */
public class CronTaskRunner implements MaximoCache, FixedLoggers {

	private MXServer server;
	private Vector<Instance> instances = new Vector<Instance>();

	private static class Instance {
		String name;
		CronTask task;
		Properties params = new Properties();
		String runAs;
		long period;
		long nextRun;
	}

	public String getName() {
		return "CRONTASK";
	}

	public void init() throws MXException {
	}

	/**
	 * Reads the instances and starts the thread of the server that runs them.
	 */
	public void init(MXServer server) throws MXException {
		this.server = server;
		reload();
		// The thread starts after the first reload, so the instances are loaded before any run.
		server.startThread(new MaximoThread("CronTaskRunner") {
			public void run() {
				runTasks(this);
			}
		});
	}

	public void reload(String key) throws MXException {
		reload();
	}

	public void reload() throws MXException {
		Vector<Instance> loaded = new Vector<Instance>();
		Hashtable<String, Instance> byName = new Hashtable<String, Instance>();
		ConnectionKey key = new ConnectionKey();
		try {
			Connection con = server.getDBManager().getConnection(key);
			try {
				ResultSet rs = con.createStatement().executeQuery("select i.crontaskname, i.instancename, d.classname, i.schedule, i.runasuserid " +
						"from crontaskinstance i join crontaskdef d on d.crontaskname = i.crontaskname where i.active = 1");
				while (rs.next()) {
					Instance in = new Instance();
					// The name joins the task and the instance, for example VMMSYNC.INST1. A run
					// receives only the part after the first dot.
					in.name = rs.getString(1) + "." + rs.getString(2);
					in.runAs = rs.getString(5);
					in.period = period(rs.getString(4));
					// The first run comes one period after loading, not at load time.
					in.nextRun = System.currentTimeMillis() + in.period;
					try {
						// A class that cannot be created fails the whole reload, and the instances
						// read so far are discarded.
						in.task = (CronTask) Class.forName(rs.getString(3)).getConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						throw new MXSystemException("system", "major", new Object[] { rs.getString(3) }, e);
					}
					loaded.add(in);
					byName.put(in.name, in);
				}
				rs.getStatement().close();
				rs = con.createStatement().executeQuery("select crontaskname, instancename, parameter, value from crontaskparam");
				while (rs.next()) {
					Instance in = byName.get(rs.getString(1) + "." + rs.getString(2));
					// Parameter names are lower-cased, so tasks must look them up in lower case. A
					// null value is left unset, so the task falls back to its own default.
					if (in != null && rs.getString(4) != null)
						in.params.setProperty(rs.getString(3).toLowerCase(), rs.getString(4));
				}
				rs.getStatement().close();
			} finally {
				server.getDBManager().freeConnection(key);
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		} catch (java.rmi.RemoteException e) {
			throw new MXSystemException("system", "major", e);
		}
		// The new list replaces the old one only once all of it has loaded, so a failed reload
		// keeps the old list. The instances are new objects, so every next-run time restarts.
		synchronized (this) {
			instances = loaded;
		}
	}

	/**
	 * A schedule of a number and a unit (s, m, h or d) in milliseconds.
	 */
	static long period(String schedule) throws MXException {
		try {
			String s = schedule.trim().toLowerCase();
			// "10m" gives 10 * 60000 = 600000 ms. A number of zero or less, or an unknown unit,
			// fails as badschedule.
			long n = Long.parseLong(s.substring(0, s.length() - 1).trim());
			// The index 0 to 3 of s, m, h or d selects the multiplier below. Any other unit gives
			// -1.
			long unit = "smhd".indexOf(s.charAt(s.length() - 1));
			if (n <= 0 || unit < 0)
				throw new NumberFormatException(s);
			return n * new long[] { 1000L, 60000L, 3600000L, 86400000L }[(int) unit];
		} catch (RuntimeException e) {
			throw new MXSystemException("system", "badschedule", new Object[] { schedule }, e);
		}
	}

	/**
	 * Once a second while the server is started: each instance that is due runs, unless the cron
	 * tasks are suspended. The thread ends when the server stops.
	 */
	private void runTasks(MaximoThread thread) {
		while (!thread.isMarkedForShutDown()) {
			CronTaskManager manager;
			try {
				// The thread sleeps before each pass, so the first pass comes about a second after
				// the thread starts.
				Thread.sleep(1000L);
				if (!MXServer.isStarted())
					continue;
				manager = server.getCronTaskManager();
			} catch (Exception e) {
				continue;
			}
			Vector<Instance> current;
			synchronized (this) {
				// The list is read once under the lock, so a reload during the pass does not
				// change what this pass runs.
				current = instances;
			}
			for (Instance in : current) {
				// Shutdown is checked before each instance, so a stopping server starts no new
				// run. While suspended, startRun returns false and the run is not counted.
				if (System.currentTimeMillis() < in.nextRun || thread.isMarkedForShutDown() || !manager.startRun())
					continue;
				try {
					in.task.cronAction(in.name.substring(in.name.indexOf('.') + 1), in.params,
							in.runAs == null ? server.getSystemUserInfo() : new UserInfo(in.runAs));
				} catch (Exception e) {
					MAXIMOLOGGER.error("Cron task " + in.name + " failed", e);
				} finally {
					// This is always paired with the startRun above, even when the task throws.
					manager.endRun();
					// The next run is timed from the end of this one, so a long run pushes later
					// runs back.
					in.nextRun = System.currentTimeMillis() + in.period;
				}
			}
		}
	}
}
