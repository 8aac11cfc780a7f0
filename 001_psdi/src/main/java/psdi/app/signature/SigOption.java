package psdi.app.signature;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A signature option of an application (SIGOPTION): an action whose use the security groups are
 * granted in APPLICATIONAUTH.
 */
public class SigOption extends Mbo {

	public SigOption(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * The option's flags by name (ESIGENABLED: an electronic signature is asked for).
	 */
	public Map getSigOptFlags() throws MXException, RemoteException {
		HashMap flags = new HashMap();
		// The map always holds the ESIGENABLED key, with the flag boxed as a Boolean.
		flags.put("ESIGENABLED", Boolean.valueOf(getBoolean("esigenabled")));
		return flags;
	}

	/** The set class bound to SIGOPTION. */
	public static class Set extends MboSet {

		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row of SIGOPTION comes back as a SigOption, so getSigOptFlags is available on it.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new SigOption(ms);
		}
	}
}
