/*
 * Maps a throwable to an MXException: an MXException passes through unchanged, and any other
 * throwable is wrapped in an MXSystemException of group system, keyed remoteexception, sql with
 * the driver's error code, or major with the throwable's text.
 */
package psdi.util;

import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * Turns any throwable into an MXException for the user interface.
 */
public class MXExceptionMediator {

	public static MXException toMXException(Throwable t) {
		if (t instanceof MXException)
			return (MXException) t;
		if (t instanceof RemoteException)
			return new MXSystemException("system", "remoteexception", t);
		if (t instanceof SQLException)
			return new MXSystemException("system", "sql", new Object[] {Integer.valueOf(((SQLException) t).getErrorCode())}, t);
		return new MXSystemException("system", "major", new Object[] {String.valueOf(t)}, t);
	}
}
