package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Vector;
import psdi.app.common.AncMbo;
import psdi.app.ticket.Ticket;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

// Creates related work orders, changes, releases, service requests, problems and incidents for an asset,
// copies selected collections into collect details, and checks measure ranges against the asset's related records.
public class Asset extends StatefulMbo implements AssetRemote, MboRemote, LinkedMboRemote, HierarchicalMboRemote, AncMbo
{

    /**
     * Every value set here is read from wo's owner, not from this asset, so wo must already have
     * an owner carrying orgid, siteid and assetnum. woSet is fetched and given an insert site and
     * org, but wo is not taken from it.
     */
    public void createWO(MboRemote wo) throws MXException,RemoteException {

        MboSet woSet = (MboSet) getMboServer().getMboSet("WORKORDER", getUserInfo());
        woSet.setInsertSite(this.getString("siteid"));
        woSet.setInsertOrg(this.getString("orgid"));

	    // The key is generated before the other fields are set, so wo has its identifier before
	    // any field is copied.
	    wo.generateAutoKey();
        wo.setValue("orgid", wo.getOwner().getString("orgid"), MboConstants.NOACCESSCHECK);
        wo.setValue("siteid", wo.getOwner().getString("siteid"), MboConstants.NOACCESSCHECK);
        wo.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        wo.setValue("assetnum", wo.getOwner().getString("assetnum"), MboConstants.NOACCESSCHECK);
        // assetnum and woasset both get the owner's asset number.
        wo.setValue("woasset", wo.getOwner().getString("assetnum"), MboConstants.NOACCESSCHECK);
    }

    /**
    * Copy the selected collections to the Collectdetails set
    */

    public void copyAssetToCollectDetailsSet(MboSetRemote collection) throws MXException,RemoteException
    {
        // The status is mapped to its internal value so that any synonym of DECOMMISSIONED is
        // caught, not only the literal value.
        String assetstatus = getTranslator().toInternalString("LOCASSETSTATUS", getString("status"));
        if (assetstatus.equals("DECOMMISSIONED"))
        {
         Object[] p = {
                getString("assetnum")
         };
         // A decommissioned asset is rejected before anything is read or added, so no collect
         // details are written for it.
         throw new MXApplicationException("collection", "DecommissionedAsset", p);
        }
        Vector v = collection.getSelection();
        int v_size = v.size();

        String collectionoadd="";

        // This query loads the collect details already held for this asset at this site. It is
        // used both to find duplicates and as the set new rows are added to.
        SqlFormat f = new SqlFormat(getUserInfo(),"assetnum= :1 and siteid= :2");
        f.setObject(1, "COLLECTDETAILS", "assetnum", getString("assetnum"));
        f.setObject(2, "COLLECTDETAILS", "siteid", getString("siteid"));
        MboSetRemote collectdetailsset=getMboSet("$getcollectdetails", "COLLECTDETAILS", f.format());

        // With no existing collect details, every selected collection is added.
        if(!collectdetailsset.isEmpty())
        {
          MboRemote currCollMbo = null;
          for(int j=0; (currCollMbo = collectdetailsset.getMbo(j)) != null; j++,currCollMbo = collectdetailsset.getMbo(j))
          {
            // The size is read again for each existing row because the loop below removes elements
            // from v.
            v_size=v.size();
            MboRemote mremote=null;
            int i=0;
            while(i<v_size && (mremote = (MboRemote)v.elementAt(i)) != null)
            {
              // Collection numbers are compared ignoring case. A selected collection the asset
              // already belongs to produces a warning and is removed from v so it is not added
              // again.
              if(currCollMbo.getString("collectionnum").equalsIgnoreCase(mremote.getString("collectionnum")))
              {
                collectionoadd=mremote.getString("collectionnum");
                Object[] t_param = {collectionoadd};
                ((MboSet) getThisMboSet()).addWarning(new MXApplicationException("collection", "duplicatecollection", t_param));
                v.removeElementAt(i);
                v_size=v.size();
              }
              i++;
            }
          }
        }

        // Only the entries left in v are added here. If every selection was a duplicate, nothing
        // is added or saved.
        collectionoadd="";
        for(int index=0;index < v.size();index++)
        {
            MboRemote collect=null;
            collect = (MboRemote) v.elementAt(index);

            MboRemote collectiondetails=collectdetailsset.addAtEnd();

            // Each field is set without access checks, validation or actions, so adding a row
            // starts no field-level logic.
            collectiondetails.setValue("collectionnum", collect.getString("collectionnum"), MboConstants.NOACCESSCHECK|MboConstants.NOACTION|MboConstants.NOVALIDATION_AND_NOACTION);

            collectiondetails.setValue("siteid",getString("siteid"), MboConstants.NOACCESSCHECK|MboConstants.NOACTION|MboConstants.NOVALIDATION_AND_NOACTION);

            collectiondetails.setValue("assetnum",getString("assetnum"), MboConstants.NOACCESSCHECK|MboConstants.NOACTION|MboConstants.NOVALIDATION_AND_NOACTION);

            collectionoadd=collect.getString("collectionnum");
            Object[] t_param = {getString("assetnum"),collectionoadd};
            ((MboSet) getThisMboSet()).addWarning(new MXApplicationException("asset", "AssetAddedTo_Collection", t_param));
            // The set is saved after each row is added, so rows added before a later failure are
            // already saved.
            collectdetailsset.save();
        }
    }

