package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A release (WORELEASE), a work order of class RELEASE.
 */
public class WORelease extends WO {

	public WORelease(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	/** A new one is of class RELEASE. */
	public void add() throws MXException, RemoteException {
		super.add();
		// Set after super.add, so RELEASE is the class the new record holds when add returns. The
		// external value comes from the WOCLASS synonyms.
		setValue("woclass", getTranslator().toExternalDefaultValue("WOCLASS", "RELEASE", this), 11L);
	}

	/** The set class bound to WORELEASE. */
	public static class Set extends WOSet {
		/**
		 * This set builds WORelease records, so every record added through it gets the RELEASE
		 * class.
		 */
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new WORelease(ms);
		}
	}
}
