package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * Field class for a condition expression that guards changes to conditions already in use.
 */
public class FldConditionExp extends MboValueAdapter {
	/**
     * Constructor
     *
     * @param mbv MboValue
     */
    public FldConditionExp(MboValue mbv) {
        super(mbv);
    }

    /**
     * When an existing condition that is referenced elsewhere is changed interactively,
     * ask the user to confirm; on cancel the expression reverts to its initial value.
     */
    @Override
	public void validate()
        throws psdi.util.MXException, java.rmi.RemoteException {
        Condition mbo               = (Condition) getMboValue().getMbo();

        // New conditions, unreferenced ones and non-interactive sessions such as background work
        // change with no prompt.
        if (!mbo.toBeAdded() && mbo.hasReference() && mbo.getUserInfo().isInteractive()) {
    		int userInput = MXApplicationYesNoCancelException.getUserInput
    							("allowModifyReferencedCondition",
    							 MXServer.getMXServer(),
    							 mbo.getUserInfo());

    		switch (userInput) {
    		     // -1 means no answer yet: the exception shows the yes/no/cancel warning and
    		     // validation runs again with the reply.
    		     case -1: // show warning dialog and get user input
    		    	 MXApplicationYesNoCancelException ex = new MXApplicationYesNoCancelException
    		    	 ("allowModifyReferencedCondition","condition","ConditionChangeWarn", new String[] { mbo.getString("conditionnum")});
    		    	 ex.setContinueEvents(8);
    		    	 throw ex;
    		     // On 16 the field is set back to its initial value, unvalidated as the answer is
    		     // read once; any other reply keeps the new expression.
    		     case 16: // revert
    		   	     getMboValue().setValue(getMboValue().getInitialValue().asString(), NOVALIDATION);
    		         break;
    		}
        }
    }
}
