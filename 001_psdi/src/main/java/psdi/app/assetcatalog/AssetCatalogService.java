package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The classification service (ASSETCATALOG): descriptions made of a classification and the
 * values of its specification attributes, and the use-with rows of the attributes.
 */
public class AssetCatalogService extends AppService implements AssetCatalogServiceRemote {

	public AssetCatalogService(MXServer mxServer) {
		super(mxServer);
	}

	/**
	 * The classification of the hierarchy path (in any case), in a set of all the classifications
	 * of that path; null when there is none.
	 */
	public MboRemote getClassStructureFromPath(UserInfo userInfo, String hierarchyPath) throws MXException, RemoteException {
		MboSetRemote set = getMboSet("CLASSSTRUCTURE", userInfo);
		SqlFormat sqf = new SqlFormat(userInfo, "upper(hierarchypath) = upper(:1)");
		sqf.setObject(1, "CLASSSTRUCTURE", "HIERARCHYPATH", hierarchyPath);
		set.setWhere(sqf.format());
		return set.getMbo(0);
	}

	/**
	 * The classification's description followed by the description part of each attribute
	 * that has one, in the order of the set, separated by ", ".
	 */
	public String generateDescription(ClassStructureRemote classStructure, SpecificationMboSetRemote specSet) throws MXException, RemoteException {
		StringBuffer desc = new StringBuffer(classStructure.genClassstructureDesc());
		for (int i = 0; specSet.getMbo(i) != null; i++) {
			MboRemote spec = specSet.getMbo(i);
			if (spec.toBeDeleted() || !(spec instanceof SpecificationMbo))
				continue;
			String part = ((SpecificationMbo) spec).generateDesc();
			if (part != null && part.length() > 0)
				desc.append(desc.length() == 0 ? "" : ", ").append(part);
		}
		return desc.toString();
	}

	/** The use-with row of the class attribute for the object; null when it is not used with it. */
	public MboRemote getClassSpecUseWith(MboRemote classSpec, String objectName) throws MXException, RemoteException {
		SqlFormat sqf = new SqlFormat(classSpec, "classspecid = :classspecid and objectname = :1");
		sqf.setObject(1, "CLASSSPECUSEWITH", "OBJECTNAME", objectName);
		return classSpec.getMboSet("$usewith_" + objectName, "CLASSSPECUSEWITH", sqf.format()).getMbo(0);
	}

	/** Descriptions are generated for the objects that have a description. */
	public boolean toGenerateDescForThisObject(String objectName) throws MXException, RemoteException {
		return getMaximoDD().getMboSetInfo(objectName) != null
				&& getMaximoDD().getMboSetInfo(objectName).getMboValueInfo("DESCRIPTION") != null;
	}
}
