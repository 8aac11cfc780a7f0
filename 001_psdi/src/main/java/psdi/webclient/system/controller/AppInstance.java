package psdi.webclient.system.controller;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Element;

import psdi.app.signature.SigOption;
import psdi.app.signature.SignatureCache;
import psdi.app.signature.SignatureServiceRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.controls.Dialog;
import psdi.webclient.controls.Tab;
import psdi.webclient.controls.TabGroup;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.runtime.AppDescriptor;
import psdi.webclient.system.runtime.ControlDescriptor;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

public class AppInstance extends PageInstance
{
  private AppDescriptor appDescriptor;
  private Stack<PageInstance> pageStack = new Stack<PageInstance>();
  private Vector<PageInstance> poppedDialogs = new Vector<PageInstance>();

  private DataBean appBean = null;
  private Hashtable appInfo = null;
  ProfileRemote profile = null;
  private Map queryMap = null;
  private Map menuMap = null;
  private Map searchMap = null;
  private Map toolbarMap = null;
  private HashMap<String, PageInstance> designerDialogList = null;
  private String appmodule = null;
  private ArrayList savedBeans = null;
  // Flag to set the app in link mode
  private boolean appLinkMode = false;
  private Map appSigOptions = null;
  private String startupWhereClause = null;
  private String appStartupQueryName = null;
  private boolean rendered = true;
  private boolean refreshcanvas = false;
  private boolean reload = false;
  private Hotkeys hotkeys = null;
  private boolean tabManaged = true;
  private Hashtable renderIds = null;
  private int renderIdCount = 0;
  private MboSetRemote queryCancelMboset;
  private DataBean queryCancelResultsBean;

  public AppInstance initialize(WebClientSession wcs, AppDescriptor ad)
  {
    this.webClientSession = wcs;
    this.hotkeys = new Hotkeys();

    appDescriptor = ad;
    setElement(ad.getPresentationElement());
    setType(getElement().getTagName());

    // Any failure loading profile data is swallowed, leaving the maps null; methods that iterate
    // searchMap without a null check then fail or fall into their own catch.
    try
    {
      // Load profile and query info for the application
      MXSession mxSession = wcs.getMXSession();
      if (mxSession == null)
        throw new MXSystemException("system", "invalidsession");

      profile = mxSession.getProfile();
      UserInfo uInfo = mxSession.getUserInfo();
      appInfo = profile.getAppInfo(getId(), uInfo);
      queryMap = profile.getQueryMap(getId(), uInfo);
      menuMap = profile.getAppMenu(getId(), uInfo);
      searchMap = profile.getAppSearch(getId(), uInfo);
      toolbarMap = profile.getAppTools(getId(), uInfo);
    }
    catch (Throwable t)
    {
    }

    // In design mode, or when the presentation sets tabmanagement to false, the full main page is
    // built; otherwise the on-demand main page is used and tabs are managed.
    if (wcs.getDesignmode())
    {
      this.tabManaged = false;
      createPageInstance(wcs, ad.getMainPage());
    }
    else
    {
      String flagTabProcessing = ad.getPresentationElement().getAttribute("tabmanagement");
      if (flagTabProcessing != null && flagTabProcessing.equalsIgnoreCase("false"))
      {
        this.tabManaged = false;
        createPageInstance(wcs, ad.getMainPage());
      }
      else
      {
        this.tabManaged = true;
        // create the page instance for the on-demand main page
        createPageInstance(wcs, ad.getMainPageOnDemand());
      }
    }
    if (wcs.getDesignmode())
    {
      // add designmode dialog lists
      designerDialogList = new HashMap<String, PageInstance>();
      // get the order list of existed dialogs
      HashMap pageIndexs = getAppDescriptor().getPageIndex();
      Iterator i = pageIndexs.keySet().iterator();
      while (i.hasNext())
      {
        String dialogId = (String) i.next();
        // Dialogs are built eagerly only in design mode, for the designer preview; the map key is
        // upper-cased, so lookups must upper-case the id too.
        Element dialogElement = ad.getDialog(dialogId, wcs);
        if (dialogElement != null)
        {
          // get the license key for the page
          Boolean hasAccess = true;
          String licensevalue = dialogElement.getAttribute("licensekey");
          if (!WebClientRuntime.isNull(licensevalue))
          {
            hasAccess = WebClientRuntime.getWebClientRuntime().hasLicenseAccess(licensevalue);
          }
          // we can only add the dialog to the preview page if the user has access
          if (hasAccess)
          {
            if (dialogId.equalsIgnoreCase("SEARCHMORE"))
            {
              dialogElement = wcs.replaceQbeclearButton(dialogElement);
            }
            ControlDescriptor pd = WebClientRuntime.getWebClientRuntime().getControlDescriptor(dialogElement.getTagName());
            // create the controlInstance for this dialog
            if (pd != null)
            {
              PageInstance page = (PageInstance) pd.getInstance(wcs, dialogElement);
              // setting up properties values to the current control
              page.initialize(wcs, this, dialogElement);
              if (page != null && page instanceof Dialog)
              {
                boolean condition = false;
                condition = WebClientRuntime.isNull(page.getProperty("mboname"))
                    && WebClientRuntime.isNull(page.getProperty("beanclass"))
                    && WebClientRuntime.isNull(page.getProperty("relationship"));
                // A dialog with no mboname, beanclass or relationship has no data source of its
                // own, so it borrows the app's datasrc.
                if (condition)
                  // the dialog doesn't have any data source
                  page.setProperty("datasrc", getProperty("datasrc"));
                designerDialogList.put(dialogId.toUpperCase(), page);
              }
            }
          }
        }
      }
    }

    return this;
  }

