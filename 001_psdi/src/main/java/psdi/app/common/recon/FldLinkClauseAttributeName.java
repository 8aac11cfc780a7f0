package psdi.app.common.recon;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * The attribute of a reconciliation link clause (RECONLINKCLAUSE): the data set is the
 * RECONTYPE of the link, the object and classification are those of the clause.
 */
public class FldLinkClauseAttributeName extends FldDataSetAttributeName {

	/**
	 * Passes the RECONLINKCLAUSE attribute names that fill each role the parent expects.
	 */
	public FldLinkClauseAttributeName(MboValue mbv) throws MXException, RemoteException {
		super(mbv, "recontype", "objectname", "classstructureid", "title", "operator", "attrvalue");
	}
}
