package psdi.app.common;

import java.rmi.RemoteException;

import psdi.mbo.GLFormat;
import psdi.mbo.Mbo;
import psdi.util.MXException;

/**
 * Merges a default GL account into the account of a transaction row: the segments the default
 * gives replace those of the row's account, the others stay.
 */
public class TransactionGLMerger {

	private final Mbo mbo;

	public TransactionGLMerger(Mbo mbo) {
		this.mbo = mbo;
	}

	/** The merged account in display form; the current account when there is no default. */
	public String mergedGL(String defaultGL, String currentGL) throws MXException, RemoteException {
		// A null or empty default returns the current account as given, even when that is null.
		if (defaultGL == null || defaultGL.length() == 0)
			return currentGL;
		GLFormat gl = new GLFormat(defaultGL, mbo.getOrgForGL("glaccount"));
		// Without a current account, the default's display form is returned.
		if (currentGL != null && currentGL.length() > 0)
			gl.mergeString(currentGL);
		return gl.toDisplayString();
	}
}
