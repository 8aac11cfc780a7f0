package psdi.app.workorder;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a row of the owner history of a work order.
 */
public interface OwnerHistoryRemote extends MboRemote {
}
