package psdi.dm;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Status Handler for Deployment Package Definition.
 */

public class DMPkgDefStatusHandler extends StatusHandler {

	/**
	 * The same status-managed record handed to the superclass.
	 */
	StatefulMbo parent = null;
	static final int Wappr = 0;
	static final int Appr = 1;
	static final int Locked = 2;
	
	
	// Valid Changes to Deployment Package Definition Status
	public static boolean[][] statusChangeMatrix =
	{
		{false, true, false},  // From status WAPPR
		{false, false, true},  // From status APPR
		{false, true, false}   // From status LOCKED
		//     WAPPR  APPR  LOCKED
	};
	
	/**
	 * The constructor for the package definition's status management
	 */
	public DMPkgDefStatusHandler(StatefulMbo sm) {
		super(sm);
		parent = sm;
	}

	
	/**
	 * Check Status Change Authorization; no additional check is done.
	 */
	public void checkStatusChangeAuthorization(String newstatus)
	throws MXException, RemoteException {
	}

	/**
	 * Check Status Authorization; MUST call this routine to make sure this
	 * status change is authorized.
	 */
	@Override
	public void canChangeStatus(String oldStatus, String newStatus,
			long accessModifier) throws MXException, RemoteException {
	
		super.canChangeStatus(oldStatus, newStatus, accessModifier);

		// The checks below compare internal values, so both display values are translated through
		// DMPKGDEFSTATUS first.
		String oldMaxStatus = parent.getTranslator().toInternalString(
				"DMPKGDEFSTATUS", oldStatus);
		
		String newMaxStatus = parent.getTranslator().toInternalString(
				"DMPKGDEFSTATUS", newStatus);

		possibleStatusChange(oldMaxStatus, newMaxStatus);
	}

	/**
	 * This method returns the integer based on status internal value. This is for array lookup.
	 * Wappr = 0, Appr = 1, Locked = 2, 
	 * If not found return -1
	 */
	static int convertStatusToInt(String maxStatus)
	{
		// Matching ignores case.
		if (maxStatus.equalsIgnoreCase("WAPPR")) 
		{
			return Wappr;
		}
		else if (maxStatus.equalsIgnoreCase("APPR")) 
		{
			return Appr;
		}
		else if (maxStatus.equalsIgnoreCase("LOCKED")) 
		{
			return Locked;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Check Possible Status from the oldMaxStatus to the newMaxStatus
	 */
	private void possibleStatusChange(String oldMaxStatus, String newMaxStatus)
			throws MXException, RemoteException {
		/*
		 * If the package definition is active then no status change can occur
		 */
		if (parent.getBoolean("active")) 
		{
			throw new MXApplicationException("dm", "invalidstatuschange",
					new String[] {
							parent.getString("pkgdefname"),
							oldMaxStatus,
							newMaxStatus
							});			
		}
		
		// From APPR, only a move to WAPPR or to APPR is checked here.
		if (convertStatusToInt(oldMaxStatus) == Appr) // From Appr to others
		{
			if (convertStatusToInt(newMaxStatus) == Wappr) // Appr --> Wappr (if no dependent package )
			{
				// Going back to WAPPR is rejected once any package exists under this definition.
				MboSetRemote pkgSet = parent.getMboSet("DMPACKAGE");
				if (!pkgSet.isEmpty()) 
				{
					throw new MXApplicationException("dm", "invalidstatuschange",
							new String[] {
							parent.getString("pkgdefname"),
							oldMaxStatus,
							newMaxStatus
							});
				}
			}

			else if (convertStatusToInt(newMaxStatus) == Appr) // Appr --> Appr
			{
				throw new MXApplicationException("dm", "invalidstatuschange",
						new String[] {
						parent.getString("pkgdefname"),
						oldMaxStatus,
						newMaxStatus					
						});
			}
		}

		
		else // From Wappr and Locked
		{
			// Both statuses must map to 0..2 here, since -1 cannot index the matrix.
			if (!statusChangeMatrix[convertStatusToInt(oldMaxStatus)][convertStatusToInt(newMaxStatus)]) 
			{
				throw new MXApplicationException("dm", "invalidstatuschange",
						new String[] {
						parent.getString("pkgdefname"),
						oldMaxStatus,
						newMaxStatus					
						});
			}
		}	
	}

	/**
	 * Change the status; MUST call this routine to change status.
	 */
	@Override
	public void changeStatus(String currentStatus, String desiredStatus,
			Date statusdate, String memo) throws MXException, RemoteException {
		// The superclass runs first; then status and status date are set on the record.
		super.changeStatus(currentStatus, desiredStatus, statusdate, memo);

		parent.setValue("status", desiredStatus);
		parent.setValue("statusdate", statusdate);

	}
}
