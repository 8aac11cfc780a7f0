/*
 * Backs a multi-select dialog for choosing predecessor work orders. getMboSetRemote copies the
 * candidates (WOSIBLINGS when datasrc is MAINRECORD, SHOWCHILDREN otherwise) into the emptied
 * WOTASKLOOKUP set and removes the record itself by displaywonum. It then pre-selects rows whose
 * displaywonum matches an existing relation's predwonum. When no candidates remain it returns an
 * empty WORKORDER set. selectPredWos then syncs WOTASKRELATION with the selection, writes a
 * comma-joined list into the opening field and closes the dialog.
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

public class WOPredWOBean extends MultiselectDataBean {
	public WOPredWOBean() {
	}

	public MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		ControlHandler triggerField = creatingEvent.getSourceControl();
		String dataattr = triggerField.getProperties().getString("dataattribute");
		String datasrc = triggerField.getProperties().getString("datasrc");
		
		DataBean woBean = app.getAppBean();
		MboSetRemote wochildrenset = null;
		MboSetRemote newWOTaskSet = null;
		MboSetRemote emptySet = null;
		// The where clause 1!=1 matches no row, so this is an empty WORKORDER set, returned when
		// no candidates remain.
		emptySet = woBean.getMbo().getMboSet("$workorder", "WORKORDER", "1!=1");
		if (datasrc.equals("MAINRECORD")) {
			wochildrenset = woBean.getMbo().getMboSet("WOSIBLINGS");
			newWOTaskSet = woBean.getMbo().getMboSet("WOTASKLOOKUP");
			((WORemote)woBean.getMbo()).clearSkipCopyFields();
		} else {
			wochildrenset = woBean.getMbo().getMboSet("SHOWCHILDREN");
			newWOTaskSet = woBean.getMbo().getMboSet("WOTASKLOOKUP");
			((WORemote)woBean.getMbo()).clearSkipCopyFields();
		}

		int count = newWOTaskSet.count();
		// Clears rows left from an earlier fill, removing from the end so lower indexes stay
		// valid.
		for (int i=count-1; i > -1; i--)
		{
			newWOTaskSet.remove(i);
		}
		
		wochildrenset.copy(newWOTaskSet);

		count = newWOTaskSet.count();
		// remove itself from the list
		for (int row=count-1; row > -1; row--) {
			// With MAINRECORD the app record's wonum is excluded; otherwise the current row of
			// wochildrenset is excluded.
			if (datasrc.equals("MAINRECORD")) {
				if (newWOTaskSet.getMbo(row).getString("displaywonum").equals(woBean.getMbo().getString("wonum")) ) {
					newWOTaskSet.remove(row);
				}
			}
			else {
				if (newWOTaskSet.getMbo(row).getString("displaywonum").equals(wochildrenset.getMbo().getString("wonum")) ) {
					newWOTaskSet.remove(row);
				}
			}
		}
		
		// nothing left to choose from: hand back an empty work order set
		if (newWOTaskSet.isEmpty())
			newWOTaskSet = emptySet;
		else
		{
			
			// Relations are read from the app record for MAINRECORD and from the current child row
			// otherwise, matching the row excluded above.
			MboSetRemote predecessorSet = null;
			if (datasrc.equals("MAINRECORD")) {
				predecessorSet = woBean.getMbo().getMboSet("WOTASKRELATION");
			} else {
				predecessorSet = wochildrenset.getMbo().getMboSet("WOTASKRELATION");
			}
			
			count = predecessorSet.count();
			for (int i = 0; i < count; i++) {
				MboRemote pred = predecessorSet.getMbo(i);
				// Selects every candidate whose displaywonum equals the relation's predwonum; the
				// scan stops when getMbo returns null.
				for (int x = 0; newWOTaskSet.getMbo(x) != null; x++) {
					if (newWOTaskSet.getMbo(x).getString("displaywonum").equals(pred.getString("predwonum")) ) {
						newWOTaskSet.getMbo(x).select();
					}
				}
			}
			
			if (newWOTaskSet.isEmpty())
				newWOTaskSet = emptySet;
		}
		
		return newWOTaskSet;
	}

   	/**
   	 * Deletes relations the selection no longer covers, adds missing ones, writes the field and
   	 * returns 1.
   	 */
   	public int selectPredWos() throws MXException, RemoteException {
		ControlHandler triggerField = creatingEvent.getSourceControl();
		String dataattr = triggerField.getProperties().getString("dataattribute");
		String datasrc = triggerField.getProperties().getString("datasrc");
		DataBean mboDataBean = app.getDataBean(datasrc);
		DataBean woBean = app.getAppBean();
		MboRemote mbo = mboDataBean.getMbo();
		// Task-branch values below come from the selected row; this children set resolves
		// predrefwonum.
		MboSetRemote wochildrenset = woBean.getMbo().getMboSet("SHOWCHILDREN");

        Vector selected = getMboSet().getSelection();

        MboSetRemote predessorSet = mbo.getMboSet("WOTASKRELATION");
        int count = predessorSet.count();
        boolean exists = false;
        boolean stillSelected = false;
        // A relation survives when a selected row matches it: taskid against predtaskid for a task
        // record, displaywonum against predwonum otherwise.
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
					if (selmbo.getString("displaywonum").equals(predessorSet.getMbo(i).getString("predwonum"))) {
	        			stillSelected = true;
	        			break;
	        		}
				}
        	}
        	if (!stillSelected) {
        		predessorSet.getMbo(i).delete();
        	}
        }
        for (int x = 0; x<selected.size(); x++) {
        	MboRemote selmbo = (MboRemote)selected.elementAt(x);
        	exists = false;
			count = predessorSet.count();
			for ( int i = 0 ; i < count ; i++ ) {
        		// For both record kinds, an existing relation is recognized by predrefwonum equal
        		// to the selected displaywonum.
        		if (predessorSet.getMbo(i).getString("predrefwonum").equals(selmbo.getString("displaywonum") ) ) {
        			exists = true;
        			break;
        		}
        	}
			if (!exists) {
				String predrefwonum = null;
				// predrefwonum is set only when a child's wonum equals the selected displaywonum,
				// so it ends up equal to that number or null.
				for (int i = 0; i < wochildrenset.count(); i++) {
					if (selmbo.getString("displaywonum").equals(wochildrenset.getMbo(i).getString("wonum"))) {
						predrefwonum = wochildrenset.getMbo(i).getString("wonum");
						break;
					}
				}
        		predessorSet.add();
        		if ( mbo.getBoolean("istask") ) {
		        	// Values are set on the row add() made current; predwonum and predtaskid come
		        	// from the selected row's parent and taskid.
		        	predessorSet.setValue("predrefwonum", predrefwonum);
		        	predessorSet.setValue("predwonum", selmbo.getString("parent"));
		        	predessorSet.setValue("predtaskid", selmbo.getString("taskid"));
        		}
        		else {
		        	predessorSet.setValue("predrefwonum", selmbo.getString("displaywonum"));
		        	predessorSet.setValue("predwonum", selmbo.getString("displaywonum"));
        		}
        	}
        }
        // Joins taskid values for a task record and displaywonum values otherwise, e.g.
        // "1001,1002"; no selection yields "".
        String predwos = "";
        for (int x = 0; x<selected.size(); x++) {
        	MboRemote selmbo = (MboRemote)selected.elementAt(x);
        	if (!predwos.equals("")) predwos += ",";
    		if ( mbo.getBoolean("istask") )
	        	predwos += selmbo.getString("taskid");
    		else
    			predwos += selmbo.getString("displaywonum");
        }

        // After the write the table is refreshed, the dialog page is closed and a refresh is
        // queued.
        mbo.setValue(dataattr, predwos, 2L);
        mboDataBean.refreshTable();
        Utility.sendEvent(new WebClientEvent("dialogclose", this.sessionContext.getCurrentPageId(), null, this.sessionContext));
        this.sessionContext.queueRefreshEvent();
        return 1;
  }

}
