/*
 * Maintains specification records, which hold one attribute value per record in an ALN, numeric or
 * table column for an owning record, and keeps them consistent with their class specification. New
 * records take their display sequence, mandatory flag and default values from the class spec and
 * its use-with entry. getDataType decides which value column is editable and which one a mandatory
 * error names. On save, history rows are written when the record implements SpecHistoryInterface,
 * and for most owners the owner's description is rebuilt from the whole spec set.
 * setOldSpecMarkedUndeleted must be called before validation: then appValidate copies the new
 * record onto the old one and deletes the new one, and validateKeyUniqueness skips its check.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.asset.AssetRemote;
import psdi.app.item.ItemRemote;
import psdi.app.item.ItemSpecRemote;
import psdi.app.location.LocationRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Abstract base for concrete spec records; several methods cast getThisMboSet() to
 * SpecificationMboSet, so instances must live in such a set.
 */
public abstract class SpecificationMbo extends Mbo implements SpecificationMboRemote {

    public boolean copyValueChanged = false;
    /**
     * Per-record domain object handed in through setMaxTableDomainObject and returned unchanged by
     * getMaxTableDomainObject; it is held in memory only.
     */
    MboRemote maxTable = null;
    // old spec that was marked undeleted; the values of a newly added spec are copied to it
    // instead of saving a duplicate
    public MboRemote oldSpecMarkedUnDeleted = null;
    /**
     * Only the String overload of setValue records this, so numeric values set with the double
     * overload, as addDetailInfor does, leave it unchanged.
     */
    public String numValueBeforeFormat = null; // raw NUMVALUE as passed to setValue, before formatting

    public SpecificationMbo(MboSet ms) throws MXException, RemoteException {

        super(ms);
    }

    /**
     * Returns the use-with record only when its useindesc flag is set; generateDesc treats null as
     * "leave this spec out of the description".
     */
    public MboRemote canGenerateDesc() throws MXException, RemoteException {

        MboRemote classSpecUseWith = getClassSpecUseWith();
        if (classSpecUseWith != null && classSpecUseWith.getBoolean("useindesc")) {
            return classSpecUseWith;
        } else {
            return null;
        }
    }

    @Override
	public void add() throws MXException, RemoteException {

        // The base add runs first so that its defaults exist before the display sequence is
        // overridden.
        super.add();
        // set the display sequence so the record is shown in its
        // correct position instead of last
        MboRemote classSpecUseWithMbo = ((SpecificationMboSet) getThisMboSet()).getCurrentClassSpecUseWithMbo();
        // If the set's current use-with record exists but is not a ClassSpecUseWith, no display
        // sequence is set at all.
        if (classSpecUseWithMbo != null) {
            if (classSpecUseWithMbo instanceof ClassSpecUseWith) {
                setValue("displaysequence", classSpecUseWithMbo.getInt("sequence"), 11L);
            }
        } else {
            // Without a use-with record the new row goes after the current highest sequence; with
            // sequences 1, 2 and 5 in the set, it gets 6.
            setValue("displaysequence", (int) getThisMboSet().max("displaysequence") + 1, 11L);
        }

    }

