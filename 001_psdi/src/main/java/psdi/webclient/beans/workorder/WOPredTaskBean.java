/*
 * Backs a multi-select dialog for choosing predecessor tasks of the current record.
 * getMboSetRemote builds the candidate list. It picks a source set (SHOWTASKS or SHOWCHILDREN,
 * from the record or its first PARENT row), empties the WOTASKLOOKUP set and copies the source
 * into it. It then drops the record itself and pre-selects rows already named by WOTASKRELATION.
 * selectPredWos runs when the choice is confirmed: it deletes relation rows no longer selected,
 * adds rows for new picks, writes a comma-joined list into the field that opened the dialog and
 * closes it. Both methods read datasrc and dataattribute from the control behind creatingEvent.
 */
package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.workorder.WORemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.MultiselectDataBean;
import psdi.webclient.system.controller.ControlHandler;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;

public class WOPredTaskBean extends MultiselectDataBean {
	public WOPredTaskBean() {
	}

	/**
	 * Returns the WOTASKLOOKUP set itself after refilling it, so the rows it held before this call
	 * are removed first.
	 */
	public MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		ControlHandler triggerField = creatingEvent.getSourceControl();
		String dataattr = triggerField.getProperties().getString("dataattribute");
		String datasrc = triggerField.getProperties().getString("datasrc");
		
		DataBean woBean = app.getAppBean();
		// The current record of the bean named by datasrc; its WOTASKRELATION rows decide which
		// candidates come back selected.
		MboRemote mbo = app.getDataBean(datasrc).getMbo();
		MboSetRemote wotaskset = null;
		MboSetRemote newWOTaskSet = null;
		if (woBean instanceof ActivityAppBean) {
			// A task offers its first PARENT row's tasks as candidates, not its own children.
			if(woBean.getMbo().getBoolean("istask")) {
				wotaskset = woBean.getMbo().getMboSet("PARENT").getMbo(0).getMboSet("SHOWTASKS");
				newWOTaskSet = woBean.getMbo().getMboSet("PARENT").getMbo(0).getMboSet("WOTASKLOOKUP");
				((WORemote)woBean.getMbo()).clearSkipCopyFields();
			}
			else {
				if (datasrc.equals("MAINRECORD")) {
					// A null first PARENT row means there is no parent, so the record's own
					// children are the candidates.
					if(woBean.getMbo().getMboSet("PARENT").getMbo(0) != null)
					{
						wotaskset = woBean.getMbo().getMboSet("PARENT").getMbo(0).getMboSet("SHOWCHILDREN");
						newWOTaskSet = woBean.getMbo().getMboSet("PARENT").getMbo(0).getMboSet("WOTASKLOOKUP");
						((WORemote)woBean.getMbo()).clearSkipCopyFields();
					}
					else
					{
						wotaskset = woBean.getMbo().getMboSet("SHOWCHILDREN");
						newWOTaskSet = woBean.getMbo().getMboSet("WOTASKLOOKUP");
						((WORemote)woBean.getMbo()).clearSkipCopyFields();
					}
				}
				else {
					wotaskset = woBean.getMbo().getMboSet("SHOWTASKS");
					newWOTaskSet = woBean.getMbo().getMboSet("WOTASKLOOKUP");
					((WORemote)woBean.getMbo()).clearSkipCopyFields();
				}
			}
		}
		else {
			wotaskset = woBean.getMbo().getMboSet("SHOWTASKS");
			newWOTaskSet = woBean.getMbo().getMboSet("WOTASKLOOKUP");
			((WORemote)woBean.getMbo()).clearSkipCopyFields();
		}

		int count = newWOTaskSet.count();
		// Removing from the highest index down keeps the indexes not yet visited valid as rows go.
		for (int i=count-1; i > -1; i--)
		{
			newWOTaskSet.remove(i);
		}

		// copy the tasks into the emptied lookup set
		wotaskset.copy(newWOTaskSet);

