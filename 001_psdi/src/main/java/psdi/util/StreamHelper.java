package psdi.util;

import java.rmi.RemoteException;
import java.util.HashMap;

/**
 * Opens the product descriptor files when the classes are deployed as a bundle, where Version
 * cannot list them itself; the host sets one through Version.setStreamHelper.
 */
public interface StreamHelper {

	/**
	 * Map of descriptor file name to its open stream, for the files of the product directory.
	 */
	public HashMap getStream(String productDir) throws MXException, RemoteException;
}
