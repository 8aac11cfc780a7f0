package psdi.app.configure;

import psdi.mbo.MboSetRemote;

/**
 * Remote interface of the tables of the data dictionary (MAXTABLE).
 */
public interface MaxTableSetRemote extends MboSetRemote {
}