		// count is taken once before the removals below; each loop runs downward so a removed row
		// never shifts an index still to be checked.
		count = newWOTaskSet.count();
		if (woBean instanceof ActivityAppBean) {
			// remove itself from the list
			if(woBean.getMbo().getBoolean("istask")) {
				for (int row=count-1; row > -1; row--) {
					if (newWOTaskSet.getMbo(row).getInt("taskid") == woBean.getMbo().getInt("taskid")) {
						newWOTaskSet.remove(row);
					}
				}
			}
			else {
				if (datasrc.equals("MAINRECORD")) {
					for (int row=count-1; row > -1; row--) {
						if (newWOTaskSet.getMbo(row).getString("displaywonum").equals(woBean.getMbo().getString("wonum")) ) {
							newWOTaskSet.remove(row);
						}
					}
					
					
					// taskid is overwritten with displaywonum on every remaining row, so the
					// pre-selection below compares predtaskid against that work order number.
					for( int i=0; i<newWOTaskSet.count(); i++)
					{
						MboRemote task = newWOTaskSet.getMbo(i);
						task.setValue("taskid", task.getString("displaywonum"));
					}
				}
				else {
					for (int row=count-1; row > -1; row--) {
						// Matches against the current row of wotaskset (getMbo() with no index),
						// not against the app record.
						if (newWOTaskSet.getMbo(row).getInt("taskid") == wotaskset.getMbo().getInt("taskid") ) {
							newWOTaskSet.remove(row);
						}
					}
				}
			}
		}
		else {
			// remove itself from the list
			for (int row=count-1; row > -1; row--) {
				if (newWOTaskSet.getMbo(row).getInt("taskid") == wotaskset.getMbo().getInt("taskid") ) {
					newWOTaskSet.remove(row);
				}
			}
		}
		
		// For each existing relation row, select every lookup row whose taskid string equals its
		// predtaskid.
		MboSetRemote predecessorSet = mbo.getMboSet("WOTASKRELATION");
		count = predecessorSet.count();
		for (int i = 0; i < count; i++) {
			MboRemote pred = predecessorSet.getMbo(i);
			// The scan stops at the first index where getMbo returns null.
			for (int x = 0; newWOTaskSet.getMbo(x) != null; x++) {
				if (newWOTaskSet.getMbo(x).getString("taskid").equals(pred.getString("predtaskid")))
					newWOTaskSet.getMbo(x).select();
			}
		}
		
