package psdi.app.actionscfg;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a quick insert action of a start center portlet (ACTIONSCFG).
 */
public interface ActionsCfgRemote extends MboRemote {
}
