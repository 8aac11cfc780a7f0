package psdi.mbo;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * One attribute value of an Mbo. It keeps the current, previous and initial (fetched) value and
 * the field flags, and runs the field class bound to the attribute: on setValue the access check,
 * then the domain check and the field class validate(), then its action().
 */
public class MboValue implements MboConstants {

	protected MaxType currentValue;

	protected Mbo mbo;

	protected MboValueInfo mbovalueinfo;

	protected MaxType previousValue;

	protected boolean toBeValidated;

	private MaxType initialValue;
	private MboValueAdapter fieldClass;	// the field class of the attribute, or null
	/**
	 * isReadOnly() and isFlagSet() require every bit of the mask to be set, while isRequired()
	 * accepts any bit.
	 */
	private long flags;	// READONLY 7, REQUIRED 128, HIDDEN 256, 64 validation pending, others kept as set
	private long fieldAccess;	// access modifier of the setValue in progress
	private boolean modified;
	private boolean initializing;	// while the field class initializes the value

	public MboValue() {
	}

	/**
	 * Second phase of the construction: binds the value to its Mbo and attribute and loads the
	 * fetched value, if the Mbo was fetched.
	 */
	public void construct(Mbo mbo, MboValueInfo mvi) throws MXException {
		this.mbo = mbo;
		mbovalueinfo = mvi;
		try {
			int type = mvi.getTypeAsInt();
			currentValue = new MaxType(mbo.getUserInfo().getLocale(), mbo.getUserInfo().getTimeZone(), type);
			currentValue.setMaxLength(mvi.getLength());
			// Only DECIMAL and AMOUNT carry a scale.
			if (type == MaxType.DECIMAL || type == MaxType.AMOUNT)
				currentValue.setScale(mvi.getScale());
			if (mvi.isRequired())
				flags |= REQUIRED;
		} catch (RemoteException e) {
			throw Mbo.remote(e);
		}
		MaxType fetched = mbo.getFetchedValue(mvi.getAttributeName());
		if (fetched != null)
			currentValue.setValue(fetched);
		// Separate clones keep the previous and initial values from changing when currentValue is
		// later changed in place.
		previousValue = (MaxType) currentValue.clone();
		initialValue = (MaxType) currentValue.clone();
	}

	/**
	 * Creates the field class named by the attribute and runs its init() and initValue(), then the
	 * Mbo's initFieldFlagsOnMbo (both asked again before a checked change). What these set is the
	 * initial state of the value, not a change.
	 */
	void initField() throws MXException, RemoteException {
		// While this flag is set, change() neither marks the value modified nor notifies the Mbo.
		// The finally block clears it even when the field class fails.
		initializing = true;
		try {
			String className = mbovalueinfo.getClassName();
			if (className != null && className.trim().length() > 0) {
				try {
					fieldClass = (MboValueAdapter) Class.forName(className.trim()).getConstructor(new Class[] { MboValue.class })
							.newInstance(new Object[] { this });
				} catch (InvocationTargetException e) {
					// The field class's own exception is surfaced unwrapped. A missing class, a
					// missing MboValue constructor, or a class that is not an MboValueAdapter
					// becomes the system/fieldclass error instead.
					throw Mbo.rethrow(e.getCause());
				} catch (Exception e) {
					throw new MXApplicationException("system", "fieldclass", new Object[] { className, getAttributeName() }, e);
				}
				fieldClass.init();
				fieldClass.initValue();
			} else if (mbovalueinfo.getDomainId() != null) {
				// without a class of its own, an attribute of a table domain has the domain's field class
				DomainInfo domain = getMboServer().getMaximoDD().getDomainInfo(mbovalueinfo.getDomainId());
				fieldClass = domain == null ? null : domain.getDomainObject(this);
			}
			mbo.initFieldFlagsOnMbo(getAttributeName());
		} finally {
			initializing = false;
		}
		// Values set by init() and initValue() become the initial value, so isChangedForSave()
		// does not count them. Only a value already marked modified keeps the older initial value.
		if (!modified)
			initialValue = (MaxType) currentValue.clone();
	}

	MboValueAdapter getFieldClass() {
		return fieldClass;
	}

	public Mbo getMbo() {
		return mbo;
	}

