/*
 * Runs the event actions of a work order application bean, each public int method acting on the
 * current record or on the list-tab results and returning 1 or 2. Most detail actions take the
 * current record as WORemote, call one business method on it, save through the app's data source
 * and queue a refresh. List actions walk the results bean by index until getMbo returns null,
 * checking either only the checked rows or every row. Instance fields carry state between calls:
 * the site, org and keys of a new work package across the phases of a long operation, and
 * e-signature flags across repeated calls of REMOVEWP and REMOVESP.
 */
package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.app.workorder.WOChange;
import psdi.app.workorder.WORelease;
import psdi.app.workorder.WORemote;
import psdi.app.workorder.WOSet;
import psdi.app.workorder.WOSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.beans.common.StatefulAppBean;
import psdi.webclient.controls.Table;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.MXGenericException;
import psdi.webclient.system.controller.RequestHandler;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;

public class WOAppBean extends StatefulAppBean
{

  public WOAppBean()
  {
    newWorkPkgWoNum = "";
    newWorkPkgSiteId = "";
    defaultInsertSite = null;
    defaultInsertOrg = null;
  }

  /**
   * Runs once per answer to a message box, branching on the event's message return. With no
   * CHILDNOTASK children, a negative return runs canDelete and throws hasNoChild with the wonum, 8
   * deletes via handleTasks, and any other value does nothing. With children, a negative return
   * throws hasChild, 8 runs handleChildren, 16 runs orphan, and any other value does nothing.
   */
  public int DELETE()
    throws MXException, RemoteException
  {
    WebClientEvent event = sessionContext.getCurrentEvent();
    DataBean appBean = Utility.getDataSource( sessionContext, app.getAppHandler() );
    WORemote workorderMbo = (WORemote)getMbo();
    MboSetRemote woSet = appBean.getMbo().getMboSet( "CHILDNOTASK" );
    String parms[] = new String[1];
    parms[0] = appBean.getMbo().getString( "wonum" );
    int msgRet = event.getMessageReturn();
    // canDelete runs only before an answer exists, so a record it rejects stops the delete before
    // any prompt is thrown.
    if( msgRet < 0 )
      workorderMbo.canDelete();
    if( woSet.isEmpty() )
    {
      if( msgRet < 0 )
        throw new MXApplicationException( "workorder", "hasNoChild", parms );
      if( msgRet >= 0 && msgRet != 8 )
        return 1;
      // The e-signature check comes after the answer and before any change, so a failed check
      // leaves the record untouched.
      checkESigAuthenticated( "DELETE" );
      workorderMbo.handleTasks();
      save();
      Utility.showMessageBox( event, "system", "deleterecord", parms );
      // After the delete, the list tab is queued because the deleted record can no longer be shown
      // on the detail tabs.
      sessionContext.queueEvent( new WebClientEvent( "gototab", sessionContext.getCurrentAppId(), "list", sessionContext ) );
      sessionContext.queueRefreshEvent();
      return 1;
    }
    if( msgRet < 0 )
      throw new MXApplicationException( "workorder", "hasChild" );
    if( msgRet >= 0 && msgRet != 8 )
      if( msgRet >= 0 && msgRet != 16 )
        return 1;
      else
      {
        checkESigAuthenticated( "DELETE" );
        workorderMbo.orphan();
      }
    else
    {
      checkESigAuthenticated( "DELETE" );
      workorderMbo.handleChildren();
    }
    save();
    Utility.showMessageBox( event, "system", "deleterecord", parms );
    // Unlike the no-children branch, the bean is reset here, since handleChildren or orphan also
    // changed the child rows held in the set.
    reset();
    sessionContext.queueEvent( new WebClientEvent( "gototab", sessionContext.getCurrentAppId(), "list", sessionContext ) );
    sessionContext.queueRefreshEvent();
    return 1;
  }

