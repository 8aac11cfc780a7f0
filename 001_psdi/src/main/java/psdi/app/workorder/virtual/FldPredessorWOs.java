/*
 * Builds a read-only, comma-separated list of a record's predecessors from its WOTASKRELATION
 * rows. It shows task IDs when the record is a task and work order numbers otherwise. Before
 * formatting, it checks the first relation's PREDREFWONUM against the owner's WOACTIVITY rows and
 * rewrites that relation's PREDTASKID to the matching activity's TASKID.
 */
package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

public class FldPredessorWOs extends MboValueAdapter
{

	public FldPredessorWOs(MboValue mbv) throws MXException, RemoteException 
	{
		super(mbv);
	}
	
	public void initValue() throws MXException, RemoteException
	{
		MboSetRemote woTaskRelationSet = getMboValue().getMbo().getMboSet("WOTASKRELATION");
		if(!woTaskRelationSet.isEmpty())
		{
			// Only the first relation row is reconciled with the owner's activities; any other
			// rows keep their stored PREDTASKID.
			MboRemote predecessor = woTaskRelationSet.getMbo(0);
			String predWoNum = predecessor.getString("PREDREFWONUM");
			String predTaskId = predecessor.getString("PREDTASKID");
			
			// The activity set comes from the owner, so without an owner the reconciliation is
			// skipped and formatting still runs.
			if(getMboValue().getMbo().getOwner() != null)
			{
				MboSetRemote woActivitySet = getMboValue().getMbo().getOwner().getMboSet("WOACTIVITY");
				//get the tasks for the wonum or the wonum itself
				for (int i = 0; i < woActivitySet.count(); i++)
				{
					MboRemote woActivityMbo= woActivitySet.getMbo(i);
		
					//if this is the given predecessor wonum
					if(woActivityMbo.getString("WONUM").equals(predWoNum))
					{
						//if the taskid is diff
						if(!woActivityMbo.getString("TASKID").equals(predTaskId))
						{
							// If several activities share the predecessor WONUM, each one with a
							// different TASKID overwrites the value, so the last one in the set
							// wins.
							predecessor.setValue("PREDTASKID", woActivityMbo.getString("TASKID"), 2L);
						}
					}
				}
			}
			
			String predwos = "";
			
			//format the predecessor field
			int count = woTaskRelationSet.count(); 
			for (int x=0; x < count; x++)
			{			
				// A separator goes in only after the first value, so predecessor task IDs 10 and
				// 20 become "10,20" with no leading or trailing comma.
				if(!predwos.equals(""))
					predwos += ",";
				
				if(getMboValue().getMbo().getBoolean("istask"))
					predwos += woTaskRelationSet.getMbo(x).getString("predtaskid");
				else
					predwos += woTaskRelationSet.getMbo(x).getString("predwonum");
			}
			getMboValue().setValue(predwos, 2L);
		}
		
		// The field becomes read-only even when there are no relations, in which case its value is
		// left untouched.
		getMboValue().setReadOnly(true);
	}	
}
