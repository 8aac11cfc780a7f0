package psdi.iface.mic;

import java.util.Hashtable;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * An external system (MAXEXTSYSTEM): its outbound queue and the enterprise services it may send.
 */
public class ExtSystemInfo {

	private String name;
	private String queueNameOut;
	private boolean enabled;
	/**
	 * Keyed by the upper-cased service name. ExtSystemCache fills it when the system is read.
	 */
	Hashtable<String, MaxExtIfaceInInfo> inbound = new Hashtable<String, MaxExtIfaceInInfo>();

	ExtSystemInfo(String name, String queueNameOut, boolean enabled) {
		this.name = name;
		this.queueNameOut = queueNameOut;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	/** The JNDI name of the queue its outbound messages go to. */
	public String getQueueNameOut() {
		return queueNameOut;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** The enterprise service of this system; it must exist and be enabled. */
	public MaxExtIfaceInInfo getExtIfaceInInfo(String ifaceName) throws MXException {
		// A null or unknown name fails as invalidextiface before the enabled checks run.
		MaxExtIfaceInInfo info = ifaceName == null ? null : inbound.get(ifaceName.toUpperCase());
		if (info == null)
			throw new MXApplicationException("iface", "invalidextiface", new Object[] { name, ifaceName });
		// A disabled system refuses every service, even one whose own row is enabled.
		if (!enabled || !info.isEnabled())
			throw new MXApplicationException("iface", "extifacedisabled", new Object[] { name, ifaceName });
		return info;
	}
}
