package psdi.app.reportlistcfg;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a report of the report list portlet of a start center (REPORTLISTCFG).
 */
public interface ReportListCfgRemote extends MboRemote {
}