  /**
   * Pending edits are saved first, or the set is reset if none are pending, so the copy starts
   * from stored data. A record without children is copied at once and the insert tab opened; one
   * with children gets the duplicate dialog, which can continue through DUPLICATECHECK. Any
   * MXException is shown in a message box and 1 is still returned.
   */
  public int DUPLICATE()
    throws MXException, RemoteException
  {
    DataBean appBean = app.getAppBean();
    try
    {
      MboSetRemote appBeanWOSet = getMboSet();
      if( appBeanWOSet != null )
        if( appBeanWOSet.toBeSaved() )
          appBeanWOSet.save();
        else
          appBeanWOSet.reset();
      MboRemote woMbo = appBean.getMbo();
      if( !woMbo.getBoolean( "haschildren" ) )
      {
        String woDupDID = null;
        // The domain for dupflag depends on the record's class: release and change work orders
        // each have their own, all others use WODUPFLAG.
        if( woMbo instanceof WORelease )
          woDupDID = "WORELEASEDUPFLAG";
        else
        if( woMbo instanceof WOChange )
          woDupDID = "WOCHANGEDUPFLAG";
        else
          woDupDID = "WODUPFLAG";
        // The internal value DUPLICATE is translated to that domain's external default value for
        // the record before being written to dupflag.
        String duplicate = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue( woDupDID, "DUPLICATE", getMbo() );
        woMbo.setValue( "dupflag", duplicate, 2L );
        appBean.duplicateMbo();
        Utility.showMessageBox( sessionContext.getCurrentEvent(), "system", "duprecord", null );
        sessionContext.queueRefreshEvent();
        gotoTab( sessionContext, "insert" );
      } else
      {
        // For a history record, flag 7 is cleared and listeners are told the data changed before
        // the dialog opens.
        if( woMbo.getBoolean( "historyflag" ) )
        {
          woMbo.setFlag( 7L, false );
          fireDataChangedEvent();
        }
        RequestHandler.showDialog( sessionContext, "duplicate" );
      }
    }
    catch( MXException mxe )
    {
      Utility.showMessageBox( sessionContext.getCurrentEvent(), mxe );
    }
    return 1;
  }

  /**
   * Called from the duplicate dialog: copies the app record, closes the dialog, then shows the
   * same message and insert tab as the direct path in DUPLICATE.
   */
  public int DUPLICATECHECK()
    throws MXException, RemoteException
  {
    DataBean appBean = app.getAppBean();
    appBean.duplicateMbo();
    Utility.sendEvent( new WebClientEvent( "dialogclose", app.getCurrentPageId(), null, sessionContext ) );
    Utility.showMessageBox( sessionContext.getCurrentEvent(), "system", "duprecord", null );
    sessionContext.queueRefreshEvent();
    gotoTab( sessionContext, "insert" );
    return 1;
  }

  /**
   * Calls editHistory on the current record, then fires a data change so the screen picks up the
   * new state.
   */
  public int EDITHIST()
    throws MXException, RemoteException
  {
    sessionContext.getCurrentEvent();
    DataBean appBean = Utility.getDataSource( sessionContext, app.getAppHandler() );
    WORemote workorderMbo = (WORemote)getMbo();
    workorderMbo.editHistory();
    appBean.fireDataChangedEvent();
    sessionContext.queueRefreshEvent();
    return 1;
  }

  public int REMOVEWP()
    throws MXException, RemoteException
  {
    // The check runs on the first call, or again when the previous attempt was cancelled. Both
    // flags are set before checkESigAuthenticated, so if it throws, esigcancel stays true and the
    // next call checks again.
    if( !esigchecked || esigcancel )
    {
      esigchecked = true;
      esigcancel = true;
      checkESigAuthenticated( "REMOVEWP" );
    }
    // Reaching this line means the e-signature passed, so the cancel marker is cleared.
    esigcancel = false;
    WebClientEvent event = sessionContext.getCurrentEvent();
    DataBean appBean = Utility.getDataSource( sessionContext, app.getAppHandler() );
    WORemote workorderMbo = (WORemote)getMbo();
    boolean removed = workorderMbo.removeWorkPlan();
    appBean.save();
    String parms[] = new String[1];
    parms[0] = appBean.getMbo().getString( "wonum" );
    // The message only appears when removeWorkPlan reports that something was removed; the save
    // above runs either way.
    if (removed)
      Utility.showMessageBox( event, "workorder", "workplanWO", parms );
    sessionContext.queueRefreshEvent();
    // Cleared at the end so the next REMOVEWP action asks for an e-signature again.
    esigchecked = false;
    return 1;
  }