    /**
     * This creates and saves a work order for this asset at the asset's site and org. The saved
     * record is returned.
     */
    public MboRemote createWorkorder(String jpnum) throws MXException,RemoteException  {
        MboRemote wo = null;

        // The insert site and org are set before add() so the new record is created under this
        // asset's site and org.
        MboSet woSet = (MboSet) getMboServer().getMboSet("WORKORDER", getUserInfo());
        woSet.setInsertSite(this.getString("siteid"));
        woSet.setInsertOrg(this.getString("orgid"));

        wo = woSet.add();

        UserInfo workUser = wo.getUserInfo();
        // The new record's user info is marked non-interactive before any field is set.
        workUser.setInteractive(false);

        wo.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        wo.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
        wo.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        wo.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    wo.setValue("woasset", getString("assetnum"), MboConstants.NOACCESSCHECK);

		// A null or empty jpnum leaves the job plan unset, and no error is raised.
		if (jpnum != null && ! jpnum.equals("")) {
			wo.setValue("jpnum", jpnum, MboConstants.NOACCESSCHECK);
		}
		// The set is saved inside this method, so callers receive a record that is already saved.
		woSet.save();

		return wo;

    }

    /**
     * This is the same sequence as createWorkorder, applied to a WOCHANGE set.
     */
    public MboRemote createChange(String jpnum) throws MXException,RemoteException  {
        MboRemote change = null;

        MboSet chgSet = (MboSet) getMboServer().getMboSet("WOCHANGE", getUserInfo());
        chgSet.setInsertSite(this.getString("siteid"));
        chgSet.setInsertOrg(this.getString("orgid"));

        change = chgSet.add();

        UserInfo workUser = change.getUserInfo();
        workUser.setInteractive(false);

        change.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        change.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
        change.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        change.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    change.setValue("woasset", getString("assetnum"), MboConstants.NOACCESSCHECK);

		if (jpnum != null && ! jpnum.equals("")) {
			change.setValue("jpnum", jpnum, MboConstants.NOACCESSCHECK);
		}
		chgSet.save();

		return change;

    }

    /**
     * This is the same sequence as createWorkorder, applied to a WORELEASE set.
     */
    public MboRemote createRelease(String jpnum) throws MXException,RemoteException  {
        MboRemote release = null;

        MboSet relSet = (MboSet) getMboServer().getMboSet("WORELEASE", getUserInfo());
        relSet.setInsertSite(this.getString("siteid"));
        relSet.setInsertOrg(this.getString("orgid"));

        release = relSet.add();

        UserInfo workUser = release.getUserInfo();
        workUser.setInteractive(false);

        release.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        release.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
        release.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        release.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    release.setValue("woasset", getString("assetnum"), MboConstants.NOACCESSCHECK);

		if (jpnum != null && ! jpnum.equals("")) {
			release.setValue("jpnum", jpnum, MboConstants.NOACCESSCHECK);
		}
		relSet.save();

		return release;

    }

