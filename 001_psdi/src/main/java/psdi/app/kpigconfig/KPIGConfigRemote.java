package psdi.app.kpigconfig;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a key performance indicator of a graph portlet (KPIGRAPHCONFIG).
 */
public interface KPIGConfigRemote extends MboRemote {
}
