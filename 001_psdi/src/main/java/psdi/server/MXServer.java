package psdi.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import psdi.mbo.DataDictionary;
import psdi.mbo.MaxSequence;
import psdi.mbo.MaximoCache;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.event.EventTopicTree;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The server, one per JVM. The first getMXServer() starts it: it reads the settings
 * (maximo.properties on the class path; a system property of the same key overrides a setting),
 * opens the database and creates its tables from the shipped script when they are absent, loads
 * the metadata and messages, creates the caches and services named in
 * psdi/server/registry.properties, records its system session in MAXSESSION and starts its
 * threads.
 */
public class MXServer {

	/**
	 * Guarded by the class lock, which getMXServer and stop both take.
	 */
	private static MXServer mxServer = null;
	private static boolean started = false;
	private static BulletinBoard bulletinBoard = new BulletinBoard();
	private static EventTopicTree eventTopicTree = new EventTopicTree();

	private Properties config;
	private DBManager dbManager;
	private DataDictionary dataDictionary;
	private MaxMessageCache messageCache;
	private Hashtable<String, MaximoCache> caches = new Hashtable<String, MaximoCache>();
	private Hashtable<String, Object> services = new Hashtable<String, Object>();
	private AppService appService;
	private MaxVarService maxVarService;
	private CronTaskManager cronTaskManager = new CronTaskManager();
	private UserInfo systemUserInfo;
	private String serverHost;
	private Vector<MaximoThread> threads = new Vector<MaximoThread>();
	private boolean stopped = false;

	private MXServer() {
	}

	/**
	 * The server of this JVM, started on the first call. While it starts, calls from the starting
	 * thread get the server as far as it is; other threads wait.
	 */
	public static synchronized MXServer getMXServer() throws RemoteException {
		if (mxServer == null) {
			MXServer server = new MXServer();
			// Set before start() runs, so calls from the starting thread during start get this
			// server and do not start another.
			mxServer = server;
			try {
				server.start();
			} catch (Exception e) {
				// The half-started server is dropped and its connections closed, so the next call
				// starts afresh.
				mxServer = null;
				server.shutDown();
				throw new RemoteException("The server did not start", e);
			}
			// Set only once start returns, so isStarted is false while the starting thread still
			// uses the server.
			started = true;
		}
		return mxServer;
	}

	/**
	 * True once the server of this JVM has fully started.
	 */
	public static boolean isStarted() {
		return started;
	}

	private void start() throws MXException, RemoteException {
		config = readSettings();
		dbManager = new DBManager(config);
		// The tables exist before any cache is created or initialized.
		dbManager.createSchemaIfAbsent();
		Properties registry = readResource("/psdi/server/registry.properties");

		dataDictionary = new DataDictionary();
		messageCache = new MaxMessageCache();
		// Init order: data dictionary, then messages, then the registry's caches in no fixed
		// order, since they come from a Hashtable.
		addCache(dataDictionary);
		addCache(messageCache);
		for (Enumeration e = registry.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (name.startsWith("cache."))
				addCache((MaximoCache) create(registry.getProperty(name), false));
		}
		dataDictionary.init(this);
		messageCache.init(this);
		for (MaximoCache cache : caches.values())
			if (cache != dataDictionary && cache != messageCache)
				cache.init(this);
		// Needs a cache named MAXVARS (any case) from the registry; without one the service holds
		// null.
		maxVarService = new MaxVarService((MaxVars) caches.get("MAXVARS"));

		appService = new AppService(this);
		for (Enumeration e = registry.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (name.startsWith("service."))
				services.put(name.substring(8).toUpperCase(), create(registry.getProperty(name), true));
		}

		recordSession();
		// The session row is written before MaxSessionThread starts.
		startThread(new MaxSessionThread(this));
	}

	private static Properties readResource(String name) throws MXException {
		Properties p = new Properties();
		InputStream in = MXServer.class.getResourceAsStream(name);
		// A resource missing from the class path stops the startup.
		if (in == null)
			throw new MXSystemException("system", "major", new Object[] { name });
		try {
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new MXSystemException("system", "major", e);
		}
		return p;
	}

	/**
	 * The settings of maximo.properties; a system property sets the setting of its key, whether
	 * the file has one or not.
	 */
	private static Properties readSettings() throws MXException {
		Properties p = readResource("/maximo.properties");
		for (Enumeration e = System.getProperties().propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// Properties.getProperty is null for an entry whose value is not a string; such
			// entries are skipped.
			if (System.getProperty(key) != null)
				p.setProperty(key, System.getProperty(key));
		}
		return p;
	}

	private void addCache(MaximoCache cache) {
		caches.put(cache.getName().toUpperCase(), cache);
	}

