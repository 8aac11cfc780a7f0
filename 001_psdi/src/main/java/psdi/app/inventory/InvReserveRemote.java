package psdi.app.inventory;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A reservation of an item in a storeroom. */
public interface InvReserveRemote extends MboRemote {
}
