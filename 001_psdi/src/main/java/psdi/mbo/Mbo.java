package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.BitFlag;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * A business object: one row of its object's table, held by an MboSet. Its attribute values are
 * MboValues created when first used; the fetched row is kept until then. Related sets are created
 * by relationship name, kept by that name and saved in the transaction of this Mbo's set.
 * Subclasses override the hooks init, add, modify, canDelete, appValidate, save and commit.
 */
public class Mbo implements MboRemote, MboConstants {

	private MboSet mboSet;
	private final Hashtable values = new Hashtable();	// attribute (upper case) -> MboValue
	private Hashtable fetched;	// attribute (upper case) -> MaxType read from the row; null for a new Mbo
	private final Hashtable relatedSets = new Hashtable();	// relationship name (upper case) -> MboSetRemote
	private long flags;	// NOADD 1, NOUPDATE 2, NODELETE 4 (READONLY 7), HIDDEN 256
	private boolean newMbo;
	private boolean deleted;
	private boolean modified;
	private boolean selected;
	private boolean zombie;
	private boolean initializing;	// while init() of a fetched Mbo runs
	private boolean propagateKeyFlag = true;
	private boolean eSigFieldModified;
	private boolean eAuditFieldModified;
	private final BitFlag rowRestrictionFlag = new BitFlag(0L);	// row security restrictions; none are defined
	private final Vector deleteForInsert = new Vector();	// child objects whose rows are deleted before insert

	protected Mbo() {
	}

	public Mbo(MboSet ms) throws RemoteException {
		mboSet = ms;
	}

	static MXException remote(RemoteException e) {
		return new MXSystemException("system", "remoteexception", e);
	}

	/** Turns a failure of a reflective or nested call into the exception to throw. */
	static MXException rethrow(Throwable t) {
		if (t instanceof MXException)
			return (MXException) t;
		if (t instanceof RemoteException)
			return remote((RemoteException) t);
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
		return new MXSystemException("system", "major", t);
	}

	// ---- life cycle hooks

	/** Runs on every new or fetched Mbo before it is used; sets field flags. */
	public void init() throws MXException {
	}

	/** Runs on a new Mbo after init(); sets the values of a new record. */
	public void add() throws MXException, RemoteException {
	}

	/** Runs when an unchanged fetched Mbo gets its first change. */
	public void modify() throws MXException, RemoteException {
	}

	/** Runs before the Mbo is marked for deletion; throws when it may not be deleted. */
	public void canDelete() throws MXException, RemoteException {
	}

	/** Cross-field rules, run at save after the field validation. */
	public void appValidate() throws MXException, RemoteException {
	}

	/** Runs at save before the row is written. */
	public void save() throws MXException, RemoteException {
	}

	/** Runs after the transaction that wrote the row has committed. */
	protected void commit() {
	}

	/** Runs when a related set is first created for this Mbo. */
	public void initRelationship(String relationName, MboSetRemote set) throws MXException, RemoteException {
	}

	/** Runs when the value of the attribute is created and before a checked change of it; sets its flags. */
	public void initFieldFlagsOnMbo(String attribute) throws MXException, RemoteException {
	}

	/** Attribute names in the order their pending validation runs at save; null keeps any order. */
	public String[] getValidateOrder() {
		return null;
	}

	/** Whether the value of the attribute is left out by copy(). */
	protected boolean skipCopyField(MboValueInfo mvi) throws MXException, RemoteException {
		return false;
	}

	/**
	 * Fetched row: keeps the row, runs init(); what init() sets is the state as fetched, not a
	 * change.
	 */
	void initFetched(Hashtable row) throws MXException {
		fetched = row;
		// The flag is cleared in finally, so a failing init() does not leave the Mbo marked as
		// initializing.
		initializing = true;
		try {
			init();
		} finally {
			initializing = false;
		}
		// Values set by init() call valueChanged(), which sets modified. Clearing it keeps an
		// untouched fetched row out of the save.
		modified = false;
	}

