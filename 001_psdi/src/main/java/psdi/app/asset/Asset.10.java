package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.app.common.AncMbo;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class Asset extends StatefulMbo implements AssetRemote, MboRemote, LinkedMboRemote, HierarchicalMboRemote, AncMbo {

    // Checks that the end measure of this asset does not cut off any of its related linear records
    // (features, feature specs, meters, specs, measure points, multi-asset CIs, PMs, location
    // relations, route stops), and throws an application exception when one falls outside.
    protected void endMeasure() throws MXException, RemoteException {
        // The direction of the asset's stored start and end measures, read here, decides which way
        // every check below runs; this record's own start and end are only what gets checked and
        // reported. This line expects ASSET_ASSET to yield a row at index 0.
        MboRemote assetMbo = getMboSet("ASSET_ASSET").getMbo(0);

        double assetstartmeasure = assetMbo.getDouble("startmeasure");
        double assetendmeasure = assetMbo.getDouble("endmeasure");

        double thisstartmeasure = getDouble("startmeasure");
        double thisendmeasure = getDouble("endmeasure");

        // Only records with at least one measure set are checked. The comparisons below use only
        // each record's end measure, and the record's start measure is used only in the message.
        String where = "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)";
        MboSetRemote assetfeatureSet = getMboSet("$LnrAssetFeature", "AssetFeature", where);
        int index = 0;
        // The loop walks the set by index until getMbo returns null, and stops at the first
        // violation with an exception.
        for (MboRemote assetfeatureMbo = assetfeatureSet.getMbo(index); assetfeatureMbo != null; assetfeatureMbo = assetfeatureSet.getMbo(index)) {
            double assetfeatstartmeasure = assetfeatureMbo.getDouble("startmeasure");
            double assetfeatendmeasure = assetfeatureMbo.getDouble("endmeasure");
            String feature = assetfeatureMbo.getString("feature");
            // The asset is increasing when its start is below its end, and then the end may not
            // fall below the feature's end. For example, an asset running 0 to 100 with a new end
            // of 80 and a feature ending at 90 fails because 80 < 90. A decreasing asset running
            // 100 to 0 with a new end of 20 and a feature ending at 10 fails because 20 > 10. When
            // the asset's start equals its end, neither branch holds and no feature is rejected.
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < assetfeatendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetfeatendmeasure)) {
                // The parameter order is start, end, then the record's start, end and key, and it
                // must match the placeholders of the message.
                Object[] params = {
                        thisstartmeasure, thisendmeasure, assetfeatstartmeasure, assetfeatendmeasure,
                    feature
                };
                throw new MXApplicationException("asset", "startendmeasure_boundviolation", params);
            }
            index++;
        }
        // The set is closed only after the loop finishes without a violation.
        assetfeatureSet.close();

        // Feature specs follow the same direction rule as features and are reported by attribute
        // id.
        MboSetRemote assetFeatureSpecSet = getMboSet("$LnrAssetFeatureSpecs", "AssetFeatureSpec", where);
        index = 0;
        for (MboRemote assetFeatureSpecMbo = assetFeatureSpecSet.getMbo(index); assetFeatureSpecMbo != null; assetFeatureSpecMbo = assetFeatureSpecSet.getMbo(index)) {
            double assetfeatspecstartmeasure = assetFeatureSpecMbo.getDouble("startmeasure");
            double assetfeatspecendmeasure = assetFeatureSpecMbo.getDouble("endmeasure");
            String featurespecattrid = assetFeatureSpecMbo.getString("assetattrid");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < assetfeatspecendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetfeatspecendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, assetfeatspecstartmeasure, assetfeatspecendmeasure,
                    featurespecattrid
                };
                throw new MXApplicationException("asset", "featspec_startendmeasure_boundviolation", params);
            }
            index++;
        }
        assetFeatureSpecSet.close();

        // Meters follow the same rule and are reported by meter name.
        MboSetRemote assetMeterSet = getMboSet("$LnrAssetMeters", "AssetMeter", where);
        index = 0;
        for (MboRemote assetMeterMbo = assetMeterSet.getMbo(index); assetMeterMbo != null; assetMeterMbo = assetMeterSet.getMbo(index)) {
            double assetmeterstartmeasure = assetMeterMbo.getDouble("startmeasure");
            double assetmeterendmeasure = assetMeterMbo.getDouble("endmeasure");
            String assetmeter = assetMeterMbo.getString("metername");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < assetmeterendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetmeterendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, assetmeterstartmeasure, assetmeterendmeasure,
                    assetmeter
                };
                throw new MXApplicationException("asset", "meter_startendmeasure_boundviolation", params);
            }
            index++;
        }
        assetMeterSet.close();
        // Asset specs follow the same rule and are reported by attribute id.
        MboSetRemote assetSpecSet = getMboSet("$LnrAssetSpec", "AssetSpec", where);
        index = 0;
        for (MboRemote assetSpecMbo = assetSpecSet.getMbo(index); assetSpecMbo != null; assetSpecMbo = assetSpecSet.getMbo(index)) {
            double assetspecstartmeasure = assetSpecMbo.getDouble("startmeasure");
            double assetspecendmeasure = assetSpecMbo.getDouble("endmeasure");
            String assetspecattrid = assetSpecMbo.getString("assetattrid");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < assetspecendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetspecendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, assetspecstartmeasure, assetspecendmeasure,
                    assetspecattrid
                };
                throw new MXApplicationException("asset", "assetspec_startendmeasure_boundviolation", params);
            }

            index++;
        }
        assetSpecSet.close();
        // Measure points follow the same rule and are reported by point number.
        MboSetRemote measurePointSet = getMboSet("$LnrMeasurePoint", "MeasurePoint", where);
        index = 0;
        for (MboRemote measurePointMbo = measurePointSet.getMbo(index); measurePointMbo != null; measurePointMbo = measurePointSet.getMbo(index)) {
            double measptstartmeasure = measurePointMbo.getDouble("startmeasure");
            double measptendmeasure = measurePointMbo.getDouble("endmeasure");
            String measurepoint = measurePointMbo.getString("pointnum");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < measptendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > measptendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, measptstartmeasure, measptendmeasure,
                    measurepoint
                };
                throw new MXApplicationException("asset", "measpnt_startendmeasure_boundviolation", params);
            }
            index++;
        }
        measurePointSet.close();
        // Multi-asset CI rows follow the same rule and are reported by record class.
        MboSetRemote multiAssetLocCISet = getMboSet("$LnrMultiAssetLocCIs", "MultiAssetLocCI", where);
        index = 0;
        for (MboRemote multiAssetLocCIMbo = multiAssetLocCISet.getMbo(index); multiAssetLocCIMbo != null; multiAssetLocCIMbo = multiAssetLocCISet.getMbo(index)) {
            double multistartmeasure = multiAssetLocCIMbo.getDouble("startmeasure");
            double multiendmeasure = multiAssetLocCIMbo.getDouble("endmeasure");
            String mutiassetlocCIrecclass = multiAssetLocCIMbo.getString("recordclass");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < multiendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > multiendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, multistartmeasure, multiendmeasure,
                    mutiassetlocCIrecclass
                };
                throw new MXApplicationException("asset", "multi_startendmeasure_boundviolation", params);
            }
            index++;
        }
        multiAssetLocCISet.close();
        // PMs follow the same rule and are reported by PM number.
        MboSetRemote pmSet = getMboSet("$LnrPMs", "PM", where);
        index = 0;
        for (MboRemote pmMbo = pmSet.getMbo(index); pmMbo != null; pmMbo = pmSet.getMbo(index)) {
            double pmstartmeasure = pmMbo.getDouble("startmeasure");
            double pmendmeasure = pmMbo.getDouble("endmeasure");
            String pm = pmMbo.getString("pmnum");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < pmendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > pmendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, pmstartmeasure, pmendmeasure, pm
                };
                throw new MXApplicationException("asset", "pm_startendmeasure_boundviolation", params);
            }
            index++;
        }
        pmSet.close();
        where = "((sourceassetnum = :assetnum) or (targetassetnum = :assetnum)) and siteid = :siteid and (sourcestartmeasure is not null or sourceendmeasure is not null) and (targetstartmeasure is not null or targetendmeasure is not null)";
        MboSetRemote assetLocRelationSet = getMboSet("$LnrAssetLocRelation", "AssetLocRelation", where);
        index = 0;
        for (MboRemote assetLocRelationMbo = assetLocRelationSet.getMbo(index); assetLocRelationMbo != null; assetLocRelationMbo = assetLocRelationSet.getMbo(index)) {
            double assetlocrelsrcstartmeasure = assetLocRelationMbo.getDouble("sourcestartmeasure");
            double assetlocrelsrcendmeasure = assetLocRelationMbo.getDouble("sourceendmeasure");
            double assetlocreltgttartmeasure = assetLocRelationMbo.getDouble("targetstartmeasure");
            double assetlocreltgtendmeasure = assetLocRelationMbo.getDouble("targetendmeasure");
            String relationship = assetLocRelationMbo.getString("assetrelationnum");
            // Both the source and the target end measures are checked whichever side this asset is
            // on, so a relation fails if either end lies beyond the new end.
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < assetlocrelsrcendmeasure) || ((assetstartmeasure < assetendmeasure) && thisendmeasure < assetlocreltgtendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetlocrelsrcendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetlocreltgtendmeasure)) {
                // Unlike the other messages, the relationship number comes first here, followed by
                // both source and target ranges.
                Object[] params = {
                        relationship, thisstartmeasure, thisendmeasure, assetlocrelsrcstartmeasure, assetlocrelsrcendmeasure,
                    assetlocreltgttartmeasure, assetlocreltgtendmeasure
                };
                throw new MXApplicationException("asset", "relstartendmeasure_boundviolation", params);
            }
            index++;
        }
        assetLocRelationSet.close();
        where = "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)";
        // Route stops follow the same rule and are reported by route.
        MboSetRemote routeStopSet = getMboSet("$LnrRouteStop", "ROUTE_STOP", where);
        index = 0;
        for (MboRemote routeStopMbo = routeStopSet.getMbo(index); routeStopMbo != null; routeStopMbo = routeStopSet.getMbo(index)) {
            double routestartmeasure = routeStopMbo.getDouble("startmeasure");
            double routeendmeasure = routeStopMbo.getDouble("endmeasure");
            String routestop = routeStopMbo.getString("route");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < routeendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > routeendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, routestartmeasure, routeendmeasure,
                    routestop
                };
                throw new MXApplicationException("asset", "route_startendmeasure_boundviolation", params);
            }
            index++;
        }
        routeStopSet.close();
    }
    
}
