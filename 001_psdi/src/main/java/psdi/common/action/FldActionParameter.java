/*
 * Drives the lookup list and validation for an action's parameter field from the action's TYPE and
 * VALUE2. isParameterizedAppAction sorts the record into one of three parameterized app actions or
 * none. setup uses that result to point the table domain at WFPROCESS, jobplan or tktemplate, set
 * the list criteria and map the chosen key into "parameter". getList, smartFind and validate each
 * call setup first, so the relationship and criteria match the record's current values. For
 * setvalue actions, action strips a leading colon from the entered attribute name.
 */
package psdi.common.action;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.Translate;
import psdi.util.MXException;

public class FldActionParameter extends MAXTableDomain
{
    /**
     * Marks an action with no parameter lookup; hasList and getLookupName fall back when they get
     * this code.
     */
    private final int NOPARAM_ACTION = -1;

    private final int WFINITIATE_APPACTION = 1;

    private final int CREATETICKET_APPACTION = 2;

    private final int CREATEWO_APPACTION = 3;

    public FldActionParameter(MboValue mbv)
    {
        super(mbv);
    }

    public MboSetRemote getList() throws MXException, RemoteException 
    {
        setup();
        return super.getList();
    }

    /**
     * TYPE and VALUE2 are translated through the ACTIONTYPE and APPACTION synonym domains before
     * comparison, so any synonym of an internal value is classified the same way. A null in either
     * field, a non-APPACTION type or an unlisted app action all give NOPARAM_ACTION.
     */
    private int isParameterizedAppAction() throws RemoteException, MXException
    {
        MboValue mbv = getMboValue();
        MboRemote mbo = mbv.getMbo();
        Translate tr = ((Mbo)mbo).getTranslator();

        if (mbo.isNull("TYPE") || mbo.isNull("VALUE2"))
            return NOPARAM_ACTION;

        String type = tr.toInternalString("ACTIONTYPE", mbo.getString("TYPE"));
        if (type.equalsIgnoreCase("APPACTION"))
        {
            String value = tr.toInternalString("APPACTION", mbo.getString("VALUE2"));
            if (value.equalsIgnoreCase("WFINITIATE")) return WFINITIATE_APPACTION;
            if (value.equalsIgnoreCase("CREATEINCIDENT") || value.equalsIgnoreCase("CREATEPROBLEM") || value.equalsIgnoreCase("CREATESR")) 
				return CREATETICKET_APPACTION;            
			if (value.equalsIgnoreCase("CREATERELEASE") || value.equalsIgnoreCase("CREATEWORKORDER") || value.equalsIgnoreCase("CREATECHANGE")) 
				return CREATEWO_APPACTION;
        }

        return NOPARAM_ACTION;
    }

    public boolean hasList()
    {
        // Any exception during classification is turned into "no list" rather than being passed to
        // the caller.
        try
        {
            return (isParameterizedAppAction() != NOPARAM_ACTION);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    protected void setup() throws MXException, RemoteException
    {
        MboValue value = getMboValue();
        MboRemote mbo = value.getMbo();
        String type = ((ActionRemote)mbo).getType();
        Translate tr = getTranslator();
        
        if (type.equalsIgnoreCase("appaction"))
        {
            // Translated to its internal value so the ticket class can be picked below.
            String value2 = tr.toInternalString("APPACTION", mbo.getString("value2"));
            int appActionType = isParameterizedAppAction();
            if (appActionType == WFINITIATE_APPACTION)
            {
                // for WFINITIATE AppAction, objectname is the APPNAME
                setRelationship("WFPROCESS", "");
                // Limits the list to active workflow processes whose objectname equals the action
                // record's objectname, bound through the :objectname variable.
                setListCriteria("objectname=:objectname and active=1");
                setLookupKeyMapInOrder( new String[]
                {
                    "parameter"
                }, new String[]
                {
                    "processname"
                });                
            }
            else if (appActionType == CREATEWO_APPACTION)
            {
                setRelationship("jobplan", "");
                setListCriteria("status in (select value from synonymdomain where domainid='JOBPLANSTATUS' and maxvalue='ACTIVE')");        
                setLookupKeyMapInOrder( new String[]
                {
                    "parameter"
                }, new String[]
                {
                    "jpnum"
                });                
            }
            else if (appActionType == CREATETICKET_APPACTION)
            {
                // Maps the app action to a ticket class. For example, CREATEINCIDENT gives
                // INCIDENT, so only templates whose class synonym maps to INCIDENT and whose
                // status maps to ACTIVE are listed.
                String tkclass = null;
                if (value2.equalsIgnoreCase("CREATESR"))
                    tkclass = "SR";
                else if (value2.equalsIgnoreCase("CREATEINCIDENT"))
                    tkclass = "INCIDENT";
                else if (value2.equalsIgnoreCase("CREATEPROBLEM"))
                    tkclass = "PROBLEM";
                    
                setRelationship("tktemplate", "");
                setListCriteria("class in (select value from synonymdomain where domainid='TKCLASS' and maxvalue='" + 
                        tkclass + "') and status in (select value from synonymdomain where domainid='TEMPLATESTATUS' and maxvalue='ACTIVE')");
                setLookupKeyMapInOrder( new String[]
                {
                    "parameter"
                }, new String[]
                {
                    "TEMPLATEID"
                });                
            }
        }
        else
        {
            // For non-app actions the relationship and criteria are cleared, so no earlier lookup
            // setup stays in effect.
            setRelationship(null,null);
            setListCriteria(null);
        }
    }

    /**
     * Picks the lookup dialog from the same classification that setup uses, so the dialog matches
     * the table the list is drawn from.
     */
    public String getLookupName() throws MXException, RemoteException
    {
        int appAction = isParameterizedAppAction();
        if (appAction == WFINITIATE_APPACTION) return "wfprocess";
        else if (appAction == CREATETICKET_APPACTION) return "tktemplate";
		else if (appAction == this.CREATEWO_APPACTION) return "jobplan";
        else return super.getLookupName();
    }

    public void validate() throws MXException, RemoteException
    {
        setup();
        // Only workflow-process parameters go through the domain's table validation; job plan and
        // ticket template values are not checked here.
        if (isParameterizedAppAction() == WFINITIATE_APPACTION)
            super.validate();
    }

    public void action() throws MXException, RemoteException
    {
        super.action();
        MboValue value = getMboValue();
        MboRemote mbo = value.getMbo();
        String type = ((Action) mbo).getType();
        if ((type != null) && type.equalsIgnoreCase("setvalue"))
        {
            // A leading colon is removed, so ":DESCRIPTION" is stored as "DESCRIPTION"; values
            // without a colon are set back unchanged.
            String attributeName = value.getString();
            if ((attributeName != null) && attributeName.startsWith(":"))
                attributeName = attributeName
                        .substring(1, attributeName.length());
            value.setValue(attributeName);
        }
    }

    public MboSetRemote smartFind(String value, boolean exact)
            throws MXException, RemoteException
    {
        setup();
        return super.smartFind(value, exact);
    }

}
