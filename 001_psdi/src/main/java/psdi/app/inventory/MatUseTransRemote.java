package psdi.app.inventory;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A material issue or return. */
public interface MatUseTransRemote extends MboRemote {
	/**
	 * True only for the ISSUE internal value; any other type is not an issue.
	 */
	public boolean isIssue() throws MXException, RemoteException;
}
