/*
 * Set of GL component values whose factory builds each row as GLComponents, which implements the
 * remote operations of GLComponentsRemote.
 */
package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of GLCOMPONENTS. */
public class GLComponentsSet extends MboSet implements GLComponentsSetRemote {

	public GLComponentsSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Factory the base set uses for its row objects.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new GLComponents(ms);
	}
}