	/**
	 * New row: the unique id, the owner's keys of the relationship, the defaults (of the set, else
	 * of the attribute: &SYSDATE&, &USERNAME&; &AUTOKEY& through generateAutoKey()), then init()
	 * and add().
	 */
	void initNew() throws MXException, RemoteException {
		// Set before any value is filled in, so valueChanged() does not run modify() for a new
		// row, and isUpdatable() lets it be filled in a NOUPDATE set.
		newMbo = true;
		MboSetInfo info = getMboSetInfo();
		String uid = info.getUniqueIDName();
		if (uid != null && info.isPersistent() && info.getMboValueInfo(uid) != null)
			getMboValue(uid).generateUniqueID();
		// The owner's keys go in before the defaults; the isNull check below then keeps a default
		// from overwriting them.
		mboSet.setRelationshipKeys(this);
		for (Enumeration e = info.getMboValuesInfo(); e.hasMoreElements();) {
			MboValueInfo mvi = (MboValueInfo) e.nextElement();
			String attr = mvi.getAttributeName();
			String def = mboSet.getDefaultValue(attr);
			if (def == null)
				def = mvi.getDefaultValue();
			// Skipped: no default, &AUTOKEY& (handled after the loop), or a value already set. Any
			// other "&...&" default is not applied.
			if (def == null || def.length() == 0 || def.equalsIgnoreCase("&AUTOKEY&") || !isNull(attr))
				continue;
			// Defaults may land on read-only fields and must not run field validation or actions.
			long access = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;
			if (def.equalsIgnoreCase("&SYSDATE&"))
				getMboValue(attr).setValue(MXServer.getMXServer().getDate(), access);
			else if (def.equalsIgnoreCase("&USERNAME&"))
				getMboValue(attr).setValue(getUserInfo().getUserName(), access);
			else if (!def.startsWith("&"))
				getMboValue(attr).setValue(def, access);
		}
		// Autokeys come after the plain defaults and before init() and add(), so both hooks see
		// the key.
		if (mboSet.isAutoKeyed())
			generateAutoKey();
		init();
		add();
	}

	void setZombie() {
		zombie = true;
	}

	boolean isInitializing() {
		return initializing;
	}

	MaxType getFetchedValue(String attribute) {
		return fetched == null ? null : (MaxType) fetched.get(attribute.toUpperCase());
	}

	/** The current value of the attribute, without creating its MboValue; null when it has none. */
	MaxType currentOf(String attribute) {
		MboValue mv = (MboValue) values.get(attribute.toUpperCase());
		// Reads the value without building an MboValue, which would run the field's initField().
		return mv != null ? mv.currentValue : getFetchedValue(attribute);
	}

	Hashtable getValues() {
		return values;
	}

	MboSet getMboSetImpl() {
		return mboSet;
	}

	/** Reads the persistent attributes of the current row into a new row table. */
	static Hashtable readRow(MboSetInfo info, ResultSet rs) throws SQLException, MXException, RemoteException {
		Hashtable row = new Hashtable();
		for (Enumeration e = info.getMboValuesInfo(); e.hasMoreElements();) {
			MboValueInfo mvi = (MboValueInfo) e.nextElement();
			if (mvi.getColumnName() != null)
				row.put(mvi.getAttributeName().toUpperCase(), MboSet.read(rs, mvi.getColumnName(), mvi.getTypeAsInt()));
		}
		return row;
	}

	/** Called by a value on each change: marks the Mbo modified and runs modify() on the first. */
	void valueChanged() throws MXException, RemoteException {
		// A zombie's changes never mark it modified or run modify().
		if (zombie)
			return;
		boolean first = !modified;
		modified = true;
		if (first && !newMbo)
			modify();
	}

	/** Whether a value may be changed without NOACCESSCHECK. */
	boolean isUpdatable() throws MXException {
		// The Mbo's own NOUPDATE always blocks. The set's NOUPDATE blocks only fetched rows, so
		// new rows of a read-only set can still be filled.
		return (flags & NOUPDATE) == 0 && (newMbo || !mboSet.isFlagSet(NOUPDATE));
	}

	// ---- values

	public MboValue getMboValue(String attribute) throws MXException {
		String key = attribute.toUpperCase();
		MboValue mv = (MboValue) values.get(key);
		if (mv != null)
			return mv;
		MboValueInfo mvi = getMboSetInfo().getMboValueInfo(key);
		if (mvi == null)
			throw new MXApplicationException("system", "noattribute", new Object[] { attribute, getName() });
		try {
			mv = mvi.getTypeAsInt() == MaxType.LONGALN ? new MboLONGALNValue() : new MboValue();
			// Registered before construct() and initField(), so a lookup of the same attribute
			// during them returns this value instead of building a second one. Every failure
			// removes it, so the next call starts fresh.
			values.put(key, mv);
			mv.construct(this, mvi);
			mv.initField();
			return mv;
		} catch (RemoteException e) {
			values.remove(key);
			throw remote(e);
		} catch (MXException e) {
			values.remove(key);
			throw e;
		} catch (RuntimeException e) {
			values.remove(key);
			throw e;
		}
	}

