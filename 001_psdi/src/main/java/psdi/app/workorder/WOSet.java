package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Set of work orders (WORKORDER).
 */
public class WOSet extends MboSet implements WOSetRemote {

	public WOSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new WO(ms);
	}

	/**
	 * The selected work orders (all of them when none is selected) become children of the parent,
	 * in its site.
	 */
	public void changeWorkOrderParent(MboRemote parent) throws MXException, RemoteException {
		// When nothing is selected, every record returned by getMbo is appended to the vector.
		Vector wos = getSelection();
		if (wos.isEmpty())
			for (int i = 0; getMbo(i) != null; i++)
				wos.add(getMbo(i));
		// Every record gets the parent's WONUM. The 2L flag is passed as given.
		for (int i = 0; i < wos.size(); i++)
			((MboRemote) wos.get(i)).setValue("parent", parent.getString("wonum"), 2L);
	}
}
