package psdi.app.scconfig;

import psdi.mbo.MboSetRemote;

/**
 * Remote interface of the portlets of a start center.
 */
public interface LayoutSetRemote extends MboSetRemote {
}