	/** The value of an attribute or of a "relationship.attribute" path; null when no related row. */
	private MboValue valueFor(String attribute) throws MXException {
		int dot = attribute.indexOf('.');
		if (dot < 0)
			return getMboValue(attribute);
		try {
			// Only the first row of the relationship is used. A longer path such as "a.b.c"
			// resolves one relationship per dot, recursively.
			MboRemote related = getMboSet(attribute.substring(0, dot)).getMbo(0);
			return related == null ? null : ((Mbo) related).valueFor(attribute.substring(dot + 1));
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	private MboValue target(String attribute) throws MXException {
		MboValue mv = valueFor(attribute);
		if (mv == null)
			throw new MXApplicationException("system", "norelatedmbo", new Object[] { attribute, getName() });
		return mv;
	}

	public String getString(String attribute) throws MXException {
		MboValue mv = valueFor(attribute);
		try {
			// Without a related row, the getters give "", false, 0 or null; they do not throw.
			// Only setters throw, through target().
			return mv == null ? "" : mv.getString();
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public boolean getBoolean(String attribute) throws MXException {
		MboValue mv = valueFor(attribute);
		return mv != null && !isNull(mv) && mv.getBoolean();
	}

	public int getInt(String attribute) throws MXException {
		MboValue mv = valueFor(attribute);
		return mv == null || isNull(mv) ? 0 : mv.getInt();
	}

	public long getLong(String attribute) throws MXException {
		MboValue mv = valueFor(attribute);
		return mv == null || isNull(mv) ? 0L : mv.getLong();
	}

	public double getDouble(String attribute) throws MXException {
		MboValue mv = valueFor(attribute);
		return mv == null || isNull(mv) ? 0.0 : mv.getDouble();
	}

	public Date getDate(String attribute) throws MXException {
		MboValue mv = valueFor(attribute);
		return mv == null || isNull(mv) ? null : mv.getDate();
	}

	public boolean isNull(String attribute) throws MXException {
		MboValue mv = valueFor(attribute);
		return mv == null || isNull(mv);
	}

	private static boolean isNull(MboValue mv) throws MXException {
		try {
			return mv.isNull();
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public MaxType getMboInitialValue(String attribute) throws MXException, RemoteException {
		return getMboValue(attribute).getInitialValue();
	}

	/** Texts are kept in one language here, so every language reads the stored value. */
	public String getStringTransparent(String attribute, String langCode) throws MXException {
		return getString(attribute);
	}

	public void setValue(String attribute, String value) throws MXException {
		try {
			setValue(attribute, value, 0L);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public void setValue(String attribute, String value, long accessModifier) throws MXException, RemoteException {
		target(attribute).setValue(value, accessModifier);
	}

	public void setValue(String attribute, boolean value) throws MXException {
		setValue(attribute, value, 0L);
	}

	public void setValue(String attribute, boolean value, long accessModifier) throws MXException {
		try {
			target(attribute).setValue(value, accessModifier);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public void setValue(String attribute, int value) throws MXException {
		setValue(attribute, value, 0L);
	}

	public void setValue(String attribute, int value, long accessModifier) throws MXException {
		try {
			target(attribute).setValue(value, accessModifier);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public void setValue(String attribute, long value, long accessModifier) throws MXException {
		try {
			target(attribute).setValue(value, accessModifier);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public void setValue(String attribute, double value) throws MXException {
		setValue(attribute, value, 0L);
	}

	public void setValue(String attribute, double value, long accessModifier) throws MXException {
		try {
			target(attribute).setValue(value, accessModifier);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public void setValue(String attribute, Date value) throws MXException {
		setValue(attribute, value, 0L);
	}

	public void setValue(String attribute, Date value, long accessModifier) throws MXException {
		try {
			target(attribute).setValue(value, accessModifier);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public void setValue(String attribute, java.sql.Date value, long accessModifier) throws MXException {
		setValue(attribute, (Date) value, accessModifier);
	}

	/**
	 * Sets the attribute from a row chosen in a lookup: through the field's lookup key map when it
	 * has one, else from the same attribute of the row. A row the fields already name changes nothing.
	 */
	public void setValue(String attribute, MboRemote source) throws MXException {
		try {
			MboValueAdapter field = getMboValue(attribute).getFieldClass();
			String[][] map = field instanceof MAXTableDomain ? ((MAXTableDomain) field).getLookupKeyMap() : null;
			if (map == null)
				map = new String[][] { { attribute }, { attribute } };
			// When every target attribute already holds the chosen row's value, nothing is set, so
			// no validation or action runs again.
			boolean named = true;
			for (int i = 0; i < map[0].length; i++)
				named &= getString(map[0][i]).equals(source.getString(map[1][i]));
			for (int i = 0; !named && i < map[0].length; i++)
				setValue(map[0][i], source.getString(map[1][i]), map[0][i].equalsIgnoreCase(attribute) ? 0L : NOACCESSCHECK);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	/** Sets the attribute from the selected row of a lookup set, or from its current row. */
	public void setValue(String attribute, MboSetRemote source) throws MXException {
		try {
			Vector selection = source.getSelection();
			// The first selected row wins. With no selection the current row is used, and with
			// neither nothing changes.
			MboRemote row = selection.isEmpty() ? source.getMbo() : (MboRemote) selection.elementAt(0);
			if (row != null)
				setValue(attribute, row);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	/** Texts are kept in one language here, so the value is stored as the attribute's value. */
	public void setMLValue(String attribute, String langCode, String value, long accessModifier) throws MXException {
		try {
			setValue(attribute, value, accessModifier);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public void setValueNull(String attribute) throws MXException {
		setValueNull(attribute, 0L);
	}

	public void setValueNull(String attribute, long accessModifier) throws MXException {
		try {
			target(attribute).setValueNull(accessModifier);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public void setFieldFlag(String attribute, long flag, boolean on) throws MXException {
		getMboValue(attribute).setFlag(flag, on);
	}

	public void setFieldFlag(String[] attributes, long flag, boolean on) throws MXException {
		for (int i = 0; i < attributes.length; i++)
			setFieldFlag(attributes[i], flag, on);
	}

	public void setFlag(long flag, boolean on) throws MXException {
		if (on)
			flags |= flag;
		else
			flags &= ~flag;
	}

	public boolean isFlagSet(long flag) throws MXException {
		// Every bit of the flag must be set: READONLY (7) tests true only with NOADD, NOUPDATE and
		// NODELETE all on.
		return (flags & flag) == flag;
	}

	long getFlags() {
		return flags;
	}

	public void setPropagateKeyFlag(boolean on) throws MXException {
		propagateKeyFlag = on;
	}

	boolean getPropagateKeyFlag() {
		return propagateKeyFlag;
	}

	/**
	 * Copies a changed key value to the loaded rows of the related sets whose relationship binds
	 * it, so children added before the key was known follow it.
	 */
	public void propagateKeyValue(String keyName, String keyValue) throws MXException, RemoteException {
		for (Enumeration e = relatedSets.elements(); e.hasMoreElements();)
			((MboSet) e.nextElement()).propagateKey(keyName, keyValue);
	}

	// ---- state

	public boolean toBeAdded() throws MXException {
		return newMbo;
	}

	public boolean isNew() throws MXException, RemoteException {
		return newMbo;
	}

	public boolean toBeDeleted() throws MXException {
		return deleted;
	}

	/** A new row that is not deleted, or a fetched row that is changed or deleted. */
	public boolean toBeSaved() throws MXException {
		// A new row deleted before save is just dropped. A zombie is never saved.
		return !zombie && (newMbo ? !deleted : modified || deleted);
	}

	public boolean toBeValidated() throws MXException {
		for (Enumeration e = values.elements(); e.hasMoreElements();)
			if (((MboValue) e.nextElement()).toBeValidated)
				return true;
		return false;
	}

	public boolean isModified() throws MXException {
		return modified;
	}

	public boolean isModified(String attribute) throws MXException {
		MboValue mv = (MboValue) values.get(attribute.toUpperCase());
		try {
			return mv != null && mv.isModified();
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public void setModified(boolean on) throws MXException, RemoteException {
		modified = on;
	}

	public void setESigFieldModified(boolean on) throws MXException, RemoteException {
		eSigFieldModified = on;
	}

	boolean isESigFieldModified() {
		return eSigFieldModified;
	}

	public void setEAuditFieldModified(boolean on) throws MXException, RemoteException {
		eAuditFieldModified = on;
	}

	public boolean isZombie() throws MXException {
		return zombie;
	}

	/**
	 * Whether the Mbo is loaded by the migration manager, whose loads skip the validation of long
	 * descriptions. The migration manager's loads do not run on this server.
	 */
	public boolean isForDM() throws MXException, RemoteException {
		return false;
	}

	public boolean isSelected() throws MXException {
		return selected;
	}

	public void select() throws MXException {
		selected = true;
	}

	public void unselect() throws MXException {
		selected = false;
	}

	public BitFlag getRowRestrictionFlag() throws MXException, RemoteException {
		return rowRestrictionFlag;
	}

	/** Whether this row hangs under its owner through a stored link, not only in memory. */
	public boolean hasHierarchyLink() throws MXException, RemoteException {
		return mboSet.getOwner() != null && mboSet.getRelationName() != null && !newMbo;
	}

	public boolean isBasedOn(String objectName) throws MXException {
		try {
			return getName().equalsIgnoreCase(objectName) || objectName.equalsIgnoreCase(getMboSetInfo().getEntityName());
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public void addToDeleteForInsertList(String objectName) throws MXException {
		// Kept in upper case with no duplicates.
		if (!deleteForInsert.contains(objectName.toUpperCase()))
			deleteForInsert.addElement(objectName.toUpperCase());
	}

	// ---- delete

	/** The checks run first, so that a refusal comes before an override of delete(long) deletes the dependent rows. */
	public void delete() throws MXException {
		try {
			checkDelete(0L);
			delete(0L);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	/** Marks the Mbo for deletion at save, after the access check and canDelete(). */
	public void delete(long accessModifier) throws MXException, RemoteException {
		checkDelete(accessModifier);
		deleted = true;
	}

	/** The access check and canDelete(): throws when the Mbo may not be deleted. */
	void checkDelete(long accessModifier) throws MXException, RemoteException {
		// NOACCESSCHECK skips only the NODELETE flags. canDelete() still runs and can refuse.
		if ((accessModifier & NOACCESSCHECK) == 0 && ((flags & NODELETE) != 0 || mboSet.isFlagSet(NODELETE)))
			throw new MXAccessException("access", "nodelete", new Object[] { getName() });
		canDelete();
	}

	public void undelete() throws MXException, RemoteException {
		deleted = false;
	}

	// ---- validation

	/**
	 * The save-time validation: the pending field validations (getValidateOrder() first), the
	 * required fields, and for a new row the key uniqueness.
	 */
	public void validate() throws MXException {
		try {
			String[] order = getValidateOrder();
			// Ordered attributes that have no value object yet are skipped.
			for (int i = 0; order != null && i < order.length; i++) {
				MboValue mv = (MboValue) values.get(order[i].toUpperCase());
				if (mv != null)
					mv.validatePending();
			}
			// Copied first, because validation can create values through getMboValue() while this
			// loop runs. Values created this way are not validated in this pass.
			Object[] all = values.values().toArray();
			for (int i = 0; i < all.length; i++)
				((MboValue) all[i]).validatePending();
			for (Enumeration e = getMboSetInfo().getMboValuesInfo(); e.hasMoreElements();) {
				MboValueInfo mvi = (MboValueInfo) e.nextElement();
				String attr = mvi.getAttributeName();
				MboValue mv = (MboValue) values.get(attr.toUpperCase());
				// A created value's required flag wins over the metadata, because field flags can
				// change it per row.
				boolean required = mv != null ? mv.isRequired() : mvi.isRequired();
				// An attribute never touched is read from the fetched row. For a new row it has no
				// value and counts as null.
				if (required && (mv != null ? mv.isNull() : currentOf(attr) == null || currentOf(attr).isNull()))
					throw new MXApplicationException("system", "null", new Object[] { getName(), mvi.getTitle() == null ? attr : mvi.getTitle() });
			}
			if (newMbo)
				validateKeyUniqueness();
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	/** Throws when another row of the object, stored or in this set, has the key of this new row. */
	public void validateKeyUniqueness() throws MXException, RemoteException {
		Vector keys = new Vector();
		for (Iterator it = getMboSetInfo().getKeyAttributeIterator(); it.hasNext();)
			keys.addElement(((MboValueInfo) it.next()).getAttributeName());
		if (keys.isEmpty())
			return;
		StringBuffer where = new StringBuffer();
		Object[] params = new Object[keys.size()];
		for (int i = 0; i < keys.size(); i++) {
			String attr = (String) keys.elementAt(i);
			params[i] = getString(attr);
			where.append(i == 0 ? "" : " and ").append(isNull(attr) ? attr + " is null" : attr + " = :" + (i + 1));
		}
		// Rows added to this set are not stored yet, so they are compared here by string value.
		// Deleted rows do not count.
		for (int i = 0; i < mboSet.getSize(); i++) {
			Mbo other = (Mbo) mboSet.getMbo(i);
			if (other == this || other.toBeDeleted())
				continue;
			boolean same = true;
			for (int k = 0; same && k < keys.size(); k++)
				same = other.getString((String) keys.elementAt(k)).equals(params[k]);
			if (same)
				throw new MXApplicationException("system", "duplicatekey", params);
		}
		SqlFormat sf = new SqlFormat(getUserInfo(), where.toString());
		for (int i = 0; i < keys.size(); i++)
			if (!isNull((String) keys.elementAt(i)))
				sf.setObject(i + 1, getName(), (String) keys.elementAt(i), (String) params[i]);
		if (mboSet.exists(sf.format()))
			throw new MXApplicationException("system", "duplicatekey", params);
	}

	/** Refuses the save when the set belongs to an application and the user may not use the row's site. */
	public void checkSiteOrgAccessForSave() throws MXException, RemoteException {
		// Checked only for a set bound to an application, on an object with SITEID, when the site
		// is filled in.
		if (mboSet.getApp() == null || getMboSetInfo().getMboValueInfo("SITEID") == null || isNull("siteid"))
			return;
		if (!getProfile().getSite(getString("siteid")))
			throw new MXAccessException("access", "nositeaccess", new Object[] { getString("siteid"), getName() });
	}

	public boolean sigopGranted(String sigOption) throws MXException, RemoteException {
		String app = mboSet.getApp();
		// Without an application there are no options to check, so every option counts as granted.
		if (app == null || app.length() == 0)
			return true;
		return getProfile().getAppOptions(app).contains(sigOption.toUpperCase());
	}

	public void sigOptionAccessAuthorized(String sigOption) throws MXException {
		try {
			if (!sigopGranted(sigOption))
				throw new MXAccessException("access", "notauthorized", new Object[] { mboSet.getApp(), sigOption });
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	// ---- keys

	/** Sets the next AUTOKEY value on each empty attribute whose default is &AUTOKEY&. */
	public void generateAutoKey() throws MXException, RemoteException {
		for (Enumeration e = getMboSetInfo().getMboValuesInfo(); e.hasMoreElements();) {
			MboValueInfo mvi = (MboValueInfo) e.nextElement();
			// Only empty attributes get a key, so a value set by a default or a caller is kept.
			if ("&AUTOKEY&".equalsIgnoreCase(mvi.getDefaultValue()) && isNull(mvi.getAttributeName()))
				getMboValue(mvi.getAttributeName()).autoKey();
		}
	}

	public String getUniqueIDName() throws MXException {
		return getMboSetInfo().getUniqueIDName();
	}

	public long getUniqueIDValue() throws MXException {
		String uid = getUniqueIDName();
		// 0 when the object has no unique id attribute.
		return uid == null ? 0L : getLong(uid);
	}

	// ---- copy

	public MboRemote copy() throws MXException {
		try {
			return copy(mboSet);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	/**
	 * Adds a row to the target set and copies the stored values (and the set non-persistent ones) into it, except the unique id, the
	 * keys the target's relationship gives from its owner and what skipCopyField() excludes.
	 */
	public MboRemote copy(MboSetRemote target) throws MXException, RemoteException {
		// The new row has already run initNew(), so it holds its defaults and the owner keys; the
		// loop overwrites them.
		Mbo copy = (Mbo) target.add(NOACCESSCHECK);
		String uid = getUniqueIDName();
		MboSetInfo targetInfo = target.getMboSetInfo();
		for (Enumeration e = getMboSetInfo().getMboValuesInfo(); e.hasMoreElements();) {
			MboValueInfo mvi = (MboValueInfo) e.nextElement();
			String attr = mvi.getAttributeName();
			MaxType v = currentOf(attr);
			// non-persistent values are copied when they are set (the move of an asset copies its new-site fields)
			boolean unset = v == null || v.isNull() || mvi.getTypeAsInt() == MaxType.LONGALN;
			// Skipped: an unset non-persistent value, the unique id, an attribute with no value at
			// all (the target keeps its default), one the target lacks, one excluded by
			// skipCopyField(), or one bound by the target's relationship.
			if (mvi.getColumnName() == null && unset || attr.equalsIgnoreCase(uid) || v == null || targetInfo.getMboValueInfo(attr) == null || skipCopyField(mvi)
					|| ((MboSet) target).bindsKey(attr))
				continue;
			MboValue to = copy.getMboValue(attr);
			// A stored null is copied too, so it clears a default the target got.
			if (v.isNull())
				to.setValueNull(NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
			else
				to.setValue(v, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		}
		return copy;
	}

	/** A copy in the target set that counts as stored and unchanged, so it is never saved. */
	public MboRemote copyFake(MboSetRemote target) throws MXException {
		try {
			Mbo copy = (Mbo) copy(target);
			// A copy marked as fetched and unchanged: toBeSaved() stays false until it is changed
			// or deleted.
			copy.newMbo = false;
			copy.modified = false;
			return copy;
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	/** An unsaved copy of this Mbo in its own set. */
	public MboRemote duplicate() throws MXException, RemoteException {
		return copy(mboSet);
	}

	// ---- related sets

	/** The set of the named relationship of this object; created once and kept by name. */
	public MboSetRemote getMboSet(String name) throws MXException {
		MboSet set = (MboSet) relatedSets.get(name.toUpperCase());
		if (set != null) {
			// Owner values may have changed since the set was made; the kept set is told before
			// reuse.
			set.ownerChanged();
			return set;
		}
		String[] rel = getMboSetInfo().getRelationship(name);
		if (rel == null)
			throw new MXApplicationException("system", "norelationship", new Object[] { name, getName() });
		return relate(name, rel[0], rel[1]);
	}

	public MboSetRemote getMboSet(String name, String objectName) throws MXException {
		return getMboSet(name, objectName, "");
	}

	/**
	 * A set of the object under the given name, restricted by the where clause, whose :attribute
	 * binds take this Mbo's values. A set kept under the name takes the new where clause.
	 */
	public MboSetRemote getMboSet(String name, String objectName, String where) throws MXException {
		MboSet set = (MboSet) relatedSets.get(name.toUpperCase());
		// A kept set of another object under the same name is replaced by a new one.
		if (set != null && set.getNameUpper().equalsIgnoreCase(objectName)) {
			set.setRelationship(where);
			set.ownerChanged();
			return set;
		}
		return relate(name, objectName, where);
	}

	private MboSetRemote relate(String name, String objectName, String where) throws MXException {
		try {
			MboSet set = (MboSet) getMboServer().getMboSet(objectName, getUserInfo());
			set.setOwner(this);
			set.setRelationName(name);
			set.setRelationship(where);
			// Same transaction as this Mbo's set, so related rows are saved with it.
			set.setMXTransaction(getMXTransaction());
			// Stored before initRelationship(), so a hook that asks for the same name gets this
			// set.
			relatedSets.put(name.toUpperCase(), set);
			initRelationship(name, set);
			return set;
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public Hashtable getRelatedSets() throws MXException, RemoteException {
		return relatedSets;
	}

	public MboSetRemote getInstanciatedMboSet(String name) throws MXException, RemoteException {
		return (MboSetRemote) relatedSets.get(name.toUpperCase());
	}

	// ---- lists and lookups

	/** The lookup list of the attribute from its field class, or from its domain. */
	public MboSetRemote getList(String attribute) throws MXException {
		try {
			MboValue mv = getMboValue(attribute);
			MboValueAdapter field = mv.getFieldClass();
			// Without a field class, a plain adapter on the value gives its list.
			return (field != null ? field : new MboValueAdapter(mv)).getList();
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	/** The rows of the attribute's list that match the value. */
	public MboSetRemote smartFind(String attribute, String value, boolean exact) throws MXException {
		try {
			MboValueAdapter field = getMboValue(attribute).getFieldClass();
			if (field instanceof MAXTableDomain)
				return ((MAXTableDomain) field).smartFind(value, exact);
			MboSetRemote list = getList(attribute);
			if (list != null)
				MAXTableDomain.find(list, attribute, value, exact);
			return list;
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public MboSetRemote smartFind(String appName, String attribute, String value, boolean exact) throws MXException {
		// The application name does not change the search.
		return smartFind(attribute, value, exact);
	}

	/** The rows of the object whose attribute matches the value. */
	public MboSetRemote smartFindByObjectName(String objectName, String attribute, String value, boolean exact) throws MXException {
		try {
			MboSetRemote set = getMboServer().getMboSet(objectName, getUserInfo());
			MAXTableDomain.find(set, attribute, value, exact);
			return set;
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	/**
	 * Returns the list rows that match the value and fills the attribute from the row when there
	 * is exactly one; without a list the value is set as typed and null returned.
	 */
	public MboSetRemote smartFill(String attribute, String value, boolean exact) throws MXException {
		try {
			MboSetRemote found = smartFind(attribute, value, exact);
			if (found == null) {
				// Without a list, the value is set as typed with full validation, and null tells
				// the caller there is nothing to pick from.
				setValue(attribute, value, 0L);
				return null;
			}
			// Only a single match fills the field; with none or several, the caller picks from the
			// returned rows.
			if (found.count() == 1)
				setValue(attribute, found.getMbo(0));
			return found;
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	/** Control conditions are not defined for any object here, so no condition applies. */
	public HashMap evaluateCtrlConditions(HashSet sigOptions) throws MXException {
		return new HashMap();
	}

	// ---- snapshots for the client

	public MboValueData getMboValueData(String attribute) throws MXException {
		MboValue mv = valueFor(attribute);
		try {
			return mv == null ? null : new MboValueData(mv);
		} catch (RemoteException e) {
			throw remote(e);
		}
	}

	public MboValueData[] getMboValueData(String[] attributes) throws MXException {
		MboValueData[] data = new MboValueData[attributes.length];
		for (int i = 0; i < attributes.length; i++)
			data[i] = getMboValueData(attributes[i]);
		return data;
	}

	public MboData getMboData(String[] attributes) throws MXException {
		return new MboData(this, attributes);
	}

	/** The attribute's metadata as the client reads it. */
	public MboValueInfoStatic getMboValueInfoStatic(String attribute) throws MXException {
		MboValueInfo mvi = getMboSetInfo().getMboValueInfo(attribute);
		return mvi == null ? null : new MboValueInfoStatic(mvi);
	}

	// ---- context

	public MboSetRemote getThisMboSet() throws MXException {
		return mboSet;
	}

	public MboSetInfo getMboSetInfo() {
		return mboSet.getInfo();
	}

	public String getName() throws MXException {
		return mboSet.getNameUpper();
	}

	public MboRemote getOwner() throws MXException {
		return mboSet.getOwnerMbo();
	}

	public UserInfo getUserInfo() throws MXException {
		return mboSet.getUser();
	}

	public String getUserName() throws MXException, RemoteException {
		return getUserInfo().getUserName();
	}

	public Locale getClientLocale() throws MXException, RemoteException {
		return getUserInfo().getLocale();
	}

	public TimeZone getClientTimeZone() throws MXException, RemoteException {
		return getUserInfo().getTimeZone();
	}

	public MboServerInterface getMboServer() throws MXException, RemoteException {
		return mboSet.getMboServer();
	}

	public Translate getTranslator() throws MXException, RemoteException {
		return getMboServer().getMaximoDD().getTranslator();
	}

	public ProfileRemote getProfile() throws MXException, RemoteException {
		return mboSet.getProfile();
	}

	public MXLogger getMboLogger() throws MXException {
		// Named by the object in lower case, such as "maximo.mbo.asset" for ASSET.
		return MXLoggerFactory.getLogger("maximo.mbo." + getName().toLowerCase());
	}

	public psdi.txn.MXTransaction getMXTransaction() throws MXException, RemoteException {
		return mboSet.getMXTransaction();
	}

	/** The organization of the row, for the GL attribute's account structure. */
	public String getOrgForGL(String attribute) throws MXException {
		// Gives "" for an object without ORGID.
		return getMboSetInfo().getMboValueInfo("ORGID") == null ? "" : getString("orgid");
	}

	/** The row's organization or site, as the type of the variable in MAXVARTYPE asks; else "". */
	public String getOrgSiteForMaxvar(String varName) throws MXException, RemoteException {
		String type = mboSet.query("select vartype from maxvartype where varname = ?", new String[] { varName.toUpperCase() });
		String attr = "ORG".equalsIgnoreCase(type) ? "ORGID" : "SITE".equalsIgnoreCase(type) ? "SITEID" : null;
		return attr == null || getMboSetInfo().getMboValueInfo(attr) == null ? "" : getString(attr);
	}

	// ---- save support

	/** State to put back when the save fails: flags, row list position is the set's. */
	Object[] snapshot() {
		// Only values created by now are captured. restore() leaves values created later as they
		// are.
		Hashtable vals = new Hashtable();
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			vals.put(key, ((MboValue) values.get(key)).snapshot());
		}
		// Layout read by restore(): values by attribute, then newMbo, deleted and modified in that
		// order.
		return new Object[] { vals, new boolean[] { newMbo, deleted, modified } };
	}

	void restore(Object[] s) {
		Hashtable vals = (Hashtable) s[0];
		for (Enumeration e = vals.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			MboValue mv = (MboValue) values.get(key);
			if (mv != null)
				mv.restore((Object[]) vals.get(key));
		}
		boolean[] state = (boolean[]) s[1];
		newMbo = state[0];
		deleted = state[1];
		modified = state[2];
	}

	/** After the commit: the row is stored and unchanged. */
	void saved() {
		// A saved new row gets a fetched table, so currentOf() and getFetchedValue() then give the
		// saved values.
		if (fetched == null)
			fetched = new Hashtable();
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			MboValue mv = (MboValue) values.get(key);
			mv.saved();
			// Only created values are written back. An untouched attribute keeps its fetched
			// value, which is what was stored.
			fetched.put(key, mv.currentValue.clone());
		}
		newMbo = false;
		modified = false;
		eSigFieldModified = false;
		eAuditFieldModified = false;
	}
}
