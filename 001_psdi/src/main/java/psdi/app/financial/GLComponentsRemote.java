/*
 * Remote operations on a GL component value; two of them return an AccountSetRemote and the other
 * two return nothing.
 */
package psdi.app.financial;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A GL component value. */
public interface GLComponentsRemote extends MboRemote {
	/**
	 * The returned AccountSetRemote is built by AccountSet, so its rows are Account objects.
	 */
	public AccountSetRemote inActivateGLComponent() throws MXException, RemoteException;

	public AccountSetRemote activateGLComponent() throws MXException, RemoteException;

	public void activateComponent() throws MXException, RemoteException;

	public void activateCOA() throws MXException, RemoteException;
}
