package psdi.app.ticket;

import psdi.mbo.MboSetRemote;

/**
 * Remote interface of a set of ticket templates.
 */
public interface TKTemplateSetRemote extends MboSetRemote {
}
