package psdi.app.inventory.virtual;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.app.asset.FldAssetnum;
import psdi.app.inventory.Inventory;
import psdi.app.inventory.InventoryRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * FldIssueCurrentItemRotAssetnum 
 *
 */
public class FldIssueCurrentItemRotAssetnum extends psdi.app.asset.FldAssetnum 
{
	private String IssueItemWhere;

	public FldIssueCurrentItemRotAssetnum(MboValue mbv) 
			throws MXException, RemoteException {
		super(mbv,"ROTATING");
		//relational maps in order to set the values in the IssueCurrentItemSet
		String[] targetAttrs = {"rotassetnum", "conditioncode"};
		String[] sourceAttrs = {"assetnum", "conditioncode"};
		setLookupKeyMapInOrder(targetAttrs, sourceAttrs);
		StringBuffer IssWhere = new StringBuffer("");
		// With an item on the line only assets of that item and item set are listed; without one,
		// any asset that has an item.
		if (!getMboValue("itemnum").isNull())
		    IssWhere.append(" and itemnum=:itemnum and itemsetid = :itemsetid");
		else
		    IssWhere.append(" and itemnum is not null ");          
		this.IssueItemWhere=IssWhere.toString();
		setListCriteria(getListCriteria()+this.IssueItemWhere);
	}		 
	  
	//check that the rotating asset is at the location the item is issued from or returned from
	@Override
	public void validate()
			throws MXException, RemoteException 
	{
			AssetRemote assetBean = null; // the asset that is selected
			
			// validate like the base field
			super.validate();
			// The item restriction is appended again after base validation.
			setListCriteria(getListCriteria()+this.IssueItemWhere);
			
			// user asks to clear
			if (getMboValue().isNull()) 
			{
				return;
			}
			
			// The asset checked is the first record of this field's lookup set.
			assetBean = (AssetRemote)getMboSet().getMbo(0);
			
			// verify it's a rotating asset
			if (assetBean != null && assetBean.isRotating())
			{
				MboRemote fromBean = getMboValue().getMbo();
				String assetloc = assetBean.getString("location");
				String moveFromLocation = "";
				//Get the proper from location. For issue: "to" location is storeloc and for return: from location is "location".
				if(((IssueCurrentItem)fromBean).isIssue() && !getMboValue("storeloc").isNull()) {
					moveFromLocation = getMboValue("storeloc").getString();
				}
				else if (((IssueCurrentItem)fromBean).isReturn() && !getMboValue("location").isNull()) {
					moveFromLocation = getMboValue("location").getString();
				}
				//asset has a location that is not the same as cameFrom location
				if ( !((assetloc == null) || (assetloc.equals(""))) && !assetloc.equalsIgnoreCase(moveFromLocation)) 
				{
					throw new MXApplicationException("inventory", "invalidRotAssetLocation");
				}
				
				String fromSiteID = fromBean.getString("tositeid");
				// now update the site for the asset
				if (!fromSiteID.equals(assetBean.getString("siteid"))) 
				{
					// The asset is flagged to move to the line's target site when that site
					// differs from its own.
					assetBean.setValue("newsite", fromSiteID); 
				}
				
				//Rotating asset and asset on the same line must differ.
				if (!getMboValue("assetnum").isNull() && getMboValue().getString().equals(getMboValue("assetnum").getString()))
					throw new MXApplicationException("inventory", "SameAssetAndRotasset");

			} else 
			{
				throw new MXApplicationException("inventory", "invalidRotAssetItem");
			}
	} 

	/**
	 * Sets the default issue cost of the rotating asset on the owning inventory's line.
	 *
	 * @exception 	MXException
	 * @exception 	RemoteException
	 */
	public void action() 
			throws MXException, RemoteException 
	{
		getMboValue().getString();
		MboRemote fromBean = getMboValue().getMbo();
		MboRemote fromInventoryBean = fromBean.getOwner();
		
		// Cost is only set when the line is owned by an inventory record.
		if ((fromInventoryBean!=null) && (fromInventoryBean instanceof InventoryRemote))
		{
			MboSetRemote assetSet = ((Mbo)fromBean).getMboSet("$IssueCurItem_RotAssetnum", "ASSET", "assetnum=:rotassetnum");
			AssetRemote assetBean = (AssetRemote)assetSet.getMbo(0);
			double defaultCost=0;
			// The asset-specific cost is used when the asset exists; otherwise only the condition
			// code drives the default.
			if (assetBean!= null)
				defaultCost = ((Inventory)fromInventoryBean).getDefaultIssueCost(assetBean, fromBean.getString("conditioncode"));
			else
			    defaultCost = ((Inventory)fromInventoryBean).getDefaultIssueCost(fromBean.getString("conditioncode"));
			fromBean.setValue("unitcost", defaultCost, 2L);
		}
	}	

	@Override
	public MboSetRemote getList()
			throws MXException, RemoteException 
	{
		IssueCurrentItem issueItemMbo = (IssueCurrentItem)getMboValue().getMbo();
		String  sqlWhere = getTranslator().toExternalList("LOCASSETSTATUS", "DECOMMISSIONED", issueItemMbo);
		// Decommissioned assets and assets that have a parent are never listed.
		String whereCriteria = "status not in ("+sqlWhere+") and parent is null"; // also don't include children
		if (!getMboValue("itemnum").isNull())
			whereCriteria += " and itemnum=:itemnum and itemsetid = :itemsetid";
		else
			whereCriteria += " and itemnum is not null";
		//For an issue, list the assets at the storeroom location;
		//for a return, list the assets at the line's location.
		if(issueItemMbo.isIssue()) {
			if( !issueItemMbo.getString("storeloc").equals("")) {
				whereCriteria += " and location=:storeloc";
			}
		}
		else if ( issueItemMbo.isReturn()) {
			if( !issueItemMbo.getString("location").equals("")) {	
				whereCriteria += " and location=:location";
			}
		}
		
		// This replaces the criteria set in the constructor rather than adding to it.
		setListCriteria(whereCriteria);
		MboSetRemote fromSet = super.getList();
		return(fromSet);
	}
}
