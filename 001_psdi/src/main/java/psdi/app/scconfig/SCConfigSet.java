package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.HashSet;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Set of start centers (SCCONFIG).
 */
public class SCConfigSet extends MboSet implements SCConfigSetRemote {

	public SCConfigSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new SCConfig(ms);
	}

	/** Whether the user may administer start centers: the start center template application is granted. */
	public boolean isSCAdmin() throws RemoteException, MXException {
		// Access to the SCTEMPLATE application alone decides the admin right.
		return getProfile().getApps().contains("SCTEMPLATE");
	}

	/** The ids (upper case) of the portlets whose application the user may run, or that need none. */
	public HashSet getAllowedPortlets() throws RemoteException, MXException {
		HashSet allowed = new HashSet();
		HashSet apps = getProfile().getApps();
		MboSetRemote portlets = getMboServer().getMboSet("PORTLET", getUserInfo());
		MboRemote p;
		// A portlet with no application is allowed for every user.
		for (int i = 0; (p = portlets.getMbo(i)) != null; i++)
			if (p.isNull("app") || apps.contains(p.getString("app")))
				allowed.add(p.getString("portletid").toUpperCase());
		// The set is opened only for this check and closed once it has been read.
		portlets.close();
		return allowed;
	}

	/** Restricts the set to the start centers of the user, the default one first. */
	public void getUserStartCenters() throws RemoteException, MXException {
		// Restricts the set to rows of the signed-in user; the bind value comes from the set's
		// user info.
		setWhere(new SqlFormat(getUserInfo(), "userid = :user").format());
		// With isdefault descending, the default start center comes first, then the others by
		// description.
		setOrderBy("isdefault desc, description asc");
		reset();
	}

	/** Whether the current start center comes from the template of its group, so it can be loaded anew. */
	public boolean canUpdateSC() throws RemoteException, MXException {
		// Works on the current row; with no current row the answer is false.
		MboRemote sc = getMbo();
		if (sc == null || sc.isNull("groupname"))
			return false;
		// Only the first group template row counts; a row without a template id gives false.
		MboRemote group = sc.getMboSet("SCGRPTEMPLATE").getMbo(0);
		return group != null && !group.isNull("sctemplateid");
	}
}
