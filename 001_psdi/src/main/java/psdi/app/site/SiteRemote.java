package psdi.app.site;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A site. */
public interface SiteRemote extends MboRemote {
}
