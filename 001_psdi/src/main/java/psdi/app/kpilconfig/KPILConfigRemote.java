package psdi.app.kpilconfig;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a key performance indicator of a list portlet (KPILISTCONFIG).
 */
public interface KPILConfigRemote extends MboRemote {
}
