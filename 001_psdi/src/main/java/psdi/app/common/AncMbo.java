package psdi.app.common;

import java.rmi.RemoteException;
import psdi.util.MXException;

/** Marks an object whose rows keep their ancestors (ANCESTOR attribute). */
public interface AncMbo {
}
