/*
 * Takes a snapshot of one MboValue when constructed: a clone of its current value, its display
 * text, its null flag, its type, and its field flags. The lookup name and application links come
 * from the value's field class. After construction, only the display text can change, through
 * overrideStringData. The typed getters check the stored null flag before they read the value.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * A copy of one value and its field state, as the client shows it.
 */
public class MboValueData {

	private final MaxType value;
	private String data;
	private final boolean isNull;
	private final int type;
	private final boolean readOnly;
	private final boolean required;
	private final boolean hidden;
	private final String lookupName;
	private final String[] appLink;

	MboValueData(MboValue mv) throws MXException, RemoteException {
		value = (MaxType) mv.getCurrentValue().clone();
		data = mv.getString();
		isNull = mv.isNull();
		type = mv.getType();
		// A value counts as read-only when its Mbo cannot be updated, even if the field itself is
		// editable.
		readOnly = mv.isReadOnly() || !mv.getMbo().isUpdatable();
		required = mv.isRequired();
		hidden = mv.isFlagSet(MboConstants.HIDDEN);
		MboValueAdapter field = mv.getFieldClass();
		// Only MAXTableDomain field classes supply a lookup name; every other field class gives
		// null.
		lookupName = field instanceof MAXTableDomain ? ((MAXTableDomain) field).getLookupName() : null;
		// A value without a field class has no application links.
		appLink = field == null ? null : field.getAppLink();
	}

	public String getData() {
		return data;
	}

	/** Replaces the text shown, e.g. by a mask. */
	public void overrideStringData(String data) throws MXException, RemoteException {
		this.data = data;
	}

	public boolean getDataAsBoolean() throws MXException, RemoteException {
		// A null value reads as false without touching the cloned value.
		return !isNull && value.asBoolean();
	}

	public Date getDataAsDate() throws MXException, RemoteException {
		return isNull ? null : value.asDate();
	}

	public boolean isNull() throws MXException, RemoteException {
		return isNull;
	}

	public int getTypeAsInt() {
		return type;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isHidden() throws MXException, RemoteException {
		return hidden;
	}

	public String getLookupName() {
		return lookupName;
	}

	public String[] getAppLink() {
		return appLink;
	}
}
