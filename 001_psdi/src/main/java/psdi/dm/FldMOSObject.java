package psdi.dm;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;

/**
 * Field level table domain that validates an object name against the
 * integration objects usable by the migration manager.
 */
public class FldMOSObject extends MAXTableDomain {

	public FldMOSObject(MboValue mbv) {
		super(mbv);
		String thisAttr = getMboValue().getAttributeName();

		// The entered value must match an integration object name.
		setRelationship("MAXINTOBJECT", "intobjectname = :" + thisAttr);
		// The list offers only objects usable with the migration manager, leaving out DMPACKAGE
		// and DMPKGDSTTRGT.
		setListCriteria("usewith in (select value from synonymdomain where maxvalue='MIGRATIONMGR') and intobjectname not in ('DMPACKAGE','DMPKGDSTTRGT')");

		// Map cfgobject to MAXINTOBJECT.INTOBJECTNAME
		String[] source = { "cfgobject" };
		String[] target = { "intobjectname"};
		// A chosen INTOBJECTNAME is written back to cfgobject.
		setLookupKeyMapInOrder(source, target);
		setErrorMessage("dm", "mosObject");

	}

}
