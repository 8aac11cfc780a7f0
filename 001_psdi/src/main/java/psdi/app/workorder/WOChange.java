package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A change (WOCHANGE), a work order of class CHANGE.
 */
public class WOChange extends WO {

	public WOChange(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	/** A new one is of class CHANGE. */
	public void add() throws MXException, RemoteException {
		super.add();
		// Set after super.add, so CHANGE is the class the new record holds when add returns. The
		// external value comes from the WOCLASS synonyms.
		setValue("woclass", getTranslator().toExternalDefaultValue("WOCLASS", "CHANGE", this), 11L);
	}

	/** The set class bound to WOCHANGE. */
	public static class Set extends WOSet {
		/**
		 * This set builds WOChange records, so every record added through it gets the CHANGE
		 * class.
		 */
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new WOChange(ms);
		}
	}
}
