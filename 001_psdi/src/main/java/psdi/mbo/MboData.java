package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.util.MXException;

/**
 * A copy of the state of one Mbo and of the values of the attributes the client asked for.
 */
public class MboData {

	/**
	 * Keys are upper case, so a lookup ignores the case of the attribute name.
	 */
	private final Hashtable values = new Hashtable();	// attribute (upper case) -> MboValueData
	private final long flags;
	private final boolean modified;
	private final boolean selected;
	private final boolean toBeAdded;
	private final boolean toBeDeleted;

	/**
	 * Attributes for which the Mbo gives no value data are left out, so they read as null just
	 * like attributes never asked for.
	 */
	MboData(Mbo mbo, String[] attributes) throws MXException {
		for (int i = 0; i < attributes.length; i++) {
			MboValueData mvd = mbo.getMboValueData(attributes[i]);
			if (mvd != null)
				values.put(attributes[i].toUpperCase(), mvd);
		}
		// The state is copied once here; later changes to the Mbo do not show in this copy.
		flags = mbo.getFlags();
		modified = mbo.isModified();
		selected = mbo.isSelected();
		toBeAdded = mbo.toBeAdded();
		toBeDeleted = mbo.toBeDeleted();
	}

	/** The copied value of the attribute, or null when it was not asked for. */
	public MboValueData getMboValueData(String attribute) throws MXException, RemoteException {
		return (MboValueData) values.get(attribute.toUpperCase());
	}

	public boolean isFlagSet(long flag) throws MXException, RemoteException {
		// True only when every bit of the flag is set, so READONLY (7) needs NOADD, NOUPDATE and
		// NODELETE all on.
		return (flags & flag) == flag;
	}

	public boolean isModified() throws MXException, RemoteException {
		return modified;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean toBeAdded() throws MXException, RemoteException {
		return toBeAdded;
	}

	public boolean toBeDeleted() throws MXException, RemoteException {
		return toBeDeleted;
	}
}