  public int REMOVESP()
    throws MXException, RemoteException
  {
    // Same e-signature handshake as REMOVEWP, with its own option name.
    if( !esigchecked || esigcancel )
    {
      esigchecked = true;
      esigcancel = true;
      checkESigAuthenticated( "REMOVESP" );
    }
    esigcancel = false;
    boolean weAreRemoving = false;
    WORemote workorderMbo = (WORemote)getMbo();
    weAreRemoving = workorderMbo.userVerifiedRemoveSafetyPlan();
    // Nothing is saved or shown unless userVerifiedRemoveSafetyPlan returns true.
    if(weAreRemoving)
    {
      DataBean appBean = Utility.getDataSource( sessionContext, app.getAppHandler() );
      appBean.save();
      String parms[] = new String[1];
      parms[0] = appBean.getMbo().getString( "wonum" );
      WebClientEvent event = sessionContext.getCurrentEvent();
      Utility.showMessageBox( event, "workorder", "safeplanWO", parms );
      sessionContext.queueRefreshEvent();
    }
    esigchecked = false;
    return 1;
  }

  /**
   * Runs in two phases around a long operation. The validation phase runs only on the list tab
   * before the long op starts, fixing the insert site and org from the first row taken and
   * rejecting rows from other sites. The long-op body creates the package and re-parents the rows;
   * on completion the list is filtered to the new package and the insert tab opened.
   */
  public int NEWWRKPKG()
    throws MXException, RemoteException
  {
    // hasRecordsForAction is called before the loops; its result is not used.
    if( !sessionContext.haslongOpStarted() && app.onListTab() )
    {
      app.getResultsBean().hasRecordsForAction();
      defaultInsertSite = null;
      defaultInsertOrg = null;
      // Flag 0x8000 marks select-record mode: only checked rows count, and the first checked row
      // sets the site.
      if( app.getResultsBean().getTableStateFlags().isFlagSet( 0x8000L ) )
      {
        int i = 0;
        // Example: checked rows at sites A, A and B fix the site to A, then throw NoFromSameSite
        // at the third row. Unchecked rows are skipped, even when the first row of the list is
        // unchecked.
        for( MboRemote wo = app.getResultsBean().getMbo( i ); wo != null; wo = app.getResultsBean().getMbo( i ) )
        {
          if( defaultInsertSite == null && wo.isSelected() )
          {
            defaultInsertSite = wo.getString( "siteid" );
            defaultInsertOrg = wo.getString( "orgid" );
          }
          if( wo.isSelected() )
          {
            wo.sigOptionAccessAuthorized( "NEWWRKPKG" );
            if( !wo.getString( "siteid" ).equals( defaultInsertSite ) )
              throw new MXApplicationException( "workorder", "NoFromSameSite" );
          }
          i++;  
        }

      } else
      {
        int i = 0;
        for( MboRemote wo = app.getResultsBean().getMbo( i ); wo != null; wo = app.getResultsBean().getMbo( i ) )
        {
          wo.sigOptionAccessAuthorized( "NEWWRKPKG" );
          if( defaultInsertSite == null )
          {
            defaultInsertSite = wo.getString( "siteid" );
            defaultInsertOrg = wo.getString( "orgid" );
          }
          if( !wo.getString( "siteid" ).equals( defaultInsertSite ) )
            throw new MXApplicationException( "workorder", "NoFromSameSite" );
          wo.select();
          i++;
        }

      }
    }
    // Everything in this block runs inside the long operation.
    if( sessionContext.runLongOp( this, "NEWWRKPKG" ) )
    {
      // The new package is created in the site and org of the first row taken.
      MboSetRemote newSet = sessionContext.getMXSession().getMboSet( getMboName() );
      newSet.setInsertSite( defaultInsertSite );
      newSet.setInsertOrg( defaultInsertOrg );
      MboRemote newWO = newSet.add();
      // wonum and siteid are kept in fields because the completion phase, run in a later call,
      // filters the list by them.
      newWorkPkgWoNum = newWO.getString( "wonum" );
      newWorkPkgSiteId = newWO.getString( "siteid" );
      newSet.save();
      // The saved package is read back from a new WORKORDER set filtered by its wonum and siteid,
      // so changeWorkOrderParent receives it from stored data.
      newSet = sessionContext.getMXSession().getMboSet( "WORKORDER" );
      SqlFormat sqf = new SqlFormat( "wonum = :1 and siteid = :2" );
      sqf.setObject( 1, "WORKORDER", "WONUM", newWorkPkgWoNum );
      sqf.setObject( 2, "WORKORDER", "SITEID", newWorkPkgSiteId );
      newSet.setWhere( sqf.format() );
      newSet.reset();
      ( (WOSetRemote)app.getResultsBean().getMboSet() ).changeWorkOrderParent( newSet.getMbo( 0 ) );
      app.getResultsBean().save();
    }
    // Completion phase: runs once the long op is done, even though the site fields were filled in
    // an earlier call.
    if( sessionContext.haslongOpCompleted() && resultsBean != null )
    {
      // If select-record mode is on, it is toggled through the table control before the list is
      // refiltered.
      if( resultsBean.getTableStateFlags().isFlagSet( 0x8000L ) )
      {
        Table tableHandler = (Table)(Object)app.getCurrentPage().getControlInstance( resultsBean.getId() );
        tableHandler.toggleselectrecords();
      }
      // The old query is cleared and replaced by an exact match on the new package's wonum and
      // siteid, so next() lands on that record before the insert tab is shown.
      resultsBean.resetQbe();
      resultsBean.getMboSet().ignoreQbeExactMatchSet( false );
      resultsBean.setQbeExactMatch( true );
      resultsBean.setUserWhere( "" );
      resultsBean.setQbe( "wonum", newWorkPkgWoNum );
      resultsBean.setQbe( "siteid", newWorkPkgSiteId );
      resultsBean.reset();
      resultsBean.next();
      gotoTab( clientSession, "insert" );
      // Exact matching is set to be ignored again once the new record has been reached.
      resultsBean.getMboSet().ignoreQbeExactMatchSet( true );
      resultsBean.setTableFlag( 0x100L, true );
    }
    return 1;
  }

