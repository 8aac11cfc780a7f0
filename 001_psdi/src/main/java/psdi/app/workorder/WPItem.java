package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** A planned material of a work order (WPITEM). */
public class WPItem extends Mbo implements WPItemRemote {

	/**
	 * Adds no rules of its own to Mbo.
	 */
	public WPItem(MboSet ms) throws RemoteException {
		super(ms);
	}
}
