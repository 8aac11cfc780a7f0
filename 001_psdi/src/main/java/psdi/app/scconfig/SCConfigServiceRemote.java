/*
 * Remote contract of the start center service. It is not an MboRemote, so most calls take the
 * caller's UserInfo explicitly.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Remote interface of the start center service (SCCONFIG).
 */
public interface SCConfigServiceRemote {

	public void loadStartCenter(String groupName, UserInfo ui) throws RemoteException, MXException;

	/**
	 * Identifies the template by a String id and returns the resulting start center as a long id;
	 * modifyTemplate is passed through as given.
	 */
	public long loadStartCenterFromTemplate(String templateId, String groupName, UserInfo ui, boolean modifyTemplate) throws RemoteException, MXException;

	public void saveAsTemplate(String startCenterToCopy, UserInfo ui) throws RemoteException, MXException;

	public ArrayList getStartCenters(UserInfo ui) throws RemoteException, MXException;

	public Hashtable checkGroupAssociation(UserInfo ui) throws RemoteException, MXException;

	/**
	 * Takes the start center record itself, with no UserInfo, and returns a long id.
	 */
	public long updateStartCenter(MboRemote startCenter) throws RemoteException, MXException;

	public Hashtable getPortletControlNameMap(UserInfo ui) throws RemoteException, MXException;
}
