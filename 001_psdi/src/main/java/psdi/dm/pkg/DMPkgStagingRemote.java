package psdi.dm.pkg;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of a staged part of a migration package.
 */
public interface DMPkgStagingRemote extends MboRemote {

	/**
	 * Fills a new staging row. A null objectStructure or defClass leaves that attribute unset.
	 */
	public void fillRecord(String type, int seq, byte[] data, String objectStructure, String defClass, int count) throws MXException, RemoteException;
}
