package psdi.app.measurement;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A measure point (condition monitoring) of an asset. */
public interface MeasurePointRemote extends MboRemote {
	public void setMoveAssetFlag(boolean flag) throws MXException, RemoteException;
	public MboRemote getDeployedMeter() throws MXException, RemoteException;
}
