package psdi.app.inbxconfig;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a column of the inbox portlet of a start center (INBXCONFIG).
 */
public interface InbxConfigRemote extends MboRemote {
}
