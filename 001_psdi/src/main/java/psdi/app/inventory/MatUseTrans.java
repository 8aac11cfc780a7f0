package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** A material issue or return (MATUSETRANS). */
public class MatUseTrans extends Mbo implements MatUseTransRemote {

	public MatUseTrans(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** Whether the transaction is an issue (ISSUETYP ISSUE), not a return. */
	public boolean isIssue() throws MXException, RemoteException {
		// Compares the internal ISSUETYP value, so a synonym of ISSUE also counts as an issue.
		return "ISSUE".equals(getTranslator().toInternalString("ISSUETYP", getString("issuetype"), this));
	}
}
