package psdi.app.workorder;

import psdi.mbo.MboRemote;

/**
 * Remote interface of an asset, location or CI row of a work order.
 */
public interface MultiAssetLocCIRemote extends MboRemote {
}
