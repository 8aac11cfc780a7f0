package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The work order service (WORKORDER).
 */
public class WOService extends AppService implements WOServiceRemote {

	public WOService(MXServer mxServer) throws RemoteException {
		super(mxServer);
	}

	/**
	 * A where clause on work orders by name: NOTCOMPLETE selects those whose status is not
	 * complete, closed or canceled.
	 */
	public String getCriteria(String name) throws MXException, RemoteException {
		// The name is matched case-insensitively. Any other name throws MXApplicationException
		// with the name as its parameter.
		if (!"NOTCOMPLETE".equalsIgnoreCase(name))
			throw new MXApplicationException("workorder", "nocriteria", new Object[] { name });
		// The internal statuses are translated to their external WOSTATUS values, because the
		// status column holds external values.
		return "status not in (" + getMaximoDD().getTranslator().toExternalList("WOSTATUS", new String[] { "COMP", "CLOSE", "CAN" }, null) + ")";
	}
}
