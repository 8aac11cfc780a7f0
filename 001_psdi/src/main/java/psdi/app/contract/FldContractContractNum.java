package psdi.app.contract;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A contract number field: the contract must exist in the organization of the row.
 */
public class FldContractContractNum extends MAXTableDomain {

	public FldContractContractNum(MboValue mbv) throws MXException {
		super(mbv);
		// The field's own name, lower-cased, binds its value, so the class serves any attribute.
		// For example, CONTRACTREFNUM gives "contractnum = :contractrefnum and orgid = :orgid".
		String attr = mbv.getAttributeName().toLowerCase();
		setRelationship("CONTRACT", "contractnum = :" + attr + " and orgid = :orgid");
		setListCriteria("orgid = :orgid");
	}
}
