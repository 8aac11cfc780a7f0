package psdi.iface.mic;

/**
 * An enterprise service as one external system uses it (MAXEXTIFACEIN).
 */
public class MaxExtIfaceInInfo {

	private String extSysName;
	private String ifaceName;
	private boolean enabled;

	/**
	 * Package-private: ExtSystemCache creates one per MAXEXTIFACEIN row of a system.
	 */
	MaxExtIfaceInInfo(String extSysName, String ifaceName, boolean enabled) {
		this.extSysName = extSysName;
		this.ifaceName = ifaceName;
		// The service's own flag only. ExtSystemInfo also checks the system's flag.
		this.enabled = enabled;
	}

	public String getExtSysName() {
		return extSysName;
	}

	/** The enterprise service. */
	public String getInterface() {
		return ifaceName;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
