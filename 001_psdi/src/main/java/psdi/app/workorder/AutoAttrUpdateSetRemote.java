package psdi.app.workorder;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** The attribute updates of a work order. */
public interface AutoAttrUpdateSetRemote extends MboSetRemote {
}