	public MboValueInfo getMboValueInfo() throws MXException, RemoteException {
		return mbovalueinfo;
	}

	public MboServerInterface getMboServer() throws MXException {
		try {
			return mbo.getMboServer();
		} catch (RemoteException e) {
			throw Mbo.remote(e);
		}
	}

	public String getAttributeName() {
		return mbovalueinfo.getAttributeName();
	}

	public String getName() throws MXException {
		return getAttributeName();
	}

	public String getColumnTitle() throws MXException, RemoteException {
		String title = mbovalueinfo.getTitle();
		return title == null ? getAttributeName() : title;
	}

	public int getLength() throws MXException, RemoteException {
		return mbovalueinfo.getLength();
	}

	public int getScale() throws MXException, RemoteException {
		return mbovalueinfo.getScale();
	}

	public int getType() throws MXException, RemoteException {
		return mbovalueinfo.getTypeAsInt();
	}

	public MaxType getCurrentValue() throws MXException, RemoteException {
		return currentValue;
	}

	public MaxType getPreviousValue() throws MXException, RemoteException {
		return previousValue;
	}

	/** The value as fetched, or as the new Mbo was set up. */
	public MaxType getInitialValue() throws MXException, RemoteException {
		return initialValue;
	}

	/** The access modifier of the setValue that is running, 0 outside one. */
	public long getCurrentFieldAccess() throws MXException, RemoteException {
		return fieldAccess;
	}

	// ---- flags

	public boolean isFlagSet(long flag) throws MXException, RemoteException {
		return (flags & flag) == flag;
	}

	public void setFlag(long flag, boolean on) throws MXException {
		if (on)
			flags |= flag;
		else
			flags &= ~flag;
	}

	public boolean isReadOnly() throws MXException {
		return (flags & READONLY) == READONLY;
	}

	public void setReadOnly(boolean on) throws MXException, RemoteException {
		setFlag(READONLY, on);
	}

	public boolean isRequired() {
		return (flags & REQUIRED) != 0;
	}

	public void setRequired(boolean on) throws MXException, RemoteException {
		setFlag(REQUIRED, on);
	}

	public boolean isModified() throws MXException, RemoteException {
		return modified;
	}

	// ---- reading

	public boolean isNull() throws MXException, RemoteException {
		return currentValue.isNull();
	}

	public String getString() throws MXException, RemoteException {
		return _getString();
	}

	public boolean getBoolean() throws MXException {
		return _getBoolean();
	}

	public int getInt() throws MXException {
		return _getInt();
	}

	public long getLong() throws MXException {
		return _getLong();
	}

	public double getDouble() throws MXException {
		return _getDouble();
	}

	public Date getDate() throws MXException {
		return _getDate();
	}

	public String _getString() throws MXException {
		return currentValue.asString();
	}

	public boolean _getBoolean() throws MXException {
		return currentValue.asBoolean();
	}

	public int _getInt() throws MXException {
		return currentValue.asInt();
	}

	public long _getLong() throws MXException {
		return currentValue.asLong();
	}

	public double _getDouble() throws MXException {
		return currentValue.asDouble();
	}

	public Date _getDate() throws MXException {
		return currentValue.asDate();
	}

	// ---- writing

	public void setValue(String value) throws MXException, RemoteException {
		setValue(value, 0L);
	}

	public void setValue(String value, long accessModifier) throws MXException, RemoteException {
		if (value == null || value.length() == 0) {
			setValueNull(accessModifier);
			return;
		}
		// "!X!" names the internal value X of the attribute's synonym domain: its default external value is set.
		if (value.length() > 2 && value.startsWith("!") && value.endsWith("!") && mbovalueinfo.getDomainId() != null)
			value = getMbo().getTranslator().toExternalDefaultValue(mbovalueinfo.getDomainId(), value.substring(1, value.length() - 1), getMbo());
		MaxType t = (MaxType) currentValue.clone();
		t.setValue(value);
		change(t, value, accessModifier);
	}

	public void setValue(boolean value, long accessModifier) throws MXException, RemoteException {
		MaxType t = (MaxType) currentValue.clone();
		t.setValue(value);
		change(t, null, accessModifier);
	}

	public void setValue(int value, long accessModifier) throws MXException, RemoteException {
		MaxType t = (MaxType) currentValue.clone();
		t.setValue(value);
		change(t, null, accessModifier);
	}

