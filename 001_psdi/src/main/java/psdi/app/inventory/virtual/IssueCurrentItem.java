package psdi.app.inventory.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The item being issued or returned on the issue page (ISSUECURRENTITEM, not stored); its
 * ISSUETYPE tells an issue from a return.
 */
public class IssueCurrentItem extends Mbo {

	public IssueCurrentItem(MboSet ms) throws RemoteException {
		super(ms);
	}

	private String type() throws MXException, RemoteException {
		// Internal ISSUETYP value, so synonyms compare as their internal value.
		return getTranslator().toInternalString("ISSUETYP", getString("issuetype"), this);
	}

	public boolean isIssue() throws MXException, RemoteException {
		return "ISSUE".equals(type());
	}

	public boolean isReturn() throws MXException, RemoteException {
		// A type other than ISSUE or RETURN makes both isIssue and isReturn false.
		return "RETURN".equals(type());
	}
}
