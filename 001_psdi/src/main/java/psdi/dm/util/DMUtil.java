package psdi.dm.util;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Set;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;
import psdi.util.logging.FixedLoggers;
import psdi.util.logging.MXLogger;

/**
 * Helpers of the migration manager.
 */
public class DMUtil {

	public static final MXLogger DMLOGGER = FixedLoggers.DMLOGGER;

	/** The configuration groups that hold the data dictionary and the package metadata. */
	static final String DDGROUP = "DMDATADICTIONARY";
	static final String PKGMETADATAGROUP = "DMPACKAGEMETADATA";

	/** The bulletin board flag that tells the objects a package is being created in this thread. */
	static final String CREATING = "DM.CREATINGPACKAGE";

	/**
	 * The last id handed out. Ids start at 1 and only grow, under the class lock.
	 */
	private static long lastBoard = 0;

	/** The ids of the package creations that are still running. */
	private static final Set<Long> activeBoards = new HashSet<Long>();

	/** Posts that a package is being created; with inherit the records being read see it too. Returns its id. */
	public static synchronized long createBulletinBoard(UserInfo ui, boolean inherit) throws MXException, RemoteException {
		// The flag is posted on every creation. It stays until the last running creation ends.
		MXServer.getBulletinBoard().post(CREATING);
		long id = ++lastBoard;
		activeBoards.add(id);
		return id;
	}

	public static void removeBulletinBoard(UserInfo ui, long id) throws MXException, RemoteException {
		synchronized (DMUtil.class) {
			activeBoards.remove(id);
			// The flag goes only when no creation is left, so one creation that finishes does not
			// clear it for others still running. Removing an unknown id changes nothing.
			if (activeBoards.isEmpty())
				MXServer.getBulletinBoard().remove(CREATING);
		}
	}

	/** The name of this system as the source of packages (mxe.dm.sourcename, else the server's name). */
	public static String getSourceName() throws MXException, RemoteException {
		// mxe.dm.sourcename wins; the server's name is used only when that property is not set.
		return MXServer.getMXServer().getProperty("mxe.dm.sourcename", MXServer.getMXServer().getName());
	}

	/** Whether the transaction comes from the inbound integration, which marks it INTEGRATION. */
	public static boolean inMEATransaction(MXTransaction txn) throws MXException, RemoteException {
		// A null transaction counts as not inbound.
		return txn != null && txn.getBoolean("INTEGRATION");
	}

	/**
	 * Adds a message row (DMMESSAGE) of the type to the package and returns its text: the message
	 * of the key with the parameters, the detail and the exception's message; saved at once when
	 * asked.
	 */
	public static String writeToDMMessage(MboRemote pkg, String pkgName, String type, String key, Exception e, String detail,
			Object[] params, boolean save) throws MXException, RemoteException {
		String text = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("dm", key).getMessage(params);
		// The detail and the exception's message are added after a space. An exception without a
		// message adds nothing.
		if (detail != null)
			text += " " + detail;
		if (e != null && e.getMessage() != null)
			text += " " + e.getMessage();
		MboSetRemote messages = pkg.getMboSet("DMMESSAGE");
		MboRemote m = messages.add(2L);
		m.setValue("package", pkgName, 11L);
		m.setValue("msgtype", type, 11L);
		// Only the first 1000 characters are stored; the full text is still returned. A
		// 1200-character text is stored as 1000.
		m.setValue("message", text.length() > 1000 ? text.substring(0, 1000) : text, 11L);
		// Without save, the row stays in the package's message set until that set is saved.
		if (save)
			messages.save();
		return text;
	}

	/** Reports the progress of a long operation on the set; it goes to the migration log. */
	public static void writeLongOpMsg(MboSetRemote set, String msg) throws MXException, RemoteException {
		// Written only when info logging is on.
		if (DMLOGGER.isInfoEnabled())
			DMLOGGER.info(msg);
	}

	public static String getDDCfgGroupName() {
		return DDGROUP;
	}

	public static MboRemote getDDCfgGroup() throws MXException, RemoteException {
		return cfgGroup(DDGROUP);
	}

	public static MboRemote getPKGMETADATACfgGroup() throws MXException, RemoteException {
		return cfgGroup(PKGMETADATAGROUP);
	}

	private static MboRemote cfgGroup(String name) throws MXException, RemoteException {
		MboSetRemote groups = MXServer.getMXServer().getMboSet("DMCFGGROUP", MXServer.getMXServer().getSystemUserInfo());
		// Exact match, so the group name is compared as it is rather than as a pattern.
		groups.setQbeExactMatch(true);
		groups.setQbe("cfgobjgroup", name);
		// The first group of that name, or null when there is none.
		return groups.getMbo(0);
	}
}
