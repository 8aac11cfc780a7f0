/*
 * Contract-number field for the software contract view that keeps its parent's behaviour except
 * for validation.
 */
package psdi.app.contract.software;

import java.rmi.RemoteException;

import psdi.app.contract.FldContractContractNum;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldSFWViewContractNum extends FldContractContractNum {

    public FldSFWViewContractNum(MboValue mbv) throws MXException {
		super(mbv);
	}

    /**
     * The empty body accepts any value without running the inherited check.
     */
    public void validate() throws MXException, RemoteException {
	}
}
