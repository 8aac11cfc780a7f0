package psdi.app.scconfig;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a display condition of a result set portlet (PORTLET_DISPLAY).
 */
public interface PortletDisplayRemote extends MboRemote {
}
