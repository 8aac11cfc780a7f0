package psdi.app.site;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/** A site field: the site must exist (SITE); the list shows the sites. */
public class FldSiteID extends MAXTableDomain {

	public FldSiteID(MboValue mbv) throws MXException {
		super(mbv);
		// Binds the field's own attribute, so the class serves any site attribute: SITEID gives
		// "siteid = :siteid".
		setRelationship("SITE", "siteid = :" + mbv.getAttributeName().toLowerCase());
		setErrorMessage("site", "invalidsite");
	}
}
