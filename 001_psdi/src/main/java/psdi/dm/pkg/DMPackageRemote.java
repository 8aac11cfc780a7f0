/*
 * Declares the two DMPackage methods remote callers use: status changes with creation progress,
 * and staging records as XML.
 */
package psdi.dm.pkg;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of a migration package.
 */
public interface DMPackageRemote extends MboRemote {

	public void changeStatus(String status, String progressStatus, Date date, String memo, long accessModifier) throws MXException, RemoteException;

	/**
	 * With batchSize 0 every record goes into one staged part; the result tells whether there was
	 * any record.
	 */
	public boolean writeMosToXML(String type, String defClass, String objectStructure, MboSetRemote records, boolean changes, int batchSize) throws MXException, RemoteException;
}