  /**
   * Opens the meterread dialog only when canEnterMeterReadings on the current record does not
   * throw.
   */
  public int METERREAD()
    throws MXException, RemoteException
  {
    sessionContext.getCurrentEvent();
    Utility.getDataSource( sessionContext, app.getAppHandler() );
    WORemote wo = (WORemote)getMbo();
    wo.canEnterMeterReadings();
    RequestHandler.showDialog( sessionContext, "meterread" );
    return 1;
  }

  /**
   * Opens the repdown dialog only when canReportDowntime on the current record does not throw.
   */
  public int REPDOWN()
    throws MXException, RemoteException
  {
    sessionContext.getCurrentEvent();
    Utility.getDataSource( sessionContext, app.getAppHandler() );
    WORemote wo = (WORemote)getMbo();
    wo.canReportDowntime();
    RequestHandler.showDialog( sessionContext, "repdown" );
    return 1;
  }

  /**
   * On the list tab each row is handled in its own try block, so a row that fails the option check
   * or ownership() adds a warning to the set and the loop goes on. Example: of three checked rows,
   * one failing row gives one warning while the other two are still taken and saved. On a detail
   * tab only the app record is handled and its errors propagate.
   */
  public int OWNERSHIP()
    throws MXException, RemoteException
  {
    DataBean appBean = Utility.getDataSource( sessionContext, app.getAppHandler() );
    if( app.onListTab() )
    {
      resultsBean.hasRecordsForAction();
      if( resultsBean.getTableStateFlags().isFlagSet( 0x8000L ) )
      {
        int i = 0;
        for( MboRemote wo = resultsBean.getMbo( i ); wo != null; wo = resultsBean.getMbo( i ) )
        {
          if( wo.isSelected() )
            try
            {
              wo.sigOptionAccessAuthorized( "OWNERSHIP" );
              ( (WORemote) wo).ownership();
            }
            catch( MXException e )
            {
              ( (WOSet)wo.getThisMboSet() ).addWarning( e );
            }
          i++;
        }

      } else
      {
        int i = 0;
        for( MboRemote wo = resultsBean.getMbo( i ); wo != null; wo = resultsBean.getMbo( i ) )
        {
          try
          {
            wo.sigOptionAccessAuthorized( "OWNERSHIP" );
            ( (WORemote) wo).ownership();
          }
          catch( MXException e )
          {
            ( (WOSet)wo.getThisMboSet() ).addWarning( e );
          }
          i++;
        }

      }
      WOSet woset = (WOSet)resultsBean.getMboSet();
      // The collected warnings are handed to the client session and handled before the save runs.
      clientSession.addMXWarnings( woset.getWarnings() );
      clientSession.handleMXWarnings( false );
      resultsBean.save();
    } else
    if( appBean != null )
    {
      WORemote woRemote = (WORemote)appBean.getMbo();
      woRemote.ownership();
      appBean.save();
    }
    sessionContext.queueRefreshEvent();
    return 1;
  }

