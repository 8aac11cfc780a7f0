package psdi.dm.pkg;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A staged part of a migration package (DMPKGSTAGING): one batch of records of an object structure,
 * or the manifest, as XML.
 */
public class DMPkgStaging extends Mbo implements DMPkgStagingRemote {

	public DMPkgStaging(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** Fills the row: the type of data, its place in the package, the XML and what it holds. */
	public void fillRecord(String type, int seq, byte[] data, String objectStructure, String defClass, int count) throws MXException, RemoteException {
		setValue("type", type, 11L);
		setValue("seq", seq, 11L);
		// The bytes are decoded as UTF-8, the charset DMPackage encodes them with.
		setValue("data", new String(data, StandardCharsets.UTF_8), 11L);
		// A null object structure or definition class leaves that attribute unset.
		if (objectStructure != null)
			setValue("cfgobject", objectStructure, 11L);
		if (defClass != null)
			setValue("defclass", defClass, 11L);
		setValue("reccount", count, 11L);
	}

	/** The set class bound to DMPKGSTAGING. */
	public static class Set extends MboSet {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Rows of this set are DMPkgStaging objects.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new DMPkgStaging(ms);
		}
	}
}