	/**
	 * Creates a cache or service by class name; a service gets this server when its class takes
	 * one.
	 */
	private Object create(String className, boolean withServer) throws MXException {
		try {
			Class c = Class.forName(className.trim());
			if (withServer) {
				try {
					// A service class with a constructor taking MXServer gets this server;
					// otherwise, and always for caches, the no-argument constructor is used.
					return c.getConstructor(MXServer.class).newInstance(this);
				} catch (NoSuchMethodException e) {
				}
			}
			return c.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new MXSystemException("system", "major", new Object[] { className }, e);
		}
	}

	/**
	 * Writes the system session row of this server to MAXSESSION, replacing the one of an earlier
	 * start.
	 */
	private void recordSession() throws MXException, RemoteException {
		ConnectionKey key = dbManager.getSystemConnectionKey();
		Connection con = dbManager.getConnection(key);
		try {
			// Removes only this server's earlier system row, by host and name, so a restart does
			// not leave two.
			PreparedStatement ps = con.prepareStatement("delete from maxsession where serverhost = ? and servername = ? and issystem = 1");
			ps.setString(1, getServerHost());
			ps.setString(2, getName());
			ps.executeUpdate();
			ps.close();
			ps = con.prepareStatement("insert into maxsession (maxsessionid, userid, serverhost, servername, issystem, active, " +
					"adminlogout, logindatetime, servertimestamp) values (?, ?, ?, ?, 1, 1, 0, ?, ?)");
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// The key comes from the same connection and is committed with the row.
			ps.setLong(1, MaxSequence.generateKey(con, "MAXSESSION", "MAXSESSIONID"));
			ps.setString(2, getSystemUserInfo().getUserName());
			ps.setString(3, getServerHost());
			ps.setString(4, getName());
			ps.setTimestamp(5, now);
			ps.setTimestamp(6, now);
			ps.executeUpdate();
			ps.close();
			con.commit();
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		} finally {
			dbManager.freeConnection(key);
		}
	}

	/**
	 * Starts a thread of this server; it is marked for shut down when the server stops.
	 */
	void startThread(MaximoThread thread) {
		threads.add(thread);
		thread.start();
	}

	/**
	 * Starts the server and keeps it running until the JVM is stopped (Ctrl-C or a signal).
	 */
	public static void main(String[] args) throws Exception {
		final MXServer server = getMXServer();
		// The hook runs stop when the JVM exits; stop sets stopped and notifies, which ends the
		// wait below.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
		System.out.println("Server " + server.getName() + " started on " + server.getProperty("mxe.db.url") + "; stop it with Ctrl-C.");
		synchronized (server) {
			while (!server.stopped)
				server.wait();
		}
	}

