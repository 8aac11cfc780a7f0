package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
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
		// Applying upper to both sides makes the match ignore case; the path is bound as a
		// parameter typed like CLASSSTRUCTURE.HIERARCHYPATH.
		SqlFormat sqf = new SqlFormat(userInfo, "upper(hierarchypath) = upper(:1)");
		sqf.setObject(1, "CLASSSTRUCTURE", "HIERARCHYPATH", hierarchyPath);
		set.setWhere(sqf.format());
		// Only the first match is returned; getMbo gives null past the last row, so an empty set
		// gives null.
		return set.getMbo(0);
	}

	/**
	 * The classification's description followed by the description part of each attribute
	 * that has one, in the order of the set, separated by ", ".
	 */
	public String generateDescription(ClassStructureRemote classStructure, SpecificationMboSetRemote specSet) throws MXException, RemoteException {
		// When the classification's description is empty, the first part gets no leading
		// separator. Example: "PUMP" with parts "10 HP" and "STEEL" gives "PUMP, 10 HP, STEEL".
		StringBuffer desc = new StringBuffer(classStructure.genClassstructureDesc());
		// getMbo returns null past the last row, which ends the loop.
		for (int i = 0; specSet.getMbo(i) != null; i++) {
			MboRemote spec = specSet.getMbo(i);
			// Rows marked for deletion and rows that are not SpecificationMbo add nothing.
			if (spec.toBeDeleted() || !(spec instanceof SpecificationMbo))
				continue;
			String part = ((SpecificationMbo) spec).generateDesc();
			// Null or empty parts are skipped, so no doubled ", " appears.
			if (part != null && part.length() > 0)
				desc.append(desc.length() == 0 ? "" : ", ").append(part);
		}
		return desc.toString();
	}

	/** The use-with row of the class attribute for the object; null when it is not used with it. */
	public MboRemote getClassSpecUseWith(MboRemote classSpec, String objectName) throws MXException, RemoteException {
		// :classspecid is bound from classSpec; the relationship name holds the object name, so
		// each object gets its own set.
		SqlFormat sqf = new SqlFormat(classSpec, "classspecid = :classspecid and objectname = :1");
		sqf.setObject(1, "CLASSSPECUSEWITH", "OBJECTNAME", objectName);
		return classSpec.getMboSet("$usewith_" + objectName, "CLASSSPECUSEWITH", sqf.format()).getMbo(0);
	}

	/** Descriptions are generated for the objects that have a description. */
	public boolean toGenerateDescForThisObject(String objectName) throws MXException, RemoteException {
		// An object unknown to the data dictionary, or one without a DESCRIPTION attribute, gives
		// false.
		return getMaximoDD().getMboSetInfo(objectName) != null
				&& getMaximoDD().getMboSetInfo(objectName).getMboValueInfo("DESCRIPTION") != null;
	}

	/** The set the next attribute search is made for (the set its where clause will be set on). */
	private MboSetRemote attributesSearchSet = null;

	/** The classification of the unique id; null when there is none. */
	public MboRemote getClassStructure(UserInfo userInfo, String uniqueId) throws MXException, RemoteException {
		MboSetRemote set = getMboSet("CLASSSTRUCTURE", userInfo);
		// The unique id is matched exactly, so at most one row is found.
		SqlFormat sqf = new SqlFormat(userInfo, "classstructureuid = :1");
		sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREUID", uniqueId);
		set.setWhere(sqf.format());
		return set.getMbo(0);
	}

	/** The classification of the hierarchy path that is used with the object; null when there is none. */
	public MboRemote getClassStructureFromPath(UserInfo userInfo, String hierarchyPath, String objectName) throws MXException, RemoteException {
		MboSetRemote set = getMboSet("CLASSSTRUCTURE", userInfo);
		// Same path match as the other overload, limited to classifications with a CLASSUSEWITH
		// row for the object.
		SqlFormat sqf = new SqlFormat(userInfo, "upper(hierarchypath) = upper(:1) and classstructureid in (select classstructureid from classusewith where objectname = :2)");
		sqf.setObject(1, "CLASSSTRUCTURE", "HIERARCHYPATH", hierarchyPath);
		sqf.setObject(2, "CLASSUSEWITH", "OBJECTNAME", objectName);
		set.setWhere(sqf.format());
		return set.getMbo(0);
	}

	public void setAttributesSearchMboSet(MboSetRemote searchSet) throws MXException, RemoteException {
		attributesSearchSet = searchSet;
	}

	/**
	 * The where clause on the object (ASSET, CI, ...) that finds the records of the classification
	 * or its descendants whose specification rows (<object>SPEC) hold each attribute value given in
	 * the class's attribute rows (ALNVALUE or NUMVALUE).
	 */
	public String classAndAttributesSearch(UserInfo userInfo, String objectName, MboRemote classStructure, MboSetRemote classSpecSet) throws MXException, RemoteException {
		// ASSET gives assetnum, CI gives cinum, any other name its lower case plus "num"
		// (LOCATIONS gives locationsnum). The object name and key become SQL text, so the name
		// must have a matching <object>SPEC table.
		String key = objectName.equals("ASSET") ? "assetnum" : objectName.equals("CI") ? "cinum" : objectName.toLowerCase() + "num";
		// Finds records whose classification has a CLASSANCESTOR row naming the given one as
		// ancestor.
		SqlFormat sqf = new SqlFormat(userInfo, "classstructureid in (select classstructureid from classancestor where ancestor = :1)");
		sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", classStructure.getString("classstructureid"));
		StringBuffer where = new StringBuffer(sqf.format());
		MboRemote spec;
		for (int i = 0; (spec = classSpecSet.getMbo(i)) != null; i++) {
			// ALNVALUE wins when both values are set; a row with neither adds no condition.
			String column = !spec.isNull("alnvalue") ? "alnvalue" : !spec.isNull("numvalue") ? "numvalue" : null;
			if (column == null)
				continue;
			// Each attribute adds one AND subquery, so a record must match every given value. Two
			// attributes give two "and ... in (select ...)" clauses.
			sqf = new SqlFormat(userInfo, " and " + key + " in (select " + key + " from " + objectName + "spec where assetattrid = :1 and " + column + " = :2)");
			sqf.setObject(1, "CLASSSPEC", "ASSETATTRID", spec.getString("assetattrid"));
			// The column name in upper case gives CLASSSPEC.ALNVALUE or CLASSSPEC.NUMVALUE as the
			// type of the bound value.
			sqf.setObject(2, "CLASSSPEC", column.toUpperCase(), spec.getString(column));
			where.append(sqf.format());
		}
		return where.toString();
	}
}
