package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * A read-only view of an attribute's metadata for the client side.
 */
public class MboValueInfoStatic {

	private MboValueInfo mvi;

	public MboValueInfoStatic(MboValueInfo mboValueInfo) {
		// Keeps a reference, so later changes to the MboValueInfo show through.
		mvi = mboValueInfo;
	}

	public String getAttributeName() {
		return mvi.attributeName;
	}

	public String getEntityColumnName() {
		return mvi.columnName;
	}

	/**
	 * The table or view that holds the attribute.
	 */
	public String getEntityName() {
		return mvi.entityName;
	}

	public int getLength() {
		return mvi.length;
	}

	public String getObjectName() {
		return mvi.objectName;
	}

	public String getRemarks() {
		return mvi.remarks;
	}

	public int getScale() {
		return mvi.scale;
	}

	public String getTitle() {
		return mvi.title;
	}

	public int getTypeAsInt() {
		return mvi.type;
	}

	/**
	 * True when the attribute owns a long description (MAXATTRIBUTE.ISLDOWNER).
	 */
	public boolean hasLongDescription() throws MXException, RemoteException {
		return mvi.ldOwner;
	}

	public boolean isNumeric() {
		// Relies on the numeric MaxType codes lying in one range from INTEGER to DURATION;
		// SqlFormat.setObject uses the same range.
		return mvi.type >= MaxType.INTEGER && mvi.type <= MaxType.DURATION;
	}

	public boolean isPersistent() {
		return mvi.persistent;
	}
}