  /**
   * If startTimer or the save throws, the error is shown and structure and data change events are
   * fired so the screen redraws from the record's current state.
   */
  public int STARTTIMER()
    throws MXException, RemoteException
  {
    DataBean appBean = Utility.getDataSource( sessionContext, app.getAppHandler() );
    MXSession mxs = getMXSession();
    mxs.getUserInfo();
    WORemote woRemote = (WORemote)appBean.getMbo();
    try
    {
      woRemote.startTimer();
      appBean.save();
    }
    catch( MXException mxe )
    {
      Utility.showMessageBox( sessionContext.getCurrentEvent(), mxe );
      structureChangedEvent( this );
      dataChangedEvent( this );
    }
    sessionContext.queueRefreshEvent();
    return 1;
  }

  public int STOPTIMER()
    throws MXException, RemoteException
  {
    DataBean appBean = Utility.getDataSource( sessionContext, app.getAppHandler() );
    try
    {
      WORemote woRemote = (WORemote)appBean.getMbo();
      // The two-argument stopTimer runs first so needPopupOnStopTimer can decide whether the user
      // must confirm. If so, the confirmlabtrans dialog opens and this method returns without
      // saving or queueing a refresh.
      woRemote.stopTimer( null, false );
      if( woRemote.needPopupOnStopTimer() )
      {
        RequestHandler.showDialog( sessionContext, "confirmlabtrans" );
        return 1;
      }
      woRemote.stopTimer();
      appBean.save();
    }
    catch( MXException mxe )
    {
      Utility.showMessageBox( sessionContext.getCurrentEvent(), mxe );
    }
    sessionContext.queueRefreshEvent();
    return 1;
  }

  /**
   * Only new records are checked: if getSimilarWorkOrders finds matches, the alreadyreported
   * dialog opens and the exception stops the save. savewithoutalreadyreportedcheck then saves
   * without this check.
   */
  public int SAVE()
    throws MXException, RemoteException
  {
    WORemote wo = (WORemote)getMbo();
    if( wo.toBeAdded() )
    {
      MboSetRemote alreadyReportedSet = wo.getSimilarWorkOrders();
      if( alreadyReportedSet != null && !alreadyReportedSet.isEmpty() )
      {
        RequestHandler.showDialog( sessionContext, "alreadyreported" );
        throw new MXGenericException( "workorder", "problemalreadyreported" );
      }
    }
    return super.SAVE();
  }

  public int savewithoutalreadyreportedcheck()
    throws MXException, RemoteException
  {
    return super.SAVE();
  }

  /**
   * Only validates: on the list tab every row taken must pass the ASGNEWPRNT option check and
   * share one site, otherwise NoFromSameSite is thrown. Off the list tab nothing is checked, and
   * the method always returns 2.
   */
  public int ASGNEWPRNT()
    throws MXException, RemoteException
  {
    if( app.onListTab() )
    {
      app.getResultsBean().hasRecordsForAction();
      String siteid = null;
      if( app.getResultsBean().getTableStateFlags().isFlagSet( 0x8000L ) )
      {
        int i = 0;
        for( MboRemote wo = app.getResultsBean().getMbo( i ); wo != null; wo = app.getResultsBean().getMbo( i ) )
        {
          // The site comes from the first checked row. Every later checked row must match it, and
          // unchecked rows are ignored.
          if( siteid == null && wo.isSelected() )
            siteid = wo.getString( "siteid" );
          if( wo.isSelected() )
          {
            wo.sigOptionAccessAuthorized( "ASGNEWPRNT" );
            if( !wo.getString( "siteid" ).equals( siteid ) )
              throw new MXApplicationException( "workorder", "NoFromSameSite" );
          }
          i++;
        }

      } else
      {
        int i = 0;
        for( MboRemote wo = app.getResultsBean().getMbo( i ); wo != null; wo = app.getResultsBean().getMbo( i ) )
        {
          wo.sigOptionAccessAuthorized( "ASGNEWPRNT" );
          if( siteid == null )
            siteid = wo.getString( "siteid" );
          if( !wo.getString( "siteid" ).equals( siteid ) )
            throw new MXApplicationException( "workorder", "NoFromSameSite" );
          i++;
        }

      }
    }
    return 2;
  }

