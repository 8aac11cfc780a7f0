package psdi.app.inventory.virtual;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.app.asset.AssetSetRemote;
import psdi.app.site.FldSiteID;
import psdi.app.site.SiteRemote;
import psdi.app.site.SiteServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * FldIssueCurrentItemToSiteId 
 *
 */
public class FldIssueCurrentItemToSiteId extends psdi.app.site.FldSiteID {
	public FldIssueCurrentItemToSiteId(MboValue mbv)
			throws MXException {
		super(mbv);
		String[] targetAttrs = {"tositeid"};
		String[] sourceAttrs = {"siteid"};
		setLookupKeyMapInOrder(targetAttrs, sourceAttrs);
	}
	//When the site changes, wonum, location and assetnum are nullified.
	@Override
	public void validate()
			throws MXException, RemoteException {
		IssueCurrentItem fromBean = (IssueCurrentItem)getMboValue().getMbo();
		// Clearing the site clears the work order, location and asset, and sets flag 7 on those
		// fields until a site is chosen.
		if (getMboValue().isNull()) 
		{
			fromBean.setValueNull("wonum", 2L);
			fromBean.setValueNull("location", 2L);
			fromBean.setValueNull("assetnum", 2L);
			getMboValue("wonum").setFlag(7L, true);
			getMboValue("location").setFlag(7L, true);
			getMboValue("assetnum").setFlag(7L, true);
			return;
		}
		//user didn't ask to clear
		fromBean.setValueNull("wonum", 2L);
		fromBean.setValueNull("location", 2L);
		fromBean.setValueNull("assetnum", 2L);
		getMboValue("wonum").setFlag(7L, false);
		getMboValue("location").setFlag(7L, false);
		getMboValue("assetnum").setFlag(7L, false);
		super.validate();
		// make sure the site is allowed before setting the rotating asset target
		SiteRemote siteBean = (SiteRemote)getMboSet().getMbo(0);
		String fromSiteId = getMboValue().getString();
		// The user's profile must include the chosen site; the error names the user and the site.
		if (!getMboValue().getMbo().getProfile().getSite(fromSiteId))
		{
			String parameters[] = {(fromBean.getUserInfo()).getUserName(),fromSiteId};
			throw new MXApplicationException("site", "invalidusersite", parameters);
		}
		
		//the selected site must belong to the orgid of the current item
		SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
		// The site must belong to the line's organization.
		siteService.validateOrgForSite(fromBean.getUserInfo(),fromBean.getString("orgid"),fromSiteId);
		
		// The rotating asset is found at the line's siteid and flagged to move when the chosen
		// site differs.
		AssetSetRemote assetSet = (AssetSetRemote)((Mbo)fromBean).getMboSet("$IssueCurrentItem_RotAssetSet", 
				"ASSET", "assetnum=:rotassetnum and siteid=:siteid");
        if (!assetSet.isEmpty())
        {
        	AssetRemote assetBean = (AssetRemote)assetSet.getMbo(0);
			// if site is different, move the asset to the new site
			if (!fromSiteId.equals(assetBean.getString("siteid"))) 
			{
				assetBean.setValue("newsite", fromSiteId); 
			}
        }
	}
	//Limit the list to the sites of the current organization.
	@Override
	public psdi.mbo.MboSetRemote getList() throws MXException, RemoteException
	{
		// The list shows only sites of the line's organization and replaces any earlier criteria.
		String relationship = "orgid=:orgid";
		setListCriteria(relationship);
		MboSetRemote siteSet = super.getList();
		return siteSet;
	}
}
