package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.util.MXException;

/**
 * Copies (MboData) of a range of rows of a set.
 */
public class MboSetData {

	private final Vector rows;

	MboSetData(Vector rows) {
		// The vector is kept as given, not copied.
		this.rows = rows;
	}

	public MboData getMboData(int index) throws MXException, RemoteException {
		// An index outside the rows gives null, not an exception.
		return index < 0 || index >= rows.size() ? null : (MboData) rows.elementAt(index);
	}

	public int getMboDataCount() throws MXException, RemoteException {
		return rows.size();
	}
}
