package psdi.server;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.util.MXException;

/**
 * Keys posted for everyone in the server to see, for example as a guard against running the same
 * action again while it is in progress.
 */
public class BulletinBoard {

	private Hashtable<String, String> posted = new Hashtable<String, String>();

	public boolean isPosted(String key) throws MXException, RemoteException {
		return posted.containsKey(key);
	}

	public void post(String key) throws MXException, RemoteException {
		// Posting a key twice keeps one entry. A null key throws NullPointerException.
		posted.put(key, key);
	}

	public void remove(String key) throws MXException, RemoteException {
		// Removing a key that is not posted does nothing.
		posted.remove(key);
	}
}
