package psdi.iface.mic;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

/**
 * Helpers of the integration framework: system variables, keys, organization and site checks of
 * inbound data, and the reads of the integration tables.
 */
public class MicUtil {

	public static final MXLogger INTEGRATIONLOGGER = MicConstants.INTEGRATIONLOGGER;

	public static MXServer getServer() throws RemoteException {
		return MXServer.getMXServer();
	}

	public static String getMaxVar(String varName) throws MXException, RemoteException {
		// Looks up the service registered as "MIC" on every call.
		return ((MicService) getServer().lookup("MIC")).getMaxVar().getString(varName, null);
	}

	/**
	 * The key attributes of the object in their key order.
	 */
	public static String[] getKeyArray(String objectName) throws MXException, RemoteException {
		MboSetInfo info = getServer().getMaximoDD().getMboSetInfo(objectName);
		if (info == null)
			throw new MXApplicationException("system", "noobject", new Object[] { objectName });
		Vector<String> keys = new Vector<String>();
		// Keys come in the order the key-attribute iterator gives them.
		for (Iterator it = info.getKeyAttributeIterator(); it.hasNext();)
			keys.add(((MboValueInfo) it.next()).getAttributeName());
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * The internal value of an external value of a synonym domain; an empty string for no value.
	 */
	public static String getInternalValueList(String domainId, String value) throws MXException, RemoteException {
		// Null and empty both give "" without reaching the translator.
		if (value == null || value.length() == 0)
			return "";
		String internal = getServer().getMaximoDD().getTranslator().toInternalString(domainId, value);
		// A value the domain cannot translate comes back unchanged.
		return internal == null ? value : internal;
	}

	/** The stored YORN value of 1/0 data, as a QBE expression takes it. */
	public static String getYORNValue(int value, MboSetRemote set) throws MXException, RemoteException {
		// Any nonzero value counts as yes, so 2 gives the stored yes value.
		return value != 0 ? MXFormat.getStoreYesValue() : MXFormat.getStoreNoValue();
	}

	/**
	 * Checks the organization and site of the current data of an object that has them: a site must
	 * exist and belong to the organization given with it, and it gives the organization when the
	 * data has none; an organization must exist.
	 */
	public static void validateOrgSite(StructureData struc, MboSetRemote set, String org, String site, String itemSet, String companySet)
			throws MXException, RemoteException {
		MboSetInfo info = set.getMboSetInfo();
		// An attribute the object does not have counts as absent, so objects without a site or
		// organization pass unchecked.
		String siteId = info.getMboValueInfo(site) == null ? null : struc.getCurrentData(site);
		String orgId = info.getMboValueInfo(org) == null ? null : struc.getCurrentData(org);
		if (siteId != null) {
			// Looks the site up by siteid alone and takes its organization from the first row.
			String siteOrg = query("select orgid from site where siteid = ?", new String[] { siteId });
			if (siteOrg == null)
				throw new MXApplicationException("iface", "invalidsite", new Object[] { siteId });
			// A missing organization is filled in from the site before later steps read it.
			if (orgId == null)
				struc.setCurrentData(org, siteOrg);
			else if (!orgId.equals(siteOrg))
				throw new MXApplicationException("iface", "siteorgmismatch", new Object[] { siteId, orgId });
		} else if (orgId != null && query("select orgid from organization where orgid = ?", new String[] { orgId }) == null)
			throw new MXApplicationException("iface", "invalidorg", new Object[] { orgId });
	}

	/**
	 * The global folder of the integration (mxe.int.globaldir), created when absent.
	 */
	public static String getMeaGlobalDir() throws MXException {
		try {
			// A relative path resolves against the server process's working folder, and "." and
			// ".." are removed. For example, "a/../b" gives <working folder>/b.
			File dir = new File(getServer().getProperty("mxe.int.globaldir", "integration")).getAbsoluteFile().toPath().normalize().toFile();
			dir.mkdirs();
			return dir.getPath();
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * The first column of the first row of the query, or null. The reads and writes of the
	 * integration tables run on a connection of their own, apart from the users' work.
	 */
	public static String query(String sql, String[] params) throws MXException {
		Vector<String[]> rows = queryRows(sql, params, 1);
		// Also null when that first column holds NULL.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/**
	 * The rows of the query, each as the strings of its first columns.
	 */
	public static Vector<String[]> queryRows(String sql, Object[] params, int columns) throws MXException {
		Vector<String[]> rows = new Vector<String[]>();
		DBManager dbm = null;
		ConnectionKey key = null;
		try {
			dbm = getServer().getDBManager();
			// A new key per call gives each call its own connection, which the finally block gives
			// back.
			key = new ConnectionKey();
			Connection con = dbm.getConnection(key);
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				for (int i = 0; i < params.length; i++)
					ps.setObject(i + 1, params[i]);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					// A columns count above the select list fails with SQLException, reported as a
					// sql error.
					String[] row = new String[columns];
					for (int i = 0; i < columns; i++)
						row[i] = rs.getString(i + 1);
					rows.add(row);
				}
			} finally {
				// Closing the statement also closes its result set, even when the query fails.
				ps.close();
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remoteexception", e);
		} finally {
			// Runs on every path. If freeing throws, its exception replaces any earlier one.
			free(dbm, key);
		}
		return rows;
	}

	/**
	 * Runs the statement and commits it; gives the count of rows.
	 */
	public static int update(String sql, Object[] params) throws MXException {
		DBManager dbm = null;
		ConnectionKey key = null;
		try {
			dbm = getServer().getDBManager();
			key = new ConnectionKey();
			Connection con = dbm.getConnection(key);
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				for (int i = 0; i < params.length; i++)
					ps.setObject(i + 1, params[i]);
				int count = ps.executeUpdate();
				// Committed on this call's own connection, apart from any transaction of the
				// caller.
				con.commit();
				return count;
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remoteexception", e);
		} finally {
			free(dbm, key);
		}
	}

	private static void free(DBManager dbm, ConnectionKey key) throws MXException {
		// key stays null when getting the server or DB manager failed, so there is nothing to
		// free.
		if (key != null) {
			try {
				dbm.freeConnection(key);
			} catch (RemoteException e) {
				throw new MXSystemException("system", "remoteexception", e);
			}
		}
	}
}
