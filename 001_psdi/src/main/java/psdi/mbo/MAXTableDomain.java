package psdi.mbo;

import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A field whose value must be found in another object: the relationship (object and where clause
 * with :attribute binds of the field's Mbo) must give at least one row. The lookup list is that
 * object restricted by the list criteria; a chosen row is copied back through the lookup key map.
 */
public class MAXTableDomain extends MboValueAdapter {

	private String objectName;
	private String relationship;
	private String listCriteria;
	private String errorGroup;
	private String errorKey;
	private String[] targets;
	private String[] sources;

	public MAXTableDomain(MboValue mbv) {
		super(mbv);
	}

	/** The object and where clause the value is validated against; a null object turns the check off. */
	public void setRelationship(String objectName, String where) {
		this.objectName = objectName;
		relationship = where;
	}

	/** The where clause of the lookup list, with :attribute binds. */
	public void setListCriteria(String where) {
		listCriteria = where;
	}

	public String getListCriteria() {
		return listCriteria == null ? "" : listCriteria;
	}

	/** The message thrown when the value is not found. */
	public void setErrorMessage(String group, String key) {
		errorGroup = group;
		errorKey = key;
	}

	/** The target attributes of the field's Mbo take the source attributes of the chosen row, in order. */
	public void setLookupKeyMapInOrder(String[] target, String[] source) {
		targets = target;
		sources = source;
	}

	/**
	 * The set key map; without one, the field takes the attribute its relationship compares with
	 * it ("personid = :supervisor" maps SUPERVISOR to PERSONID).
	 */
	String[][] getLookupKeyMap() {
		if (targets != null)
			return new String[][] { targets, sources };
		String attribute = getMboValue().getAttributeName();
		// Matches "word = :attribute" in any case. The attribute is quoted so its characters count
		// literally, and the trailing \b keeps ":supervisorid" from matching SUPERVISOR. Only the
		// first match is used.
		Matcher m = relationship == null ? null : Pattern.compile("(?i)\\b(\\w+)\\s*=\\s*:" + Pattern.quote(attribute) + "\\b").matcher(relationship);
		// Null means no map, so callers fall back to the attribute itself.
		return m != null && m.find() ? new String[][] { { attribute }, { m.group(1) } } : null;
	}

	/** The rows of the relationship for the current value; null without a relationship. */
	public MboSetRemote getMboSet() throws MXException, RemoteException {
		if (objectName == null)
			return null;
		// The set is kept under a per-field name, so each call reuses it with the current where
		// clause instead of adding another related set.
		return getMboValue().getMbo().getMboSet("$TD_" + getMboValue().getAttributeName(), objectName, relationship == null ? "" : relationship);
	}

	/** A new set of the domain object restricted by the where clause. */
	public MboSetRemote getMboSet(String where) throws MXException, RemoteException {
		return newSet(objectName, where);
	}

	/** Throws the set error message, or system#notvalid, when the relationship finds no row. */
	public void validate() throws MXException, RemoteException {
		MboValue mv = getMboValue();
		// A null value is not looked up; required fields are checked by Mbo.validate().
		if (objectName == null || mv.isNull())
			return;
		if (getMboSet().isEmpty()) {
			// The message gets the field title and the value as typed.
			Object[] params = { mv.getColumnTitle(), mv.getString() };
			if (errorGroup != null)
				throw new MXApplicationException(errorGroup, errorKey, params);
			throw new MXApplicationException("system", "notvalid", params);
		}
	}

	/** The domain object restricted by the list criteria. */
	public MboSetRemote getList() throws MXException, RemoteException {
		if (objectName == null)
			return null;
		MboSetRemote list = getMboValue().getMbo().getMboSet("$TDLIST_" + getMboValue().getAttributeName(), objectName, listCriteria == null ? "" : listCriteria);
		// Reset before it is handed out, the same way find() ends after setting a filter.
		list.reset();
		return list;
	}

	public boolean hasList() throws MXException, RemoteException {
		return objectName != null;
	}

	public String getLookupName() throws MXException, RemoteException {
		return objectName == null ? null : objectName.toLowerCase();
	}

	/** The list rows whose source attribute of this field matches the value. */
	public MboSetRemote smartFind(String value, boolean exact) throws MXException, RemoteException {
		MboSetRemote list = getList();
		if (list == null)
			return null;
		String attribute = getMboValue().getAttributeName();
		String[][] map = getLookupKeyMap();
		// The typed value belongs to the list object's attribute; with "personid = :supervisor"
		// the search on SUPERVISOR runs on PERSONID.
		for (int i = 0; map != null && i < map[0].length; i++)
			if (map[0][i].equalsIgnoreCase(attribute))
				attribute = map[1][i];
		find(list, attribute, value, exact);
		return list;
	}

	/** Restricts the set to rows whose attribute matches the value, exactly or as a part. */
	static void find(MboSetRemote set, String attribute, String value, boolean exact) throws MXException, RemoteException {
		set.setQbeExactMatch(exact);
		// An exact search on "ABC" sends "=ABC" so the whole value must match; a null or empty
		// value is passed unchanged.
		set.setQbe(attribute, exact && value != null && value.length() > 0 ? "=" + value : value);
		set.reset();
	}
}
