package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import psdi.mbo.MaximoCache;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.FixedLoggers;

/**
 * MaxVars object stores and retrives the maxvar value. This class is also used
 * by the cache where all the MaxVars are stored for later retrieval.
 */
public class MaxVars implements MaximoCache, FixedLoggers {
    /**
     * Maps an upper-cased maxvar name to its type, such as SYSTEM, ORG or SITE.
     */
    protected Hashtable<String, String> htMaxVarType;
    /**
     * Maps "NAME/ORGORSITE" to its value, for example "VAR/SITE1". SYSTEM types use the "SYSTEM"
     * suffix.
     */
    protected Hashtable<String, Object> htMaxVar;

    /**
     * Create a new MaxVars class
     */
    public MaxVars() {
    }

    /**
     * See MaximoCache
     */
    public void init() throws MXException {
        // Replacing both tables drops every cached type and value. Later lookups reload them
        // lazily from the database.
        htMaxVarType = new Hashtable<>();
        htMaxVar = new Hashtable<>();
    }

    public void reload() throws MXException {
        synchronized (this) {
            init();
        }
    }

    public void reload(String key) throws MXException {
        if (MAXIMOLOGGER.isDebugEnabled()) {
            String msg = "Reloading (removing for reload) maxvar :" + key;
            MAXIMOLOGGER.debug(msg);
        }
        synchronized (this) {
            // A "NAME/ORGORSITE" key removes that entry; a plain name removes every entry of the
            // variable. Type entries stay cached.
            htMaxVar.remove(key);
            htMaxVar.keySet().removeIf(k -> k.startsWith(key.toUpperCase() + "/"));
        }
    }

    public String getName() {
        return "MAXVARS";
    }

    /**
     * get the value of the MaxVar specified by the MaxVarName.
     * @param key the maxvarname
     * @param orgSite the organization or siteid or null. This value is 
     * ignored if this is a SYSTEM type.
     * @return the value of the MaxVar
     * @exception MXException; MXSystemException is thrown when the maxvar is 
     * not found otherwise sql exceptions are thrown.
     */
    protected String getValueForMaxVarName(String key, String orgSite) throws MXException {
        // Names are upper-cased so cache keys and queries match no matter how the caller spells
        // them.
        key = key.toUpperCase();
        String orgSiteId = null;
        String varValue = null;
        String varType = null;
        varType = htMaxVarType.get(key);
        if (varType == null) {
            varType = getFromMaxVarTypeTable(key);
        }
        if (varType != null) {
            orgSiteId = orgSite;
            // SYSTEM values are shared, so the given org or site is replaced and all callers hit
            // one cache entry.
            if (varType.equalsIgnoreCase("SYSTEM")) { 
                orgSiteId = "SYSTEM";
            }

            // For ORG or SITE types a null orgSite gives the key "NAME/null". That misses the
            // cache, and getFromMaxVarTable then throws orgsitenull.
            varValue = (String) htMaxVar.get(key + "/" + orgSiteId);
            if (varValue != null) {
                return varValue;
            } // end if

            varValue = getFromMaxVarTable(key, varType, orgSiteId);
        }
        return varValue;
    }

