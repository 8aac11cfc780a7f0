/*
 * Remote contract of the classification service: it finds classifications by path or unique id,
 * generates descriptions from specifications, and builds where clauses for attribute searches.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/** The classification service: descriptions from a classification and its specifications. */
public interface AssetCatalogServiceRemote {
	/**
	 * Matches the path without regard to case and returns the first match, or null.
	 */
	public MboRemote getClassStructureFromPath(UserInfo userInfo, String hierarchyPath) throws MXException, RemoteException;

	/**
	 * Joins the class description with the description part of each specification row that is not
	 * marked for deletion, separated by ", ".
	 */
	public String generateDescription(ClassStructureRemote classStructure, SpecificationMboSetRemote specSet) throws MXException, RemoteException;

	public MboRemote getClassStructure(UserInfo userInfo, String uniqueId) throws MXException, RemoteException;

	/**
	 * Like the two-argument form, but it only looks among classifications that have a use-with row
	 * for the object.
	 */
	public MboRemote getClassStructureFromPath(UserInfo userInfo, String hierarchyPath, String objectName) throws MXException, RemoteException;

	public void setAttributesSearchMboSet(MboSetRemote searchSet) throws MXException, RemoteException;

	/**
	 * Limits the search to the class and its descendants, then adds one subquery for each
	 * attribute row that has an ALN or numeric value.
	 */
	public String classAndAttributesSearch(UserInfo userInfo, String objectName, MboRemote classStructure, MboSetRemote classSpecSet) throws MXException, RemoteException;
}
