/*
 * Creates work-order activities, either under a ticket or as tasks under a parent work order. add
 * fills the new record from its owner, and addmultiassetlocci then adds a primary LINEARRELATED
 * row that mirrors its asset, location and CI. propagateKeyValue keeps origrecordid in step with a
 * ticket owner's key.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.app.ticket.Ticket;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class WOActivity extends WO
    implements WOActivityRemote
{

    public WOActivity(MboSet ms)
        throws MXException, RemoteException
    {
        super(ms);
    }

    public void add()
        throws MXException, RemoteException
    {
        // The owner is read before super.add so the rest of add can copy from it; woclass is set
        // to the external value of ACTIVITY for either kind of owner.
        MboRemote parent = getOwner();
        super.add();
        setValue("woclass", getTranslator().toExternalDefaultValue("WOCLASS", "ACTIVITY", this), 11L);
        if(parent != null)
        {
            if(parent.isBasedOn("TICKET"))
            {
                Ticket mbo = (Ticket)getOwner();
                setValue("origrecordid", mbo.getString("ticketid"), 11L);
                setValue("origrecordclass", mbo.getString("class"), 11L);
                setValue("description", mbo.getString("description"), 11L);
                setValue("description_longdescription", mbo.getString("description_longdescription"), 11L);
                setValue("PARENTCHGSSTATUS", true);
                // Site, GL account, asset and location are copied only when findTkSite yields a
                // non-blank site. CI and priority are always copied, and the ticket is marked as
                // having an activity.
                String woSiteId = mbo.findTkSite();
                if(woSiteId != null && !woSiteId.equals(""))
                {
                    setValue("siteid", woSiteId, 2L);
                    setValue("GLAccount", mbo.getString("GLAccount"), 2L);
                    setValue("assetnum", mbo.getString("assetnum"), 11L);
                    setValue("location", mbo.getString("location"), 11L);
                }
                setValue("cinum", mbo.getString("cinum"), 11L);
                setValue("WOPriority", mbo.getString("INTERNALPRIORITY"), 2L);
                mbo.setValue("hasactivity", true);
            } else
            {
                WO wo = (WO)getOwner();
                // A task under a work order gets a generated task ID unless the parent is applying
                // a job plan. It inherits asset, location, priority, CI, risk and reporter from
                // the parent.
                if(!wo.applyingJobPlan())
                    generateTaskID();
                setValue("assetnum", parent.getString("assetnum"), 11L);
                setValue("location", parent.getString("location"), 11L);
                setValue("ASSETLOCPRIORITY", parent.getString("ASSETLOCPRIORITY"), 11L);
                setValue("cinum", parent.getString("cinum"), 11L);
                setValue("risk", parent.getString("risk"), 11L);
                setValue("IsTask", true, 11L);
                setValue("reportedby", parent.getString("reportedby"), 2L);
                if(wo.isNull("jpnum"))
                    wo.setFieldFlag("jpnum", 7L, true);
                // The parent's PM number is kept on the task as newtaskparentpmnum.
                if(!wo.isNull("pmnum"))
                    setValue("newtaskparentpmnum", wo.getString("PMNUM"), 2L);
            }
            // Runs for both kinds of owner after their values are set, so the linear row copies
            // the final asset, location, CI, site and org.
            addmultiassetlocci();
        }
    }

    public void propagateKeyValue(String keyName, String keyValue)
        throws MXException, RemoteException
    {
        super.propagateKeyValue(keyName, keyValue);
        MboRemote parent = getOwner();
        // Only a ticket owner's ticketid key updates origrecordid.
        if(parent.isBasedOn("TICKET") && keyName.equalsIgnoreCase("ticketid"))
            setValue("origrecordid", keyValue, 11L);
    }

	public void addmultiassetlocci() throws MXException, RemoteException {
	 MboSetRemote assetSet = getMboSet("LINEARRELATED");
	 MboRemote asset = assetSet.add();
	 asset.setValue("assetnum", getString("assetnum"), 11L);
	 asset.setValue("location", getString("location"), 11L);
	 asset.setValue("cinum", getString("cinum"), 11L);
	 asset.setValue("siteid", getString("siteid"), 11L);
	 asset.setValue("orgid", getString("orgid"), 11L);
	 asset.setValue("isprimary", true, 11L);
		}


}
