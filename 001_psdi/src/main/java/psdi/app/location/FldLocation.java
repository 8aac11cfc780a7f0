package psdi.app.location;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A location field: the location must exist in the site of the row; the list shows the locations
 * of that site.
 */
public class FldLocation extends MAXTableDomain {

	public FldLocation(MboValue mbv) throws MXException {
		super(mbv);
		// The relationship binds the field's own attribute, so one class serves any location
		// column: NEWLOCATION gives location = :newlocation.
		String attr = mbv.getAttributeName().toLowerCase();
		setRelationship("LOCATIONS", "location = :" + attr + " and siteid = :siteid");
		setListCriteria("siteid = :siteid");
	}
}
