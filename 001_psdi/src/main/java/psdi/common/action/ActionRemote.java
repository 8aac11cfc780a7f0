/*
 * Remote view of an Action; getType gives the internal ACTIONTYPE value, or "" when there is none.
 */
package psdi.common.action;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of an action.
 */
public interface ActionRemote extends MboRemote {

	public String getType() throws MXException, RemoteException;
}
