/*
 * Adds configuration items from the application's results list to the collection named by this
 * bean's collectionnum value, then saves and refreshes the list. A failed ACICOLLECT authorization
 * check ends the run with its exception, while a failed add only becomes a session warning, so the
 * remaining items are still added.
 */
package psdi.webclient.beans.ci;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.ci.CIRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class MultiCICollectionBean extends DataBean
{
	public MultiCICollectionBean()
	{
	}

	public int execute() throws MXException, RemoteException

	{	
		CIRemote ci = null;
		
		// With flag 32768 set on the results table, only the user's selected records are
		// processed; otherwise every record is walked by index and marked selected.
		if (app.getResultsBean().getTableStateFlags().isFlagSet(32768L))
		{

			if (app.getResultsBean().hasRecordsForAction()) {
			
				Vector selected = app.getResultsBean().getSelection();
				int count=0;
				for (int x=0; x < selected.size(); x++)
				{
					try{			
						ci = (CIRemote) selected.elementAt(x);
						ci.sigOptionAccessAuthorized("ACICOLLECT");  
						try {  
							ci.addCIToCollectDetails(getString("collectionnum"));
						}
						catch (MXException mxe)
						{
							clientSession.addWarning(mxe);
						}
	
						count++;
						
					} catch (MXException mxe) {
		    			throw mxe;
					}
				}
			}
		}
		
		else
		{	
			int i=0;
			ci = (CIRemote)app.getResultsBean().getMbo(i);
			// getMbo returns null past the last record, which ends the loop; with an empty result
			// set nothing is added.
			while( ci != null) 
			{
				ci.sigOptionAccessAuthorized("ACICOLLECT");

				ci.select();

				try {
					ci.addCIToCollectDetails(getString("collectionnum"));
				}
				catch (MXException mxe)
				{
					clientSession.addWarning(mxe);
				}


				i++;
				ci = (CIRemote)app.getResultsBean().getMbo(i);
			}
		}
		
			
		clientSession.handleMXWarnings(false);

		save();
		app.getResultsBean().refreshTable();

		return 1;
		
	}
};
