package psdi.app.configure;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * The configuration service of the server ("CONFIGURE"). A ConfigDB run inside the server hands
 * each of its messages to it, so the user who started the run can follow it.
 */
public interface ConfigureServiceRemote
{
	/**
	 * Called once for each message of the run.
	 */
	public void addConfigMsg(String msg) throws MXException, RemoteException;
}
