/*
 * Drives the Start Center application on top of an SCConfig MboSet. Getters read the current
 * SCConfig record for column widths, portlets by column and template status, or ask the "SCCONFIG"
 * service for start-center lists, group-association messages and the portlet control name map. The
 * action methods savetemplate, deletetemplate, updatestartcenter, cancelchanges and createtemplate
 * change records, then queue a "changeapp" event to reload. savetemplate, deletetemplate and
 * updatestartcenter first store a message key under the HTTP session attribute "messagetoshow".
 * initializeApp shows that message as a warning after the reload and removes it. Most getters
 * catch RemoteException and MXException, print the trace and return a fallback value.
 */
package psdi.webclient.beans.startcntr;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;

import psdi.app.scconfig.SCConfigRemote;
import psdi.app.scconfig.SCConfigServiceRemote;
import psdi.app.scconfig.SCConfigSetRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class StartCenterAppBean extends AppBean
   {  
      Hashtable portletInfo = new Hashtable();
      
      /**
       * Filled only by getAllowedPortlets; isPortletAppAllowed reads it, so getAllowedPortlets
       * must run first.
       */
      HashSet allowePortlets = null;
      
      public StartCenterAppBean()
         {
            super();
         }
      
      /**
       * Shows the message key left by savetemplate, deletetemplate or updatestartcenter before
       * their reload; it is resolved in the "startcntr" group. Removing the attribute keeps a
       * later reload from repeating it.
       */
      public void initializeApp() throws MXException, RemoteException
         {
            super.initializeApp();
            HttpSession httpSession = clientSession.getHttpSession();
            if(httpSession.getAttribute("messagetoshow") != null)
               {
                  clientSession.addMXWarnings(new MXException[]{new MXApplicationException("startcntr", httpSession.getAttribute("messagetoshow").toString())});
                  httpSession.removeAttribute("messagetoshow");

               }

         }
      
      /**
       * Delegates to the SCConfig set; any exception yields false.
       */
      public boolean isSCAdmin()
         {
         
            try
               {
                  SCConfigSetRemote scconfig = (SCConfigSetRemote)this.getMboSet();
                  return scconfig.isSCAdmin();
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
               }
            return false;
         
         }
      
      
      //Gets the unique ID value of the current Start Center
      public String getCurrentStartCenterUId()
         {
            // The empty string is returned both when there is no current record and when reading
            // scconfigid fails.
            String id = "";
            
            try
               {
                  if (this.getMbo() == null)
                     {
                        return "";
                     }
                  
                  id = Long.toString(this.getMbo().getLong("scconfigid"));
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
               }
            
            return id;
         
         }
      
      /**
       * Maps the page layout code to the left column width, and getPageRightLayoutPercent mirrors
       * it so the pair sums to 100%. For example, "NW" gives 30% left and 70% right, "WN" gives
       * 70% and 30%, and "EQ", any other code or the "" from an empty set give 50% each.
       */
      public String getPageLeftLayoutPercent()
         {
            String sLayout;
            try
               {
                  sLayout = this.getPageLayout();
                  
                  if (sLayout.equals("EQ"))
                     {
                        return "50%";
                     }
                  else if (sLayout.equals("NW"))
                     {
                        return "30%";
                     }
                  else if (sLayout.equals("WN"))
                     {
                        return "70%";
                     }
                  else
                     {
                        return "50%";
                     }
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
                  return "50%";
               }
            catch (MXException e)
               {
                  e.printStackTrace();
                  return "50%";
               }
         }
      
      /**
       * Mirror of getPageLeftLayoutPercent: "NW" is 70% here, "WN" 30%, everything else 50%.
       */
      public String getPageRightLayoutPercent()
         {
            String sLayout;
            try
               {
                  sLayout = this.getPageLayout();
                  
                  if (sLayout.equals("EQ"))
                     {
                        return "50%";
                     }
                  else if (sLayout.equals("NW"))
                     {
                        return "70%";
                     }
                  else if (sLayout.equals("WN"))
                     {
                        return "30%";
                     }
                  else
                     {
                        return "50%";
                     }
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
                  return "50%";
               }
            catch (MXException e)
               {
                  e.printStackTrace();
                  return "50%";
               }
         }
      
      /**
       * Stores the set in allowePortlets as well as returning it, which is what
       * isPortletAppAllowed later checks.
       */
      public HashSet getAllowedPortlets() throws RemoteException, MXException
         {
            SCConfigSetRemote scconfig = (SCConfigSetRemote)this.getMboSet();
            this.allowePortlets = scconfig.getAllowedPortlets();
            return allowePortlets;
         }

      //Gets the portlets of the current start center by column, moving to the first row if none is current
      public TreeMap getAllPortletsByColumns()
         {
            SCConfigRemote startCenter = null;
            
            try
               {
                  // With rows loaded but no current row (-1), next() moves to the first row, so
                  // getMbo returns a record rather than null.
                  if (!this.isEmpty() && this.getCurrentRow() == -1)
                     {
                        this.next();
                     }
                  
                  startCenter = (SCConfigRemote) this.getMbo();
                  
                  // a user with no start center has no current record and no portlets
                  return startCenter == null ? new TreeMap() : startCenter.getAllPortletsByColumns();
               }
            
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
               }
            
            return new TreeMap();
         
         }
      
      /**
       * Looks the bean up in the application by the portlet id; the cast fails if the registered
       * bean is not a PortletBean.
       */
      public PortletBean getBean(String portletId)
         {
            return (PortletBean) this.app.getDataBean(portletId);
         
         }
      
      /**
       * Returns "" for an empty set, which the width getters treat as the 50/50 default.
       */
      public String getPageLayout() throws RemoteException, MXException
         {
            if (!this.isEmpty())
               {
                  SCConfigRemote startCenter = (SCConfigRemote) this.getMbo();
                  
                  return startCenter.getPageLayout();
               }
            
            return "";
            
         }
      
      public boolean canConfigureSC()
         {
            try
               {
                  // The profile's app collection is cast to HashSet; the user may configure start
                  // centers only if it contains "SCCONFIG".
                  HashSet allApps = (HashSet) this.getMXSession().getProfile().getApps();
                  
                  if (allApps.contains("SCCONFIG"))
                     {
                        return true;
                     }
                  else
                     {
                        return false;
                     }
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
               }
            
            return false;
            
         }
      
      /**
       * Returns null if the service lookup or call fails.
       */
      public ArrayList getStartCenters() 
         {
            ArrayList listSC = null;
            
            try
               {
                  SCConfigServiceRemote scconfigServ = (SCConfigServiceRemote) this.getMXSession().lookup("SCCONFIG");
                  listSC = scconfigServ.getStartCenters(this.getMXSession().getUserInfo());
                  
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
               }
            
            return listSC;
            
         }
      
      /**
       * Builds the notice about groups and start centers removed from the user. An empty service
       * result gives "". One group with one start center uses "1group1sc". More than one group
       * uses "ngroupsnsc" with several start centers or "ngroups1sc" with one. Any other
       * combination, such as one group with two start centers, or an exception, leaves the result
       * null.
       */
      public String checkGroupAssociation()
         {
            String message = null;
            
            try
               {
                  SCConfigServiceRemote scconfigServ = (SCConfigServiceRemote) this.getMXSession().lookup("SCCONFIG");
                  
                  Hashtable messageInfo = scconfigServ.checkGroupAssociation(this.getMXSession().getUserInfo());
                  if (messageInfo.isEmpty())
                     {
                        return "";
                     }
                  
                  ArrayList groups = (ArrayList) messageInfo.get("groupsremoved");
                  
                  ArrayList startCenters = (ArrayList) messageInfo.get("scremoved");
                  
                  // Each list is joined as CSV and wrapped in single quotes before being passed as
                  // a message parameter.
                  String groupsRemoved = "'" + WebClientRuntime.csvStringFromArray(groups.toArray()) + "'";
                  
                  String scRemoved = "'" + WebClientRuntime.csvStringFromArray(startCenters.toArray()) + "'";
                  
                  if (groups.size() == 1 && startCenters.size() == 1)
                     {
                        message = clientSession.getMessage("scconfig", "1group1sc", new String[]{groupsRemoved,scRemoved});
                     }
                  else if (groups.size() > 1)
                     {
                        if (startCenters.size() > 1)
                           {
                              message = clientSession.getMessage("scconfig", "ngroupsnsc", new String[]{groupsRemoved,scRemoved});
                           }
                        else if (startCenters.size() == 1)
                           {
                              message = clientSession.getMessage("scconfig", "ngroups1sc", new String[]{groupsRemoved,scRemoved});
                           }
                  
                     }
                  
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
               }
            
            return message;
            
         }
      
      /**
       * A start center counts as a template when its groupname is null; an empty set or an error
       * gives false.
       */
      public boolean isTemplate()
         {
            try
               {
                  if (this.isEmpty())
                     {
                        return false;
                     }
                  
                  if (this.getMbo().isNull("groupname"))
                     {
                        return true;
                     }
                  else
                     {
                        return false;
                     }
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
               }
            
            return false;
         
         }
      
      /**
       * Saves the current start center as a template, then deletes and saves away the working
       * record and reloads the same app. The id is read before delete() so the service still gets
       * it. An MXException is both printed and shown to the user; the method returns 1 whether or
       * not it succeeded.
       */
      public int savetemplate()
         {
            try
               {
                  MboRemote mbo = this.getMbo();
                  long uniqueId = mbo.getLong("scconfigid");
                  
                  SCConfigServiceRemote scconfigServ = (SCConfigServiceRemote) this.getMXSession().lookup("SCCONFIG");
                  
                  scconfigServ.saveAsTemplate(Long.toString(uniqueId),this.getMXSession().getUserInfo());
                  
                  mbo.delete();
                  this.save();
                  
                  // The key "templatesaved" is picked up by initializeApp in the reloaded app.
                  clientSession.getRequest().getSession().setAttribute("messagetoshow","templatesaved");
                  
                  clientSession.queueEvent(new WebClientEvent("changeapp", app.getId(), app.getId(), app.getWebClientSession()));

               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
                  clientSession.addMXWarnings(new MXException[]{e});
               }
         
            return 1;
         }
      
      /**
       * Confirmation handler: a negative message return from the current event throws the keyed
       * application exception, so the work happens only on a later call whose event carries a
       * nonnegative return.
       */
      public int deletetemplate() throws MXException, RemoteException
         {
            WebClientEvent event = clientSession.getCurrentEvent();
            
            int msgRet = event.getMessageReturn();
            
            if (msgRet < 0)
               {
                  throw new MXApplicationException("startcntr", "deletetemplate");
               }
            
            // Only a return of 8 acts; 16 and any other value return 1 with no change.
            if (msgRet == 8)
               {
                  SCConfigRemote scconfig = (SCConfigRemote)this.getMbo();
                  // The associated template is removed through the record before the record itself
                  // is deleted and saved.
                  scconfig.deleteAssociatedTemplate();
                  
                  this.delete();
                  this.save();
                  
                  clientSession.getRequest().getSession().setAttribute("messagetoshow","templatedeleted");
                  
                  // "forcereload" is set on the current app before queuing "changeapp" to
                  // "startcntr".
                  clientSession.getCurrentApp().put("forcereload", "true");
                  
                  clientSession.queueEvent(new WebClientEvent("changeapp", app.getId(), "startcntr", clientSession));
                  
                  return 1;
               }
            else if (msgRet == 16)
               {
                  return 1;
               }
            else
               {
               return 1;
               }   
         }
      
      /**
       * Same confirmation pattern as deletetemplate, under the "updatescconfirm" key.
       */
      public int updatestartcenter() throws MXException, RemoteException
         {
            WebClientEvent event = clientSession.getCurrentEvent();
            
            int msgRet = event.getMessageReturn();
            
            if (msgRet < 0)
               {
                  throw new MXApplicationException("startcntr", "updatescconfirm");
               }
            
            if (msgRet == 8)
               {
                  SCConfigServiceRemote scconfigServ = (SCConfigServiceRemote) this.getMXSession().lookup("SCCONFIG");
                  
                  // The service returns the id of the updated start center. That id is passed in
                  // the "changeapp" event so the reloaded app opens that record;
                  // getUserStartCenter skips loading when the creating event carries a positive
                  // id.
                  long newscid = scconfigServ.updateStartCenter(this.getMbo());
                  
                  clientSession.getRequest().getSession().setAttribute("messagetoshow","scupdated");
                  
                  clientSession.getCurrentApp().put("forcereload","true");
                  
                  clientSession.queueEvent(new WebClientEvent("changeapp", app.getId(), "startcntr", null, null, newscid, clientSession));
                  
                  return 1;
               }
            else if (msgRet == 16)
               {
                  return 1;
               }
            else
               {
                  return 1;
               }   
         }
      
      /**
       * Same confirmation pattern; on 8, the current record is deleted and saved, and the app
       * reloads with no "messagetoshow" notice.
       */
      public int cancelchanges() throws MXException, RemoteException
         {
            WebClientEvent event = clientSession.getCurrentEvent();
            
            int msgRet = event.getMessageReturn();
            
            if (msgRet < 0)
               {
                  throw new MXApplicationException("startcntr", "cancelchanges");
               }
            
            if (msgRet == 8)
               {
                  this.delete();
                  this.save();
                  
                  clientSession.getCurrentApp().put("forcereload","true");
                  
                  clientSession.queueEvent(new WebClientEvent("changeapp", app.getId(), "startcntr", clientSession));
                  
                  return 1;
               }
            if (msgRet == 16)
               {
                  return 1;   
               }
            else
               {
                  return 1;
               }   
         }
      
   
      /**
       * Inserts a new SCConfig row with the "newtemplate" message as description and saves it,
       * then opens the "scconfig" app on its id. scconfigid is read after insert() and before
       * save(). Errors are shown as warnings; the method returns 1 in every case.
       */
      public int createtemplate()
         {
            try
               {
                  MboRemote mbo = null;

                  this.insert();
                  mbo = this.getMbo();
                  mbo.setValue("description", this.getMXSession().getMessage("startcntr","newtemplate"));
                  
                  long uniqueId = mbo.getLong("scconfigid");

                  this.save();
                  
                  clientSession.queueEvent(new WebClientEvent("changeapp", app.getId(), "scconfig",null,null,uniqueId,clientSession));

               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
                  clientSession.addMXWarnings(new MXException[]{e});
               }
         
            return 1;
         
         }
      
      /**
       * Each list entry is a Hashtable whose "istemplate" value is compared as the string "true";
       * the first match returns true, and an empty list gives false.
       */
      public boolean isEditingTemplates(ArrayList startCenters)
         {
            for (int i = 0; i < startCenters.size(); i++)
               {
                  Hashtable htSC = (Hashtable)startCenters.get(i);
                  
                  if (htSC.get("istemplate").toString().equals("true"))
                     {
                        return true;
                     }
                  
               }
            
            return false;
            
         }

      public void getUserStartCenter()
         {
            try
               {
                  // A positive unique id on the creating event means a specific start center was
                  // requested, such as by updatestartcenter. In that case the user's own start
                  // centers are not loaded over it.
                  if (this.creatingEvent.getUniqueId() > 0)
                     {
                        return;
                     }
                  
                  SCConfigSetRemote scconfig = (SCConfigSetRemote)this.getMboSet();
                  scconfig.getUserStartCenters();
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
               }
            
         }

      public boolean isPortletAppAllowed(String portletId)
         {
            // The id is upper-cased before lookup, so the set is matched against upper-case ids.
            if (allowePortlets.contains(portletId.toUpperCase()))
               {
                  return true;
               }
            
            return false;
         }
      
      /**
       * Delegates to the SCConfig set; any exception yields false.
       */
      public boolean canUpdateSC()
         {
            try
               {
                  SCConfigSetRemote scconfig = (SCConfigSetRemote)this.getMboSet();

                  return scconfig.canUpdateSC();
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
               }
         
            return false;
            
         }
      
      public boolean showPortlet(String portletName)
         {
            boolean showPortlet = false;
            
            try
               {
                  // Visibility follows the profile's authorization for the upper-cased portlet
                  // name; errors leave it false.
                  showPortlet = this.getMXSession().getProfile().getAppAuth(portletName.toUpperCase());
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
               }
            
            return showPortlet;
            
         }
      
      public Hashtable getPortletControlNameMap()
         {
            Hashtable portletControlNameMap = null;
            
            try
               {
                  SCConfigServiceRemote scconfigServ = (SCConfigServiceRemote) this.getMXSession().lookup("SCCONFIG");
                  
                  portletControlNameMap = scconfigServ.getPortletControlNameMap(this.getMXSession().getUserInfo());
                  
                  // A null map from the service is only logged at debug level and still returned;
                  // an exception also returns null, with no log entry.
                  if (portletControlNameMap == null)
                     {
                        MXLogger logger =  MXLoggerFactory.getLogger("log4j.logger.maximo");
                        logger.debug("Could not build the portlet control name map. Check the PORTLET table.");
                        
                     }
               }
            catch (RemoteException e)
               {
                  e.printStackTrace();
               }
            catch (MXException e)
               {
                  e.printStackTrace();
               }
         
            return portletControlNameMap;
         }
   }
