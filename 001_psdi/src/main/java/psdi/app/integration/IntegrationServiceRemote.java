package psdi.app.integration;

import java.rmi.RemoteException;
import psdi.security.UserInfo;
import psdi.util.MXException;

/** The integration service: rules between this system and external ones. */
public interface IntegrationServiceRemote {
	/**
	 * True only when the other side of the transfer is an enabled external system.
	 */
	public boolean useIntegrationRules(String fromSystem, String toSystem, String ruleId, UserInfo userInfo) throws MXException, RemoteException;
}