    /**
     * This creates and saves a service request for this asset. Unlike the work-order variants, no
     * insert site or org is set on the set before add().
     */
    public MboRemote createServiceRequest(String tickettemplateid) throws MXException,RemoteException  {
        MboRemote servicerequest = null;

        MboSet servicerequestSet = (MboSet) getMboServer().getMboSet("SR", getUserInfo());

        servicerequest = servicerequestSet.add();

        UserInfo workUser = servicerequest.getUserInfo();
        workUser.setInteractive(false);

        servicerequest.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        servicerequest.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
		servicerequest.setValue("reportedbyid",getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        servicerequest.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    // assettckt is set with default flags, so unlike the fields above it goes through access
	    // checks.
	    servicerequest.setValue("assettckt", getString("assetnum"));

		// A null or empty template id skips the template, and no error is raised.
		if (tickettemplateid != null && ! tickettemplateid.equals("")) {
			SqlFormat sqf = new SqlFormat(getUserInfo(),"templateid = :1");
			sqf.setObject(1, "tktemplate", "templateid", tickettemplateid);
			MboSetRemote templateSet = this.getMboSet("$tickettemplatefor use","TKTEMPLATE",sqf.format());
            // Only the first template matching the id is applied. If no template matches, the
            // record is saved without one and no error is raised.
            MboRemote template = templateSet.getMbo(0);
            if (template != null) {
				((Ticket)servicerequest).applyTemplate(template);
            }
		}
		servicerequestSet.save();

		return servicerequest;

    }

    /**
     * This uses the same sequence as createServiceRequest, applied to a PROBLEM set.
     */
    public MboRemote createProblem(String tickettemplateid) throws MXException,RemoteException  {
        MboRemote problem = null;

        MboSet problemSet = (MboSet) getMboServer().getMboSet("PROBLEM", getUserInfo());

        problem = problemSet.add();

        UserInfo workUser = problem.getUserInfo();
        workUser.setInteractive(false);

        problem.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        problem.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
        problem.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        problem.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    problem.setValue("assettckt", getString("assetnum"));

		if (tickettemplateid != null && ! tickettemplateid.equals("")) {
			SqlFormat sqf = new SqlFormat(getUserInfo(),"templateid = :1");
			sqf.setObject(1, "tktemplate", "templateid", tickettemplateid);
			MboSetRemote templateSet = this.getMboSet("$tickettemplatefor use","TKTEMPLATE",sqf.format());
            MboRemote template = templateSet.getMbo(0);
            if (template != null) {
				((Ticket)problem).applyTemplate(template);
            }
		}
		problemSet.save();

		return problem;

    }

    /**
     * This uses the same sequence as createServiceRequest, applied to an INCIDENT set.
     */
    public MboRemote createIncident(String tickettemplateid) throws MXException,RemoteException  {
        MboRemote incident = null;

        MboSet incidentSet = (MboSet) getMboServer().getMboSet("INCIDENT", getUserInfo());

        incident = incidentSet.add();

        UserInfo workUser = incident.getUserInfo();
        workUser.setInteractive(false);

        incident.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        incident.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
        incident.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        incident.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    incident.setValue("assettckt", getString("assetnum"));

		if (tickettemplateid != null && ! tickettemplateid.equals("")) {
			SqlFormat sqf = new SqlFormat(getUserInfo(),"templateid = :1");
			sqf.setObject(1, "tktemplate", "templateid", tickettemplateid);
			MboSetRemote templateSet = this.getMboSet("$tickettemplatefor use","TKTEMPLATE",sqf.format());
            MboRemote template = templateSet.getMbo(0);
            if (template != null) {
				((Ticket)incident).applyTemplate(template);
            }
		}
		incidentSet.save();

		return incident;

    }

    /**
     * This checks this record's start measure against every related record that has a start or end
     * measure, and throws on the first violation. The direction of the asset's measures decides
     * which side counts as out of bounds.
     */
    protected void startMeasure() throws MXException,RemoteException {

        // This assumes ASSET_ASSET returns at least one row. Its start and end measures set the
        // direction of the check.
        MboRemote assetMbo = getMboSet("ASSET_ASSET").getMbo(0);

	    double assetstartmeasure = assetMbo.getDouble("startmeasure");
        double assetendmeasure = assetMbo.getDouble("endmeasure");
        // Only the start measure is compared in the checks below. The end measures are used only
        // as message parameters.
        double thisstartmeasure = getDouble("startmeasure");
        double thisendmeasure = getDouble("endmeasure");

        //Validate for AssetFeature Set
        MboSetRemote assetfeatureSet = getMboSet("$LnrAssetFeature", "AssetFeature", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
        int index = 0;
        MboRemote assetfeatureMbo = assetfeatureSet.getMbo(index);
        while (assetfeatureMbo != null)
		{
		double assetfeatstartmeasure = assetfeatureMbo.getDouble("startmeasure");
		double assetfeatendmeasure = assetfeatureMbo.getDouble("endmeasure");
		String feature = assetfeatureMbo.getString("feature");

		// When the asset runs upward (start < end), this start must not exceed the feature's
		// start. For example, with the asset at 0 to 100, this start at 10 and the feature start
		// at 5, 10 > 5 and the check throws. When the asset runs downward, the comparison is
		// reversed. When the asset's start equals its end, neither branch applies and nothing is
		// rejected.
		if ((assetstartmeasure < assetendmeasure && thisstartmeasure > assetfeatstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < assetfeatstartmeasure))
        {
		Object[] params = {
			thisstartmeasure,thisendmeasure,assetfeatstartmeasure,assetfeatendmeasure,feature
		};
        throw new MXApplicationException("asset","startendmeasure_boundviolation",params);
    	}
		index++;
		assetfeatureMbo = assetfeatureSet.getMbo(index);
		}
    // Each set is closed once its loop ends, before the next set is opened.
    assetfeatureSet.close();
	//Validate for AssetFeatureSpec set
	MboSetRemote assetFeatureSpecSet = getMboSet("$LnrAssetFeatureSpecs", "AssetFeatureSpec", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
	index = 0;
	MboRemote assetFeatureSpecMbo = assetFeatureSpecSet.getMbo(index);
	while (assetFeatureSpecMbo != null)
	{
	double assetfeatspecstartmeasure = assetFeatureSpecMbo.getDouble("startmeasure");
	double assetfeatspecendmeasure = assetFeatureSpecMbo.getDouble("endmeasure");
	String featurespecattrid = assetFeatureSpecMbo.getString("assetattrid");

      // This uses the same directional rule, applied to feature specs. The message names the
      // assetattrid.
      if((assetstartmeasure < assetendmeasure && thisstartmeasure > assetfeatspecstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < assetfeatspecstartmeasure))
      {
        Object[] params = {thisstartmeasure,thisendmeasure,assetfeatspecstartmeasure,assetfeatspecendmeasure,featurespecattrid
        };
        throw new MXApplicationException("asset","featspec_startendmeasure_boundviolation",params);
      }
	  index++;
	  assetFeatureSpecMbo = assetFeatureSpecSet.getMbo(index);
	}
    	assetFeatureSpecSet.close();
    	//Validate for AssetMeter Set
		MboSetRemote assetMeterSet = getMboSet("$LnrAssetMeters", "AssetMeter", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
		index = 0;
		MboRemote assetMeterMbo = assetMeterSet.getMbo(index);
		while (assetMeterMbo != null)
		{
          	double assetmeterstartmeasure = assetMeterMbo.getDouble("startmeasure");
          	double assetmeterendmeasure = assetMeterMbo.getDouble("endmeasure");
          	String assetmeter = assetMeterMbo.getString("metername");

          	// This uses the same directional rule, applied to asset meters. The message names the
          	// meter.
          	if ((assetstartmeasure < assetendmeasure && thisstartmeasure > assetmeterstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < assetmeterstartmeasure))
          	{
            		Object[] params = {
              		thisstartmeasure,thisendmeasure,assetmeterstartmeasure,assetmeterendmeasure,assetmeter
            		};
			throw new MXApplicationException("asset","meter_startendmeasure_boundviolation",params);
          	}
		index++;
		assetMeterMbo = assetMeterSet.getMbo(index);
		}
    	assetMeterSet.close();
    	//Validate for AssetSpec Set
		MboSetRemote assetSpecSet = getMboSet("$LnrAssetSpec", "AssetSpec", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
		index = 0;
		MboRemote assetSpecMbo = assetSpecSet.getMbo(index);
		while (assetSpecMbo != null)
		{
          	double assetspecstartmeasure = assetSpecMbo.getDouble("startmeasure");
          	double assetspecendmeasure = assetSpecMbo.getDouble("endmeasure");
          	String assetspecattrid = assetSpecMbo.getString("assetattrid");

          	// This uses the same directional rule, applied to asset specs.
          	if ((assetstartmeasure < assetendmeasure && thisstartmeasure > assetspecstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < assetspecstartmeasure))
          	{
            		Object[] params = {
              		thisstartmeasure,thisendmeasure,assetspecstartmeasure,assetspecendmeasure,assetspecattrid
            		};
			throw new MXApplicationException("asset","assetspec_startendmeasure_boundviolation",params);
          	}
		index++;
		assetSpecMbo = assetSpecSet.getMbo(index);
		}
    	assetSpecSet.close();
    	//Validate for MeasurePoint Set
		MboSetRemote measurePointSet = getMboSet("$LnrMeasurePoint", "MeasurePoint", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
		index = 0;
		MboRemote measurePointMbo = measurePointSet.getMbo(index);
		while (measurePointMbo != null)
		{
          	double measptstartmeasure = measurePointMbo.getDouble("startmeasure");
          	double measptendmeasure = measurePointMbo.getDouble("endmeasure");
          	String measurepoint = measurePointMbo.getString("pointnum");

          	// This uses the same directional rule, applied to measure points.
          	if ((assetstartmeasure < assetendmeasure && thisstartmeasure > measptstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < measptstartmeasure))
          	{
            	Object[] params = {
              	thisstartmeasure,thisendmeasure,measptstartmeasure,measptendmeasure,measurepoint
            	};
            	throw new MXApplicationException("asset","measpnt_startendmeasure_boundviolation",params);
          	}
		index++;
		measurePointMbo = measurePointSet.getMbo(index);
		}
    	measurePointSet.close();
    	//Validate for MultiAssetLocCI Set
    	MboSetRemote multiAssetLocCISet = getMboSet("$LnrMultiAssetLocCIs", "MultiAssetLocCI", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
    	index = 0;
    	MboRemote multiAssetLocCIMbo = multiAssetLocCISet.getMbo(index);
    	while (multiAssetLocCIMbo != null)
    	{
			double multistartmeasure = multiAssetLocCIMbo.getDouble("startmeasure");
			double multiendmeasure = multiAssetLocCIMbo.getDouble("endmeasure");
			String mutiassetlocCIrecclass = multiAssetLocCIMbo.getString("recordclass");

			// This uses the same directional rule, applied to multi-asset location CI rows. The
			// message names the record class.
			if ((assetstartmeasure < assetendmeasure && thisstartmeasure > multistartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < multistartmeasure))
			{
			Object[] params = {
					thisstartmeasure,thisendmeasure,multistartmeasure,multiendmeasure,mutiassetlocCIrecclass
			};
			throw new MXApplicationException("asset","multi_startendmeasure_boundviolation",params);
			}
			index++;
			multiAssetLocCIMbo = multiAssetLocCISet.getMbo(index);
    	}
    	multiAssetLocCISet.close();
    	//Validate for PM Set
    	MboSetRemote pmSet = getMboSet("$LnrPMs", "PM", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
    	index = 0;
    	MboRemote pmMbo = pmSet.getMbo(index);
    	while (pmMbo != null)
    	{
			double pmstartmeasure = pmMbo.getDouble("startmeasure");
			double pmendmeasure = pmMbo.getDouble("endmeasure");
			String pm = pmMbo.getString("pmnum");

			// This uses the same directional rule, applied to PMs.
			if ((assetstartmeasure < assetendmeasure && thisstartmeasure > pmstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < pmstartmeasure))
			{
			Object[] params = {
					thisstartmeasure,thisendmeasure,pmstartmeasure,pmendmeasure,pm
			};
			throw new MXApplicationException("asset","pm_startendmeasure_boundviolation",params);
			}
			index++;
			pmMbo = pmSet.getMbo(index);
    	}
    	pmSet.close();
    	//Validate for ASSETLOCRELATION Set
		MboSetRemote assetLocRelationSet = getMboSet("$LnrAssetLocRelation", "AssetLocRelation", "((sourceassetnum = :assetnum) or (targetassetnum = :assetnum)) and siteid = :siteid and (sourcestartmeasure is not null or sourceendmeasure is not null) and (targetstartmeasure is not null or targetendmeasure is not null)");
		index = 0;
		MboRemote assetLocRelationMbo = assetLocRelationSet.getMbo(index);
		while (assetLocRelationMbo != null)
		{
            double assetlocrelsrcstartmeasure = assetLocRelationMbo.getDouble("sourcestartmeasure");
            double assetlocrelsrcendmeasure = assetLocRelationMbo.getDouble("sourceendmeasure");
            double assetlocreltgtstartmeasure = assetLocRelationMbo.getDouble("targetstartmeasure");
            double assetlocreltgtendmeasure = assetLocRelationMbo.getDouble("targetendmeasure");
            String relationship = assetLocRelationMbo.getString("assetrelationnum");

            // A relation fails if either its source start or its target start breaks the
            // directional rule. Unlike the other messages, this one lists the relationship number
            // first.
            if (((assetstartmeasure < assetendmeasure && thisstartmeasure > assetlocrelsrcstartmeasure) || (assetstartmeasure < assetendmeasure && thisstartmeasure > assetlocreltgtstartmeasure)) || ((assetstartmeasure > assetendmeasure && thisstartmeasure < assetlocrelsrcstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < assetlocreltgtstartmeasure)))
            {
                Object[] params = {
                    relationship,thisstartmeasure,thisendmeasure,assetlocrelsrcstartmeasure,assetlocrelsrcendmeasure,assetlocreltgtstartmeasure,assetlocreltgtendmeasure
                };
                throw new MXApplicationException("asset","relstartendmeasure_boundviolation",params);
            }
		index++;
		assetLocRelationMbo = assetLocRelationSet.getMbo(index);
		}
    	assetLocRelationSet.close();
    	//Validate for RouteStop Set
		MboSetRemote routeStopSet = getMboSet("$LnrRouteStop", "ROUTE_STOP", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
		index = 0;
		MboRemote routeStopMbo = routeStopSet.getMbo(index);
		while (routeStopMbo != null)
		{
          	double routestartmeasure = routeStopMbo.getDouble("startmeasure");
          	double routeendmeasure = routeStopMbo.getDouble("endmeasure");
          	String routestop = routeStopMbo.getString("route");

          	// This uses the same directional rule, applied to route stops. The message names the
          	// route.
          	if ((assetstartmeasure < assetendmeasure && thisstartmeasure > routestartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < routestartmeasure))
          	{
            		Object[] params = {
              		thisstartmeasure,thisendmeasure,routestartmeasure,routeendmeasure,routestop
            		};
            		throw new MXApplicationException("asset","route_startendmeasure_boundviolation",params);
          	}
		index++;
		routeStopMbo = routeStopSet.getMbo(index);
		}
    	routeStopSet.close();

  }
}
