package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;
import psdi.app.assetcatalog.ClassSpecRemote;
import psdi.app.assetcatalog.ClassStructureRemote;
import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.app.assetcatalog.SpecificationMbo;
import psdi.app.assetcatalog.SpecificationMboRemote;
import psdi.app.assetcatalog.SpecificationMboSetRemote;
import psdi.app.common.AncMbo;
import psdi.app.item.ItemRemote;
import psdi.app.item.ItemSpecRemote;
import psdi.app.pm.PMServiceRemote;
import psdi.app.pm.PMSetRemote;
import psdi.app.safety.SafetyLexiconSetRemote;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.StatefulMbo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class Asset extends StatefulMbo implements AssetRemote, MboRemote, LinkedMboRemote, HierarchicalMboRemote, AncMbo {
	public boolean isAssetBeingCreatedViaApplyIAS()throws RemoteException
	{
		return assetBeingCreatedViaApplyIAS;
	}
	
	public MboSetRemote applyIASGenPMs(boolean _autokey)throws MXException,RemoteException		
	{
		MboSetRemote newPMSet=null;
		PMServiceRemote pmserv = (PMServiceRemote) MXServer.getMXServer().lookup("PM");
		newPMSet = pmserv.genPMsFromMasterAsset(this);	
			
		if(_autokey)
		{
			MboRemote newPM = null;
			int index=0;
			// Only PMs still to be added get a pmnum from autoKey; PMs already saved keep theirs.
			while((newPM=newPMSet.getMbo(index))!=null)
			{
				if(newPM.toBeAdded())
					((Mbo)newPM).getMboValue("pmnum").autoKey();
				index++;
			}
		}
		return newPMSet;
	}
	//add a spare part for each item structure entry not already in the spare part set
	public MboSetRemote applyIASGenSpareParts(MboSetRemote itemStructSet)throws MXException,RemoteException
	{
		MboSetRemote sparePartSet = getMboSet("SPAREPART");	
		MboSetRemote spareSetOriginal = sparePartSet;
		MboRemote itemStruct = null,newSparePartMbo = null;
		int index =0;
		// An item structure row is skipped when a spare part with the same itemnum, this assetnum
		// and the same orgid is already in the set, including rows added earlier in this loop.
		while((itemStruct=itemStructSet.getMbo(index))!=null)
		{
			if(this.recordExistsInSparePartSet(itemStruct,spareSetOriginal))
				index++;
			else
			{
				newSparePartMbo=sparePartSet.add();
				newSparePartMbo.setValue("assetnum",this.getString("assetnum"));
				newSparePartMbo.setValue("itemnum",itemStruct.getString("itemnum"));
				newSparePartMbo.setValue("itemsetid",itemStruct.getString("itemsetid"),9L);
				newSparePartMbo.setValue("quantity",itemStruct.getString("quantity"));
				newSparePartMbo.setValue("description",itemStruct.getString("remark"));
				newSparePartMbo.setValue("description_longdescription",itemStruct.getString("remark_longdescription"));
				index++;
			}
		}
		return sparePartSet;
	}
	private boolean recordExistsInSparePartSet(MboRemote is,MboSetRemote spareSet)throws MXException,RemoteException
	{
		MboRemote spareMbo=null;
		int index=0;
		while((spareMbo=spareSet.getMbo(index))!=null)
		{
			if(spareMbo.getString("itemnum").equals(is.getString("itemnum")) && spareMbo.getString("assetnum").equals(this.getString("assetnum")) && spareMbo.getString("orgid").equals(is.getString("orgid")))
				return true;
			index++;
		}
		return false;
	}


	
	/**
	 * The order matters: the asset must have its key before that key is copied onto spare parts,
	 * PMs and children, and before the PMs are keyed.
	 */
	public void autoKeyAll(boolean cascade) throws MXException, RemoteException {
		generateAutoKey();
		setAssetnumOnRelated();
		if (cascade)
			autoKeyAssetnumForChildSet(cascade);
		autoKeyPmnumForSet(cascade);
	}

	/**
	 * Copies this asset's current assetnum onto the held spare part, PM and child asset sets; sets
	 * that were never supplied through acceptMyNewSet are skipped.
	 */
	public void setAssetnumOnRelated() throws MXException, RemoteException {
		String newAssetnum = this.getString("assetnum");
		int xx = 0; // iterator to step through the sets
		MboRemote mbo = null; // temp single mbo
		// if spare parts set not null, then there are some in there to update
		if (mySparePartSet != null) {
			xx = 0;
			while ((mbo = mySparePartSet.getMbo(xx)) != null) {
				// only have to set the assetnum
				mbo.setValue("assetnum", newAssetnum, 9L);
				xx++;
			}
		}
		// if PM set not null, then there are some in there to update
		if (myPMSet != null) {
			xx = 0;
			while ((mbo = myPMSet.getMbo(xx)) != null) {
				// only need to set the assetnum
				mbo.setValue("assetnum", newAssetnum, 9L);
				xx++;
			}
		}
		// if child set not null, then there are some in there to update
		if (myChildAssetSet != null) {
			xx = 0;
			boolean hasChildren = false;
			while ((mbo = myChildAssetSet.getMbo(xx)) != null) {
				// set the parent asset num
				((AssetRemote) mbo).setParent(newAssetnum);
				hasChildren = true;
				xx++;
			}
			// check to ensure that there have not been a 'delete' of the assetnum
			if (this.isNull("assetnum"))
				hasChildren = false;
			setChildrenFlag(hasChildren);
		}
	}

	@Override
	public void generateAutoKey() throws RemoteException, MXException {
		// only perform the autokey if the object is to be added and has no assetnum yet
		if (this.toBeAdded() && this.isNull("assetnum")) {
			// first need to get the value object for this attribute
			MboValue assetnumObject = getMboValue("assetnum");
			assetnumObject.autoKey();
		} // end of if perform autokey
	}

	public void autoKeyAssetnumForChildSet(boolean cascade) throws MXException, RemoteException {
		MboRemote mbo = null;
		int xx = 0;
		// ensure that there are some guys in the set to process
		if (myChildAssetSet != null)
			// iterate over all the children in the set
			while ((mbo = myChildAssetSet.getMbo(xx)) != null) {
				// first need to generate the autokey
				mbo.generateAutoKey();
				// next need to set the assetnum on all related children
				((AssetRemote) mbo).setAssetnumOnRelated();
				// With cascade, each child keys its own children right after its own key has been
				// copied down.
				if (cascade)
					((AssetRemote) mbo).autoKeyAssetnumForChildSet(cascade);
				// perform a manual increment
				xx++;
			}
	}

	/**
	 * Keys the PMs held by this asset and, with cascade, the PMs of every descendant asset.
	 */
	public void autoKeyPmnumForSet(boolean cascade) throws MXException, RemoteException {
		MboRemote mbo = null;
		int xx = 0;
		// iterate over the set of PMs associated with this guy
		if (myPMSet != null)
			while ((mbo = myPMSet.getMbo(xx)) != null) {
				mbo.generateAutoKey();
				xx++;
			}
		// if we are cascading, then we should also update children
		if (cascade) {
			// if child set not null, then there are some in there to update
			if (myChildAssetSet != null) {
				xx = 0;
				while ((mbo = myChildAssetSet.getMbo(xx)) != null) {
					((AssetRemote) mbo).autoKeyPmnumForSet(cascade);
					xx++;
				}
			}
		}
	}
	
	/**
	 * Flag 7 is cleared only for this write and then restored, so the value can be set even when
	 * the field is flagged; setParent follows the same pattern.
	 */
	void setChildrenFlag(boolean newValue) throws MXException, RemoteException {
		MboValue childrenValue = getMboValue("children");
		// store off the flag state
		boolean oldFlag = childrenValue.isFlagSet(7L);
		// clear the flag
		setFieldFlag("children", 7L, false);
		// now we can set the value
		setValue("children", newValue);
		// put the flag back to normal
		setFieldFlag("children", 7L, oldFlag);
	}

	public void setParent(String newParent) throws MXException, RemoteException {
		MboValue parentValue = getMboValue("parent");
		// store off the flag state
		boolean oldFlag = parentValue.isFlagSet(7L);
		// clear the flag
		setFieldFlag("parent", 7L, false);
		// now we can set the value
		setValue("parent", newParent, 9L);
		// put the flag back to normal
		setFieldFlag("parent", 7L, oldFlag);
	}
	
	/**
	 * Sets of any other type are ignored. Calling again with the same type replaces the earlier
	 * set.
	 */
	public void acceptMyNewSet(MboSetRemote myNewSet) throws MXException,
			RemoteException {
		if (myNewSet instanceof SparePartSetRemote) {
			mySparePartSet = myNewSet;
		} else if (myNewSet instanceof PMSetRemote) {
			myPMSet = myNewSet;
		} else if (myNewSet instanceof AssetSetRemote) {
			myChildAssetSet = myNewSet;
		}
	}
	
	public MboSetRemote getMyChildAssetSet() throws MXException, RemoteException {
		return myChildAssetSet;
	}
	
	public MboSetRemote getMySparePartSet() throws MXException, RemoteException {
		return mySparePartSet;
	}
	
	public MboSetRemote getMyPMSet() throws MXException, RemoteException {
		return myPMSet;
	}
	
	public MboRemote getMyParent() throws MXException, RemoteException 
	{
		MboRemote parentMbo = getOwner();
		if(parentMbo instanceof AssetRemote)
			return parentMbo;
		else
			return null;
	}
	
	/**
	 * Returns null when the row is out of range or the lookup throws an MXException or
	 * RemoteException.
	 */
	public MboRemote getChild(int row) throws MXException, RemoteException 
	{
		try
		{
			MboRemote childMbo = myChildAssetSet.getMbo(row);
			return childMbo;
		}
		catch(MXException me)
		{
			return null;
		}
		catch(RemoteException re)
		{
			return null;
		}
	}

	@Override
	public String[] getValidateOrder() 
	{ 
		return new String[] { "parent", "location", "itemnum" }; 
	}
	
	public void zeroCosts(boolean YTDCost, boolean totalCost) throws MXException, RemoteException
	{
		if (YTDCost) 
		{ 
			this.setValue("ytdCost", 0, 2L); 
		}
		if (totalCost) 
		{ 
			this.setValue("totalcost", 0, 2L); 
		}
	}
	public void setItemNum(String itemnum, String itemsetid, String conditioncode) throws MXException, RemoteException
	{
		// An empty or null itemnum clears itemnum, itemsetid and conditioncode together.
		if(itemnum==null || itemnum.equals(""))
		{
			setValueNull("itemnum",2L);
			setValueNull("itemsetid",2L);
			setValueNull("conditionCode", 2L);
		}
		else
		{
			// itemsetid is written before itemnum, so itemnum is set with its set id already in
			// place.
			setValue("itemsetid",itemsetid,11L);
			setValue("itemnum",itemnum,2L);
			setValue("conditioncode",conditioncode,2L);
	  	}
	}
	/*
	 * Appends the given specification text to the description, starting
	 * from the classification description on the first call.
	 */
	public void appendDescription( String descSpec ) throws MXException, RemoteException {
    // Null or empty text leaves the description unchanged and does not use up the first-call step.
    if (descSpec != null && !descSpec.equals("") ) {
      // need to get the description from the classification parent when this is first called
      if (firstTimetoGenerateDesc == true) {
        firstTimetoGenerateDesc = false;
        ClassStructureSetRemote clsSet = (ClassStructureSetRemote)getMboSet( "CLASSSTRUCTURE" );
        // With no classification the method returns, and since the first-call flag is already
        // cleared, later calls append nothing while descClass stays null.
        if ( clsSet.isEmpty() == true ) {
          return;
        }
        ClassStructureRemote classMbo = (ClassStructureRemote)clsSet.getMbo(0);
        descClass = classMbo.genClassstructureDesc();
        if ( descClass != null && !descClass.equals("") ) {
          setValue("description", descClass, 2L);
        }
      }
      //append the description only if the description is not null
      if ( descClass != null ) {
          // For example, a description of "Pump" with descSpec "10 HP" becomes "Pump, 10 HP".
          setValue("description", getString("description") + ", " + descSpec, 2L);
      }
    }
  }

	//Generates the asset specifications from the classification or,
	//when there is an item, from the item specifications.
	public MboSetRemote generateAssetSpec() throws RemoteException, MXException
	{
		// Without a classification there is nothing to generate, so callers must handle a null
		// result.
		if(this.isNull("classstructureid")) 
		{
			return null;
		}
		MboSetRemote mboSet = null;
		MboRemote owner = this.getOwner();
		if(this.isNull("itemnum"))
		{
			mboSet = this.getMboSet("CLASSSPEC");
			mboSet.setOrderBy("assetsequence asc");
		}
		else if(owner instanceof ItemRemote)
		{
			mboSet = owner.getMboSet("ITEMSPECCLASS");
		}
		else
		{
			mboSet = this.getMboSet("ITEMSPEC");
			mboSet.setOrderBy("displaysequence asc");
		}
		Vector<MboRemote> doNotUseVector = new Vector<MboRemote>();
		MboRemote mbo = null;
		SpecificationMboSetRemote assetspecSet = null;
		int i = 0;
		assetspecSet = (SpecificationMboSetRemote)this.getMboSet("ASSETSPECCLASS");
		// If classification-based asset specs already exist, they are returned unchanged and no
		// new rows are generated.
		if(!assetspecSet.isEmpty())
			return assetspecSet;
		while((mbo = mboSet.getMbo(i)) != null)
		{
			// Classification specs scoped to another org or site are skipped before any precedence
			// check; a spec with neither orgid nor siteid passes this filter.
			if(mbo instanceof ClassSpecRemote && (!mbo.isNull("orgid") || !mbo.isNull("siteid"))){
				if(!mbo.isNull("orgid") && !mbo.getString("orgid").equals(getString("orgid"))) {
					i++;
					continue;
				}
				if(!mbo.isNull("siteid") && !mbo.getString("siteid").equals(getString("siteid"))) {
					i++;
					continue;
				}
			}
			if(mbo instanceof ItemSpecRemote || (mbo instanceof ClassSpecRemote && mbo.getBoolean("useinassetspec")))
			{
				boolean toUse = true;
				//skip specs already marked as overridden by a more specific one
				if(doNotUseVector.contains(mbo))
				{
					toUse = false;
				}
				if(toUse)
				{
					// toUseThisClassSpec may add later rows to doNotUseVector, so the contains
					// check above only excludes rows that an earlier row marked.
					toUse = this.toUseThisClassSpec(mboSet, i, doNotUseVector);
				}
				if(toUse)
				{
					//create mbos for assetspecification
					SpecificationMboRemote assetspec = (SpecificationMboRemote)assetspecSet.addAtEnd();
					assetspec.addDetailInfor(this,mbo);	
					((SpecificationMbo) assetspec).setALNOrNUMReadOnly();
				}
			}
			i++;
		}
		// The spec source set is reset only when it belongs to this asset; an item owner's set is
		// left as it is.
		if(!(owner instanceof ItemRemote)) {
			mboSet.reset();
		}
		return assetspecSet;
	}


	private boolean toUseThisClassSpec(MboSetRemote classSpecSet, 
			int currentPos, Vector<MboRemote>  doNotUse) throws MXException, RemoteException
	{
		MboRemote currentClassspec = classSpecSet.getMbo(currentPos);
		// Item specs are never filtered here; the org and site precedence rules apply only to
		// classification specs.
		if(!(currentClassspec instanceof ClassSpecRemote))
			return true;
		MboRemote nextClassspec = null;
		boolean toUseThisClassSpec = true;
		// Only rows after currentPos are compared, so a spec is checked only against duplicates
		// later in the set; the loop stops once the current spec is ruled out.
		for(int i = currentPos+1; i < classSpecSet.count(); i++)
		{
			nextClassspec = classSpecSet.getMbo(i);
			if(nextClassspec == null ||toUseThisClassSpec == false)
				break;
			if(nextClassspec.getString("assetattrid").equals(currentClassspec.getString("assetattrid")) &&
					nextClassspec.getString("section").equals(currentClassspec.getString("section")))
			{	//check whether both are with different orgids(might be one of them is null) 
				// When the current spec carries both orgid and siteid, a later spec for the same
				// attribute and section with no siteid is queued in doNotUse, so the site-level
				// entry wins and the broader one is skipped when the caller reaches it.
				if((!currentClassspec.isNull("orgid") && !currentClassspec.isNull("siteid")))
				{//orgid and siteid present.Most of them should be
					if(nextClassspec.isNull("siteid"))
					{
						doNotUse.addElement(nextClassspec);
					}
				}
				//check for orgid present and siteid null
				else if(!currentClassspec.isNull("orgid") && currentClassspec.isNull("siteid"))
				{
					if(!nextClassspec.isNull("siteid"))
					{
						toUseThisClassSpec = false;
					}
				}
				//check for both null values
				else if(currentClassspec.isNull("orgid") && currentClassspec.isNull("siteid"))
				{
					if(!nextClassspec.isNull("orgid"))
					{
						toUseThisClassSpec = false;
					}
				}
			}
		}
		return toUseThisClassSpec;

	}

	/**
	 * Specs marked for deletion whose attribute reappears under a different classification are
	 * undeleted and given the new values, and the new duplicate row is deleted instead.
	 */
	private void processAssetSpecSet() throws MXException, RemoteException
	{
		int i =0;
		//delete the existing specs, then restore those whose attribute
		//comes back under a different classification
		MboSetRemote assetspecDeleteSet = getMboSet("ASSETSPEC");
		// Nothing to reconcile when the asset has no existing specs.
		if(assetspecDeleteSet.isEmpty())
			return;
		assetspecDeleteSet.deleteAll(2L);
		MboSetRemote assetspecNewSet = getMboSet("ASSETSPECCLASS");
		if(assetspecNewSet.isEmpty())
			return;
		MboRemote newAssetSpec = null;
		while((newAssetSpec = assetspecNewSet.getMbo(i)) != null)
		{
			MboRemote assetSpecDelete = this.itemAndAttributeExists(newAssetSpec, assetspecDeleteSet); 
			if(assetSpecDelete != null)
			{
				assetSpecDelete.undelete();
				newAssetSpec.delete(2L);
				copyAttributes(assetSpecDelete,newAssetSpec);
			}
			i++;
		}
	}

	private MboRemote itemAndAttributeExists(MboRemote newAssetSpec, MboSetRemote assetSpecDeleteSet)
	throws MXException, RemoteException
	{
		int i = 0;
		MboRemote assetSpecDelete = null;
		newAssetSpec.getString("assetattrid");
		for(i=0; i<assetSpecDeleteSet.count(); i++)
		{
			assetSpecDelete = assetSpecDeleteSet.getMbo(i);
			assetSpecDelete.getString("assetattrid");
			// Only rows already marked for deletion with the same attribute but a different
			// classstructureid count as a match.
			if(assetSpecDelete != null && assetSpecDelete.toBeDeleted() && 
					assetSpecDelete.getString("assetattrid").equals(newAssetSpec.getString("assetattrid")))
				if(!assetSpecDelete.getString("classstructureid").equals(newAssetSpec.getString("classstructureid")))
					return assetSpecDelete;
		}
		return null;
	}

	/**
	 * The first argument is the undeleted existing row that receives values; the second is the new
	 * row being deleted, which supplies them.
	 */
	private void copyAttributes(MboRemote assetSpecUndeleted, MboRemote newAssetSpecDeleted)
	throws MXException, RemoteException
	{
		assetSpecUndeleted.setValue("assetnum", this.getString("assetnum"), 2L);
		assetSpecUndeleted.setValue("classstructureid", this.getString("classstructureid"), 11L);
		Date systemDate = ((AppService) getMboServer()).getMXServer().getDate();
		assetSpecUndeleted.setValue("CHANGEDATE",systemDate,11L);
		assetSpecUndeleted.setValue("CHANGEBY",this.getUserInfo().getUserName(),11L);
		assetSpecUndeleted.setValue("measureunitid",newAssetSpecDeleted.getString("measureunitid"),11L);
		assetSpecUndeleted.setValue("section",newAssetSpecDeleted.getString("section"),11L);
		assetSpecUndeleted.setValue("DISPLAYSEQUENCE",newAssetSpecDeleted.getDouble("DISPLAYSEQUENCE"),11L);
		if(!newAssetSpecDeleted.isNull("alnvalue"))
			assetSpecUndeleted.setValue("alnvalue",newAssetSpecDeleted.getString("alnvalue"),11L);
		else
			assetSpecUndeleted.setValueNull("alnvalue",11L);
		if(!newAssetSpecDeleted.isNull("numvalue"))
			assetSpecUndeleted.setValue("numvalue",newAssetSpecDeleted.getDouble("numvalue"),10L);
		else
			assetSpecUndeleted.setValueNull("numvalue",11L);
		assetSpecUndeleted.setValue("ES01",newAssetSpecDeleted.getString("ES01"),2L);
		assetSpecUndeleted.setValue("ES02",newAssetSpecDeleted.getString("ES02"),2L);
		assetSpecUndeleted.setValue("ES03",newAssetSpecDeleted.getString("ES03"),2L);
		assetSpecUndeleted.setValue("ES04",newAssetSpecDeleted.getString("ES04"),2L);
		assetSpecUndeleted.setValue("ES05",newAssetSpecDeleted.getString("ES05"),2L);
		assetSpecUndeleted.setValue("INHERITEDFROMITEM",newAssetSpecDeleted.getString("INHERITEDFROMITEM"),2L);	
		assetSpecUndeleted.setValue("ITEMSPECVALCHANGED",newAssetSpecDeleted.getString("ITEMSPECVALCHANGED"),2L);
		assetSpecUndeleted.setValue("ORGID",newAssetSpecDeleted.getString("ORGID"),2L);
		assetSpecUndeleted.setValue("SITEID",newAssetSpecDeleted.getString("SITEID"),2L);			
	}

	public void clearClassification()	throws RemoteException, MXException
	{
		// A classification cannot be cleared while the asset has an item.
		if(!isNull("itemnum"))
		{
			throw new MXApplicationException("asset", "clearClassNotAllowed");
		}
		else
			this.setValueNull("classstructureid",18L);
	}
	private static HashSet<String> skipFieldCopy=new HashSet<String>();
	private static boolean isHashSetLoaded=false;
	
	/**
	 * Fills the set once; duplicate() calls it only while isHashSetLoaded is false.
	 */
	private static void loadSkipFieldCopyHashSet() throws MXException,RemoteException {
		isHashSetLoaded=true;
		skipFieldCopy.add("BUDGETCOST");
		skipFieldCopy.add("CHANGEBY");
		skipFieldCopy.add("CHANGEDATE");
		skipFieldCopy.add("CHILDREN");
		skipFieldCopy.add("DISABLED");
		skipFieldCopy.add("ASSETNUM");
		skipFieldCopy.add("ASSETID");
		skipFieldCopy.add("EXTERNALREFID");
		skipFieldCopy.add("INSTALLDATE");
		skipFieldCopy.add("INVCOST");
		skipFieldCopy.add("ISRUNNING");
		skipFieldCopy.add("OWNERSYSID");
		skipFieldCopy.add("PARENT");
		skipFieldCopy.add("PURCHASEPRICE");
		skipFieldCopy.add("REPLACECOST");
		skipFieldCopy.add("SERIALNUM");
		skipFieldCopy.add("SOURCESYSID");
		skipFieldCopy.add("STATUSDATE");
		skipFieldCopy.add("TOTALCOST");
		skipFieldCopy.add("TOTDOWNTIME");
		skipFieldCopy.add("WARRANTYEXPDATE");
		skipFieldCopy.add("YTDCOST");
		skipFieldCopy.add("CLASSIFICATION");
		skipFieldCopy.add("TOTUNCHARGEDCOST");
		skipFieldCopy.add("UNCHARGEDCOST");
	}
	
	@Override
	protected boolean skipCopyField(MboValueInfo mvi)throws RemoteException,MXException
	{
		// Location and binnum are copied only when the asset has an item and
		// isInventoryTypeLocation() returns true.
		if ((mvi.getName().equalsIgnoreCase("LOCATION") || mvi.getName().equalsIgnoreCase("BINNUM")) && (this.isNull("itemnum") || !isInventoryTypeLocation()))
		{
			return true;
		}
		else if(mvi.getName().equalsIgnoreCase("ROTSUSPACCT") && this.isNull("itemnum")) {
			return true;
		}
		else if(skipFieldCopy.contains(mvi.getName())) {
			return true;
		}
		return false;
	}
	
	@Override
	public MboRemote duplicate() throws MXException, RemoteException 
	{
		if(!isHashSetLoaded) {
			loadSkipFieldCopyHashSet();
		}
		MboRemote newAssetRemote = copy();
		//set the invcost flag depending on whether the copy has an item
		newAssetRemote.setFieldFlag("invcost", 7L, newAssetRemote.isNull("itemnum"));
		MboSetRemote myDoclinksSetRemote = getMboSet("DOCLINKS");
		myDoclinksSetRemote.copy(newAssetRemote.getMboSet("DOCLINKS"));
		MboSetRemote mySparePartSetRemote = getMboSet("SPAREPART");
		mySparePartSetRemote.copy(newAssetRemote.getMboSet("SPAREPART"));
		MboSetRemote myAssetSpecSetRemote = getMboSet("ASSETSPECCLASS");
		myAssetSpecSetRemote.copy(newAssetRemote.getMboSet("ASSETSPECCLASS"));
		return newAssetRemote;
	}

	public void copySpareParts(MboSetRemote spareParts) throws MXException, RemoteException
	{
		String[] sourceAttr = {"itemnum","description"};
		String[] destAttr = {"itemnum","description"};
		MboSetRemote newSpareSet = getMboSet("SPAREPART");
		newSpareSet.copy(spareParts,sourceAttr,destAttr);
	}

	@Override
	public void initRelationship(String relationName, MboSetRemote others)
			throws MXException, RemoteException 
	{
		if (others.getName().equals("SAFETYLEXICON"))
		{
			((SafetyLexiconSetRemote)others).setThisRelationName(relationName);
		}
	}

	//reference to set of child assets
	private MboSetRemote myChildAssetSet = null;
	private String descClass = null; //holds the classification description
	private boolean firstTimetoGenerateDesc = true;
	private MboSetRemote mySparePartSet = null;
	private MboSetRemote myPMSet = null;
	private boolean assetBeingCreatedViaApplyIAS = false;
}