    public void addDetailInfor(MboRemote wo, MboRemote classspec) throws MXException, RemoteException {

        // The key fields and unit are always copied from the class spec, including for item specs.
        setValue("assetattrid", classspec.getString("assetattrid"), 11L);
        setValue("classstructureid", classspec.getString("classstructureid"), 11L);
        setValue("section", classspec.getString("section"), 11L);
        setValue("measureunitid", classspec.getString("measureunitid"), 11L);
        // Item specs stop here, so they get no classspecid, sequence, mandatory flag or default
        // values.
        if(classspec instanceof ItemSpecRemote)
        	return;
        setValue("classspecid", classspec.getString("classspecid"), 2L);
        AssetCatalogService assetCatService = (AssetCatalogService)
        (( AppService ) getMboServer()).getMXServer().lookup(
                "ASSETCATALOG");
        // The use-with entry is matched on the class spec and this record's refobjectname, so
        // different owning objects can have different sequences and defaults.
        MboRemote classspecusewith= assetCatService.getClassSpecUseWith(classspec, getString("refobjectname"));
        if (classspecusewith != null) {
            //validation is false always for classspec details
        	setValue("displaysequence", classspecusewith.getInt("sequence"), 11L);
        	setValue("mandatory", classspecusewith.getBoolean("mandatory"), 11L);
        	if (!(classspec instanceof ItemSpecRemote)) {
	            // Each default is copied only when set, so a missing default leaves the current
	            // value in place instead of clearing it.
	            if (!classspecusewith.isNull("defaultalnvalue")) {
	            	setValue("alnvalue", classspecusewith.getString("defaultalnvalue"), 11L);
	            }
	            if (!classspecusewith.isNull("defaultnumvalue")) {
	            	setValue("numvalue", classspecusewith.getDouble("defaultnumvalue"), 11L);
	            }
	            if (!classspecusewith.isNull("defaulttablevalue")) {
	            	setValue("tablevalue", classspecusewith.getString("defaulttablevalue"), 11L);
	            }
        	}
        }
    }

    public void setCopyValueChanged(boolean changed) throws RemoteException, MXException {

    }

    /**
     * Returns null when there is no class spec record or its domainid is empty.
     */
    public String getDomainId() throws RemoteException, MXException {

        MboRemote classSpec = getClassSpecRecord();
        if (classSpec != null) {
            if (!classSpec.isNull("domainid")) {
                classSpec.getThisMboSet().reset();
                return classSpec.getString("domainid");
            }
        }
        return null;
    }

    /**
     * Returns the first CLASSSPEC row, or null when the relationship is empty; the set is not
     * reset here, so callers that want a fresh read reset it themselves.
     */
    public MboRemote getClassSpecRecord() throws RemoteException, MXException {

        MboSetRemote classSpecSet = getMboSet("CLASSSPEC");
        MboRemote classSpec = classSpecSet.getMbo(0);
        return classSpec;

    }

    public MboRemote getMaxTableDomainObject() throws MXException, RemoteException {

        return maxTable;
    }

    public void setMaxTableDomainObject(MboRemote passedDomain) throws MXException, RemoteException {

        maxTable = passedDomain;
    }

    public String getMeasureUnitId() throws MXException, RemoteException {

        // The set is reset after the row is fetched; the fetched reference is still read below.
        MboSetRemote classSpecSet = getMboSet("CLASSSPEC");
        MboRemote classSpec = classSpecSet.getMbo(0);
        classSpecSet.reset();
        if (classSpec != null) {
            if (!classSpec.isNull("measureunitid")) {
                return classSpec.getString("measureunitid");
            }
        }
        return null;
    }

    /**
     * With zero or one attribute row the first row is used. With several rows that share the
     * attribute id, the class spec's own attribute is used and the set is narrowed to rows with
     * the same org and site. A null attribute falls back to "ALN".
     */
    public String getDataType() throws MXException, RemoteException {

        MboSetRemote assetattributeSet = getMboSet("ASSETATTRIBUTE");
        MboRemote assetAttribute = null;
        if (assetattributeSet.count() <= 1) {
        	assetAttribute = assetattributeSet.getMbo(0);
        } else {
            // Assumes the class spec record is a ClassSpec, because getAssetAttributeMbo is called
            // on it.
            ClassSpec classSpec = (ClassSpec) this.getClassSpecRecord();
            if (classSpec != null) {
                assetAttribute = classSpec.getAssetAttributeMbo();
                //Removes the asset attributes whose org or site differ
                //from the class spec's attribute
                compareAssetAttibutes(assetAttribute, assetattributeSet);
            } else {
                assetAttribute = assetattributeSet.getMbo(0);
            }
        }

        if (assetAttribute != null) {
            return ((AssetAttribute) assetAttribute).getInternalDataType();
        } else {
            return "ALN";
        }
    }

