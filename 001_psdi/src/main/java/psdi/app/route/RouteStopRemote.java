package psdi.app.route;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A stop of a route. */
public interface RouteStopRemote extends MboRemote {
}
