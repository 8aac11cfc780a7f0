package psdi.app.pm;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** Preventive maintenance records. */
public interface PMSetRemote extends MboSetRemote {
}
