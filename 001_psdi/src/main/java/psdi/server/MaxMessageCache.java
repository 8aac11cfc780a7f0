/*
 * Keeps the MAXMESSAGES texts in memory, keyed by lower-cased "group#key". init(MXServer) must run
 * before reload, because reload gets the database manager from the stored server. Each reload
 * reads the whole table into a new map and only then replaces the old one.
 */
package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import psdi.mbo.MaximoCache;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.MaxMessage;

/**
 * The texts of MAXMESSAGES by group and key (any case). A message without a row still comes back,
 * with no text, so it reads as "group#key".
 */
public class MaxMessageCache implements MaximoCache {

	private MXServer mxServer;
	private Hashtable<String, String> texts = new Hashtable<String, String>();

	public String getName() {
		return "MAXMESSAGECACHE";
	}

	public void init(MXServer server) throws MXException {
		mxServer = server;
		init();
	}

	public void init() throws MXException {
		reload();
	}

	public void reload(String key) throws MXException {
		reload();
	}

	public void reload() throws MXException {
		Hashtable<String, String> newTexts = new Hashtable<String, String>();
		DBManager dbm = null;
		ConnectionKey key = null;
		try {
			dbm = mxServer.getDBManager();
			key = dbm.getSystemConnectionKey();
			Connection con = dbm.getConnection(key);
			Statement s = con.createStatement();
			ResultSet rs = s.executeQuery("select msggroup, msgkey, value from maxmessages");
			// Rows with a null value are skipped, so they read like missing rows; group "System"
			// and key "Major" are stored as "system#major".
			while (rs.next())
				if (rs.getString(3) != null)
					newTexts.put((rs.getString(1) + "#" + rs.getString(2)).toLowerCase(), rs.getString(3));
			s.close();
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remoteexception", e);
		} finally {
			try {
				// key is set only once the manager is reached; freeConnection on a key with no
				// reference returns without effect.
				if (key != null)
					dbm.freeConnection(key);
			} catch (RemoteException e) {
			}
		}
		// Reached only when the read succeeded, so a failed reload keeps the previous texts.
		texts = newTexts;
	}

	/**
	 * The message for the user; the texts are those of the base language.
	 */
	public MaxMessage getMessage(String group, String key, UserInfo userInfo) throws MXException, RemoteException {
		return getTaggedMessage(group, key);
	}

	public MaxMessage getTaggedMessage(String group, String key) throws MXException, RemoteException {
		// Lower-cased like the stored keys, so lookups ignore case.
		return new MaxMessage(group, key, texts.get((group + "#" + key).toLowerCase()));
	}
}
