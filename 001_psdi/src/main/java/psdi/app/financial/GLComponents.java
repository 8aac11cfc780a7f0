/*
 * Business object for one general-ledger component value at a given segment position within an
 * organization, and how it affects chart-of-accounts rows. add copies the position and
 * organization from the owner, and save reacts when the active flag of an existing record changes.
 * Deactivation updates the matching accounts directly in the database. Activation re-enables
 * accounts that use this value only when none of their other segments is inactive, and interactive
 * users are asked first. getCOASet supplies the inactive accounts that hold this value, and
 * generateGLCompColumn maps the position to its column name.
 */
package psdi.app.financial;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import psdi.mbo.GLFormat;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class GLComponents extends Mbo implements GLComponentsRemote {

    public GLComponents(MboSet ms) throws RemoteException {
        super(ms);
    }
    
	public void init() throws MXException {
		super.init();
		String alwaysReadOnly[] = { "userid" };
		// userid cannot be edited once add has stamped it.
		setFieldFlag(alwaysReadOnly, 7L, true);
	}

    public void add() throws MXException, RemoteException
    {
        super.add();
        MboRemote owner = getOwner();
        if (owner != null)
        {
            // A new component takes the owner's segment position, and takes its orgid only when
            // the owner has one.
            setValue("glorder", getOwner().getInt("glorder"), 11L);
            if (!(((Mbo)owner).getMboValue("orgid")).isNull()) {
                setValue("orgid", owner.getString("orgid"), 11L);
            }
        }
        setValue("active", true, 11L);
        // Records the user who created the component.
        setValue("userid", getUserInfo().getUserName(), 11L);
    }
    
    public AccountSetRemote inActivateGLComponent() throws MXException, RemoteException {
        setValue("active", false, 2L);
        // The update targets the account column for this segment; for example, glorder 2 gives
        // glcomp03.
        String glComp = generateGLCompColumn(getInt("glorder"));
        String orgID = getString("orgid");
        String query = glComp + " = :1 and orgid = :2";
        // This runs as a direct JDBC update, so the accounts change without being loaded as
        // business objects; the value and orgid are bound using the CHARTOFACCOUNTS field types.
        SqlFormat sqf = new SqlFormat(getUserInfo(), "update chartofaccounts set active=:NO where " + query);
        sqf.setObject(1, "CHARTOFACCOUNTS", glComp, this.getString("compvalue"));
        sqf.setObject(2, "CHARTOFACCOUNTS", "orgid", orgID);
        String statement = sqf.format();
        Connection con = null;
        try {
            con = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
            PreparedStatement pstmt = con.prepareStatement(statement.toString());
            pstmt.executeUpdate();
            pstmt.close();
        } catch(SQLException e) {
            Object params[] = new Object[] {
                new Integer(e.getErrorCode()).toString()
            };
            // The SQL error code is passed on as the message parameter.
            throw new MXSystemException("system", "sql", params, e);
        } catch (RemoteException re) {
	       throw re;
        } finally {
            if(con != null)
                getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
        }
        // Returns null, so callers get no account set back from a deactivation.
        return null;
    }
    
    public AccountSetRemote activateGLComponent() throws MXException, RemoteException {
        setValue("active", true, 2L);
        String currCompValue = getString("compvalue");
        int currglOrder = getInt("glorder");
        String orgID = getString("orgid");
        // Holds only the accounts that are inactive, carry this value at this position and share
        // the orgid.
        AccountSetRemote COASet = (AccountSetRemote) getCOASet();
    
        AccountRemote currMbo;
        // Walks the set until getMbo returns null after the last row.
        for(int i = 0; (currMbo = (AccountRemote)COASet.getMbo(i)) != null; i++) {
            GLFormat account = new GLFormat(currMbo.getString("glaccount"),true,currMbo.getString("orgid"));
            String segs[] = account.getSegments();
            int x = 0;
            boolean inactiveFound = false;
            for(x=0;x < account.getSegmentCount();x++)
            {
                String glcompValue = segs[x].toString();
                int segNo = x;
                // Skips the segment being activated, because its own component is the one being
                // switched on.
                if(glcompValue.equals(currCompValue) && segNo == currglOrder)
                    continue;
                // an empty segment ends the checks for this account
                if(glcompValue.equals(""))
                    break;
                // Any other segment whose component is inactive at that position in this org keeps
                // the account inactive; for example, an account A-B-C that is activating B stays
                // inactive if A at position 0 is inactive.
                String where = "glorder = :1 and compvalue = :2 and active = :no and orgid = :3";
                SqlFormat sqfNew = new SqlFormat(getUserInfo(), where);
                sqfNew.setInt(1, x);
                sqfNew.setObject(2, "GLCOMPONENTS", "compvalue", glcompValue);
                sqfNew.setObject(3, "GLCOMPONENTS", "orgid", orgID);
                GLComponentsSetRemote glCompSet = (GLComponentsSetRemote) getMboSet("$inactiveglcomp", "GLCOMPONENTS", sqfNew.format());
                if(!glCompSet.isEmpty()) {
                    inactiveFound = true;
                    break;
                }
            }
            // The account is activated only when no other segment blocks it.
            if(!inactiveFound)
                currMbo.setValue("active", true, 11L);
        }
        return COASet;
    }
    
    public void activateComponent() throws MXException, RemoteException {
        // Only an existing record whose active flag has changed to true is checked; a new record
        // or an unchanged flag passes without a check.
        if(!toBeAdded()) {
            if(getMboValue("active").isModified())
                if(getMboValue("active").getBoolean())
                    if(!getMboValue("active").getCurrentValue().equals(getMboValue("active").getInitialValue())) {
                        setValue("active", true, 2L);
                        String currCompValue = getString("compvalue");
                        AccountSetRemote COASet = (AccountSetRemote)getCOASet();
                        if(!COASet.isEmpty()) {
                            Object params[] = new Object[] {
                                currCompValue
                            };
                            // Throws while any inactive account still uses this value, leaving the
                            // caller to decide whether to re-enable those accounts.
                            throw new MXApplicationException("financial", "ActivateGLAccounts", params);
                        }
                    }
        }
    }
    
    public void activateCOA() throws MXException, RemoteException {
        String currCompValue = getString("compvalue");
        int currglOrder = getInt("glorder");
        String orgID = getString("orgid");
    
        AccountSetRemote COASet = (AccountSetRemote) getCOASet();
        // Uses the same per-account check as activateGLComponent, but returns nothing and skips
        // the loop when the set is empty.
        if(!COASet.isEmpty()) {
            AccountRemote currMbo;
            for(int i = 0; (currMbo = (AccountRemote)COASet.getMbo(i)) != null; i++) {
                GLFormat account = new GLFormat(currMbo.getString("glaccount"),true,currMbo.getString("orgid"));
                String segs[] = account.getSegments();
                int x = 0;
                boolean inactiveFound = false;
                for(x=0;x < account.getSegmentCount();x++) {
                    String glcompValue = segs[x].toString();
                    int segNo = x;
                    if(glcompValue.equals(currCompValue) && segNo == currglOrder)
                        continue;
                    // an empty segment ends the checks for this account
                    if(glcompValue.equals(""))
                        break;
                    String where = "glorder = :1 and compvalue = :2 and active = :no and orgid = :3";
                    SqlFormat sqfNew = new SqlFormat(getUserInfo(), where);
                    sqfNew.setInt(1, x);
                    sqfNew.setObject(2, "GLCOMPONENTS", "compvalue", glcompValue);
                    sqfNew.setObject(3, "GLCOMPONENTS", "orgid", orgID);
                    GLComponentsSetRemote glCompSet = (GLComponentsSetRemote) getMboSet("$inactiveglcomp", "GLCOMPONENTS", sqfNew.format());
                    if(!glCompSet.isEmpty()) {
                        inactiveFound = true;
                        break;
                    }
                }
                if(!inactiveFound)
                    currMbo.setValue("active", true, 11L);
            }
        }
    }
    
    /**
     * Converts the 0-based segment position into a two-digit, 1-based column name: 0 gives
     * glcomp01, 8 gives glcomp09 and 9 gives glcomp10.
     */
    public static String generateGLCompColumn(int i)
    {
        String glcomp = null;
        if (i < 9)
            glcomp = "glcomp0" + (i+1);
        else
            if (i >= 9)
                glcomp = "glcomp" + (i+1);
    
        return glcomp;
    }
    
    private MboSetRemote getCOASet() throws MXException, RemoteException {
        String currCompValue = getString("compvalue");
        int currglOrder = getInt("glorder");
        String orgID = getString("orgid");
        String glComp = generateGLCompColumn(currglOrder);
        // Selects the inactive accounts in this org whose column for this component's position
        // holds its value.
        String query = glComp + " = :1 and active = :no and orgid = :2";
        SqlFormat sqf = new SqlFormat(getUserInfo(), query);
        sqf.setObject(1, "CHARTOFACCOUNTS", glComp, currCompValue);
        sqf.setObject(2, "CHARTOFACCOUNTS", "orgid", orgID);
        return getMboSet("$getchartofaccounts", "CHARTOFACCOUNTS", sqf.format());
    }
    
    public void save() throws MXException, RemoteException {
        // Acts only for an existing record whose active flag now differs from its loaded value;
        // otherwise only the inherited save runs.
        if(!toBeAdded())
            if(getMboValue("active").isModified())
                if(!getMboValue("active").getCurrentValue().equals(getMboValue("active").getInitialValue()))
                {
                    if(!getMboValue("active").getBoolean())
                        inActivateGLComponent();
                    else
                    {
                        UserInfo user = getUserInfo();
                        if (user.isInteractive()) {
                            // Reads the user's answer stored under this key, and the value chooses
                            // the branch below.
                            int userInput = MXApplicationYesNoCancelException.getUserInput("activaterelatedglaccounts", MXServer.getMXServer(), user);
                            switch (userInput)
                            {
                            // On -1 with inactive accounts present, the yes/no/cancel exception is
                            // thrown and stops the save; with no such accounts, activateCOA finds
                            // nothing to change.
                            case -1:
                                AccountSetRemote COASet = (AccountSetRemote)getCOASet();
                                if (!COASet.isEmpty())
                                {
                                    Object params[] = {
                                        getString("compvalue")
                                    };
                                    throw new MXApplicationYesNoCancelException("activaterelatedglaccounts", "financial", "ActivateGLAccounts", params);
                                }
                                activateCOA();
                                break;
    
                            // On 8 the related accounts are re-enabled; any other answer leaves
                            // them as they are and the save continues.
                            case 8:
                                activateCOA();
                                break;
                            }
                        }
                        else {
                            // A non-interactive save activates the related accounts without
                            // asking.
                            activateGLComponent();
                        }
                    }
                }
        // Reached on every path that does not throw.
        super.save();
    }
}
