package psdi.server;

import psdi.util.MXException;

/**
 * The system variables of the server, read through its MAXVARS cache.
 */
class MaxVarService implements MaxVarServiceRemote {

	/**
	 * The server's MAXVARS cache, null when the registry names none.
	 */
	private MaxVars maxVars;

	MaxVarService(MaxVars maxVars) {
		this.maxVars = maxVars;
	}

	/**
	 * True for the values 1, Y, YES and TRUE (any case).
	 */
	public boolean getBoolean(String varName, String orgOrSiteId) throws MXException {
		String value = getString(varName, orgOrSiteId);
		// Every other value, null, empty, "0" and "N" included, is false.
		return value != null && (value.equals("1") || value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("TRUE"));
	}

	/**
	 * The value; null when the variable has no MAXVARTYPE row.
	 */
	public String getString(String varName, String orgOrSiteId) throws MXException {
		return maxVars.getValueForMaxVarName(varName, orgOrSiteId);
	}
}
