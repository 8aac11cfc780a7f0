/*
 * Manages a user's Start Center configurations (SCCONFIG records). Loading and saving templates
 * are handed to a new StartCenterLoader on each call. getStartCenters and checkGroupAssociation
 * match SCCONFIG rows against the user's security groups read from GROUPUSER: the first creates a
 * Start Center for each group that lacks one and returns the list to display, and the second
 * deletes rows for groups the user has left. updateStartCenter rebuilds a group Start Center from
 * its template.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.CommonUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class SCConfigService extends AppService implements
		SCConfigServiceRemote {

	public SCConfigService() throws RemoteException {
	}

	public SCConfigService(MXServer mxServer) throws RemoteException {
		super(mxServer);
	}

	public void loadStartCenter(String groupName, UserInfo ui)
			throws RemoteException, MXException {
		StartCenterLoader loader = new StartCenterLoader(ui);
		loader.loadStartCenterForUser(groupName);
	}

	/**
	 * Returns the id the loader reports for the Start Center it built; updateStartCenter passes
	 * false for modifyTemplate and hands this id back to its own caller.
	 */
	public long loadStartCenterFromTemplate(String templateId,
			String groupName, UserInfo ui, boolean modifyTemplate)
			throws RemoteException, MXException {
		StartCenterLoader loader = new StartCenterLoader(ui);
		return loader.loadStartCenterFromTemplate(templateId, groupName,
				modifyTemplate);
	}

	public void saveAsTemplate(String startCenterToCopy, UserInfo ui)
			throws RemoteException, MXException {
		StartCenterLoader loader = new StartCenterLoader(ui);
		loader.saveStartCenterXML(startCenterToCopy);
	}

	/**
	 * Returns one Hashtable per displayed record, with string values under istemplate, scconfigid
	 * and description, default records first and then by description. Calling it can insert new
	 * SCCONFIG rows as a side effect.
	 */
	public ArrayList getStartCenters(UserInfo ui) throws RemoteException,
			MXException {
		ArrayList listSC = new ArrayList();
		Hashtable htData = null;
		MboRemote mbo = null;
		int mboIndex = 0;
		Vector vecGroupWithSC = new Vector();

		MboSetRemote scconfigSet = MXServer.getMXServer()
				.getMboSet("SCCONFIG", ui);
		SqlFormat sqf = new SqlFormat(ui, "userid = :user");
		scconfigSet.setWhere(sqf.format());
		scconfigSet.reset();

		// If a SC is already loaded for the user's group, then don't load
		// another SC.
		while ((mbo = scconfigSet.getMbo(mboIndex)) != null) {
			String groupName = mbo.getString("groupname");
			if (!groupName.equals("")) {
				vecGroupWithSC.addElement(mbo.getString("groupname"));
			}
			mboIndex += 1;
		}

		Vector allUserGroups = getUserGroups(ui);
		// For a user, atleast 1 SCCONFIG record should exist.To support this
		// functionality, iterate through all groups for that user.
		// Check if records for any of this group exist in SCCONFIG table, if
		// yes, then continue else load Start Center for that group.
		for (int i = 0; i < allUserGroups.size(); i++) {
			String groupName = allUserGroups.elementAt(i).toString();
			if (!vecGroupWithSC.contains(groupName)) {
				loadStartCenter(groupName, ui);
			}
		}

		scconfigSet.setOrderBy("isdefault desc,description asc");
		// The reset runs the query again, so rows just created by loadStartCenter show up in the
		// second pass, now in display order.
		scconfigSet.reset();

		if (!scconfigSet.isEmpty()) {
			mboIndex = 0;
			ArrayList templatesUsed = new ArrayList();
			while ((mbo = scconfigSet.getMbo(mboIndex)) != null) {
				if (mbo.getBoolean("display")) {
					htData = new Hashtable();
					if (mbo.isNull("groupname")) {
						htData.put("istemplate", "true");
						htData.put("scconfigid", Long.toString(mbo
								.getLong("scconfigid")));
						htData.put("description", mbo.getString("description"));
						listSC.add(htData);
					} else {
						// The following handles the case that more than one
						// Group Start Center is associated with same template.
						String tempId = mbo.getString("sctemplateid");
						// Only the first group row for each template id is listed, so two groups
						// sharing template 10 give one entry. Rows with no template id are always
						// listed.
						if (tempId == null || tempId.equals("")
								|| !templatesUsed.contains(tempId)) {
							templatesUsed.add(tempId);

							htData.put("istemplate", "false");
							htData.put("scconfigid", Long.toString(mbo
									.getLong("scconfigid")));
							htData.put("description", mbo
									.getString("description"));
							listSC.add(htData);
						}
					}
				}
				mboIndex += 1;
			}
		}
		scconfigSet.close();
		return listSC;
	}

	/**
	 * Returns an empty table when nothing was removed. Otherwise groupsremoved holds the
	 * descriptions of groups the user no longer belongs to, and scremoved holds the distinct
	 * descriptions of the deleted Start Centers.
	 */
	public Hashtable checkGroupAssociation(UserInfo ui) throws RemoteException,
			MXException {
		Hashtable htMessage = new Hashtable();
		MboRemote mbo = null;
		int mboIndex = 0;
		Vector allUserGroups = getUserGroups(ui);
		Vector deleteSCs = new Vector();
		ArrayList removedGroups = new ArrayList();
		ArrayList removedSCs = new ArrayList();

		MboSetRemote scconfigSet = MXServer.getMXServer()
				.getMboSet("SCCONFIG", ui);
		SqlFormat sqf = new SqlFormat(ui, "userid = :user");
		sqf.setBoolean(1, true);
		scconfigSet.setWhere(sqf.format());
		scconfigSet.setOrderBy("groupname asc");
		scconfigSet.reset();

		if (scconfigSet.isEmpty()) {
			return htMessage;
		}

		// Ids are collected in one full scan, and the rows are deleted in a separate pass below.
		while ((mbo = scconfigSet.getMbo(mboIndex)) != null) {
			String groupName = mbo.getString("groupname");
			if (!groupName.equals("")) {
				if (!allUserGroups.contains(groupName)) {
					deleteSCs.add(new Long(mbo.getUniqueIDValue()));
					removedGroups.add(groupName);
				}
			}
			mboIndex += 1;
		}

		// If there are any Groups to be removed, then go ahead.
		if (!deleteSCs.isEmpty()) {
			// Delete the Start Center records present in this Vector
			for (int i = 0; i < deleteSCs.size(); i++) {
				long id = ((Long) deleteSCs.elementAt(i)).longValue();
				mbo = scconfigSet.getMboForUniqueId(id);
				if (!removedSCs.contains(mbo.getString("description")))
					removedSCs.add(mbo.getString("description"));
				mbo.delete();
			}

			scconfigSet.save();
		}

		if (!removedGroups.isEmpty()) {
			// A group with several rows is added to removedGroups once per row, but the IN lookup
			// returns one description per group.
			removedGroups = getGroupDescriptions(removedGroups, ui);
			htMessage.put("groupsremoved", removedGroups);
			htMessage.put("scremoved", removedSCs);
		}

		scconfigSet.close();
		return htMessage;
	}

	/**
	 * Builds a quoted, comma-separated list of the user's groups: groups A and B give 'A','B', and
	 * a user with no groups gives an empty string.
	 */
	private String getGroupList(UserInfo ui) throws RemoteException,
			MXException {
		Vector groups = getUserGroups(ui);
		String sGroups = "";
		for (int i = 0; i < groups.size(); i++) {
			if (sGroups.equals(""))
				sGroups = "'" + groups.elementAt(i) + "'";
			else
				sGroups += (",'" + groups.elementAt(i) + "'");
		}
		return sGroups;
	}

	/**
	 * Returns the group names from GROUPUSER rows whose userid matches the user's name, in the
	 * set's order, or an empty Vector if there are none.
	 */
	private Vector getUserGroups(UserInfo ui) throws RemoteException,
			MXException {
		Vector groups = new Vector();
		MboSetRemote roleUserSet = MXServer.getMXServer().getMboSet("groupuser",
				ui);
		SqlFormat sqf = new SqlFormat("userid = :1");
		sqf.setObject(1, "groupuser", "userid", ui.getUserName());
		roleUserSet.setWhere(sqf.format());
		roleUserSet.reset();

		ArrayList alGroups = new ArrayList();
		MboRemote mbo;
		for (int i = 0; (mbo = roleUserSet.getMbo(i)) != null; i++) {
			groups.addElement(mbo.getString("groupname"));
		}

		roleUserSet.close();
		return groups;
	}

	public long updateStartCenter(MboRemote startCenter)
			throws RemoteException, MXException {
		// A null Start Center and one whose group has no template both end in the same noscupdated
		// error.
		if (startCenter == null)
			throw new MXApplicationException("startcntr", "noscupdated");
		MboSetRemote scGroupTemplate = startCenter
				.getMboSet("SCGRPTEMPLATE");
		if (!scGroupTemplate.isEmpty()) {
			if (!scGroupTemplate.getMbo(0).isNull("sctemplateid")) {
				// The group name and the owning set are read before the delete because the rebuild
				// and the later close still need them.
				String groupName = startCenter.getString("groupname");
				MboSetRemote scConfig = startCenter.getThisMboSet();
				// The old record is deleted and committed first. The template id from the first
				// SCGRPTEMPLATE row is then turned into a string for the loader.
				startCenter.delete();
				scConfig.save();

				long newscid = loadStartCenterFromTemplate(scGroupTemplate
						.getMbo(0).getLong("sctemplateid")
						+ "", groupName, startCenter.getUserInfo(), false);
				scGroupTemplate.close();
				scConfig.close();
				return newscid;
			}
		}
		throw new MXApplicationException("startcntr", "noscupdated");
	}

	public boolean doesAttributeExist(MboSetRemote msr, String attributeName)
			throws RemoteException, MXException {
		MboSetInfo msi = msr.getMboSetInfo();
		if (msi.getAttribute(attributeName) != null)
			return true;
		else
			return false;
	}

	/**
	 * Clears and refills the list it is given, so the caller's list is overwritten. Descriptions
	 * come back sorted by group name, and names with no MAXGROUP row drop out.
	 */
	private ArrayList getGroupDescriptions(ArrayList groupNames, UserInfo ui)
			throws RemoteException, MXException {
		MboSetRemote roleUserSet = MXServer.getMXServer().getMboSet("maxgroup",
				ui);
		roleUserSet.setWhere("groupname in ("
				+ CommonUtil.csvStringFromArray(groupNames.toArray()) + ")");
		roleUserSet.setOrderBy("groupname asc");
		roleUserSet.reset();

		groupNames.clear();

		MboRemote mbo;
		for (int i = 0; (mbo = roleUserSet.getMbo(i)) != null; i++) {
			groupNames.add(mbo.getString("description"));
		}

		roleUserSet.close();
		return groupNames;
	}

	// Load the Portlet CONTROLNAME's into a Hashtable keyed by portlet id
	public Hashtable getPortletControlNameMap(UserInfo ui)
			throws RemoteException, MXException {
		Hashtable portletNameMap = new Hashtable();
		MboSetRemote portlets = MXServer.getMXServer().getMboSet("portlet", ui);

		MboRemote mbo;
		for (int i = 0; (mbo = portlets.getMbo(i)) != null; i++) {
			// Keys and values are lowercased, and a later row with the same id replaces an earlier
			// one.
			portletNameMap.put(mbo.getString("portletid").toLowerCase(), mbo
					.getString("controlname").toLowerCase());
		}
		portlets.close();
		return portletNameMap;
	}

}
