package psdi.app.workorder;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** An attribute update a work order makes on its asset or item. */
public interface AutoAttrUpdateRemote extends MboRemote {
}