		return newWOTaskSet;
	}

   	/**
   	 * Brings WOTASKRELATION in line with the dialog's selection in two passes, then updates the
   	 * field and returns 1.
   	 */
   	public int selectPredWos() throws MXException, RemoteException {
		ControlHandler triggerField = creatingEvent.getSourceControl();
		String dataattr = triggerField.getProperties().getString("dataattribute");
		String datasrc = triggerField.getProperties().getString("datasrc");
		DataBean mboDataBean = app.getDataBean(datasrc);
		DataBean woBean = app.getAppBean();
		MboRemote mbo = mboDataBean.getMbo();
		MboSetRemote wotaskset = null;
		// wotaskset is read only to find the wonum, parent and taskid of a selected task.
		if (woBean instanceof ActivityAppBean) {
			if(woBean.getMbo().getBoolean("istask")) {
				wotaskset = woBean.getMbo().getMboSet("PARENT").getMbo(0).getMboSet("SHOWTASKS");
			} else {
				wotaskset = woBean.getMbo().getMboSet("SHOWTASKS");
			}
		} else {
			wotaskset = woBean.getMbo().getMboSet("SHOWTASKS");
		}

        Vector selected = getMboSet().getSelection();

        MboSetRemote predessorSet = mbo.getMboSet("WOTASKRELATION");
        int count = predessorSet.count();
        boolean exists = false;
        boolean stillSelected = false;
        // First pass deletes each relation whose key matches no selected row: predtaskid against
        // taskid when the record is a task, predwonum against wonum otherwise. Example: relations
        // for tasks 10 and 20 with tasks 20 and 30 selected delete the relation for 10.
        for ( int i = 0 ; i < count ; i++ ) {
			stillSelected = false;
        	for (int x = 0; x < selected.size(); x++) {
				MboRemote selmbo = (MboRemote) selected.elementAt(x);
				if ( mbo.getBoolean("istask") ) {
	        		if (selmbo.getString("taskid").equals(predessorSet.getMbo(i).getString("predtaskid"))) {
	        			stillSelected = true;
	        			break;
	        		}
				}
				else {
	        		if (selmbo.getString("wonum").equals(predessorSet.getMbo(i).getString("predwonum"))) {
	        			stillSelected = true;
	        			break;
	        		}
				}
        	}
        	if (!stillSelected) {
        		predessorSet.getMbo(i).delete();
        	}
        }
        // Second pass adds a relation for each selected row not yet present; continuing the
        // example, 20 is kept and 30 is added.
        for (int x = 0; x<selected.size(); x++) {
        	MboRemote selmbo = (MboRemote)selected.elementAt(x);
        	exists = false;
			count = predessorSet.count();
			for ( int i = 0 ; i < count ; i++ ) {
        		// Duplicates are checked by predtaskid for tasks and by predwonum for other records.
        		boolean byTask = mbo.getBoolean("istask");
        		if (predessorSet.getMbo(i).getString(byTask ? "predtaskid" : "predwonum").equals(selmbo.getString(byTask ? "taskid" : "wonum") ) ) {
        			exists = true;
        			break;
        		}
        	}
			if (!exists) {
				String predrefwonum = null;
				String predwonum = null;
				String predtaskid = null;
				// If no source task has the selected taskid, all three values stay null.
				for (int i = 0; i < wotaskset.count(); i++) {
					if (selmbo.getString("taskid").equals(wotaskset.getMbo(i).getString("taskid"))) {
						predrefwonum = wotaskset.getMbo(i).getString("wonum");
						predwonum = wotaskset.getMbo(i).getString("parent");
						predtaskid = wotaskset.getMbo(i).getString("taskid");
						break;
					}
				}
				
        		// add() makes the new row current, so the setValue calls on the set below write to
        		// that row.
        		predessorSet.add();
        		if ( mbo.getBoolean("istask") ) {
		        	// For a task the relation records the matching source task's wonum as
		        	// predrefwonum, its parent as predwonum and its taskid as predtaskid.
		        	predessorSet.setValue("predrefwonum", predrefwonum, 11L);
		        	predessorSet.setValue("predwonum", predwonum, 11L);
		        	predessorSet.setValue("predtaskid", predtaskid, 11L);
        		}
        		else {
		        	predessorSet.setValue("predrefwonum", selmbo.getString("wonum"));
		        	predessorSet.setValue("predwonum", selmbo.getString("wonum"));
        		}
        	}
        }
        // Builds the field value in selection order: tasks 20 and 30 give "20,30", and an empty
        // selection gives "".
        String predwos = "";
        for (int x = 0; x<selected.size(); x++) {
        	MboRemote selmbo = (MboRemote)selected.elementAt(x);
        	if (!predwos.equals("")) predwos += ",";
    		if ( mbo.getBoolean("istask") )
	        	predwos += selmbo.getString("taskid");
    		else
    			predwos += selmbo.getString("wonum");
        }

        // After the write the table is refreshed, a dialogclose event is sent for the current page
        // and a refresh is queued.
        mbo.setValue(dataattr, predwos, 2L);
        mboDataBean.refreshTable();
        Utility.sendEvent(new WebClientEvent("dialogclose", this.sessionContext.getCurrentPageId(), null, this.sessionContext));
        this.sessionContext.queueRefreshEvent();
        return 1;
  }

}
