package psdi.iface.mic;

import java.util.HashSet;
import java.util.Set;

import psdi.util.MXException;

/**
 * The ids (MEAMessageID) of the queue messages that are in error, as the error store
 * (MAXINTERRORMSG) holds them; read when first asked for.
 */
public class IntErrorCache {

	private static IntErrorCache instance = new IntErrorCache();

	/**
	 * Null until first use. After that the set changes only through addError and removeError and
	 * is never re-read from the table.
	 */
	private Set<String> ids;

	public static IntErrorCache getInstance() {
		return instance;
	}

	public synchronized boolean hasError(String messageId) throws MXException {
		return messageId != null && ids().contains(messageId);
	}

	public synchronized void addError(String messageId) throws MXException {
		ids().add(messageId);
	}

	public synchronized void removeError(String messageId) throws MXException {
		ids().remove(messageId);
	}

	/**
	 * Runs only under the lock of the public methods, so the table is loaded once.
	 */
	private Set<String> ids() throws MXException {
		if (ids == null) {
			ids = new HashSet<String>();
			for (String[] r : MicUtil.queryRows("select meamessageid from maxinterrormsg", new Object[0], 1))
				ids.add(r[0]);
		}
		return ids;
	}
}