  /**
   * Creates a page instance from the page element
   * 
   * @param wcs
   * @param el
   */
  public PageInstance createPageInstance(WebClientSession wcs, Element el)
  {
    ControlDescriptor pd = WebClientRuntime.getWebClientRuntime().getControlDescriptor(el.getTagName());
    PageInstance page = null;
    // Action elements are not pages: they become a control under the current top page and are not
    // pushed, so the stack depth does not change.
    if (pd.getName().equals("action") == false)
    {
      page = (PageInstance) pd.getInstance(wcs, el);
      // create and push action page instance onto stack
      pushPage(page);
    }
    else
    {
      page = (PageInstance) this.getCurrentPage().createControlInstance(el, this.getCurrentPage());
    }
    page.initialize(wcs, this, el);
    return page;
  }

  // adds a page (dialog or tabgroup) to the page stack
  public void pushPage(PageInstance page)
  {
    if (pageStack == null)
      pageStack = new Stack<PageInstance>();
    pageStack.push(page);

    // add stored beans to new page instance
    if (savedBeans != null)
    {
      for (int i = 0; i < savedBeans.size(); i++)
      {
        DataBean bean = (DataBean) savedBeans.get(i);
        if (page.containsKey(bean.getId()) == false)
        {
          page.put(bean.getId(), bean);
        }
        else
        {
          // throw away bean cuz it's a dup.
          bean.close();
        }
      }
      // Cleared after one handoff so the same beans are never given to two pages.
      savedBeans = null;
    } // if savedBeans
  } // pushPage()

  // the following two methods are for handling renderids in production mode..
  // in design mode I always use the original controlid
  public String getOrigId(String renderId)
  {
    // look up in the renderid table for the orig id..
    boolean designmode = getWebClientSession().getDesignmode();
    boolean useAbbrRenderId = new Boolean(WebClientRuntime.getWebClientProperty("webclient.useabbrrenderid")).booleanValue();
    // Abbreviated render ids are mapped back only when the property is enabled and not in design
    // mode; an unknown id is returned unchanged.
    if (renderId != null && useAbbrRenderId && designmode == false)
    {
      String origId = null;
      if (renderIds != null)
      {
        origId = (String) renderIds.get(renderId);
      }
      if (origId != null)
        return origId;
      else
      {
        return renderId;
      }
    }
    else
    {
      return renderId;
    }
  }

  public void addRenderId(String renderId, String origId)
  {
    if (renderIds == null)
      renderIds = new Hashtable();
    renderIds.put(renderId, origId);
  }

  /**
   * The counter is never reset, so ids stay unique for the life of this instance.
   */
  public String incrementRenderId()
  {
    renderIdCount++;
    // Ids count up per app instance: the first call gives "mx1", the third "mx3".
    return "mx" + new Integer(renderIdCount).toString();
  }

  // END production mode render id handling

  public void close()
  {
    clearStoredPageBeans();

    // Every pop of a dialog stores its beans into savedBeans and closes the previous set, so each
    // loop pass closes what the last pop saved; the set stored by the final pop is closed by the
    // next line's null check path in throwAwayBeans only if it was discarded, otherwise it is
    // dropped with savedBeans below.
    while (popPage() != null)
    {
      throwAwayBeans(savedBeans);
    }

    savedBeans = null;
    // cleanup() nulls the stack and collections, so all beans must be closed before it runs.
    throwAwayBeans(getBeans());
    // MUST CALL cleanup()!!!
    cleanup();
  }

