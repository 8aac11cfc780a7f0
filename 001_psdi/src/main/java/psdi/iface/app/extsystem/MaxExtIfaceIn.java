package psdi.iface.app.extsystem;

import java.io.InputStream;
import java.rmi.RemoteException;

import psdi.iface.load.FileLoaderImpl;
import psdi.iface.load.FlatFileLoaderImpl;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An enterprise service of an external system (MAXEXTIFACEIN).
 */
public class MaxExtIfaceIn extends Mbo implements MaxExtIfaceInRemote {

	public MaxExtIfaceIn(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Loads a file of messages of this service sent by this system (Data Import): type XML or
	 * FLAT (delimited, with the text qualifier). Each document is applied by itself; in preview
	 * nothing is kept. Gives the loader, which names the error extract when one was asked for.
	 */
	public FileLoaderImpl importData(InputStream in, String type, String delimiter, boolean preview, MboRemote npMbo, boolean isFileExtract,
			String fileName, String qualifier) throws MXException, RemoteException {
		// The logged-in user's name goes to the loader as the owner of the load.
		String owner = getUserInfo().getUserName();
		// "FLAT" in any case. Any other type, null included, is read as XML.
		if ("FLAT".equalsIgnoreCase(type)) {
			FlatFileLoaderImpl loader = new FlatFileLoaderImpl(preview, true, delimiter, qualifier, isFileExtract, fileName, owner);
			// This row's external system and enterprise service name the messages of the file.
			loader.processFlatData(in, getString("extsysname"), getString("ifacename"), null, npMbo);
			return loader;
		}
		FileLoaderImpl loader = new FileLoaderImpl(preview, true, isFileExtract, fileName);
		loader.processXMLData(in, getString("extsysname"), getString("ifacename"), null, npMbo, owner);
		return loader;
	}
}
