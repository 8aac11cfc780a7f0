package psdi.app.inventory;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** Reservations of items in storerooms. */
public interface InvReserveSetRemote extends MboSetRemote {
}
