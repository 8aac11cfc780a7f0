package psdi.app.workorder;

import psdi.mbo.MboSetRemote;

/**
 * Remote interface of a set of work orders.
 */
public interface WOSetRemote extends MboSetRemote {
}