    @Override
	public void init() throws MXException {

        super.init();
        // key fields of existing records are read-only
        if (!toBeAdded()) {
            String[] readOnly = {
                    "itemnum",
                    "assetattrid",
                    "classstructureid"
            };

            setFieldFlag(readOnly, 7L, true);
        }

    }

    @Override
	public void initFieldFlagsOnMbo(String attrName) throws MXException {
        // For existing records the unit is explicitly made editable, even though the key fields
        // are locked in init.
        if (attrName.equalsIgnoreCase("measureunitid") && !toBeAdded()) {
            setFieldFlag("measureunitid", 7L, false);
        }

        // The value columns' flags are worked out when each column is initialized, and only for
        // saved, non-zombie records, because they depend on the attribute's data type.
        if ((attrName.equalsIgnoreCase("numvalue") || attrName.equalsIgnoreCase("alnvalue") || attrName.equalsIgnoreCase("tablevalue"))
                && !toBeAdded() && !isZombie()) {
            try {
                setALNOrNUMReadOnly();
            } catch (RemoteException r) {
            }
        }
    }

    @Override
	public void modify() throws MXException, RemoteException {

        // The change stamp uses the server's date, not the client's, and the user currently signed
        // in.
        java.util.Date systemDate = ( ( AppService ) getMboServer() ).getMXServer().getDate();
        setValue("CHANGEDATE", systemDate, 11L);
        setValue("CHANGEBY", getUserInfo().getUserName(), 11L);
    }

    /**
     * Builds "prefix value unit" for this spec. Example: prefix "DIA", numvalue "10" and a unit
     * whose abbreviation is "MM" give "DIA 10 MM". Both ALN and numeric values are appended when
     * both are present.
     */
    String generateDesc() throws MXException, RemoteException {

        MboRemote classspecUseWith = null;
        classspecUseWith = this.canGenerateDesc();

        if (classspecUseWith == null) {
            return null;
        }
        MboRemote classspec = getClassSpecRecord();
        if (classspec == null)
            return null;

        String attributeAbbr = classspec.getString("ATTRDESCPREFIX");
        classspec.getThisMboSet().reset();

        String alnvalue = this.getString("alnvalue");
        String numvalue = this.getString("numvalue");
        // A spec with neither an ALN nor a numeric value adds nothing to the description.
        if (alnvalue.equals("") && numvalue.equals(""))
            return null;
        // The relationship name includes the classstructureid, so specs of the same class reuse
        // one unit set.
        MboSetRemote measureunitSet = getMboSet("$MeasureUnit+" + getString("classstructureid"), "MEASUREUNIT", "measureunitid=:measureunitid");
        String measure = this.getString("measureunitid");
        String abbr = "";
        if (!measureunitSet.isEmpty()) {
            MboRemote measureunit = measureunitSet.getMbo(0);
            abbr = measureunit.getString("ABBREVIATION");
            // The unit id is shown when the unit has no abbreviation or the unit row is missing.
            if (!abbr.equals("")) {
                measure = abbr;
            }
        }
        measureunitSet.reset();

        if (!measure.equals("")) {
            measure = " " + measure;
        }
        if (!attributeAbbr.equals("")) {
            attributeAbbr = attributeAbbr + " ";
        }
        return attributeAbbr + alnvalue + numvalue + measure;
    }

    /**
     * Setting the owner's description to its own value fires the owner's field events so that
     * dependent logic reruns; nothing happens for other owner types.
     */
    public void notifyDescChange() throws MXException, RemoteException {

        // get the parent of this spec
        MboRemote owner = this.getOwner();

        // if this spec is a child of one of
        // the notifying mbos then call setValue
        // on the value to be notified, so that
        // the owner's change events are fired.
        if (owner != null) {
            if ((owner instanceof ItemRemote || owner instanceof AssetRemote || owner instanceof LocationRemote)) {
                MboValue descVal = ( ( Mbo ) owner ).getMboValue("description");
                // A read-only description is left alone, because setValue on it would fail.
                if (!descVal.isReadOnly()) {
                    owner.setValue("description", owner.getString("description"));
                }
            }
        }
    }

