package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A row of the move and change history of an asset (ASSETTRANS). A new row made under an
 * asset takes the asset's number, site and organization, the date and the user.
 */
public class AssetTrans extends Mbo {

	public AssetTrans(MboSet ms) throws RemoteException {
		super(ms);
	}

	public void add() throws MXException, RemoteException {
		// Skips access checks, validation and field actions on the defaults.
		long access = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;
		MboRemote owner = getOwner();
		// The asset keys are copied only under an asset; under any other owner they are left as
		// they are.
		if (owner instanceof AssetRemote) {
			setValue("assetnum", owner.getString("assetnum"), access);
			setValue("siteid", owner.getString("siteid"), access);
			setValue("orgid", owner.getString("orgid"), access);
		}
		// Both dates take the server date at the time of the add.
		setValue("datemoved", MXServer.getMXServer().getDate(), access);
		setValue("transdate", MXServer.getMXServer().getDate(), access);
		setValue("enterby", getUserInfo().getUserName(), access);
	}
}
