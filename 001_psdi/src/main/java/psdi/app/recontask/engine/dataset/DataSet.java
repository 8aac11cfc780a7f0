package psdi.app.recontask.engine.dataset;

import java.util.Hashtable;

/**
 * A reconciliation data set: the objects it compares (named through a synonym domain), the
 * specification object of each master object, the object/specification pairs, and the
 * attributes of each object that comparisons leave out.
 */
public class DataSet {

	private final String objectNameDomainId;
	private final Hashtable specForMaster;
	private final String[][] objectSpecPairs;
	private final Hashtable excludes;

	/**
	 * The tables are kept as given. Their keys must be upper case, because the lookups upper-case
	 * the name.
	 */
	public DataSet(String objectNameDomainId, Hashtable specForMaster, String[][] objectSpecPairs, Hashtable excludes) {
		this.objectNameDomainId = objectNameDomainId;
		this.specForMaster = specForMaster;
		this.objectSpecPairs = objectSpecPairs;
		this.excludes = excludes;
	}

	public String getObjectNameDomainID() {
		return objectNameDomainId;
	}

	/** The specification object of the master object; null when it has none. */
	public String getSpecForMaster(String objectName) {
		// The name is upper-cased, so lookups ignore case.
		return objectName == null ? null : (String) specForMaster.get(objectName.toUpperCase());
	}

	public String[][] getObjectSpecPairs() {
		// Null when the set was built without pairs.
		return objectSpecPairs;
	}

	/** The attributes of the object that are not compared; null when none are left out. */
	public String[] getAttributesExcludeList(String objectName) {
		// The name is upper-cased, so lookups ignore case.
		return objectName == null ? null : (String[]) excludes.get(objectName.toUpperCase());
	}
}
