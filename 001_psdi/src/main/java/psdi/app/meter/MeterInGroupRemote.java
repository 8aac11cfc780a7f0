package psdi.app.meter;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A meter of a meter group. */
public interface MeterInGroupRemote extends MboRemote {
}