    /**
     * Each value column is read-only unless it matches the data type. NUMERIC leaves only numvalue
     * editable and MAXTABLE leaves only tablevalue; a data type outside ALN, NUMERIC and MAXTABLE
     * leaves all three editable.
     */
    public void setALNOrNUMReadOnly() throws MXException, RemoteException {

        String datatype = getDataType();

        setFieldFlag("alnvalue", 7L, datatype.equals("NUMERIC") || datatype.equals("MAXTABLE"));
        setFieldFlag("numvalue", 7L, datatype.equals("ALN") || datatype.equals("MAXTABLE"));
        setFieldFlag("tablevalue", 7L, datatype.equals("NUMERIC") || datatype.equals("ALN"));

    }

    @Override
	public void appValidate() throws MXException, RemoteException {

        super.appValidate();

        // Mandatory fails only when all three value columns are empty; a value in any one of them
        // is enough.
        if (this.isNull("alnvalue") && this.isNull("numvalue") && this.isNull("tablevalue")) {
            if (this.getBoolean("mandatory")) {
                String dataType = this.getDataType();
                MboValue value = null;
                String valueColTitle = "";
                if (dataType.equals("ALN")) {
                    value = getMboValue("alnvalue");
                }
                else if (dataType.equals("NUMERIC")) {
                    value = getMboValue("numvalue");
                }
                else {
                    value = getMboValue("tablevalue");
                }
                valueColTitle = value.getColumnTitle();
                String[] param = { valueColTitle, getString("assetattrid") };
                throw new MXApplicationException("assetcatalog", "valueIsRequired", param);
            }
        }

        // if user marked the old spec as undelete but then
        // add the new one, need to copy new spec's values to old specs instead of create a
        // duplicated one.
        if (oldSpecMarkedUnDeleted != null && !toBeDeleted() && toBeAdded()) {
            copyAttributesToOldSpec(oldSpecMarkedUnDeleted);
            delete(2L);
        }

        // if owner is not classspec, check classspec for duplicate common entries
        SpecificationMboSetRemote thisSet = (SpecificationMboSetRemote) getThisMboSet();
        MboRemote owner = this.getOwner();
        // Duplicates against common class spec entries are checked only for owners other than a
        // class spec that are already saved.
        if (owner != null && !(owner instanceof ClassSpecRemote) && !owner.toBeAdded() ) {
            thisSet.checkCommonSpecDuplicates(this);
        }
    }

    /**
     * Prefers the set's current use-with record; otherwise it queries by this record's classspecid
     * and refobjectname and returns null when no row matches.
     */
    public MboRemote getClassSpecUseWith() throws MXException, RemoteException {

        MboRemote classSpecUseWithMbo = ((SpecificationMboSet) getThisMboSet()).getCurrentClassSpecUseWithMbo();

        if (classSpecUseWithMbo != null && classSpecUseWithMbo instanceof ClassSpecUseWith) {

            return classSpecUseWithMbo;
        }

        SqlFormat sqf = new SqlFormat(getUserInfo(), "classspecid = :1 and objectname=:2");
        sqf.setObject(1, "CLASSSPEC", "CLASSSPECID", getString("classspecid"));
        sqf.setObject(2, "MAXOBJECT", "OBJECTNAME", getString("refobjectname"));
        // The relationship name includes the object name, so each object name keeps its own cached
        // set.
        MboSetRemote classSpecUseSet = getMboSet("$_getClassSpecUSeWith" + getString("refobjectname"), "CLASSSPECUSEWITH", sqf.format());

        return classSpecUseSet.getMbo(0);

    }

