/*
 * Resolves a portlet's data and holds per-portlet settings. getMboSetRemote finds the parent's
 * layout record whose unique ID equals the creator's "layoutid" property, then follows
 * parentRelationship from that record to get this bean's MboSet. A Hashtable of portlet info can
 * be read, checked and pruned through the accessors. A flag lets callers suppress structure-change
 * events, which are otherwise passed to DataBean.
 */
package psdi.webclient.beans.startcntr;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.app.scconfig.LayoutRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class PortletBean extends DataBean
   {
      
      String start = "0";   
      
      private Hashtable portletInfo = new Hashtable();
 
      private boolean fireSCEvent = true;

      protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
         {
            MboSetRemote msb = null;
            // The "layoutid" property must hold a decimal long: Long.parseLong throws
            // NumberFormatException on a missing or non-numeric value.
            String layoutId = creator.getProperty("layoutid");
            long uniqueId = Long.parseLong(layoutId);
            LayoutRemote layout = null;

            
            for (int i = 0; true; i++)
               {
                  MboRemote mbo = parent.getMbo(i);
                  if (mbo == null)
                     {
                        break;
                     }
               }  

            // Find the layout whose unique ID matches the creator's layout id
            for (int i = 0; true; i++)
               {
                  // getMbo(i) returns null past the last record, which ends the scan; the first
                  // matching record wins.
                  MboRemote mbo = parent.getMbo(i);
                  if (mbo == null)
                     {
                        break;
                     }
                  else
                     {
                        if (mbo.getUniqueIDValue() == uniqueId)
                           {
                              layout = (LayoutRemote) mbo;
                              break;
                           }
                     }
               }
            // Without a relationship name no set is fetched, and null is returned.
            if (parentRelationship != null && !parentRelationship.equals(""))
               {
                  msb = layout.getMboSet(parentRelationship);
               }
            
            return msb;
            
         }
      
      /**
       * Absent keys give null, the same result a direct Hashtable lookup would give.
       */
      public Object getPortletInfoValue(Object key)
         {
            if (isPropertyDefined(key))
               return portletInfo.get(key);
            else
               return null;
         }
      
      public Hashtable getPortletInfo()
         {
            return portletInfo;
         }
      
      public boolean isPropertyDefined(Object key)
         {
            if (portletInfo.containsKey(key))
               return true;
            else
               return false;
         }
      
      /**
       * Removing a key that isn't present is a no-op.
       */
      public void removeProperty(Object key)
         {
            if (portletInfo.containsKey(key))
               portletInfo.remove(key);
         }
      
 
      /**
       * While fireSCEvent is false, the event is dropped rather than deferred, so turning the flag
       * back on does not replay missed changes.
       */
      public synchronized void structureChangedEvent (DataBean speaker)
         {
            if (fireSCEvent)
               {
                  super.structureChangedEvent(speaker);
               }
         }
      
      public void setFireSCEvent(boolean val)
         {
            this.fireSCEvent = val;
         }
      
   }
