package psdi.common.action;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An action (ACTION) that escalations and workflows run: set a value, run an application action,
 * and so on; PARAMETER carries its argument.
 */
public class Action extends Mbo implements ActionRemote {

	public Action(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The internal ACTIONTYPE value of the action's type; "" when it has none. */
	public String getType() throws MXException, RemoteException {
		// A null TYPE and a type with no internal ACTIONTYPE value both give "". Callers therefore
		// compare with "" and never see null.
		if (isNull("type"))
			return "";
		String type = getTranslator().toInternalString("ACTIONTYPE", getString("type"));
		return type == null ? "" : type;
	}

	/** The set class bound to ACTION. */
	public static class Set extends MboSet {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new Action(ms);
		}
	}
}