	public void setValue(long value, long accessModifier) throws MXException, RemoteException {
		MaxType t = (MaxType) currentValue.clone();
		t.setValue(value);
		change(t, null, accessModifier);
	}

	public void setValue(double value, long accessModifier) throws MXException, RemoteException {
		MaxType t = (MaxType) currentValue.clone();
		t.setValue(value);
		change(t, null, accessModifier);
	}

	public void setValue(Date value, long accessModifier) throws MXException, RemoteException {
		if (value == null) {
			setValueNull(accessModifier);
			return;
		}
		MaxType t = (MaxType) currentValue.clone();
		t.setValue(value);
		change(t, null, accessModifier);
	}

	/** Takes another value of the same type, as copy() and the relationship keys do. */
	void setValue(MaxType value, long accessModifier) throws MXException, RemoteException {
		MaxType t = (MaxType) currentValue.clone();
		t.setValue(value);
		change(t, null, accessModifier);
	}

	public void setValueNull() throws MXException, RemoteException {
		setValueNull(0L);
	}

	public void setValueNull(long accessModifier) throws MXException, RemoteException {
		// Setting null on a value that is already null returns at once and does not mark the
		// attribute modified, unlike change() with an equal value.
		if (isNull())
			return;
		MaxType t = (MaxType) currentValue.clone();
		t.setValueNull();
		change(t, null, accessModifier);
	}

	/**
	 * Stores a new value: an equal value is only marked as changed; else the access check (unless
	 * NOACCESSCHECK), the store, the domain and field class validation (unless NOVALIDATION; a
	 * failure puts the old value back) and the field class action (unless NOACTION). With
	 * DELAYVALIDATION both wait for the save.
	 */
	private void change(MaxType t, String text, long access) throws MXException, RemoteException {
		// An equal value still marks the attribute and the Mbo as changed, but skips the access
		// check, validation and action. Two nulls count as equal; a null never equals a non-null
		// value.
		if (t.isNull() ? currentValue.isNull() : t.equals(currentValue)) {
			if (!initializing && !mbo.isInitializing()) {
				modified = true;
				mbo.valueChanged();
			}
			return;
		}
		checkAccess(access);
		// The access of an outer setValue is saved here and restored in the finally block. A
		// setValue nested inside a field class action therefore does not leave its own modifier
		// behind.
		long outer = fieldAccess;
		fieldAccess = access;
		MaxType before = (MaxType) currentValue.clone();
		MaxType previousBefore = previousValue;
		boolean modifiedBefore = modified;
		try {
			// When text is given it is parsed again into currentValue; t was built only for the
			// comparison. Other types replace currentValue with t.
			if (t.isNull())
				_setValueNull(access);
			else if (text != null)
				_setValue(text, access);
			else {
				previousValue = before;
				currentValue = t;
			}
			if (!initializing && !mbo.isInitializing()) {
				modified = true;
				if ((access & 16L) != 0 && mbovalueinfo.isESigEnabled())
					mbo.setESigFieldModified(true);
				if ((access & 16L) != 0 && mbovalueinfo.isEAuditEnabled())
					mbo.setEAuditFieldModified(true);
				mbo.valueChanged();
			}
			// With DELAYVALIDATION both validation and action are skipped here; validatePending()
			// runs them at save time.
			if ((access & DELAYVALIDATION) != 0)
				toBeValidated = true;
			else if ((access & NOVALIDATION) == 0) {
				try {
					validate();
				} catch (MXException e) {
					// A failed validation puts back the current value, the previous value and the
					// modified flag. Any action was not yet run, because action() comes after
					// validation.
					currentValue = before;
					previousValue = previousBefore;
					modified = modifiedBefore;
					throw e;
				}
			}
			if ((access & (NOACTION | DELAYVALIDATION)) == 0 && fieldClass != null)
				fieldClass.action();
			// a site set on a record fills its organization
			String org = (access & NOACTION) == 0 && getAttributeName().equalsIgnoreCase("SITEID") && mbo.getMboSetInfo().getMboValueInfo("ORGID") != null
					? ((MboSet) mbo.getThisMboSet()).getOrgOfSite(getString()) : null;
			if (org != null)
				mbo.setValue("ORGID", org, 11L);
			// Key values are not propagated while the field class is initializing.
			if (mbovalueinfo.isKey() && mbo.getPropagateKeyFlag() && !initializing)
				mbo.propagateKeyValue(getAttributeName(), getString());
		} finally {
			fieldAccess = outer;
		}
	}

