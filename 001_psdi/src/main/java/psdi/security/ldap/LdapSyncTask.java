/*
 * Runs one LDAP synchronization pass for a named task and task instance. init loads a synchronizer
 * class by name from the settings, rejects it unless it implements LdapSynchronizer, and hands it
 * the context, user, group and synchronizer settings together with the two loggers. performTask
 * reads the stored name/value parameters for this task and instance from the ldapsyncparams table
 * (unless a full sync was requested), runs the synchronizer against the shared connection and user
 * info, and then writes the same parameter object back in place of the earlier rows. The
 * connection and user info must be set, and init must have run, before performTask is called.
 */
package psdi.security.ldap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import psdi.mbo.MaxSequence;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class LdapSyncTask {

  private Connection connection = null;
  private UserInfo userInfo = null;
  private LdapSynchronizer synchronizer = null;
  /**
   * When true, performTask skips reading stored parameters and hands the synchronizer an empty
   * set.
   */
  private boolean fullSync = false;
  private MXLogger logger = null;
  private MXLogger sqlLogger = null;
  /**
   * These two defaults, used by the no-argument constructor, are the key that every read, delete
   * and insert on ldapsyncparams is filtered by.
   */
  private String taskName = "LDAPSYNC";
  private String taskInstanceName = "CommandLineInstance";

  public LdapSyncTask()
  {
  }

  /**
   * Sets the task and instance key, so several configured instances keep separate parameter rows.
   */
  public LdapSyncTask(String task, String instance)
  {
    taskName = task;
    taskInstanceName = instance;
  }
  
  public void setFullSync(boolean fullSync)
  {
    this.fullSync = fullSync;
  }

  public MXLogger getLogger()
  {
    return logger;
  }

  public void setLogger(MXLogger logger)
  {
    this.logger = logger;
  }

  public MXLogger getSqlLogger()
  {
    return sqlLogger;
  }

  public void setSqlLogger(MXLogger logger)
  {
    sqlLogger = logger;
  }

  public void init(LoadSyncSettings ldapSyncSettings)
      throws LdapSyncException
  {
    LdapSynchronizerInitData initData = null;
    // init overwrites any logger given earlier through setSqlLogger with the maximo.sql logger,
    // and passes the logger field as it stands, so setLogger must be called before init for the
    // synchronizer to receive it.
    sqlLogger = MXLoggerFactory.getLogger("maximo.sql");
    LdapContextSettings lccd = ldapSyncSettings.getLdapContextSettings();
    GroupSettings gc = ldapSyncSettings.getGroupSettings();
    UserSettings uc = ldapSyncSettings.getUserSettings();
    SynchronizerSettings ss = ldapSyncSettings.getSynchronizerSettings();
    String synchronizerClassName = ss.getSynchronizerClassName();

    try
    {
      // The class is loaded through this class's own loader; newInstance needs an accessible
      // no-argument constructor, and the resulting reflection exceptions are wrapped in
      // LdapSyncException below.
      Class syncClass = this.getClass().getClassLoader().loadClass(
          synchronizerClassName);
      Object obj = syncClass.newInstance();

      if (!(obj instanceof LdapSynchronizer))
      {
        Object params_msg[] = { syncClass.toString() };
        String msg_from_maxmessages = null;

        try
        {

          // Any failure in the translated-message lookup is swallowed, and the finally block falls
          // back to the fixed English text, so the incompatibility is still reported without a
          // message cache.
          if (MXServer.getMXServer().getMaxMessageCache() != null)
            msg_from_maxmessages = MXServer.getMXServer()
                .getMaxMessageCache().getTaggedMessage("system", "ldapsynctask01")
                .getMessage(params_msg);
          
        }
        catch (Exception e_msg)
        {
        }
        finally
        {
          if (msg_from_maxmessages == null)
            msg_from_maxmessages = "BMXAA6768E - Synchronizer initialization failed; The synchronizer class "
                + syncClass
                + " specified is incompatible.";
          
        }

        throw new LdapSyncException(msg_from_maxmessages);
      } // end if
      else
      {
        synchronizer = (LdapSynchronizer) obj;
      } // end else

      // init
      initData = new LdapSynchronizerInitData(lccd, ss, uc, gc, logger,
          sqlLogger);
      // The synchronizer receives its settings once here, and performTask later reuses this same
      // instance.
      synchronizer.init(initData);
    } // end try
    catch (ClassNotFoundException e)
    {
      throw new LdapSyncException(e);
    } // end catch
    catch (InstantiationException e)
    {
      throw new LdapSyncException(e);
    } // end catch
    catch (IllegalAccessException e)
    {
      throw new LdapSyncException(e);
    } // end catch

  } // end init

  private SyncParameters loadSyncParameters()
      throws LdapSyncException
  {
    // getSelectCriteria adds two placeholders, bound below to task name and then instance name in
    // that order.
    String paramQuery = "select paramname, paramvalue from ldapsyncparams"+getSelectCriteria();

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    SyncParameters syncParams = new SyncParameters();

    try
    {
      con = this.getConnection();
      stmt = con.prepareStatement(paramQuery);
      stmt.setString(1, this.getTaskName());
      stmt.setString(2, this.getTaskInstanceName());
      rs = stmt.executeQuery();
      // Each row becomes one entry in syncParams; no rows yields an empty set rather than an
      // error.
      while (rs.next())
      {
        String parameter = rs.getString("paramname");
        String value = rs.getString("paramvalue");
        syncParams.put(parameter, value);
      }
    } // end try
    catch (SQLException e)
    {
      // The statement text is logged before the SQLException is wrapped with the message looked up
      // below.
      sqlLogger.error(paramQuery);
      String msg_from_maxmessages = null;

      try
      {
          if (MXServer.getMXServer().getMaxMessageCache() != null)
          msg_from_maxmessages = MXServer.getMXServer()
              .getMaxMessageCache().getTaggedMessage("system", "ldapsynctask02")
              .getMessage();
        
      }
      catch (Exception e_msg)
      {
      }
      finally
      {
        if (msg_from_maxmessages == null)
          msg_from_maxmessages = "BMXAA6769E - Failed to load synchronization parameters from database.";
        
      }
      throw new LdapSyncException(msg_from_maxmessages, e);
    } // end catch
    finally
    {
      // Only the result set and statement are closed; the connection is held by this object
      // through setConnection and stays open.
      try
      {
        if (rs != null)
          rs.close();
      } // end try
      catch (Exception ex)
      {
      } // end catch
      try
      {
        if (stmt != null)
          stmt.close();
      } // end try
      catch (Exception ex)
      {
      } // end catch

    } // end finally

    return syncParams;
  } // end loadSyncParameters

  private void storeSyncParameters(SyncParameters syncParams)
      throws LdapSyncException
  {
    // Delete-then-insert replaces the whole stored set for this task and instance, so a name
    // missing from syncParams disappears from the table.
    String deleteQuery = "delete from ldapsyncparams "+getSelectCriteria();
    String insertQuery = "insert into ldapsyncparams " 
    +" (taskname,taskinstance,paramname, paramvalue, ldapsyncparamsid) values (?, ?, ?, ?, ?)";

    Connection con = null;
    PreparedStatement deleteStmt = null;
    PreparedStatement insertStmt = null;

    try
    {
      con = this.getConnection();
      deleteStmt = con.prepareStatement(deleteQuery);
      deleteStmt.setString(1, this.getTaskName());
      deleteStmt.setString(2, this.getTaskInstanceName());
      deleteStmt.executeUpdate();
      insertStmt = con.prepareStatement(insertQuery);
      Iterator syncParamIterator = syncParams.getParameters();
      
      // For example, two entries produce two inserts, each with its own generated key and the same
      // task and instance values.
      while (syncParamIterator.hasNext())
      {
        String paramName = (String) syncParamIterator.next();
        String paramValue = (String) syncParams.get(paramName);
        insertStmt.setString(1, this.getTaskName());
        insertStmt.setString(2, this.getTaskInstanceName());
        insertStmt.setString(3, paramName);
        insertStmt.setString(4, paramValue);
        // A fresh key is drawn for each row; generateKey can throw MXException, which is handled
        // with the same message as SQL errors.
        long uid = MaxSequence.generateKey(con,"LDAPSYNCPARAMS","LDAPSYNCPARAMSID");
        insertStmt.setLong(5, uid);
        insertStmt.executeUpdate();

      } // end while

      // A single commit follows the delete and all inserts; because the connection is shared, this
      // also commits any other pending work on it.
      con.commit();

    } // end try
    catch (MXException me)
    {
      // Both statements are logged because the failure may come from either the delete or an
      // insert.
      sqlLogger.error(deleteQuery);
      sqlLogger.error(insertQuery);
      String msg_from_maxmessages = null;

      try
      {
          if (MXServer.getMXServer().getMaxMessageCache() != null)
          msg_from_maxmessages = MXServer.getMXServer()
              .getMaxMessageCache().getTaggedMessage("system", "ldapsynctask03")
              .getMessage(); 
      }
      catch (Exception e_msg)
      {
      }
      finally
      {
        if (msg_from_maxmessages == null)
          msg_from_maxmessages = "BMXAA6770E - Failed to store synchronization parameters from database.";
        
      }

      throw new LdapSyncException(msg_from_maxmessages, me);
    } // end catch

    catch (SQLException e)
    {
      sqlLogger.error(deleteQuery);
      sqlLogger.error(insertQuery);
      String msg_from_maxmessages = null;

      try
      {
          if (MXServer.getMXServer().getMaxMessageCache() != null)
          msg_from_maxmessages = MXServer.getMXServer()
              .getMaxMessageCache().getTaggedMessage("system", "ldapsynctask03")
              .getMessage();
        
      }
      catch (Exception e_msg)
      {
      }
      finally
      {
        if (msg_from_maxmessages == null)
          msg_from_maxmessages = "BMXAA6770E - Failed to store synchronization parameters from database.";
        
      }

      throw new LdapSyncException(msg_from_maxmessages, e);
    } // end catch
    finally
    {
      try
      {
        if (deleteStmt != null)
          deleteStmt.close();
      } // end try
      catch (Exception ex)
      {
      } // end catch
      try
      {
        if (insertStmt != null)
          insertStmt.close();
      } // end try
      catch (Exception ex)
      {
      } // end catch

    } // end finally

    return;
  } // end storeSyncParameters

  public void setConnection(Connection connection)
  {
    this.connection = connection;
  }

  public Connection getConnection()
  {
    return connection;
  }

  public void setUserInfo(UserInfo userInfo)
  {
    this.userInfo = userInfo;
  }

  public UserInfo getUserInfo()
  {
    return userInfo;
  }

  public void performTask()
      throws LdapSyncException
  {
    SyncParameters syncParams = new SyncParameters();

    // Example: with fullSync false and two stored rows, the synchronizer starts with both entries;
    // with fullSync true it starts empty, and the store step afterwards still removes the old
    // rows.
    if (!this.fullSync)
      syncParams = loadSyncParameters();

    // The synchronizer is created by init, so calling performTask first fails here.
    synchronizer.performSync(this.getConnection(), syncParams, this
        .getUserInfo());

    // The object stored is the one passed to the synchronizer, so anything it placed there is what
    // the next run loads.
    storeSyncParameters(syncParams);

    return;

  } // end performTask
  
  public String getTaskInstanceName() {
    return this.taskInstanceName;
  }

  public void setTaskInstanceName(String taskInstanceName) {
    this.taskInstanceName = taskInstanceName;
  }

  public String getTaskName() {
    return this.taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;

  }
  
  // Parameters: 1 = task name, 2 = task instance name
  private String getSelectCriteria() {
    // The clause starts with a space so both callers can append it directly, giving for example
    // "delete from ldapsyncparams  where taskname = ?  and taskinstance = ? ".
    String selectClause = "";
    selectClause += " where taskname = ? ";
    selectClause += " and taskinstance = ? ";
    
    return selectClause;
  }
} // end LdapSyncTask
