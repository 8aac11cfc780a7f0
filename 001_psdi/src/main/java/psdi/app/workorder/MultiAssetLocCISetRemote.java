package psdi.app.workorder;

import psdi.mbo.MboSetRemote;

/**
 * Remote interface of the asset, location and CI rows of a work order.
 */
public interface MultiAssetLocCISetRemote extends MboSetRemote {
}