  public int MASSMOVE()
    throws MXException, RemoteException
  {
    DataBean appBean = Utility.getDataSource( sessionContext, app.getAppHandler() );
    WORemote woRemote = (WORemote)appBean.getMbo();
    // A history record gets the WOHistory message with its wonum and woclass and returns 1; any
    // other record returns 2.
    if( woRemote.getBoolean( "HistoryFlag" ) )
    {
      String param[] = {
        woRemote.getString( "wonum" ), woRemote.getString( "woclass" )
      };
      Utility.showMessageBox( sessionContext.getCurrentEvent(), "workorder", "WOHistory", param );
      return 1;
    } else
    {
      return 2;
    }
  }

  public void resetMboSetRemote()
    throws MXException, RemoteException
  {
    mboSetRemote.reset();
  }

  public int createWorkorder()
    throws MXException, RemoteException
  {
    WORemote woRemote = (WORemote)getMbo();
    MboRemote newMbo = woRemote.createWorkorder();
    // The MAXAPPS row of the current app is read to get its originalapp value. The bean moves to
    // the newly created record only when the app or its originalapp is WOTRACK or QUICKREP.
    SqlFormat sqlf = new SqlFormat( getMbo().getUserInfo(), "app = :1" );
    sqlf.setObject( 1, "MAXAPPS", "APP", app.getApp() );
    MboSetRemote mboSet = getMbo().getMboSet( "$MAXAPP", "MAXAPPS", sqlf.format() );
    String originalAppName = mboSet.getMbo( 0 ).getString( "originalapp" );
    String appName = app.getApp();
    if( appName.equalsIgnoreCase( "WOTRACK" ) || appName.equalsIgnoreCase( "QUICKREP" ) || originalAppName.equalsIgnoreCase( "WOTRACK" ) || originalAppName.equalsIgnoreCase( "QUICKREP" ) )
    {
      // workorderid is read as an int and widened to long for getMboForUniqueId.
      long uid = newMbo.getInt( "workorderid" );
      getMboForUniqueId( uid );
    }
    sessionContext.queueRefreshEvent();
    return 1;
  }

  public int CREATECOMM()
    throws MXException, RemoteException
  {
    DataBean appBean = Utility.getDataSource( sessionContext, app.getAppHandler() );
    WORemote woRemote = (WORemote)appBean.getMbo();
    // Unlike MASSMOVE, a history record whose history is being edited, as isWOInEditHist reports,
    // is let through and returns 2.
    if( woRemote.getBoolean( "HistoryFlag" ) && !woRemote.isWOInEditHist() )
    {
      String param[] = {
        woRemote.getString( "wonum" ), woRemote.getString( "woclass" )
      };
      Utility.showMessageBox( sessionContext.getCurrentEvent(), "workorder", "WOHistory", param );
      return 1;
    } else
    {
      return 2;
    }
  }

  /**
   * On the list tab the whole results set is reset. On a detail tab the record's set is reset only
   * when ownergroup was modified, which also drops any other unsaved edits in that set.
   */
  public int cancelDialog()
    throws MXException, RemoteException
  {
    if( app.onListTab() )
    {
      if( app.getResultsBean() != null && app.getResultsBean().getMboSet() != null )
        app.getResultsBean().getMboSet().reset();
    } else
    if( getMbo() != null && getMbo().getThisMboSet() != null && getMbo().isModified( "ownergroup" ) )
      getMbo().getThisMboSet().reset();
    fireDataChangedEvent();
    return 1;
  }

  /**
   * Keys of the work package created by NEWWRKPKG, kept from the long-op body for its completion
   * phase.
   */
  String newWorkPkgWoNum;
  String newWorkPkgSiteId;
  /**
   * Site and org of the first row taken by NEWWRKPKG; the new package is inserted there.
   */
  String defaultInsertSite;
  String defaultInsertOrg;
  
  /**
   * E-signature state shared by REMOVEWP and REMOVESP: esigchecked is set while a removal is in
   * progress, and esigcancel stays set until the check has passed.
   */
  protected boolean esigchecked = false;
  protected boolean esigcancel = false;

}