	/**
	 * Stops the server: its threads end, its MAXSESSION rows are removed and its connections
	 * close. The next getMXServer() starts a new one.
	 */
	public void stop() {
		// Threads end first, so none of them uses the connections closed below. An interrupt ends
		// the wait for a thread and is passed on by setting the flag again.
		for (MaximoThread thread : threads) {
			thread.markForShutDown();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		try {
			ConnectionKey key = dbManager.getSystemConnectionKey();
			Connection con = dbManager.getConnection(key);
			try {
				// Removes every row of this server, not only its system row.
				PreparedStatement ps = con.prepareStatement("delete from maxsession where serverhost = ? and servername = ?");
				ps.setString(1, getServerHost());
				ps.setString(2, getName());
				ps.executeUpdate();
				ps.close();
				con.commit();
			} finally {
				dbManager.freeConnection(key);
			}
		} catch (Exception e) {
			System.err.println("The MAXSESSION rows of this server were not removed: " + e);
		}
		synchronized (MXServer.class) {
			// Clears the singleton only while it is still this server, so stopping an older server
			// leaves a newer one running.
			if (mxServer == this) {
				mxServer = null;
				started = false;
			}
		}
		shutDown();
	}

	/**
	 * Also runs for a server whose start failed, where dbManager may still be null.
	 */
	private synchronized void shutDown() {
		for (MaximoThread thread : threads)
			thread.markForShutDown();
		if (dbManager != null)
			dbManager.close();
		stopped = true;
		notifyAll();
	}

	/**
	 * The names of the caches, as a copy the caller may change.
	 */
	public Set getMaximoCacheNames() throws MXException, RemoteException {
		return new HashSet<String>(caches.keySet());
	}

	/**
	 * The cache of that name (any case), null when this server holds none.
	 */
	public MaximoCache getMaximoCache(String cacheName) throws MXException, RemoteException {
		return caches.get(cacheName.toUpperCase());
	}

	public DataDictionary getMaximoDD() throws RemoteException {
		return dataDictionary;
	}

	public static BulletinBoard getBulletinBoard() throws MXException, RemoteException {
		return bulletinBoard;
	}

	public Properties getConfig() throws MXException, RemoteException {
		return config;
	}

	public CronTaskManager getCronTaskManager() throws MXException, RemoteException {
		return cronTaskManager;
	}

	public DBManager getDBManager() throws MXException, RemoteException {
		return dbManager;
	}

	public Date getDate() throws MXException, RemoteException {
		return new Date();
	}

	/**
	 * The current time as the wall clock of the given time zone shows it, in this server's zone.
	 */
	public Date getDate(Locale locale, TimeZone timeZone) throws MXException, RemoteException {
		long now = System.currentTimeMillis();
		// At 12:00 UTC, on a server in UTC+1, for UTC-5: the server shows 13:00, minus 6 hours
		// gives 07:00, the UTC-5 wall clock.
		return new Date(now + timeZone.getOffset(now) - TimeZone.getDefault().getOffset(now));
	}

	public static EventTopicTree getEventTopicTree() throws MXException {
		return eventTopicTree;
	}

	/**
	 * The enabled languages as {code, name} pairs (LANGUAGE table).
	 */
	public String[][] getLanguageList() throws MXException, RemoteException {
		Vector<String[]> list = new Vector<String[]>();
		ConnectionKey key = dbManager.getSystemConnectionKey();
		Connection con = dbManager.getConnection(key);
		try {
			ResultSet rs = con.createStatement().executeQuery("select maxlangcode, languagename from language where enabled = 1 order by maxlangcode");
			while (rs.next())
				list.add(new String[] { rs.getString(1), rs.getString(2) });
			rs.getStatement().close();
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		} finally {
			dbManager.freeConnection(key);
		}
		return list.toArray(new String[list.size()][]);
	}

	public MaxMessageCache getMaxMessageCache() throws MXException, RemoteException {
		return messageCache;
	}

	MaxVarServiceRemote getMaxVarService() {
		return maxVarService;
	}

	/**
	 * The set of the object for the user, created as the object's service creates it.
	 */
	public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException, RemoteException {
		return appService.getMboSet(objectName, userInfo);
	}

	/**
	 * The server name (mxe.name), which with the host names its MAXSESSION row.
	 */
	public String getName() throws MXException, RemoteException {
		// "MXServer" when mxe.name is not set.
		return config.getProperty("mxe.name", "MXServer");
	}

	public String getProperty(String key) throws MXException, RemoteException {
		return config.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) throws RemoteException {
		return config.getProperty(key, defaultValue);
	}

	public String getServerHost() throws MXException, RemoteException {
		if (serverHost == null) {
			try {
				serverHost = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				// An unknown local host name falls back to "localhost".
				serverHost = "localhost";
			}
		}
		return serverHost;
	}

	/**
	 * The system user (mxe.adminuserid, MAXADMIN by default).
	 */
	public synchronized UserInfo getSystemUserInfo() throws MXException, RemoteException {
		if (systemUserInfo == null)
			systemUserInfo = new UserInfo(config.getProperty("mxe.adminuserid", "MAXADMIN"));
		return systemUserInfo;
	}

	/**
	 * The service of that name (any case).
	 */
	public Object lookup(String serviceName) throws MXException, RemoteException {
		Object service = services.get(serviceName.toUpperCase());
		// An unknown name throws instead of returning null.
		if (service == null)
			throw new MXApplicationException("system", "noservice", new Object[] { serviceName });
		return service;
	}

	/**
	 * Reloads every cache; with broadcast the other servers are asked to do the same.
	 */
	public void reloadMaximoCache(boolean broadcast) throws MXException, RemoteException {
		for (MaximoCache cache : caches.values())
			cache.reload();
		if (broadcast)
			broadcast("ALL");
	}

	/**
	 * Reloads the named cache; a name this server holds no cache of has nothing to reload.
	 */
	public void reloadMaximoCache(String cacheName, boolean broadcast) throws MXException, RemoteException {
		MaximoCache cache = caches.get(cacheName.toUpperCase());
		if (cache != null)
			cache.reload();
		if (broadcast)
			broadcast(cacheName);
	}

	public void reloadMaximoCache(String cacheName, String key, boolean broadcast) throws MXException, RemoteException {
		MaximoCache cache = caches.get(cacheName.toUpperCase());
		if (cache != null)
			cache.reload(key);
		if (broadcast)
			broadcast(cacheName + "(" + key + ")");
	}

	/**
	 * Adds the reload request to the system session rows of the other servers, where their
	 * MaxSessionThread picks it up.
	 */
	private void broadcast(String request) throws MXException, RemoteException {
		ConnectionKey key = dbManager.getSystemConnectionKey();
		Connection con = dbManager.getConnection(key);
		try {
			// Appends to a pending request with a comma, so "ALL" and then "MAXVARS" give
			// "ALL,MAXVARS". Only this server's own row is left out.
			PreparedStatement ps = con.prepareStatement("update maxsession set reloadcache = case when reloadcache is null " +
					"then ? else reloadcache || ',' || ? end where issystem = 1 and not (serverhost = ? and servername = ?)");
			ps.setString(1, request);
			ps.setString(2, request);
			ps.setString(3, getServerHost());
			ps.setString(4, getName());
			ps.executeUpdate();
			ps.close();
			con.commit();
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		} finally {
			dbManager.freeConnection(key);
		}
	}
}
