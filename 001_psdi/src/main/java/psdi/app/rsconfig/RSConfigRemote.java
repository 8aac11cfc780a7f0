package psdi.app.rsconfig;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a column of a result set portlet (RSCONFIG).
 */
public interface RSConfigRemote extends MboRemote {
}
