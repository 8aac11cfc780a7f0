package psdi.security.vmm;

import java.sql.Connection;

import psdi.security.UserInfo;
import psdi.util.logging.MXLogger;

/**
 * Writes the changes of the member manager to the database. The synchronisation creates the
 * adapter by class name, calls init once per run and then, per change, syncUser or syncGroup and
 * syncGroupMembers, each followed by syncEnded.
 */
public abstract class VMMSyncAdapter {

	private Connection connection;
	private UserInfo userInfo;
	private MXLogger logger;
	protected MXLogger sqlLogger;

	/**
	 * The connection the adapter writes on (the one of the user's sets) and the user it writes as.
	 */
	public void init(Connection connection, UserInfo userInfo, MXLogger logger, MXLogger sqlLogger) {
		// Only the references are stored. The VMMSYNC cron task commits the connection and frees
		// it after the run, not the adapter.
		this.connection = connection;
		this.userInfo = userInfo;
		this.logger = logger;
		this.sqlLogger = sqlLogger;
	}

	public Connection getConnection() {
		return connection;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public MXLogger getLogger() {
		return logger;
	}

	public MXLogger getSqlLogger() {
		return sqlLogger;
	}

	/**
	 * These run inside the run's transaction. If one throws, the commit of the whole run is
	 * skipped.
	 */
	public abstract void syncUser(VMMSyncEvent event) throws VMMSyncException;

	public abstract void syncGroup(VMMSyncEvent event) throws VMMSyncException;

	public abstract void syncGroupMembers(VMMSyncEvent event) throws VMMSyncException;

	public abstract void syncEnded(VMMSyncEvent event) throws VMMSyncException;
}