    /**
     * Same lookup as above, but keyed on the given record's object name and the given class spec
     * instead of this record's own fields.
     */
    public MboRemote getClassSpecUseWith(MboRemote thisMbo, MboRemote classspec) throws MXException, RemoteException {

        MboRemote classSpecUseWithMbo = ((SpecificationMboSet) getThisMboSet()).getCurrentClassSpecUseWithMbo();

        if (classSpecUseWithMbo != null && classSpecUseWithMbo instanceof ClassSpecUseWith) {

            return classSpecUseWithMbo;
        }

        String thisObjectName = thisMbo.getName();
        SqlFormat sqf = new SqlFormat(getUserInfo(), "classspecid = :1 and objectname=:2");
        sqf.setObject(1, "CLASSSPEC", "CLASSSPECID", classspec.getString("classspecid"));
        sqf.setObject(2, "MAXOBJECT", "OBJECTNAME", thisObjectName);
        MboSetRemote classSpecUseSet = getMboSet("$_getClassSpecUSeWith" + thisObjectName, "CLASSSPECUSEWITH", sqf.format());

        return classSpecUseSet.getMbo(0);
    }

    /**
     * Unlike the other overloads, this one ignores the set's current use-with record and matches
     * on class structure, object name and this spec's assetattrid rather than on classspecid.
     */
    public MboRemote getClassSpecUseWith(MboRemote thisMbo) throws MXException, RemoteException {
    	if (thisMbo==null)
    		return null;
        String thisObjectName = thisMbo.getName();
        SqlFormat sqf = new SqlFormat(getUserInfo(), "classstructureid = :1 and objectname=:2 and assetattrid=:3");
        sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", thisMbo.getString("classstructureid"));
        sqf.setObject(2, "MAXOBJECT", "OBJECTNAME", thisObjectName);
        sqf.setObject(3, "ASSETATTRIBUTE", "ASSETATTRID", getString("assetattrid"));
        MboSetRemote classSpecUseSet = getMboSet("$_getClassSpecUSeWith" + thisObjectName, "CLASSSPECUSEWITH", sqf.format());

        return classSpecUseSet.getMbo(0);
    }
    public void setOldSpecMarkedUndeleted(MboRemote oldSpecUndeleted) throws MXException, RemoteException {

        oldSpecMarkedUnDeleted = oldSpecUndeleted;
    }

    // only copy 'user input' not all attributes
    private void copyAttributesToOldSpec(MboRemote oldSpecUndeleted) throws MXException, RemoteException {

        // The keys and the change stamp are copied first, then the value columns.
        oldSpecUndeleted.setValue("classstructureid", getString("classstructureid"), 11L);
        oldSpecUndeleted.setValue("assetattrid", getString("assetattrid"), 11L);
        oldSpecUndeleted.setValue("section", getString("section"), 11L);
        oldSpecUndeleted.setValue("CHANGEDATE", getDate("CHANGEDATE"), 11L);
        oldSpecUndeleted.setValue("CHANGEBY", getString("CHANGEBY"), 11L);

        oldSpecUndeleted.setValue("ALNVALUE", getString("ALNVALUE"), 11L);

        // values can be null
        if (!isNull("numvalue")) {
            oldSpecUndeleted.setValue("NUMVALUE", getDouble("NUMVALUE"), 10L);
        } else {
            ((Mbo) oldSpecUndeleted).getMboValue("NUMVALUE").setValueNull(11L);
        }

        oldSpecUndeleted.setValue("TABLEVALUE", getString("TABLEVALUE"), 11L);
        oldSpecUndeleted.setValue("MEASUREUNITID", getString("MEASUREUNITID"), 11L);
        oldSpecUndeleted.setValue("DISPLAYSEQUENCE", getString("DISPLAYSEQUENCE"), 11L);
        oldSpecUndeleted.setValue("DISPLAYSEQUENCE", getString("DISPLAYSEQUENCE"), 11L);
        oldSpecUndeleted.setValue("MANDATORY", getString("MANDATORY"), 11L);
    }

