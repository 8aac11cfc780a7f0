/*
 * Keeps a work-order task's ID unique among its parent's children and copies a new task ID onto
 * the task's work-plan rows. init sets the field's read-only or required state, validate checks
 * for duplicates, and action propagates the accepted value.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldWOTaskID extends MboValueAdapter
{

  public FldWOTaskID(MboValue mbv)
    throws MXException
  {
    super(mbv);
  }

  public void init()
    throws MXException, RemoteException
  {
    MboValue thisValue = getMboValue();
    MboRemote thisMbo = thisValue.getMbo();
    MboRemote parentMbo = ((WO) thisMbo).getParentMbo();
    // A work order whose parent MBO is itself cannot take a task ID; a task (istask) must have
    // one.
    if(thisMbo == parentMbo) {
      thisValue.setReadOnly(true);
    } else {
      if(thisMbo.getBoolean("istask")) {
    	  thisValue.setRequired(true);
      }
    }
  }

  public void validate()
    throws MXException, RemoteException
  {
    MboValue thisValue = getMboValue();
    if(!thisValue.isNull())
    {
      WO childWO = (WO)thisValue.getMbo();
      WORemote parentWO = (WORemote)childWO.getParentMbo();
      // The duplicate check is skipped while the parent is applying a job plan.
      if(parentWO.applyingJobPlan())
      {
    }else{
      String searchTaskID = thisValue.getString();
      String thisWonum = childWO.getString("WONUM");
      MboSetRemote children = parentWO.getMboSet("CHILDREN");
      int x = 0;
      // Scans every child of the parent. A matching TASKID on a child with another WONUM throws
      // DuplicateTaskID, so the task's own row never counts as a duplicate.
      for(MboRemote child = children.getMbo(x); child != null; child = children.getMbo(x))
      {
        if(searchTaskID.equals(child.getString("TASKID")) && !child.getString("WONUM").equals(thisWonum))
        {
          Object params[] = {
            thisValue.getColumnTitle(), thisValue.getCurrentValue().toString()
         };
         throw new MXApplicationException("workorder", "DuplicateTaskID", params);
       }
       x++;
      }  
     }
    }
  }

  public void action()
    throws MXException, RemoteException
  {
    MboValue thisValue = getMboValue();
    WO childWO = (WO)thisValue.getMbo();
    String newTaskID  = thisValue.getString();
    String workplanSubSets[] = {
      "WPLABOR", "WPITEM", "WPMATERIAL", "WPSERVICE", 
      "WPTOOL", "ASSIGNMENT"
    };
    for(int c = 0; c < workplanSubSets.length; c++)
    {
      // Only work-plan sets that come back non-null and non-empty are updated, and each of their
      // rows gets the new task ID.
      MboSetRemote wpSet = childWO.getInstanciatedMboSet(workplanSubSets[c]);
      if(wpSet != null && !wpSet.isEmpty())
      {
        int x = 0;
        for(MboRemote wp = wpSet.getMbo(x); wp != null; wp = wpSet.getMbo(x))
        {
          wp.setValue("TaskID", newTaskID, 11L);
          x++;
        }
      }
    }
  }
}
