package psdi.iface.app.person;

import java.rmi.RemoteException;

import psdi.iface.mic.StatefulMicSetIn;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The MIC Process for the PERSON application.
 */
public class MaxPersonProcess extends StatefulMicSetIn
{

    /**
     * Constructs a MIC process for persons.
     */
    public MaxPersonProcess() throws MXException, RemoteException
    {
        super();
    }

    /**
     * Business rule check hook; only logs entry and exit.
     */
    public int checkBusinessRules(MboSetRemote mboSet, String tableName) throws MXException, RemoteException
    {

        INTEGRATIONLOGGER.debug("Entering checkBusinessRules " + tableName);

        INTEGRATIONLOGGER.debug("Leaving checkBusinessRules " + tableName);
        // Always returns 1. This process enforces no person-specific rule.
        return 1;
    }

    /**
     * Additional data hook; only logs entry and exit.
     */
    public void setAdditionalData(MboSetRemote mboSet, String tableName) throws MXException, RemoteException
    {
        // Adds no data. Person records are processed as the superclass handles them.
        INTEGRATIONLOGGER.debug("Entering setAdditionalData " + tableName);
      
        INTEGRATIONLOGGER.debug("Leaving setAdditionalData " + tableName);
    }
}
