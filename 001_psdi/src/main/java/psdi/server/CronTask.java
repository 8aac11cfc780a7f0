package psdi.server;

import java.rmi.RemoteException;
import java.util.Properties;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * A task the server runs on a schedule: the class of a cron task (CRONTASKDEF.CLASSNAME), created
 * once per instance with its no-argument constructor.
 */
public interface CronTask {

	/**
	 * One run of the instance with its parameters (CRONTASKPARAM) as the instance's run-as user.
	 */
	public void cronAction(String instanceName, Properties params, UserInfo runAs) throws MXException, RemoteException;
}