    private String getFromMaxVarTypeTable(String key) throws MXException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rset = null;
        String varType = null;
        ConnectionKey sKey = null;
        try {
            sKey = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
            conn = MXServer.getMXServer().getDBManager().getConnection(sKey);
            if (conn != null) {
                stmt = conn.createStatement();
                String sqlStmt = "Select vartype from maxvartype where varname =  :1 ";
                SqlFormat fmt = new SqlFormat(sqlStmt);// get from maxvartype
                fmt.setObject(1, "MAXVARTYPE", "VARNAME", key);
                stmt.execute(fmt.format());
                rset = stmt.getResultSet();
                // When several rows match, the last one read wins. A name with no row leaves the
                // result null, and nothing is cached, so the next call queries again.
                while (rset.next()) {
                    varType = rset.getString(1);
                }
                if (varType != null) {
                    htMaxVarType.put(key, varType);
                }
            } // end if conn
        }// end try
        catch (SQLException e) {
            Object[] params = { new Integer(e.getErrorCode()).toString() };
            throw new MXSystemException("system", "sql", params, e);
        } catch (RemoteException re) {
            throw new MXSystemException("system", "major", re);
        } finally {
            try {
                if (rset != null)
                    rset.close();
            } catch (Exception ex) { }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception ex) { }
            try {
                if (conn != null)
                    MXServer.getMXServer().getDBManager().freeConnection(sKey);
            } catch (Exception ex) { }
        }
        return varType;
    }

    private String getFromMaxVarTable(String key, String varType, String orgSiteId) throws MXException {
        String varValue = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rset = null;
        boolean recordExist = false;
        String sqlStmt = null;
        SqlFormat fmt = null;
        ConnectionKey sKey = null;
        try {
            sKey = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
            conn = MXServer.getMXServer().getDBManager().getConnection(sKey);
            if (conn != null) {
                stmt = conn.createStatement();
                // The check runs before any query, so an ORG or SITE variable is never looked up
                // without its scope.
                if ((varType.equalsIgnoreCase("ORG") || varType.equalsIgnoreCase("SITE")) && (orgSiteId == null)) {
                    // an ORG or SITE maxvar needs an organization or site to resolve it
                    Object[] params = { key };
                    throw new MXSystemException("system", "orgsitenull", params);
                } // end if

                if (varType.equalsIgnoreCase("ORG")) {
                    sqlStmt = "Select varvalue from maxvars where varname = :1 and orgid = :2 ";
                    fmt = new SqlFormat(sqlStmt);// get from maxvars

                    fmt.setObject(1, "MAXVARS", "VARNAME", key);
                    fmt.setObject(2, "MAXVARS", "ORGID", orgSiteId);
                } else if (varType.equalsIgnoreCase("SITE")) {
                    sqlStmt = "Select varvalue from maxvars where varname = :1 and siteid = :2 ";
                    fmt = new SqlFormat(sqlStmt);// get from maxvars

                    fmt.setObject(1, "MAXVARS", "VARNAME", key);
                    fmt.setObject(2, "MAXVARS", "SITEID", orgSiteId);
                } else { // any other type: look up by name only
                    sqlStmt = "Select varvalue from maxvars where varname = :1 ";
                    fmt = new SqlFormat(sqlStmt);// get from maxvars

                    fmt.setObject(1, "MAXVARS", "VARNAME", key);
                } // end if
                stmt.execute(fmt.format());

                rset = stmt.getResultSet();
                while (rset.next()) {
                    recordExist = true;
                    varValue = rset.getString(1);
                }

                // no value for the site, so use the type's default value if the site does not exist
                if (!recordExist && varType.equalsIgnoreCase("SITE")) {
                    sqlStmt = "Select defaultvalue from maxvartype where varname = :1 and not exists (select 1 from site where siteid=:2)";
                    fmt = new SqlFormat(sqlStmt);

                    fmt.setObject(1, "MAXVARS", "VARNAME", key);
                    fmt.setObject(2, "MAXVARS", "SITEID", orgSiteId);
                    stmt.execute(fmt.format());
                    rset = stmt.getResultSet();
                    if (rset.next()) {
                        recordExist = true;
                        varValue = rset.getString(1);
                    } // end if
                } // end if

                if (!recordExist) {
                    Object[] params = { key };
                    throw new MXSystemException("system", "maxvarnotfound", params);
                } // end if

                // A row with a null value is stored as an empty string. This keeps the null check
                // on the cache lookup from treating it as uncached.
                if (varValue == null) {
                    varValue = new String();
                }
                htMaxVar.put(key + "/" + orgSiteId, varValue);
            } // end if conn
        } catch (SQLException e) {
            Object[] params = { new Integer(e.getErrorCode()).toString() };
            throw new MXSystemException("system", "sql", params, e);
        } catch (RemoteException re) {
            // A RemoteException is not rethrown here, so the caller gets null and nothing is
            // cached.
            re.printStackTrace();
        } finally {
            try {
                if (rset != null)
                    rset.close();
            } catch (Exception ex) { }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception ex) { }
            try {
                if (conn != null)
                    MXServer.getMXServer().getDBManager().freeConnection(sKey);
            } catch (Exception ex) { }
        }
        return varValue;
    }

    /**
     * put the value to the cache.
     * @param key MaxVar name
     * @param orgSiteId The Org or Site Id or or null.
     * @param value MaxVar Value
     * @return The previous value.
     */
    protected Object put(String key, String orgSiteId, Object value) {
        // A null scope is stored under "SYSTEM", matching how SYSTEM variables are read. The key
        // is not upper-cased, so callers must pass an upper-case name for reads to find it.
        if (orgSiteId == null) {
            orgSiteId = "SYSTEM";
        } // end if
        Object prevVal = htMaxVar.get(key + "/" + orgSiteId);
        htMaxVar.put(key + "/" + orgSiteId, value);
        return prevVal;
    }

    /**
     * Remove the MaxVar from the cache.
     * @param key MaxVarName.
     * @param orgSiteId The Org or Site or null.
     * @return The previous value.
     */
    protected Object remove(String key, String orgSiteId) {
        if (orgSiteId == null) {
            orgSiteId = "SYSTEM";
        } // end if

        // Returns the value held before removal, or null if there was none.
        Object prevVal = htMaxVar.get(key + "/" + orgSiteId);
        htMaxVar.remove(key + "/" + orgSiteId);
        return prevVal;
    }

    /**
     * get the MaxVar type
     * @param key the MaxVarName
     * @return String the MaxVar type.
     * @exception MXException
     */
    protected String getMaxVarType(String key) throws MXException {
        String varType = null;
        // Unlike the value lookups, the name is not upper-cased here, so a lower-case name can
        // miss the cache and be queried again.
        varType = htMaxVarType.get(key);
        if (varType == null) {
            varType = getFromMaxVarTypeTable(key);
        }
        return varType;
    }

    /**
     * get the value of the MaxVar specified by the MaxVarName
     * @param key the maxvarname
     * @param org the organization, used for an ORG type.
     * @param site the siteid, used for a SITE type.
     * @exception MXException
     */
    protected String getValueForMaxVarName(String key, String org, String site) throws MXException {
        key = key.toUpperCase();
        String orgSiteId = null;
        String varValue = null;
        String varType = null;
        varType = htMaxVarType.get(key);
        if (varType == null) {
            varType = getFromMaxVarTypeTable(key);
        }
        if (varType != null) {
            if (varType.equalsIgnoreCase("SYSTEM")) {
                orgSiteId = "SYSTEM";
            } // end if
            else if (varType.equalsIgnoreCase("SITE")) {
                orgSiteId = site;
            } // end if
            else if (varType.equalsIgnoreCase("ORG")) {
                orgSiteId = org;
            }
            varValue = (String) htMaxVar.get(key + "/" + orgSiteId);
            if (varValue != null) {
                return varValue;
            } // end if
            varValue = getFromMaxVarTable(key, varType, orgSiteId);
        }
        return varValue;
    }
}
