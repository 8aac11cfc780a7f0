/*
 * Moves this server instance into and out of an administrative mode through the cache reload hook,
 * registered as ADMINMODE, with the keys ON, OFF, CANCEL and LOGOUTMIN. Turning on posts a
 * countdown bulletin, e-mails logged-in users, blocks new sessions, waits for sessions to end,
 * forces out users without the admin-mode login option, suspends cron tasks, disables events and
 * marks this server's sessions inactive. Turning off passes a configuration check and reloads all
 * caches, then re-enables events, sessions, cron tasks and logins. Three flags hold the state, and
 * the waits release this object's monitor so that CANCEL and LOGOUTMIN can change it mid-run.
 */
package psdi.security;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import psdi.common.commlog.CommLog;
import psdi.common.commlog.CommLogRemote;
import psdi.mbo.MaximoCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.CronTaskManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.FixedLoggers;

public class AdminModeManager implements MaximoCache, FixedLoggers {
    /**
     * These are the reload keys accepted by reload(String), which compares them
     * case-insensitively.
     */
    public static String ADMIN_ON = "ON";
    public static String ADMIN_OFF = "OFF";
    public static String ADMIN_CANCEL = "CANCEL";
    public static String ADMIN_LOGOUTMIN = "LOGOUTMIN";
    /**
     * Set while turning on is in progress; clearing it, as CANCEL does, ends the waiting loops and
     * makes the later on-steps be skipped.
     */
    private boolean adminModePending = false;
    private boolean adminModeTurningOff = false;
    private boolean adminMode = false;
    MXServer mxserver = null;
    CronTaskManager cronTaskMgr = null;
    boolean allCronInactive = false;
    String bbID = null;
    /**
     * Static, so every instance in the JVM shares it; it guards the final switch-over steps and
     * the CANCEL precheck.
     */
    private static Object lockObject = new Object();
    /**
     * Countdown shown on the bulletin and the deadline for the logout wait in epoch milliseconds;
     * logoutUsers sets both, and changeLogoutMin may replace them while that wait is running.
     */
    private int minRemainingForLogout = 0;
    private long endTimeForLogout = 0L;
    /**
     * Progress log with one CRLF-prefixed line per message; msgKey counts the lines, and both are
     * reset when a turn-on or a full turn-off starts.
     */
    StringBuffer adminMsgs = new StringBuffer();
    int msgKey = 0;
    /**
     * Stays null until clearListeners runs, and listenToAdmin does nothing before then.
     */
    HashSet<MboRemote> adminListeners = null;

    @Override
    public void init() throws MXException {
        // Resets only the three state flags and keeps the message log, listeners and logout
        // timing.
        this.adminMode = false;
        this.adminModePending = false;
        this.adminModeTurningOff = false;
    }

    @Override
    public String getName() {
        return "ADMINMODE";
    }

    @Override
    public void reload() throws MXException {
    }

    @Override
    public void reload(String key) throws MXException {
        // A null, empty or unknown key is rejected before any state changes.
        if (key == null || key.equals("") || !(key.equalsIgnoreCase(ADMIN_ON) || key.equalsIgnoreCase(ADMIN_OFF) || key.equalsIgnoreCase(ADMIN_CANCEL) || key.equalsIgnoreCase(ADMIN_LOGOUTMIN))) {
            Object[] param = {key};
            throw new MXSystemException("system", "AdminModeBadKey", param);
        }
        // CANCEL is refused when admin mode is already fully on or when nothing is pending; for
        // example, CANCEL after the switch-over has finished throws EndAdminModeOn.
        if (key.equalsIgnoreCase(ADMIN_CANCEL)) {
            synchronized (lockObject) {
                if (this.adminMode) {
                    throw new MXSystemException("system", "EndAdminModeOn");
                } else if (!this.adminModePending) {
                    throw new MXSystemException("system", "EndAdminModeOff");
                }
            }
        }
        try {
            if (key.equalsIgnoreCase(ADMIN_ON)) {
                setAdminON();
            } else if (key.equalsIgnoreCase(ADMIN_OFF)) {
                setAdminOFF(false);
            } else if (key.equalsIgnoreCase(ADMIN_CANCEL)) {
                setAdminOFF(true);
            } else if (key.equalsIgnoreCase(ADMIN_LOGOUTMIN)) {
                changeLogoutMin();
            }
        } catch (RemoteException e) {
            try {
                addAdminMsg(new MXSystemException("system", "AdminModeBadReload", e).getMessage());
            } catch (Exception e2) {
            }
            throw new MXSystemException("system", "AdminModeBadReload", e);
        }
    }