  /**
   * Pops a page (dialog or tabgroup) from the pageStack
   * 
   * @param specificPage
   * @return the page popped
   */
  public PageInstance popPage(PageInstance specificPage, boolean removeImmediately)
  {
    if (pageStack != null && pageStack.empty() == false)
    {
      PageInstance page = specificPage;
      if (page == null)
        page = pageStack.peek();
      // Stack.remove returns false when the given page is not on the stack, so popping a page that
      // was already popped returns null and runs no cleanup.
      if (page != null && pageStack.remove(page))
      {

        // if a dialog is being closed, store the dialog's databeans in hopes of
        // reusing them on the next dialog created
        if (page instanceof Dialog)
        {
          // beans are not stored in designmode
          if (!getWebClientSession().getDesignmode())
            storePageBeans(page);
          // clean up right away if asked, otherwise mark the dialog to be popped later
          if (removeImmediately)
            page.cleanup();
          else
          {
            // A deferred dialog is not cleaned up now; it stays in poppedDialogs and is cleaned
            // when this app is cleaned up, while the "popme" marker tells rendering it is being
            // closed.
            page.put("popme", "true");
            poppedDialogs.add(page);
          }
        }
        else
          page.cleanup();
        return page;
      } // if page.remove(page)
    } // if pageStack..

    return null;
  }

  /**
   * Pops a page (dialog or tabgroup) from the pageStack
   * 
   * @param specificPage
   * @return the page popped
   */
  public PageInstance popPage(PageInstance specificPage)
  {
    return popPage(specificPage, false);
  }

  /**
   * Pops the active page (dialog or tabgroup) from the pageStack
   * 
   * @return the page popped
   */
  public PageInstance popPage()
  {
    return popPage(null);
  }

  /**
   * Clears out the poppedDialogs Vector
   * 
   */
  public void cleanupPoppedDialog()
  {
    poppedDialogs.clear();
  }

  @SuppressWarnings("unchecked")
  private void throwAwayBeans(List beans)
  {
    if (beans != null)
    {
      Iterator i = beans.iterator();
      while (i.hasNext())
      {
        DataBean bean = (DataBean) i.next();
        bean.close();
      }
    }
  } // throwAwayBeans

  @SuppressWarnings("unchecked")
  public void storePageBeans(PageInstance page)
  {
    // Any beans still waiting from an earlier dialog are closed first, so at most one dialog's
    // beans are held at a time.
    clearStoredPageBeans();

    savedBeans = page.getBeans();

  } // storePageBeans

  public void clearStoredPageBeans()
  {
    throwAwayBeans(savedBeans);
    savedBeans = null;
  }

  /**
   * Get the module name for this app
   */
  public String getAppModule()
  {
    if (WebClientRuntime.isNull(appmodule))
    {
      // go search the module map
      Map moduleMap = webClientSession.getModuleMap();
      Iterator it = moduleMap.values().iterator();
      while (it.hasNext())
      {
        Hashtable menuitem = (Hashtable) it.next();
        // If several entries match this app, the last one with a module wins; the result is cached
        // and searched again only while still empty.
        String key = (String) menuitem.get("KEY");
        String module = (String) menuitem.get("MODULEAPP");
        if (key.equalsIgnoreCase(this.getId()) && WebClientRuntime.isNull(module) == false)
        {
          appmodule = module;
        }
      }
    } // end if null
    return appmodule;
  } // getModule()

  public AppDescriptor getAppDescriptor()
  {
    return appDescriptor;
  }

  public List getChildren()
  {
    return pageStack;
  }

  /**
   * Index 0 is the bottom of the stack, the main application page; with an empty stack this
   * instance stands in for it.
   */
  public PageInstance getApplicationPage()
  {
    if (pageStack.isEmpty())
    {
      return this;
    }
    else
    {
      return (PageInstance) pageStack.elementAt(0);
    }
  }

  /**
   * The top of the stack is the active page, usually an open dialog; an empty stack yields this
   * instance.
   */
  public PageInstance getCurrentPage()
  {
    if (pageStack.isEmpty())
    {
      return this;
    }

    PageInstance page = (PageInstance) pageStack.peek();
    return page;
  }

  public Stack getPageStack()
  {
    return pageStack;
  }

  public Vector getPoppedDialogs()
  {
    return poppedDialogs;
  }

  public DataBean getAppBean()
  {
    if (appBean == null)
    {
      try
      {
        appBean = getDataBean(this.getProperty("datasrc"));
      }
      catch (Throwable t)
      {
        // couldn't find the bean
      }
    }
    return appBean;
  }

  public ControlInstance getAppHandlerInstance()
  {
    return this;
  }

  public ControlHandler getAppHandler()
  {
    return getAdaptorInstance();
  }

