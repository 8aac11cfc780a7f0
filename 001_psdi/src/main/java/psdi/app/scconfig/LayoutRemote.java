package psdi.app.scconfig;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a portlet of a start center (LAYOUT).
 */
public interface LayoutRemote extends MboRemote {
}
