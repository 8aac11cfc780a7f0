package psdi.iface.app.extsystem;

import java.io.InputStream;
import java.rmi.RemoteException;

import psdi.iface.load.FileLoaderImpl;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An enterprise service of an external system, as the External Systems application shows it.
 */
public interface MaxExtIfaceInRemote extends MboRemote {

	/**
	 * Loads a file of this service's messages. FLAT is for delimited data; anything else is read
	 * as XML.
	 */
	public FileLoaderImpl importData(InputStream in, String type, String delimiter, boolean preview, MboRemote npMbo, boolean isFileExtract,
			String fileName, String qualifier) throws MXException, RemoteException;
}