  /**
   * Returns the DataBean associated with the given ID
   * 
   * @param beanId
   *          the id of the DataBean to return
   */
  @SuppressWarnings("unchecked")
  public DataBean getDataBean(String beanId)
  {

    // return null when beanId is null
    if (WebClientRuntime.isNull(beanId))
    {
      // A null or empty id returns null before any lookup.
      return null;
    }

    // Search order is this instance's own bean, then each stacked page's bean, then beans the page
    // stores under that id; the first match wins, from the bottom of the stack up.
    DataBean dataBean = getDataBean(); // get this AppInstance's DataBean
    if (dataBean != null && dataBean.getId().equalsIgnoreCase(beanId))
    {
      return dataBean;
    }

    for (Iterator pageIterator = pageStack.iterator(); pageIterator.hasNext();)
    {
      PageInstance page = (PageInstance) pageIterator.next();
      dataBean = page.getDataBean();
      if (dataBean != null && dataBean.getId().equalsIgnoreCase(beanId))
      {
        return dataBean;
      }
      dataBean = (DataBean) page.get(beanId);
      if (dataBean != null)
      {
        return dataBean;
      }
    } // for-loop

    return null;
  } // getDataBean()

  /**
   * Returns the ResultsBean stored for this app
   * 
   * @return
   */
  public ResultsBean getResultsBean()
  {
    DataBean appBean = getAppBean();
    if (appBean != null && appBean instanceof AppBean)
    {
      return ((AppBean) appBean).getResultsBean();
    }
    else
      return null;
  }

  public void setAppLinkBean(DataBean bean)
  {
    if (bean == null)
    {
      // A null bean removes the entry, so getAppLinkBean then returns null.
      remove("aPpLiNkBeAn");
      return;
    }
    put("aPpLiNkBeAn", bean);
  }

  public DataBean getAppLinkBean()
  {
    return (DataBean) get("aPpLiNkBeAn");
  }

  /**
   * checks to see if the currently displaying tab is a list tab
   */
  public boolean onListTab()
  {
    PageInstance pageInstance = getApplicationPage();
    // The main page's "currentapptabtype" entry tells which tab is showing; a missing value means
    // not the list tab.
    String tabType = (String) pageInstance.get("currentapptabtype");

    return tabType != null && tabType.equalsIgnoreCase("list");
  }

  /**
   * returns the ID of the currently displaying dialog, or the app id if none are displaying
   */
  public String getCurrentPageId()
  {
    return getCurrentPage().getId();
  }

  /**
   * returns the ID of this app
   */
  public String getApp()
  {
    return getId();
  }

  /**
   * Returns the title of the application from the app info
   */
  public String getAppTitle()
  {
    String appTitle = "";
    appTitle = (String) appInfo.get("DESCRIPTION");
    // Falls back to the app id when no description exists; appInfo is null if profile loading
    // failed.
    return (appTitle == null) ? getId() : appTitle;
  }

  /**
   * Returns the IMAGE of the application from the app info
   */
  public String getAppImage()
  {
    String appImage = "";
    appImage = (String) appInfo.get("IMAGE");
    // A missing image falls back to a generic application image.
    return (appImage == null) ? "appimg_generic.gif" : appImage;
  }

  public DataBean getBeanForApp()
  {
    return getAppBean();
  }

  /**
   * Returns a flag indicating if the AppInstance is in Link Mode.
   */
  public boolean inAppLinkMode()
  {
    return appLinkMode;
  }

  /**
   * Sets the AppInstance into Link Mode.
   */
  public void setAppLinkMode()
  {
    appLinkMode = true;
  }

  public PageInstance getPreviousPage()
  {
    if (pageStack != null)
    {
      // The page under the top one; with fewer than two pages the index is negative and null is
      // returned.
      int index = pageStack.size() - 2;

      if (index >= 0)
        return (PageInstance) pageStack.get(index);
    }

    return null;
  }

  public boolean isRendered()
  {
    return rendered;
  }

  public void setRendered(boolean b)
  {
    this.rendered = b;
  }

  public boolean hasSaveAccess()
  {
    // when not on the list tab, the app bean decides
    if (!onListTab())
    {
      // get the appbean security and use it
      AppBean bean = (AppBean) getAppBean();
      if (bean != null)
      {
        return bean.hasSaveAccess();
      }
    }
    // otherwise check the SAVE sig option
    return this.hasSigOptionAccess("SAVE");
  }

