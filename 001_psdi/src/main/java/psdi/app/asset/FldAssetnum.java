package psdi.app.asset;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * An asset number field: the asset must exist in the site of the row. The list shows the
 * assets of that site; the ROTATING kind lists only assets of an item.
 */
public class FldAssetnum extends MAXTableDomain {

	public FldAssetnum(MboValue mbv) throws MXException {
		this(mbv, null);
	}

	public FldAssetnum(MboValue mbv, String kind) throws MXException {
		super(mbv);
		String attr = mbv.getAttributeName().toLowerCase();
		// The field's own attribute, lower-cased, is bound as a parameter, so its value is looked
		// up in the row's site.
		setRelationship("ASSET", "assetnum = :" + attr + " and siteid = :siteid");
		setErrorMessage("asset", "invalidasset");
		// The kind is matched without case. A null kind (the one-argument constructor) lists every
		// asset of the site.
		setListCriteria("ROTATING".equalsIgnoreCase(kind) ? "siteid = :siteid and itemnum is not null" : "siteid = :siteid");
	}
}
