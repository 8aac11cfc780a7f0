package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * The metadata of one attribute: its MAXATTRIBUTE row.
 */
public class MboValueInfo {

	/**
	 * Package-private: MboValueInfoStatic reads these fields directly.
	 */
	String objectName;
	String attributeName;
	String columnName;
	String entityName;
	String maxType;
	int type;
	int length;
	int scale;
	boolean required;
	boolean persistent;
	String defaultValue;
	String className;
	String domainId;
	String autoKeyName;
	String title;
	String remarks;
	boolean mlSupported;
	boolean mlInUse;
	boolean eauditEnabled;
	boolean esigEnabled;
	boolean ldOwner;
	boolean restricted;
	int primaryKeyColSeq;

	void setType(String maxType) {
		// The type name is upper-cased before the lookup, so it may be written in any case; a null
		// name throws NullPointerException.
		this.maxType = maxType.toUpperCase();
		type = MaxType.getTypeAsInt(this.maxType);
	}

	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * The default of a new value, as written in MAXATTRIBUTE (may hold &amp;SYSDATE&amp; style
	 * tokens); null when there is none.
	 */
	public String getDefaultValue() throws MXException, RemoteException {
		return defaultValue;
	}

	/**
	 * Null or empty means no domain; MboValueAdapter treats both alike.
	 */
	public String getDomainId() throws RemoteException {
		return domainId;
	}

	/**
	 * The column of the object's table or view that holds the attribute.
	 */
	public String getEntityColumnName() throws MXException {
		// Returns the same field as getColumnName.
		return columnName;
	}

	public int getLength() throws MXException, RemoteException {
		return length;
	}

	public String getName() throws MXException, RemoteException {
		// Returns the same field as getAttributeName.
		return attributeName;
	}

	/**
	 * The position in the primary key, 0 when the attribute is not part of it.
	 */
	public int getPrimaryKeyColSequence() throws MXException, RemoteException {
		return primaryKeyColSeq;
	}

	public int getScale() throws MXException, RemoteException {
		return scale;
	}

	public String getTitle() throws MXException, RemoteException {
		return title;
	}

	/**
	 * The MaxType code of the attribute type.
	 */
	public int getTypeAsInt() throws RemoteException {
		return type;
	}

	public boolean isEAuditEnabled() throws MXException, RemoteException {
		return eauditEnabled;
	}

	public boolean isESigEnabled() throws MXException, RemoteException {
		return esigEnabled;
	}

	public boolean isKey() {
		// Key positions start at 1, so 0 means not part of the key.
		return primaryKeyColSeq > 0;
	}

	public boolean isMLInUse() throws MXException {
		return mlInUse;
	}

	public boolean isMLSupported() {
		return mlSupported;
	}

	public boolean isPersistent() throws MXException {
		return persistent;
	}

	public boolean isRequired() throws MXException, RemoteException {
		return required;
	}

	public boolean isRestricted() throws MXException, RemoteException {
		return restricted;
	}

	/**
	 * The field class (MAXATTRIBUTE.CLASSNAME), may be null.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * The AUTOKEY name that numbers new values, may be null.
	 */
	public String getAutoKeyName() {
		return autoKeyName;
	}

	public String getObjectName() {
		return objectName;
	}

	/**
	 * The table column, null when the attribute is not persistent.
	 */
	public String getColumnName() {
		return columnName;
	}
}