    @Override
	public void save() throws MXException, RemoteException {

    	// check changes to 'SPECHISTORY' attributes and make sure attribute history is recorded
    	if(this instanceof SpecHistoryInterface) {
    		
    		// don't create SPECHISTORY if header is being deleted
    		if (this.getOwner().toBeDeleted()) {
    			// When the owner is being deleted, no history row is created and the description
    			// is not rebuilt; the record is saved directly.
    			super.save();
    			return;
    		}
    		
    		MboSetRemote specHistSet = ((SpecHistoryInterface)this).getSpecHistory();
    		
    		// create one history even if the Value is specified for one time.
    		if (toBeAdded()) {
    			// A new record always gets one history row, even if its value is only entered
    			// once.
    			createSpecHistory(specHistSet);
    		} else if (!specHistSet.isEmpty()){
    			// 1. update SPECHISTORY if the attribute has been removed from spec. 
    			
    			if (toBeDeleted())
    				((SpecHistoryInterface)this).updateSpecHistory();
    			// 2. if spec attributes are modified update SPECHISTORY and add a new entry
    			else {    				
    				// An existing record with history gets its last entry closed and a new entry
    				// when it is modified; if it has no history yet, nothing is recorded.
    				if ((((SpecHistoryInterface)this).isSpecModified())){
    					// update last active timestamp entry in history object's 
    					// attribute after new specification modification is detected
    					((SpecHistoryInterface)this).updateSpecHistory();
    					// create new entry in SPECHISTORY object
    					createSpecHistory(specHistSet);
    				}
    			}
    		}
    	}

        MboRemote owner = this.getOwner();
        String ownerName = owner != null ? owner.getName().toUpperCase() : "";
        // The description is rebuilt here only for owners other than CLASSSPEC, ITEM or anything
        // based on ITEM, ASSET and LOCATIONS; records without an owner skip it.
        if (owner != null && !ownerName.equals("CLASSSPEC") && !ownerName.equals("ITEM") && !owner.isBasedOn("ITEM") && !ownerName.equals("ASSET")
                && !ownerName.equals("LOCATIONS")) {
           updateDesc();
        }

        super.save();
    }
    
    // *** SPECHISTORY ***
    private MboRemote createSpecHistory(MboSetRemote specHistSet)
			throws MXException, RemoteException {
		// The history row gets section, keys, ALN and numeric values, unit and change stamp, all
		// copied as strings; tablevalue and mandatory are not carried over.
		MboRemote newHistMbo = specHistSet.add(2L);
		newHistMbo.setValue("section", getString("section"),11L);
		newHistMbo.setValue("assetattrid", getString("assetattrid"), 11L);
		newHistMbo.setValue("classstructureid", getString("classstructureid"), 11L);
		newHistMbo.setValue("alnvalue", getString("alnvalue"), 11L);
		newHistMbo.setValue("numvalue", getString("numvalue"), 11L);
		newHistMbo.setValue("measureunitid", getString("measureunitid"), 11L);
		newHistMbo.setValue("changedate", getString("changedate"), 11L);
		newHistMbo.setValue("changeby", getString("changeby"), 11L);
		return newHistMbo;
	}