  public Map getAppQueryOptions()
  {
    try
    {
      return queryMap;
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  public void refreshQueryMap()
  {
    try
    {
      MXSession mxsession = webClientSession.getMXSession();
      SignatureServiceRemote ssr = (SignatureServiceRemote) mxsession.lookup("SIGNATURE");
      MboSetRemote msrQuery = ssr.getQueriesForUser(this.getId(), mxsession.getUserInfo());
      TreeMap queryMap = ssr.getQueryMap(msrQuery);
      // The cached map and the profile are only replaced when a new map is built; on any failure
      // the old map stays.
      if (queryMap != null)
      {
        profile.setQueryMap(this.getId(), queryMap, mxsession.getUserInfo());
        this.queryMap = queryMap;
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  public Map getAppMenuOptions()
  {
    try
    {
      return menuMap;
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  /**
   * Get those menu options available for the user to use based on security rules
   * 
   * @return Map The names of the options available base on security rules allowed for the application.
   */
  public Map getAppActionMenuOptions()
  {
    Map<Integer, Hashtable<String, String>> origOptions = null;
    Map<Integer, Hashtable<String, String>> menuOptions = null;
    Map<Integer, Hashtable<String, String>> tempOptions = null;

    // get a handle to the session and information that will be used to pull up the menu options
    MXSession mxSession = this.getWebClientSession().getMXSession();
    try
    {
      ProfileRemote profile = mxSession.getProfile();
      UserInfo uInfo = mxSession.getUserInfo();
      if (origOptions == null)
      {
        origOptions = profile.getAppMenu(this.getId(), uInfo);
      }
      // Two copies are kept so entries can be removed from menuOptions while iterating tempOptions
      // without a concurrent modification error.
      menuOptions = new TreeMap<Integer, Hashtable<String, String>>(origOptions);
      tempOptions = new TreeMap<Integer, Hashtable<String, String>>(origOptions);

      // check for security and remove unauthorized links
      Iterator it = tempOptions.values().iterator();
      int xx = 0;
      while (it.hasNext())
      {
        Hashtable elem = (Hashtable) it.next();
        Object sigopt = elem.get("KEY");
        Object type = elem.get("ELEMENTTYPE");
        if (!type.equals("SEP") && !type.equals("HEADER"))
        {
          if (!this.getAppBean().hasSigOptionAccess((String) sigopt))
          {
            // The key removed is the iteration position, which matches the menu key only when the
            // menu map is keyed 0, 1, 2 in order; separators and headers are never filtered.
            menuOptions.remove(Integer.valueOf(xx));
          }
        }
        xx++;
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    // If loading fails, the result may be null or only partly filtered.
    return menuOptions;
  }

  public Map getAppSearchOptions()
  {
    try
    {
      return searchMap;
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  public Map getAppToolbarOptions()
  {
    try
    {
      return toolbarMap;
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  /**
   * Set the initial where clause for the application, used for non-existing user-defined queries
   * 
   * @param startupWhereClause
   */
  public void setStartupWhereClause(String startupWhereClause)
  {
    this.startupWhereClause = startupWhereClause;
  }

  public String getStartupWhereClause()
  {
    return this.startupWhereClause;
  }

  /**
   * Set the name of the query to use at app startup.
   * 
   * @param appStartupQueryName the name of the query to use
   */
  public void setAppStartupQueryName(String appStartupQueryName)
  {
    this.appStartupQueryName = appStartupQueryName;
  }

  /**
   * Get the name of the query to use to initialize the application. If not set, then the default saved query will be used. To avoid this,
   * call the setAppStartupQueryName() method on the application instance.
   * 
   * @return String
   */
  public String getStartupQueryName()
  {
    // An explicitly set startup query name takes precedence over the user's default saved query.
    if (!WebClientRuntime.isNull(this.appStartupQueryName))
    {
      return this.appStartupQueryName;
    }
    Map query = this.getUserDefaultQuery();
    if (query != null)
    {
      return (String) query.get("CLAUSENAME");
    }
    else
    {
      return null;
    }
  }

  /**
   * Get the default query saved for this application by the user. Note: this may be null.
   * 
   * @return Map the map for the user's default query for this application.
   */
  public Map getUserDefaultQuery()
  {
    String isDefault = null;
    try
    {
      if (queryMap != null)
      {
        Iterator itr = queryMap.values().iterator();
        Hashtable query;
        while (itr.hasNext())
        {
          query = (Hashtable) itr.next();
          isDefault = (String) query.get("DEFAULT");
          // The first query flagged DEFAULT "true" is returned; map order decides among several.
          if ("true".equalsIgnoreCase(isDefault))
          {
            return query;
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public Map getAppSearchOptions(String position)
  {
    try
    {
      TreeMap<String, Hashtable> newTreeMap = new TreeMap<String, Hashtable>();
      Iterator it = searchMap.values().iterator();
      while (it.hasNext())
      {
        Hashtable menuitem = (Hashtable) it.next();
        String pos = (String) menuitem.get("POSITION");
        String type = (String) menuitem.get("ELEMENTTYPE");
        // Items in the same position with the same SUBPOSITION overwrite each other; the last one
        // iterated is kept.
        if (pos.equals(position) && type.equalsIgnoreCase("HEADER") == false)
        {
          String key = (String) menuitem.get("SUBPOSITION");
          newTreeMap.put(key, menuitem);
        }
      }
      return newTreeMap;
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  public Map getAppQuickSearchOptions()
  {
    try
    {
      TreeMap<String, Hashtable> newTreeMap = new TreeMap<String, Hashtable>();
      Iterator it = searchMap.values().iterator();
      Integer i = new Integer(0);
      while (it.hasNext())
      {
        Hashtable menuitem = (Hashtable) it.next();
        String pos = (String) menuitem.get("POSITION");
        String type = (String) menuitem.get("ELEMENTTYPE");
        if (type.equalsIgnoreCase("HEADER") == false)
        {
          // Keys are positions times ten as strings: the first item is "10", the second "20".
          // TreeMap sorts strings, so "100" sorts before "20" once there are ten or more items.
          i = new Integer(i.intValue() + 1);
          String key = Integer.toString(i.intValue() * 10);
          newTreeMap.put(key, menuitem);
        }
      }
      return newTreeMap;
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  /**
   * Returns true if the user is allowed to bookmark the currently loaded query
   * 
   * @return boolean
   */
  public boolean hasBookmarkMenuOption()
  {
    Iterator itr = searchMap.values().iterator();
    while (itr.hasNext())
    {
      Hashtable menuItem = (Hashtable) itr.next();
      String key = (String) menuItem.get("KEY");
      if ("SEARCHBOOK".equalsIgnoreCase(key))
      {
        return true;
      }
    }
    return false;
  }

  public int applinkreturn()
  {
    // rerender the page we applinked from
    WebClientSession wcs = getWebClientSession();
    // Builds a URL that sends a render event with value "rerender" back to this app, which
    // render() handles.
    StringBuffer newUrl = new StringBuffer(wcs.getRequest().getRequestURI());
    newUrl.append("?event=render&targetid=");
    newUrl.append(this.getId());
    newUrl.append("&value=rerender");
    wcs.gotoApplink(newUrl.toString());
    return 1;
  }

  public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    WebClientEvent event = webClientSession.getCurrentEvent();
    // A rerender request marks the app for rendering and clears the popped marker on every page
    // above the main page, so open dialogs are drawn again.
    if ("rerender".equals(event.getValueString()))
    {
      setNeedsRender(true);
      // Left in place, this flag would keep the app read-only after returning.
      remove("returninputR/O"); // need to remove this or you will be stuck in
      // a
      // read-only mode
      // force each page to rerender to get the right settings
      Stack allPages = this.getPageStack();
      if (allPages != null && allPages.size() > 1)
      {
        for (int pageIndex = 1; pageIndex < allPages.size(); pageIndex++)
        {
          PageInstance pageToRerender = (PageInstance) allPages.elementAt(pageIndex);
          pageToRerender.remove("popped");
        }
      }

      return super.render();
    }

    // in design mode the label shows the control type only when all controls are shown
    String showAllControls = (String) (this.getWebClientSession().getCurrentApp().get("showallcontrols"));
    // In design mode the label shows the control type only when all controls are shown; otherwise
    // it is blank.
    if (this.getWebClientSession().getDesignmode() == true)
    {
      if ("true".equals(showAllControls))
        setProperty("label", getLocalizedType());
      else
        setProperty("label", "");
    }

    // render the application page
    return getApplicationPage().render();
  }

  public int gototab()
  {
    return getCurrentPage().gotoTab(webClientSession.getCurrentEvent().getValueString());
  }

  public int changetab()
  {
    String targetTabId = getWebClientSession().getCurrentEvent().getValueString();
    // Find the targetTab based on targetTabId.
    ControlInstance targetTab = getApplicationPage().getControlInstance(targetTabId);
    // Only a Tab is handled; its parent is assumed to be a TabGroup. Return 1 means the tab
    // changed, 2 means the target was not a tab.
    if (targetTab != null && targetTab instanceof Tab)
    {
      TabGroup targetTabGroup = (TabGroup) targetTab.getParentInstance();
      // Set the currentTab of the TabGroup to the targetTab.
      targetTabGroup.setCurrentTab((Tab) targetTab);
      return 1;
    }
    else
    {
      return 2;
    }

  }

  public void setRefreshCanvas(boolean state)
  {
    refreshcanvas = state;
  }

  public boolean getRefreshCanvas()
  {
    return refreshcanvas;
  }

  public void setReload(boolean state)
  {
    reload = state;
  }

  public boolean getReload()
  {
    return reload;
  }

  public DataBean removeDataBean(String beanId)
  {
    DataBean bean = null;

    // Only the first page holding the id has its entry removed; the bean itself is not closed.
    Enumeration enumit = pageStack.elements();
    while (enumit.hasMoreElements() && bean == null)
    {
      bean = (DataBean) ((PageInstance) enumit.nextElement()).remove(beanId);
    }
    return bean;
  }

  public int showwfinfo()
  {
    this.getWebClientSession().showwfinfo();
    return 1;
  }

  public Hotkeys getHotkeys()
  {
    return hotkeys;
  }

  /**
   * cleanup this AppInstance and release resources. Note: this class will be unusable after this method call
   */
  public void cleanup()
  {

    // In portal mode nothing is released, and the instance stays usable.
    if (!webClientSession.getPortalMode())
    {
      if (null != poppedDialogs)
      {

        BaseInstance biDialog = null;
        for (int i = 0; i < poppedDialogs.size(); i++)
        {
          biDialog = poppedDialogs.get(i);

          if (null != biDialog)
          {
            biDialog.cleanup();
          }
          biDialog = null;
        }
      }

      // Deferred dialogs are cleaned before the superclass cleanup, and fields are nulled
      // afterwards, so any later call on this instance fails.
      super.cleanup();
      appDescriptor = null;
      pageStack = null;
      poppedDialogs = null;
      appBean = null;
      savedBeans = null;

      appInfo = null;
      profile = null;
      queryMap = null;
      menuMap = null;
      searchMap = null;
      toolbarMap = null;
      designerDialogList = null;
      appmodule = null;
      startupWhereClause = null;
      appStartupQueryName = null;
      hotkeys = null;
    }
  }

  /**
   * Determines if the AppInstance has an Sig-Option based on the event passed in.
   * 
   * @param wce
   *          - the current event
   * @return Map - The SigOption Flags
   */
  public Map isSigOptionCheck(WebClientEvent wce) throws MXException
  {

    // precheck
    if (wce == null)
      return null;

    // An event that already passed the check returns null here, so the sig option flags are
    // produced at most once per event; the flag is set before the lookup below so later calls for
    // the same event skip it.
    if (wce.isPassedSigCheck())
      return null;

    String sigOption = wce.getType();

    if (isSigOptionCheck(sigOption))
    {
      wce.setPassedSigCheck(true);
      SigOption soMbo;
      try
      {
        soMbo = (SigOption) appSigOptions.get(sigOption.toUpperCase());
        return soMbo.getSigOptFlags();
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
        return null;
      }
    }
    else
    {
      return null;
    }
  } // end isSigOptionCheck(WebClientEvent wce)

  /**
   * Determines if the AppInstance has an Sig-Option.
   * 
   * @param sigoption
   *          - The sigoption to be checked
   * @return boolean - true/false
   */
  public boolean isSigOptionCheck(String sigoption) throws MXException
  {
    try
    {
      if (WebClientRuntime.isNull(sigoption))
        return false;

      // check to see if it is a sig option
      if (!this.isSigOption(sigoption))
        return false;

      // check for the sig access
      if (this.onListTab() && this.getApplicationPage() == this.getCurrentPage())
      {
        if (this.hasSigOptionAccess(sigoption))
        {
          return true;
        }
      }

      // Off the list tab, or when a dialog is on top, access is decided by the app bean; a missing
      // access right is thrown rather than returned as false, so callers see an access exception.
      if (!getAppBean().hasSigOptionAccess(sigoption))
      {
        throw (new MXAccessException("access", "NotAuthorizedForMbo"));
      }
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
      return false;
    }

    return true;
  } // end isSigOptionCheck(String sigoption)

  /**
   * Tell the AppInstance to open a new URL
   * 
   * @param url
   *          the URL to open
   * @param newWindow
   *          if true open in new window
   * @param options
   *          a list of options for the new window
   */
  public void openURL(String url, boolean newWindow, String windowId, String options)
  {
    // A null window id or "_blank" always forces a new window; a new window with an empty id gets
    // "_blank".
    if ("_blank".equalsIgnoreCase(windowId) || (windowId == null))
      newWindow = true;

    if (newWindow == true)
    {
      // Focus is not kept on this page while a new window opens.
      stopFocus();
      if (WebClientRuntime.isNull(windowId))
        windowId = "_blank";
    }

    // send it to the adaptor to handle
    put("openNewWindow", newWindow + "");
    put("openUrl", url);
    put("openWindowId", windowId);
    put("openWindowOptions", options);
  }

  public void openURL(String url, boolean newWindow)
  {
    openURL(url, newWindow, null, null);
  }

  /**
   * Retrieves the Sig-Option Access
   * 
   * @param sigoption
   *          -The sigoption to be checked
   * @return boolean - true/false
   */
  public boolean hasSigOptionAccess(String sigoption)
  {
    if (this.profile != null && sigoption != null)
    {
      try
      {
        // Options are compared in upper case, so the profile's set must hold upper-case names; a
        // missing profile or null option gives false.
        HashSet optionList = this.profile.getAppOptions(getId());
        if (optionList == null)
          return false;
        else
          return optionList.contains(sigoption.toUpperCase());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
    }
    return false;
  }

  /**
   * Checks for Sig-Options associated with the app
   * 
   * @param sigoption
   *          - The SigOption to be checked
   * @return boolean - true/false
   */
  public boolean isSigOption(String sigoption)
  {
    // check to see if the map has been cached
    if (appSigOptions == null)
    {
      try
      {
        SignatureServiceRemote sr = (SignatureServiceRemote) MXServer.getMXServer().lookup("SIGNATURE");
        if (sr == null)
          return false;

        SignatureCache sc = sr.getSigCache();
        if (sc != null)
          appSigOptions = sc.getSigoCache(this.getId().toUpperCase());

        // Option names are upper-cased before lookup, so matching is case-insensitive.
        return appSigOptions != null && appSigOptions.containsKey(sigoption.toUpperCase());
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
        return false;
      }
      catch (MXException e)
      {
        e.printStackTrace();
        return false;
      }
    }
    else
    {
      // go in the map and look for the sigoption
      return appSigOptions.containsKey(sigoption.toUpperCase());
    }

  }

  /**
   * Returns true if the currently displaying page's data can be edited.
   * 
   * @return boolean - true/false
   */
  public boolean allowPageEdits()
  {
    // a page other than the application page is always editable,
    // otherwise the save access decides
    return getApplicationPage() != getCurrentPage() || hasSaveAccess();
  }

  /**
   * returns true if the specified event should be processed
   * 
   * @param event
   *          the event to allow or disallow
   */
  public boolean allowEvent(WebClientEvent event)
  {
    try
    {
      // allow if the page is editable or
      // the app bean has nothing to save
      if (allowPageEdits() || !getAppBean().toBeSaved())
        return true;
      return (event.getType().equalsIgnoreCase("dialogclose") || event.getType().equalsIgnoreCase("clear") || event.getType().equalsIgnoreCase("NEXT")
          || event.getType().equalsIgnoreCase("PREVIOUS") || event.getType().equalsIgnoreCase("changetab"));
    }
    catch (MXException e)
    {
    }
    return true;
  } // end allowEvent(WebClientEvent event)

  public HashMap<String, PageInstance> getDesignerDialogList()
  {
    return designerDialogList;
  }

  public boolean getTabManaged()
  {
    return tabManaged;
  }

  /**
   * These accessors are synchronized so a query cancel issued from another request thread sees the
   * current set and bean.
   */
  public synchronized void setQueryCancelMboset(MboSetRemote qcMboset)
  {
    queryCancelMboset = qcMboset;
  }

  public synchronized MboSetRemote getQueryCancelMboset()
  {
    return queryCancelMboset;
  }

  public synchronized void setQueryCancelResultsBean(DataBean qcDatabean)
  {
    queryCancelResultsBean = qcDatabean;
  }

  public synchronized DataBean getQueryCancelResultsBean()
  {
    return queryCancelResultsBean;
  }

  /**
   * Returns false if any of the doclink multilang websphere properties is set to true, otherwise true.
   */
  public boolean isdoclinkweblogic()
  {
    boolean doclinkweblogic = true;
    Boolean isaixwas = false;
    String aixwebsphere = "";
    Boolean issolariswas = false;
    String solariswebsphere = "";
    Boolean iswindowswas = false;
    String windowswebsphere = "";
    Boolean islinuxwas = false;
    String linuxwebsphere = "";
    Boolean ishpuxwas = false;
    String hpuxwebsphere = "";
    try
    {
      aixwebsphere = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.multilang.aix.websphere");
      solariswebsphere = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.multilang.aix.websphere");
      windowswebsphere = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.multilang.windows.websphere");
      linuxwebsphere = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.multilang.linux.websphere");
      hpuxwebsphere = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.multilang.hpux.websphere");

      if (aixwebsphere != null)
      {
        isaixwas = aixwebsphere.trim().equalsIgnoreCase("true");
      }
      if (solariswebsphere != null)
      {
        issolariswas = solariswebsphere.trim().equalsIgnoreCase("true");
      }
      if (windowswebsphere != null)
      {
        iswindowswas = windowswebsphere.trim().equalsIgnoreCase("true");
      }
      if (linuxwebsphere != null)
      {
        islinuxwas = linuxwebsphere.trim().equalsIgnoreCase("true");
      }
      if (hpuxwebsphere != null)
      {
        ishpuxwas = hpuxwebsphere.trim().equalsIgnoreCase("true");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // The result is false when any of the checked properties is "true", ignoring case and
    // surrounding spaces; missing properties count as false.
    if (isaixwas || issolariswas || iswindowswas || islinuxwas || ishpuxwas)
    {
      doclinkweblogic = false;
    }
    return doclinkweblogic;
  }

}
