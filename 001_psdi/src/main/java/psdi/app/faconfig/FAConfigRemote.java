package psdi.app.faconfig;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a favorite application of a start center portlet (FACONFIG).
 */
public interface FAConfigRemote extends MboRemote {
}