    /**
     * Every step below returns early when a precondition fails: no class, a description already
     * made for this set, no owner, generation turned off for the owner's object, or no class
     * structure row.
     */
    public void updateDesc() throws MXException, RemoteException {

        if (isNull("classstructureid"))
            return;

        SpecificationMboSet specSet = (SpecificationMboSet) getThisMboSet();

        // The flag lives on the spec set, so when several specs are saved together the description
        // is produced once, by the first spec that gets this far.
        if (specSet.wasDescGenerated()) {
            return;
        }
        
        MboRemote owner = getCorrectOwner();
        if(owner==null)
        	return;
        
        AssetCatalogService assetCatService = (AssetCatalogService)
        (( AppService ) getMboServer()).getMXServer().lookup(
                "ASSETCATALOG");
        boolean toGenerateDesc = assetCatService.toGenerateDescForThisObject(owner.getName());
        if (!toGenerateDesc)
                return; 
        
        // The relationship name includes this record's unique id, so each spec keeps its own class
        // structure set.
        MboSetRemote clsSet = getMboSet("$CLASSSTRUCTUREID_" + getUniqueIDValue(), "CLASSSTRUCTURE", "classstructureid=:classstructureid");

        if (clsSet.isEmpty()) {
            return;
        }

        ClassStructureRemote classMbo = (ClassStructureRemote) clsSet.getMbo(0);

        AssetCatalogServiceRemote assetService = (AssetCatalogServiceRemote) (( AppService ) getMboServer()).getMXServer().lookup("ASSETCATALOG");

        // The description comes from the class and the whole spec set, not from this spec alone.
        String desc = assetService.generateDescription(classMbo, specSet);
        if (desc != null) {
            // If the owner rejects the description, the set's flag is cleared with null so that a
            // later spec in the set can try again.
            try {
                owner.setValue("description", desc, 2L);
                specSet.setDescGenerated(desc);
            } catch (Exception e) {
                specSet.setDescGenerated(null);
            }
        }

    }

    /**
     * The owner returned by getOwner can differ from the record this spec points to; refobjectid
     * identifies the intended record.
     */
    public MboRemote getCorrectOwner() throws MXException, RemoteException {
    	
        MboRemote owner = getOwner();
        if(owner==null)
        	return owner;
        
        String uniqueColumn = owner.getUniqueIDName();
        String refobjectId = getString("refobjectid");

        if (!owner.getString(uniqueColumn).equals(refobjectId)) {

            // The where clause "1>2" matches no rows; the set is opened only to read the unique id
            // column name of the referenced object.
            MboSetRemote mboSet = getMboSet("$MboSet_" + getString("refobjectname"), getString("refobjectname"), "1>2");
            String actualUniqueIDName = mboSet.getMboSetInfo().getUniqueIDName();
            mboSet.reset();
            String sql = actualUniqueIDName + " =:refobjectid";
            mboSet = getMboSet("$getCorrectOwnerByRefObjectid_" + refobjectId, getString("refobjectname"), sql);

            // Returns null when no record matches refobjectid.
            return mboSet.getMbo(0);
        }

        return owner;
    }

    /**
     * Keeps only the attribute rows whose orgid and siteid equal those of the class spec's
     * attribute; a null class spec attribute leaves the set unchanged.
     */
    private void compareAssetAttibutes(MboRemote attrMboFromClassSpec, MboSetRemote attrSetFromSpec) throws MXException, RemoteException {
        if (attrMboFromClassSpec != null) {
            String orgId = attrMboFromClassSpec.getString("orgid");
            String siteId = attrMboFromClassSpec.getString("siteid");
            int count = attrSetFromSpec.count();
            for (int i = 0; i < count; i++) {
                MboRemote attrMboFromAssetSpec = attrSetFromSpec.getMbo(i);
                if (attrMboFromAssetSpec != null) {
                    if (!attrMboFromAssetSpec.getString("orgid").equals(orgId) || !attrMboFromAssetSpec.getString("siteid").equals(siteId)) {
                        attrSetFromSpec.remove(attrMboFromAssetSpec);
                    }
                }
            }
        }
    }
    @Override
	public void setValue(String attributeName, String val, long accessModifier) throws MXException, RemoteException
    {
    	// The raw string is kept before the base setValue formats it, so callers can see exactly
    	// what was entered.
    	if (attributeName.equalsIgnoreCase("NUMVALUE")) {
    		numValueBeforeFormat = val;
    	}
    	super.setValue(attributeName, val, accessModifier);
    }
    public String getNumValueBeforeFormat() throws MXException, RemoteException
    {
    	return numValueBeforeFormat;
    }
    @Override
	public void validateKeyUniqueness() throws MXException, RemoteException {
        // skip the check when the new spec's values go to the undeleted old spec
        if (oldSpecMarkedUnDeleted != null && !toBeDeleted() && toBeAdded()) {
            return;
        }
        super.validateKeyUniqueness();
    }

}
