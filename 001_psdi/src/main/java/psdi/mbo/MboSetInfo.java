package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import psdi.util.MXException;

/**
 * The metadata of one object: its MAXOBJECT row, its attributes in attribute order and the
 * relationships it is the parent of.
 */
public class MboSetInfo {

	/**
	 * MAXOBJECT.SITEORGTYPE values in the order of their int codes.
	 */
	private static final String[] SITEORGTYPES = { "SYSTEM", "SITE", "ORG", "ITEMSET", "COMPANYSET", "SYSTEMORGSITE",
			"SYSTEMORG", "ORGAPPFILTER", "SITEAPPFILTER", "SYSTEMAPPFILTER", "ORGSITE", "SYSTEMSITE" };

	String objectName;
	String className;
	String entityName;
	String serviceName;
	boolean persistent;
	boolean view;
	int siteOrgType;
	String uniqueIDName;
	String altIxName;
	boolean languageTable;
	Entity entity;
	Vector<MboValueInfo> attributes = new Vector<MboValueInfo>();
	Hashtable<String, MboValueInfo> attributeMap = new Hashtable<String, MboValueInfo>();
	Hashtable<String, String[]> relationships = new Hashtable<String, String[]>();

	MboSetInfo(String objectName, String className, String entityName, String serviceName, boolean persistent, boolean view, String siteOrgType) {
		this.objectName = objectName;
		this.className = className;
		// The entity name is kept in upper case; null stays null.
		this.entityName = entityName == null ? null : entityName.toUpperCase();
		this.serviceName = serviceName;
		this.persistent = persistent;
		this.view = view;
		// No match, including a null type, leaves the code at 0, SYSTEM. Matching ignores case.
		for (int i = 0; i < SITEORGTYPES.length; i++)
			if (SITEORGTYPES[i].equalsIgnoreCase(siteOrgType))
				this.siteOrgType = i;
	}

	void addAttribute(MboValueInfo mvi) {
		attributes.add(mvi);
		// Lookups upper-case the name, so an attribute is found only if attributeName is stored in
		// upper case.
		attributeMap.put(mvi.attributeName, mvi);
	}

	public MboValueInfo getAttribute(String attributeName) throws MXException, RemoteException {
		return getMboValueInfo(attributeName);
	}

	/**
	 * The table (or view) mapping of the object.
	 */
	public Entity getEntity() {
		return entity;
	}

	/**
	 * The table or view name of the object.
	 */
	public String getEntityName() throws MXException, RemoteException {
		return entityName;
	}

	/**
	 * The key attributes in primary key column order.
	 */
	public Iterator getKeyAttributeIterator() throws RemoteException {
		Vector<MboValueInfo> keys = new Vector<MboValueInfo>();
		for (MboValueInfo mvi : attributes) {
			// Keys are insertion-sorted by primaryKeyColSeq. Equal sequence numbers keep attribute
			// order, because the strict < inserts a later one after them; for example, sequences
			// 2, 1, 2 give 1, 2, 2.
			if (!mvi.isKey())
				continue;
			int i = 0;
			while (i < keys.size() && keys.get(i).primaryKeyColSeq < mvi.primaryKeyColSeq)
				i++;
			keys.add(i, mvi);
		}
		return keys.iterator();
	}

	/**
	 * The attribute of that name (any case), null when the object has none.
	 */
	public MboValueInfo getMboValueInfo(String attributeName) {
		return attributeName == null ? null : attributeMap.get(attributeName.toUpperCase());
	}

	/**
	 * All attributes in MAXATTRIBUTE.ATTRIBUTENO order.
	 */
	public Enumeration getMboValuesInfo() throws MXException, RemoteException {
		return attributes.elements();
	}

	public String getName() throws MXException, RemoteException {
		return objectName;
	}

	public String getObjectName() throws MXException, RemoteException {
		return objectName;
	}

	public int getSiteOrgType() throws MXException, RemoteException {
		return siteOrgType;
	}

	/**
	 * The unique id column of the object's table.
	 */
	public String getUniqueIDName() {
		return uniqueIDName;
	}

	/**
	 * True when the object's table holds the translations of another table.
	 */
	public boolean isLanguageTable() throws MXException, RemoteException {
		return languageTable;
	}

	public boolean isPersistent() throws MXException, RemoteException {
		return persistent;
	}

	public boolean isView() {
		return view;
	}

	/**
	 * The set class (MAXOBJECT.CLASSNAME), null for a plain MboSet.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * The service of the object (MAXOBJECT.SERVICENAME), may be null.
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * The child object and where clause of the named relationship (any case), null when absent.
	 */
	public String[] getRelationship(String relationshipName) {
		// Relationship keys must be stored in upper case to be found.
		return relationshipName == null ? null : relationships.get(relationshipName.toUpperCase());
	}
}
