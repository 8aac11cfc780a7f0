package psdi.iface.mic;

import java.rmi.RemoteException;

import psdi.iface.mos.MosProcessImpl;
import psdi.util.MXException;

/**
 * The base of the inbound processing classes that an object structure names for its objects
 * (MAXINTOBJECT.PROCESSCLASS); the integration service creates one per message through this
 * public no-argument constructor.
 */
public class MicSetIn extends MosProcessImpl {

	/**
	 * MicService creates processing classes through getConstructor(), so this must stay public and
	 * take no arguments.
	 */
	public MicSetIn() throws MXException, RemoteException {
		super();
	}
}
