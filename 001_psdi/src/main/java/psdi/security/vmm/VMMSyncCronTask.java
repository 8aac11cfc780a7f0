package psdi.security.vmm;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import psdi.security.UserInfo;
import psdi.server.CronTask;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

import vmm.MemberManager;

/**
 * The VMMSYNC cron task: each run asks the member manager for its users and groups and hands each
 * one as a VMMSyncEvent to the adapter (adapterclass, DefaultVMMSyncAdapter when not set), on the
 * connection of the run-as user, committed at the end. Parameters by name: url, principal,
 * credential, userbasedn, userfilter, groupbasedn, groupfilter, useridattribute,
 * groupmemberattribute; the data maps as user.&lt;table&gt;.&lt;column&gt; and
 * group.&lt;table&gt;.&lt;column&gt; = source[,type[,required]] (see VMMDataMap; the MAXUSER and
 * MAXGROUP tables come first), and the member table as membertable, membercolumn = column[,type],
 * memberkey.&lt;column&gt; and member.&lt;column&gt; = source[,type].
 */
public class VMMSyncCronTask implements CronTask, MemberManager.SyncListener {

	private VMMSyncAdapter adapter;
	private VMMDataMap userMap;
	private VMMDataMap groupMap;
	private MemberDataMap memberMap;

	public void cronAction(String instanceName, Properties params, UserInfo runAs) throws MXException, RemoteException {
		// The maps are rebuilt on every run, so parameter changes take effect on the next run. The
		// callbacks below read these fields.
		userMap = dataMap(params, "user.", "MAXUSER");
		groupMap = dataMap(params, "group.", "MAXGROUP");
		// "MEMBERID,2" gives column MEMBERID with type 2. Without a comma the type is 1. An absent
		// membercolumn gives an empty column name.
		String[] member = params.getProperty("membercolumn", "").split(",");
		// A type that is not a number throws NumberFormatException here, before the try, so it is
		// not reported as vmmsyncfailed.
		memberMap = new MemberDataMap(params.getProperty("membertable", ""), member[0].trim(), member.length > 1 ? Integer.parseInt(member[1].trim()) : 1);
		// The TreeSet gives name order, so every run adds the columns in the same order.
		for (String name : new TreeSet<String>(params.stringPropertyNames())) {
			// The two prefixes never overlap, because "memberkey." has "k" where "member." has its
			// dot. substring(10) and substring(7) cut off exactly these prefixes.
			if (!name.startsWith("memberkey.") && !name.startsWith("member."))
				continue;
			String[] v = params.getProperty(name).split(",");
			int type = v.length > 1 ? Integer.parseInt(v[1].trim()) : 1;
			if (name.startsWith("memberkey."))
				memberMap.addKeyColumn(name.substring(10), v[0].trim(), type);
			else
				memberMap.addColumn(name.substring(7), v[0].trim(), type);
		}
		MXLogger logger = MXLoggerFactory.getLogger("maximo.crontask.VMMSYNC");
		DBManager dbm = MXServer.getMXServer().getDBManager();
		// The connection is taken before the try, so a failure here is neither wrapped nor
		// followed by freeConnection.
		Connection con = dbm.getConnection(runAs.getConnectionKey());
		try {
			adapter = (VMMSyncAdapter) Class.forName(params.getProperty("adapterclass", DefaultVMMSyncAdapter.class.getName())).getConstructor().newInstance();
			adapter.init(con, runAs, logger, MXLoggerFactory.getLogger("maximo.sql"));
			new MemberManager(params.getProperty("url"), params.getProperty("principal"), params.getProperty("credential")).synchronize(
					params.getProperty("userbasedn"), params.getProperty("userfilter", "(objectClass=inetOrgPerson)"), params.getProperty("groupbasedn"),
					params.getProperty("groupfilter", "(objectClass=groupOfNames)"), params.getProperty("useridattribute", "uid"),
					params.getProperty("groupmemberattribute", "member"), this);
			// There is one commit for the whole run. A failure at any entry leaves everything the
			// adapter wrote uncommitted.
			con.commit();
		} catch (Exception e) {
			logger.error("VMM synchronization " + instanceName + " failed", e);
			throw new MXApplicationException("system", "vmmsyncfailed", new Object[] { instanceName, e.getMessage() }, e);
		} finally {
			// The connection is freed on success and on failure alike.
			dbm.freeConnection(runAs.getConnectionKey());
		}
	}

	/**
	 * The data map of the parameters with the prefix, the columns of the first table first.
	 */
	private static VMMDataMap dataMap(Properties params, String prefix, String firstTable) {
		VMMDataMap map = new VMMDataMap();
		Set<String> names = new TreeSet<String>();
		for (Enumeration e = params.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			// Only names with a dot after the table part count. "user.MAXUSER.LOGINID" counts;
			// "user.MAXUSER" does not. The prefix must match in case, while the first-table test
			// below ignores case.
			if (name.startsWith(prefix) && name.indexOf('.', prefix.length()) > 0)
				names.add((name.toUpperCase().startsWith(prefix.toUpperCase() + firstTable + ".") ? "0" : "1") + name);
		}
		for (String sorted : names) {
			String name = sorted.substring(1);
			String table = name.substring(prefix.length(), name.indexOf('.', prefix.length()));
			String[] v = params.getProperty(name).split(",");
			// "user.MAXUSER.LOGINID=loginid,2,required" gives table id MAXUSER, column LOGINID,
			// source loginid, type 2 and required. Everything after the table's dot is the column
			// name.
			map.addColumn(table.toUpperCase(), table, name.substring(name.indexOf('.', prefix.length()) + 1), v[0].trim(),
					v.length > 1 ? Integer.parseInt(v[1].trim()) : 1, v.length > 2 && v[2].trim().equalsIgnoreCase("required"));
		}
		return map;
	}

	public void userChanged(Map<String, String> attributes) throws Exception {
		VMMSyncEvent event = new VMMSyncEvent(userMap, new VMMSyncData(attributes));
		try {
			// syncEnded runs even when the sync throws. An exception from syncEnded then replaces
			// the earlier one.
			adapter.syncUser(event);
		} finally {
			adapter.syncEnded(event);
		}
	}

	public void groupChanged(Map<String, String> attributes, Set<String> members) throws Exception {
		VMMSyncEvent event = new VMMSyncEvent(groupMap, new VMMSyncData(attributes), memberMap, members);
		try {
			// syncGroupMembers runs only when syncGroup returned normally.
			adapter.syncGroup(event);
			adapter.syncGroupMembers(event);
		} finally {
			adapter.syncEnded(event);
		}
	}
}