	/** The read-only state is asked again of the field class and the Mbo, as they say it now. */
	private void checkAccess(long access) throws MXException, RemoteException {
		if ((access & NOACCESSCHECK) != 0)
			return;
		// init() and initFieldFlagsOnMbo are run again so that read-only reflects the Mbo's state
		// now, not at load time. The check throws before anything is stored.
		if (fieldClass != null)
			fieldClass.init();
		mbo.initFieldFlagsOnMbo(getAttributeName());
		if (isReadOnly() || !mbo.isUpdatable())
			throw new MXAccessException("access", "readonly", new Object[] { getColumnTitle(), mbo.getName() });
	}

	public void _setValue(String value) throws MXException {
		_setValue(value, fieldAccess);
	}

	public void _setValue(String value, long accessModifier) throws MXException {
		previousValue = (MaxType) currentValue.clone();
		// The value is changed in place, which is why previousValue and every snapshot hold clones
		// rather than currentValue itself.
		currentValue.setValue(value);
	}

	public void _setValueNull() throws MXException {
		_setValueNull(fieldAccess);
	}

	public void _setValueNull(long accessModifier) throws MXException {
		previousValue = (MaxType) currentValue.clone();
		currentValue.setValueNull();
	}

	/** Checks the value against the attribute's domain, then runs the field class validate(). */
	public void validate() throws MXException, RemoteException {
		String domainId = mbovalueinfo.getDomainId();
		// The domain is not checked for a null value, but the field class validate() still runs on
		// a null.
		if (domainId != null && domainId.length() > 0 && !isNull()) {
			DomainInfo domain = getMboServer().getMaximoDD().getDomainInfo(domainId);
			if (domain != null)
				domain.validate(this);
		}
		if (fieldClass != null)
			fieldClass.validate();
	}

	/** Runs the validation and action that DELAYVALIDATION put off. */
	void validatePending() throws MXException, RemoteException {
		// Both pending markers are cleared before validate(). If validate() throws, the attribute
		// is no longer pending.
		if (!toBeValidated && !isFlagSet(64L))
			return;
		toBeValidated = false;
		setFlag(64L, false);
		validate();
		if (fieldClass != null)
			fieldClass.action();
	}

	// ---- keys

	/** Sets the next key of the attribute's AUTOKEY row (the attribute name when none is named). */
	public void autoKey() throws MXException, RemoteException {
		String name = mbovalueinfo.getAutoKeyName();
		if (name == null || name.length() == 0)
			name = getAttributeName();
		// Validation and action are skipped, but the access check still applies.
		setValue(mbo.getMboSetImpl().nextAutoKey(name, mbo), NOVALIDATION_AND_NOACTION);
	}

	/** Sets the next unique id of the table column from MAXSEQUENCE. */
	public void generateUniqueID() throws MXException, RemoteException {
		String column = mbovalueinfo.getColumnName();
		if (column == null)
			column = getAttributeName();
		// The access check is skipped as well, so the id is set even on a read-only attribute.
		setValue(mbo.getMboSetImpl().nextUniqueID(mbo.getMboSetInfo().getEntityName(), column), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
	}

	// ---- save support

	Object[] snapshot() {
		// Only currentValue is cloned, because _setValue changes it in place; previousValue is
		// only ever replaced.
		return new Object[] { currentValue.clone(), previousValue, Boolean.valueOf(modified) };
	}

	void restore(Object[] s) {
		currentValue = (MaxType) s[0];
		previousValue = (MaxType) s[1];
		modified = ((Boolean) s[2]).booleanValue();
	}

	/** After the commit the stored value is the initial one. */
	void saved() {
		// Until the next change, isChangedForSave() returns false.
		initialValue = (MaxType) currentValue.clone();
		modified = false;
	}

	boolean isChangedForSave() {
		// Changed and then set back to the fetched value counts as unchanged. For example, fetched
		// 5, set to 7, then set to 5 gives false.
		return modified && !currentValue.equals(initialValue);
	}
}