    public boolean isAdminModeOnThisInstance() {
        return this.adminMode;
    }

    public boolean isAdminModePendingThisInstance() {
        return this.adminModePending;
    }

    public boolean isAdminModeTurningOffThisInstance() {
        return this.adminModeTurningOff;
    }

    /**
     * Returns false at once when this instance does not match activeVal. Otherwise it looks for
     * any system session whose active column differs from the expected value, which is "0" when
     * activeVal is true. With activeVal true, a single system session still marked 1 yields a row
     * and the result false, while no rows gives true.
     */
    public synchronized boolean isAdminModeForAllInstances(boolean activeVal) throws MXException, RemoteException {
        if (this.adminMode != activeVal) {
            return false;
        }
        boolean retVal = false;
        ConnectionKey conKey = null;
        PreparedStatement statement = null;
        String val = activeVal ? "0" : "1";
        if (this.mxserver == null) {
            this.mxserver = MXServer.getMXServer();
        }
        try {
            conKey = this.mxserver.getSystemUserInfo().getConnectionKey();
            Connection con = this.mxserver.getDBManager().getConnection(conKey);
            statement = con.prepareStatement("select 1 from maxsession where issystem = 1 and active != ?");
            statement.setObject(1, val);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                retVal = false;
            } else {
                retVal = true;
            }
        } catch (SQLException e) {
            throw new MXSystemException("system", "major", e);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
            }
            if (conKey != null) {
                this.mxserver.getDBManager().freeConnection(conKey);
            }
        }
        return retVal;
    }

    /**
     * Synchronized on this, but the waits in logoutUsers and monitorCronTasks release the monitor,
     * which lets setAdminOFF(true) for CANCEL run and clear adminModePending part way through.
     * Does nothing when admin mode is already on.
     */
    private synchronized void setAdminON() throws MXException, RemoteException {
        if (!this.adminMode) {
            this.adminMsgs = new StringBuffer();
            this.msgKey = 0;
            addAdminMsg(new MXSystemException("system", "StartAdminModeOn").getMessage());
            this.mxserver = MXServer.getMXServer();
            this.cronTaskMgr = this.mxserver.getCronTaskManager();
            this.allCronInactive = false;
            this.bbID = null;
            this.adminModePending = true;
            this.adminModeTurningOff = false;
            addAdminMsg(new MXSystemException("system", "AdminPendingThis").getMessage());
            // Order matters: ADMINRESTART is set first, logoutUsers blocks until sessions are gone
            // or time runs out, and only a run that is still pending goes on to suspend cron
            // tasks.
            updateMaxvar("ON");
            logoutUsers();
            if (this.adminModePending) {
                monitorCronTasks();
            }
            // Each step below checks the pending flag again under the shared lock, so a CANCEL
            // that arrived during the waits leaves events enabled and adminMode false; the logout
            // bulletin is removed either way.
            synchronized (lockObject) {
                if (this.adminModePending) {
                    addAdminMsg(new MXSystemException("system", "PreventEvents").getMessage());
                    MXServer.getEventTopicTree().setActive(false);
                }
                removeBBMessage();
                if (this.adminModePending) {
                    setSysSessionsActive(false);
                    this.adminMode = true;
                    this.adminModePending = false;
                }
            }
            if (this.adminMode) {
                addAdminMsg(new MXSystemException("system", "EndAdminModeOn").getMessage());
            }
        }
    }

    /**
     * With cancelPending false this is a full turn-off, which first requires the CONFIGURING check
     * to pass; with cancelPending true only a pending turn-on is abandoned and its bulletin
     * removed.
     */
    private synchronized void setAdminOFF(boolean cancelPending) throws MXException, RemoteException {
        this.mxserver = MXServer.getMXServer();
        this.cronTaskMgr = this.mxserver.getCronTaskManager();
        if (!cancelPending) {
            checkMaxvarsForAdminOff();
            this.adminMsgs = new StringBuffer();
            this.msgKey = 0;
            addAdminMsg(new MXSystemException("system", "StartAdminModeOff").getMessage());
        } else {
            this.adminModePending = false;
            addAdminMsg(new MXSystemException("system", "CancelAdminModeOn").getMessage());
            removeBBMessage();
        }
        synchronized (lockObject) {
            // A cancel is honoured only while admin mode is not yet on, and the else branch throws
            // otherwise. On a full turn-off the on-steps are undone: ADMINRESTART goes back to
            // OFF, caches are reloaded, events and sessions are re-enabled, cron tasks are resumed
            // and new sessions are allowed again.
            if (!cancelPending || !this.adminMode) {
                this.adminModeTurningOff = true;
                this.adminModePending = false;
                this.mxserver = MXServer.getMXServer();
                updateMaxvar("OFF");
                if (!cancelPending) {
                    reloadMaximoCache();
                }
                if (cancelPending && this.adminMode) {
                    this.adminModeTurningOff = false;
                    updateMaxvar("ON");
                    throw new MXSystemException("system", "EndAdminModeOn");
                }
                addAdminMsg(new MXSystemException("system", "AllowEvents").getMessage());
                MXServer.getEventTopicTree().setActive(true);
                setSysSessionsActive(true);
                this.cronTaskMgr.resumeCrontasks();
                addAdminMsg(new MXSystemException("system", "AllowCronTasks").getMessage());
                this.adminMode = false;
                this.adminModeTurningOff = false;
                addAdminMsg(new MXSystemException("system", "AllowUserLogon").getMessage());
                SecurityService secServ = (SecurityService) this.mxserver.lookup("SECURITY");
                secServ.setAllowNewSessions(true);
            } else {
                throw new MXSystemException("system", "EndAdminModeOn");
            }
        }
        addAdminMsg(new MXSystemException("system", "EndAdminModeOff").getMessage());
    }

    /**
     * Applies a changed mxe.adminmode.logoutmin to a running countdown; a value of 3 gives 3
     * minutes remaining and a deadline 180000 ms from now. A null or empty value leaves both
     * untouched, and a non-numeric value or any other exception, such as mxserver not being set
     * yet, restores the originals.
     */
    private void changeLogoutMin() {
        int origMinRemaining = this.minRemainingForLogout;
        long origEndTimeForLogout = this.endTimeForLogout;
        // Locking this keeps the update from interleaving with a logoutUsers poll; the monitor is
        // only free while that loop is inside wait.
        synchronized (this) {
            try {
                String minutesStr = this.mxserver.getProperty("mxe.adminmode.logoutmin");
                if (minutesStr != null && !minutesStr.equals("")) {
                    long TIMEOUT = new Long(minutesStr).longValue() * 60000;
                    long startTime = new Date().getTime();
                    this.minRemainingForLogout = new Integer(minutesStr).intValue();
                    this.endTimeForLogout = startTime + TIMEOUT;
                }
            } catch (Exception e) {
                this.minRemainingForLogout = origMinRemaining;
                this.endTimeForLogout = origEndTimeForLogout;
            }
        }
    }

    /**
     * Deletes every bulletin whose subject matches the pattern and saves only when something
     * matched, so nothing is written when no bulletin exists.
     */
    private void removeBBMessage() throws MXException, RemoteException {
        MboSetRemote bbSet = this.mxserver.getMboSet("BULLETINBOARD", this.mxserver.getSystemUserInfo());
        bbSet.setWhere("subject like '[system:AdminLogoutSubject]%'");
        bbSet.reset();
        if (!bbSet.isEmpty()) {
            bbSet.deleteAll();
            bbSet.save();
        }
    }

    /**
     * Runs while adminModePending is set and holds this object's monitor through setAdminON.
     */
    private void logoutUsers() throws MXException, RemoteException {
        addAdminMsg(new MXSystemException("system", "StartUserLogout").getMessage());
        // The default is five minutes. A property of 10 gives 600000 ms and a countdown of 10, and
        // an unparsable value falls back to five.
        long TIMEOUT = 300000L;
        String minutesStr = "5";
        this.minRemainingForLogout = 5;
        try {
            minutesStr = this.mxserver.getProperty("mxe.adminmode.logoutmin");
            if (minutesStr != null && !minutesStr.equals("")) {
                TIMEOUT = new Long(minutesStr).longValue() * 60000;
                this.minRemainingForLogout = new Integer(minutesStr).intValue();
            } else {
                minutesStr = "5";
                this.minRemainingForLogout = 5;
            }
        } catch (Exception e) {
            minutesStr = "5";
            this.minRemainingForLogout = 5;
            TIMEOUT = 300000L;
        }
        SecurityService secServ = (SecurityService) this.mxserver.lookup("SECURITY");
        UserInfo adminInfo = secServ.getSystemUserInfo();
        MboSetRemote bbSet = this.mxserver.getMboSet("BULLETINBOARD", adminInfo);
        MboRemote bb = bbSet.add();
        Object[] param = {minutesStr};
        String bbSubject = new MXApplicationException("system", "AdminLogoutSubject", param).getMessage();
        addAdminMsg(bbSubject);
        bb.setValue("subject", bbSubject, 2L);
        String bbMsg = new MXApplicationException("system", "AdminLogoutMessage", param).getMessage();
        bb.setValue("message", bbMsg, 2L);
        Calendar expDate = new GregorianCalendar();
        // The bulletin expires one minute after the countdown would reach zero, which is six
        // minutes from now with the default of five.
        expDate.add(Calendar.MINUTE, this.minRemainingForLogout + 1);
        bb.setValue("expiredate", expDate.getTime(), 2L);
        bb.setValue("status", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("BULLETINSTATUS", "APPROVED", bb), 11L);
        // The id is kept so the loop below can reload and rewrite this same bulletin.
        this.bbID = bb.getString("bulletinboardid");
        // Notify the logged-in users of this server by e-mail; failures are ignored
        try {
            MboSetRemote emailSet = this.mxserver.getMboSet("EMAIL", adminInfo);
            // Targets the primary addresses of people whose users have non-system sessions on this
            // server name and host.
            SqlFormat sqf = new SqlFormat("isprimary = 1 and personid in (select personid from maxuser where userid in (select userid from maxsession where issystem = 0 and servername = :1 and serverhost = :2))");
            sqf.setObject(1, "MAXSESSION", "SERVERNAME", this.mxserver.getName());
            sqf.setObject(2, "MAXSESSION", "SERVERHOST", this.mxserver.getServerHost());
            emailSet.setWhere(sqf.format());
            if (!emailSet.isEmpty()) {
                String adminEmail = this.mxserver.getProperty("mxe.adminEmail");
                MboRemote commLog = bb.getMboSet("COMMLOG").add();
                commLog.setValueNull("sendto");
                commLog.setValue("sendto", adminEmail, 2L);
                ((CommLogRemote) commLog).associateEmailsToCommLog(null, emailSet, null, false, false, true);
                commLog.setValue("sendfrom", adminEmail, 2L);
                ((CommLog) commLog).setSendPartial(true);
                ((CommLogRemote) commLog).sendMessage();
            }
        } catch (Exception e) {
        }
        bbSet.save();
        // New sessions are blocked only after the bulletin is saved, and the deadline is measured
        // from this point.
        secServ.setAllowNewSessions(false);
        long startTime = new Date().getTime();
        this.endTimeForLogout = startTime + TIMEOUT;
        MboSetRemote sessSet = this.mxserver.getMboSet("MAXSESSION", adminInfo);
        // Selects non-system sessions on this server and host that are not yet flagged for admin
        // logout; the loop waits for this set to become empty.
        SqlFormat sqf = new SqlFormat("servername = :1 and serverhost = :2 and issystem = :no and adminlogout = :no");
        sqf.setObject(1, "MAXSESSION", "SERVERNAME", this.mxserver.getName());
        sqf.setObject(2, "MAXSESSION", "SERVERHOST", this.mxserver.getServerHost());
        sessSet.setWhere(sqf.format());
        try {
            synchronized (this) {
                // Polls every 10 seconds; every sixth poll counts down one minute on the bulletin
                int waitCount = 0;
                bbSet.setQbe("bulletinboardid", this.bbID);
                while (true) {
                    long currentTime = new Date().getTime();
                    // The loop stops once the countdown reaches 1, the deadline passes, a CANCEL
                    // clears the pending flag, or no sessions remain. With the default of five,
                    // the countdown reaches 1 on about the 21st poll, so the loop ends near 210
                    // seconds, ignoring query time, which is before the 300-second deadline.
                    if (this.minRemainingForLogout <= 1 || currentTime > this.endTimeForLogout || !this.adminModePending) {
                        break;
                    }
                    sessSet.reset();
                    if (sessSet.isEmpty()) {
                        break;
                    }
                    // Only the first countdown step needs six polls; resetting waitCount to 1
                    // rather than 0 makes each later step come after five more polls, about 50
                    // seconds.
                    if (++waitCount >= 6) {
                        this.minRemainingForLogout--;
                        minutesStr = new Integer(this.minRemainingForLogout).toString();
                        bbSet.reset();
                        bb = bbSet.getMbo(0);
                        if (bb != null) {
                            Object[] param2 = {minutesStr};
                            bbSubject = new MXApplicationException("system", "AdminLogoutSubject", param2).getMessage();
                            addAdminMsg(bbSubject);
                            bb.setValue("subject", bbSubject, 2L);
                            bbMsg = new MXApplicationException("system", "AdminLogoutMessage", param2).getMessage();
                            bb.setValue("message", bbMsg, 2L);
                            bb.setValue("postdate", Calendar.getInstance().getTime(), 11L);
                            bbSet.save();
                        }
                        waitCount = 1;
                    }
                    // wait releases this object's monitor for ten seconds, letting changeLogoutMin
                    // or a CANCEL run; nothing in this class calls notify, so each change is seen
                    // at the next poll.
                    wait(10000L);
                }
            }
        } catch (InterruptedException e) {
            try {
                addAdminMsg(new MXSystemException("system", "AdminModeBadReload", e).getMessage());
            } catch (Exception e2) {
            }
            throw new MXSystemException("system", "AdminModeBadReload", e);
        }
        // Reads the sessions again after the wait, so only the ones still present are considered.
        sessSet.reset();
        MboRemote sess = null;
        MboSetRemote aaSet = this.mxserver.getMboSet("APPLICATIONAUTH", adminInfo);
        if (this.adminModePending) {
            if (!aaSet.isEmpty()) {
                addAdminMsg(new MXSystemException("system", "ForceUserLogout").getMessage());
            }
            // Log out every remaining session whose user may not log in during admin mode
            for (int index = 0; (sess = sessSet.getMbo(index)) != null; index++) {
                String userID = sess.getString("userid");
                sqf = new SqlFormat("app = 'STARTCNTR' and optionname = 'ADMINMODELOGIN' and groupname in (select groupname from groupuser where userid = :1)");
                sqf.setObject(1, "GROUPUSER", "USERID", userID);
                aaSet.setWhere(sqf.format());
                aaSet.reset();
                // A user who is in no group granting the ADMINMODELOGIN option of STARTCNTR is
                // flagged for logout, while users who have that option keep their session.
                if (aaSet.isEmpty()) {
                    sess.setValue("logout", true, 11L);
                }
            }
            // Nothing is saved if a CANCEL arrived while the sessions were being marked.
            if (this.adminModePending) {
                sessSet.save();
            }
        }
    }

    /**
     * Sets the active column to "1" or "0" on every session row of this server name and host and
     * commits; isAdminModeForAllInstances later reads this column for system sessions.
     */
    private void setSysSessionsActive(boolean activeVal) throws MXException, RemoteException {
        ConnectionKey conKey = null;
        Statement statement = null;
        String val = activeVal ? "1" : "0";
        Object[] params = {val};
        addAdminMsg(new MXSystemException("system", "SetSysActive", params).getMessage());
        try {
            conKey = this.mxserver.getSystemUserInfo().getConnectionKey();
            Connection con = this.mxserver.getDBManager().getConnection(conKey);
            statement = con.createStatement();
            String sql = "update maxsession set active = " + val + " where servername = '" + this.mxserver.getName() + "' and serverhost = '" + this.mxserver.getServerHost() + "'";
            statement.execute(sql);
            con.commit();
        } catch (SQLException e) {
            throw new MXSystemException("system", "major", e);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
            }
            if (conKey != null) {
                this.mxserver.getDBManager().freeConnection(conKey);
            }
        }
    }

    /**
     * The varvalue condition leaves the row untouched when it already holds the value, and any
     * change is committed at once.
     */
    private void updateMaxvar(String value) throws MXException, RemoteException {
        Object[] params = {value};
        addAdminMsg(new MXSystemException("system", "SetAdminRestart", params).getMessage());
        ConnectionKey conKey = null;
        Statement statement = null;
        try {
            conKey = this.mxserver.getSystemUserInfo().getConnectionKey();
            Connection con = this.mxserver.getDBManager().getConnection(conKey);
            statement = con.createStatement();
            String sql = "update maxvars set varvalue = '" + value + "' where varname = 'ADMINRESTART' and varvalue != '" + value + "'";
            statement.execute(sql);
            con.commit();
        } catch (SQLException e) {
            throw new MXSystemException("system", "major", e);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
            }
            if (conKey != null) {
                this.mxserver.getDBManager().freeConnection(conKey);
            }
        }
    }

    private void monitorCronTasks() throws MXException, RemoteException {
        addAdminMsg(new MXSystemException("system", "WaitForCronSleeping").getMessage());
        try {
            synchronized (this) {
                // Cron tasks are suspended first, then polled every 10 seconds until the manager
                // reports it is ready for admin mode or the operation is cancelled. This has no
                // time limit.
                this.cronTaskMgr.suspendCrontasks();
                while (this.adminModePending && !this.cronTaskMgr.isReadyForAdminMode()) {
                    // wait releases this object's monitor, which lets setAdminOFF(true) run and
                    // end the loop by clearing the pending flag.
                    wait(10000L);
                }
            }
        } catch (InterruptedException e) {
            try {
                addAdminMsg(new MXSystemException("system", "AdminModeBadReload", e).getMessage());
            } catch (Exception e2) {
            }
            throw new MXSystemException("system", "AdminModeBadReload", e);
        }
    }

    /**
     * Turning off is refused when the CONFIGURING variable is missing, is not zero, or cannot be
     * read; each case writes AdminModeIsConfiguring to the log and throws it.
     */
    private void checkMaxvarsForAdminOff() throws MXException, RemoteException {
        ConnectionKey conKey = null;
        PreparedStatement statement = null;
        try {
            conKey = this.mxserver.getSystemUserInfo().getConnectionKey();
            Connection con = this.mxserver.getDBManager().getConnection(conKey);
            statement = con.prepareStatement("select varvalue from maxvars where varname = 'CONFIGURING'");
            ResultSet rs = statement.executeQuery();
            if (!rs.next()) {
                try {
                    addAdminMsg(new MXSystemException("system", "AdminModeIsConfiguring").getMessage());
                } catch (Exception e) {
                }
                throw new MXSystemException("system", "AdminModeIsConfiguring");
            } else if (rs.getInt(1) != 0) {
                try {
                    addAdminMsg(new MXSystemException("system", "AdminModeIsConfiguring").getMessage());
                } catch (Exception e2) {
                }
                throw new MXSystemException("system", "AdminModeIsConfiguring");
            }
        } catch (SQLException e4) {
            try {
                addAdminMsg(new MXSystemException("system", "AdminModeIsConfiguring").getMessage());
            } catch (Exception e5) {
            }
            throw new MXSystemException("system", "AdminModeIsConfiguring");
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e6) {
            }
            if (conKey != null) {
                this.mxserver.getDBManager().freeConnection(conKey);
            }
        }
    }

    /**
     * The five core caches are reloaded first in this fixed order. They are then removed from the
     * name set together with ADMINMODE, which is this cache, so every other cache is reloaded once
     * and this one is not reloaded at all.
     */
    private void reloadMaximoCache() throws MXException, RemoteException {
        addAdminMsg(new MXSystemException("system", "ReloadAllCache").getMessage());
        Set cacheNames = this.mxserver.getMaximoCacheNames();
        this.mxserver.reloadMaximoCache("MAXPROP", false);
        this.mxserver.reloadMaximoCache("MAXIMODD", false);
        this.mxserver.reloadMaximoCache("MAXIMOMLDD", false);
        this.mxserver.reloadMaximoCache("MAXMESSAGECACHE", false);
        this.mxserver.reloadMaximoCache("MAXVARS", false);
        cacheNames.remove("ADMINMODE");
        cacheNames.remove("MAXPROP");
        cacheNames.remove("MAXIMODD");
        cacheNames.remove("MAXIMOMLDD");
        cacheNames.remove("MAXMESSAGECACHE");
        cacheNames.remove("MAXVARS");
        Iterator i = cacheNames.iterator();
        while (i.hasNext()) {
            String cacheName = (String) i.next();
            this.mxserver.reloadMaximoCache(cacheName, false);
        }
    }

    /**
     * Registering sets the record's status to the whole log so far, so a late listener also sees
     * earlier steps; nothing happens for a null record or before clearListeners has run.
     */
    public void listenToAdmin(MboRemote listenerMbo, boolean listen) throws MXException, RemoteException {
        if (listenerMbo != null && this.adminListeners != null) {
            if (listen) {
                listenerMbo.setValue("status", this.adminMsgs.toString(), 2L);
                this.adminListeners.add(listenerMbo);
                return;
            }
            this.adminListeners.remove(listenerMbo);
        }
    }

    /**
     * Replaces the set and so drops every registered listener; it must run before listenToAdmin
     * has any effect.
     */
    public void clearListeners() {
        this.adminListeners = new HashSet<>();
    }

    /**
     * Logs the line, appends it after a CRLF, and pushes the whole log into each listener's
     * status; a listener that fails is skipped so the others still get the update.
     */
    private synchronized void addAdminMsg(String msg) {
        MAXIMOLOGGER.info(msg);
        this.msgKey++;
        this.adminMsgs.append('\r');
        this.adminMsgs.append('\n');
        this.adminMsgs.append(msg);
        if (this.adminListeners != null && !this.adminListeners.isEmpty()) {
            Iterator i = this.adminListeners.iterator();
            while (i.hasNext()) {
                MboRemote mbo = (MboRemote) i.next();
                try {
                    mbo.setValue("status", this.adminMsgs.toString(), 2L);
                } catch (Exception e) {
                }
            }
        }
    }
}
