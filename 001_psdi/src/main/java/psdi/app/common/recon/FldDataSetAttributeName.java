/*
 * Domain for a field that picks an attribute name from a reconciliation data set, using sibling
 * fields whose names are passed to the constructor. init sets field flags from whether both the
 * object-name and class-structure fields are empty. It also maps this field, plus the title field
 * when one is given, to attributename and title. getList looks up the data set from the owner's
 * translated recon type and points the list either at class-structure attributes across every
 * ancestor level or at the persistent attributes of the chosen object. validate runs only after
 * getList has set a relationship, and action resets the operator and value fields.
 */
package psdi.app.common.recon;

import java.rmi.RemoteException;

import psdi.app.rcncmprule.ComparisonRuleUtil;
import psdi.app.recontask.engine.dataset.DataSet;
import psdi.app.recontask.engine.dataset.DataSetConfig;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class FldDataSetAttributeName extends MAXTableDomain {
    /**
     * These hold attribute names on the same record, not their values; dsAttribute is this field's
     * own attribute name.
     */
    protected String fldDataSetOwner;
    protected String dsObjectName;
    protected String dsClassStructure;
    protected String dsAttribute;
    protected String dsAttributeTitle;
    protected String fldOperator;
    protected String fldValue;
    /**
     * Only setRelationship sets this flag, so validate does no lookup check until a list
     * relationship exists.
     */
    protected boolean isRelationshipSet = false;

    public FldDataSetAttributeName(MboValue mbv, String dsOwner, String dsObject, String dsClassStruct, 
                        String dsTitle, String fldOp, String fldVal) throws MXException, RemoteException {
		super(mbv);
		this.fldDataSetOwner = dsOwner;
		this.dsObjectName = dsObject;
		this.dsClassStructure = dsClassStruct;
		this.dsAttribute = this.getMboValue().getAttributeName();
		this.dsAttributeTitle = dsTitle;
		this.fldOperator = fldOp;
		this.fldValue = fldVal;
    }

    public void init() throws MXException, RemoteException {
		// The field is read-only while neither an object nor a class structure is chosen and
		// becomes editable once either one is set.
		boolean readOnly =  isReadOnly(); 

		getMboValue().setFlag(7L, readOnly);

		// Subclasses that report a unit of measure leave this second flag untouched.
		if(!isUnitOfMeasure())
		 	getMboValue().setFlag(128L, !readOnly);

		boolean hasAttributeTitle = dsAttributeTitle != null;
		// Without a title field, only the attribute name is copied back from the lookup.
		String sourceArray[] = hasAttributeTitle ? new String[] {dsAttribute, dsAttributeTitle} : new String[] {dsAttribute};
		String targetArray[] = hasAttributeTitle ? new String[] {"attributename", "title"} : new String[] {"attributename"};

		setLookupKeyMapInOrder(sourceArray, targetArray);
	}

    public boolean isUnitOfMeasure() {
		return false;
	}

    protected boolean isReadOnly() throws MXException, RemoteException {
		return getMboValue(dsObjectName).isNull() && getMboValue(dsClassStructure).isNull();
	}

    public void action() throws MXException, RemoteException {
		Mbo mbo = getMboValue().getMbo();
		// An empty attribute passes true and then false to both dependent fields; a filled
		// attribute passes the reverse.
		boolean operatorReadOnly =  getMboValue().isNull();

		DataSetGroupFieldUtils.resetField(mbo, fldOperator, operatorReadOnly, !operatorReadOnly);
		DataSetGroupFieldUtils.resetField(mbo, fldValue, operatorReadOnly, !operatorReadOnly);
	}

    public MboSetRemote getList() throws MXException, RemoteException {
		MboRemote thisMbo = this.getMboValue().getMbo();
		MboRemote owner = thisMbo.getOwner();
		// The data set is named by the owner's field, translated through the RECONTYPE domain.
		String datasetName = DataSetGroupFieldUtils.getTranslatedValue(getTranslator(), "RECONTYPE", owner, fldDataSetOwner);

		DataSet dataSet = DataSetConfig.getDataSet(datasetName);

		if(dataSet != null) {
			String domainId = dataSet.getObjectNameDomainID();
			// The object name is translated through whichever domain the data set declares for
			// object names.
			String objName = DataSetGroupFieldUtils.getTranslatedValue(this.getTranslator(), domainId, thisMbo, dsObjectName);
			String specForMaster = dataSet.getSpecForMaster(objName);
			String objSpecPairs[][] = dataSet.getObjectSpecPairs();
			String classStructId = getMboValue(dsClassStructure).getString();
			String relObjName = null;
			String listCriteria = null;

			// The class-structure path needs all three conditions: no master spec for the object,
			// object/spec pairs defined, and a non-blank class structure id.
			if(specForMaster == null && objSpecPairs != null && classStructId != null && 
					            !classStructId.trim().equals("")) {
				// Attributes defined on any ancestor class also apply, so the IN list carries the
				// id of every level.
				String ancestorIds[] = DataSetGroupFieldUtils.getAllLevelAncestorIds(thisMbo, classStructId, true);
				String inClauseAncestorList = ComparisonRuleUtil.convertArrayToSQLString(ancestorIds);
				SqlFormat sqf = new SqlFormat(thisMbo.getUserInfo(), "classstructureid in (" +
				                                                                inClauseAncestorList + ")");

				listCriteria = sqf.format();
				relObjName = "LNKCLAUSEATRNAME";
			} else {
				listCriteria = "objectname='" + objName + "' and persistent=1";
				relObjName = "MAXATTRIBUTE";

				// The exclusion clause is added only when the converter returns a list for this
				// object.
				String excludeList = ComparisonRuleUtil.convertArrayToSQLString(dataSet.getAttributesExcludeList(objName));
				if(excludeList != null)
					listCriteria += " and attributename not in (" + excludeList + ")";
			}
			// Calling the override here also sets isRelationshipSet, which turns on validation.
			setRelationship(relObjName, "");
			setListCriteria(listCriteria);
		}

		// If no data set matches, the inherited relationship and criteria are used unchanged.
		return super.getList();
	}

    public void validate() throws MXException, RemoteException {
		if(!this.isRelationshipSet)
			return;

		super.validate();
	}

    public void setRelationship(String objectName, String whereClause) {
		super.setRelationship(objectName, whereClause);
		this.isRelationshipSet = true;
	}
}
