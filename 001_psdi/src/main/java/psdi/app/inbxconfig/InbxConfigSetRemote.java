package psdi.app.inbxconfig;

import psdi.mbo.MboSetRemote;

/**
 * Remote interface of the rows of INBXCONFIG of a portlet.
 */
public interface InbxConfigSetRemote extends MboSetRemote {}
