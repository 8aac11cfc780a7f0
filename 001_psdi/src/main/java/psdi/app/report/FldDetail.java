package psdi.app.report;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 *  Validations for the option
 *  1.If information only selected then LIMITRECORDS and RECORDLIMIT
 *  has to be unselected.
  *
  */
public class FldDetail extends MboValueAdapter
{
    public FldDetail(MboValue mbv) throws MXException, RemoteException
    {
        super(mbv);
    }

    public void action() throws MXException, RemoteException
    {
    	MboRemote reportRemote = getMboValue().getMbo();
    	// Clearing the flag also clears any record limit, so a stale limit is never kept once
    	// limiting is switched off.
    	if (!getMboValue().getBoolean()) 
    	{
    		reportRemote.setValueNull("recordlimit", 11L);
    	}
    	//In case of Record Limit dependending upon the boolean exchange the attribute read only
        boolean limitRecords = getMboValue().getBoolean();
        // When limiting is on, the record limit becomes required and editable; when off, it
        // becomes read-only and not required.
        if (limitRecords) {
            reportRemote.setFieldFlag("recordlimit", 128L, true);
            reportRemote.setFieldFlag("recordlimit", 7L,false);
        } else {
        	reportRemote.setFieldFlag("recordlimit", 128L, false);
        	reportRemote.setFieldFlag("recordlimit", 7L,true);
        }
    }

    public void validate() throws MXException, RemoteException
    {
        MboRemote reportRemote = getMboValue().getMbo();

        // With the flag off, DP and PAD may not be set, so nulls are treated as false first to let
        // the check read them as booleans.
        if (!getMboValue().getBoolean())
        {
            if (reportRemote.isNull("DP"))
            {
                reportRemote.setValue("DP", false);
            }
            if (reportRemote.isNull("PAD"))
            {
                reportRemote.setValue("PAD", false);
            }
            if (reportRemote.getBoolean("DP") || reportRemote.getBoolean("PAD"))
            {
                MXException mxe = new MXApplicationException("reports", "disabledppad");
                throw mxe;
            }
        }

        else if (reportRemote != null)
        {
            /*
             *  If the limit records flag is being set to true and there exist records
             *  in the REPORT_LOOKUP table, and exception will be thrown. This is because
             *  it is currently not possible to to filter the results using the parameter
             *  selector screen in conjunction with the limit records option because there is
             *  no easy way to construct the proper SQL using the data available.
             */

            MboSetRemote paramSet = reportRemote.getMboSet("REPORT_LOOKUP");
            // Limiting records cannot be combined with parameter lookups, so any REPORT_LOOKUP row
            // rejects turning the flag on.
            if (!paramSet.isEmpty())
            {
                MXException mxe = new MXApplicationException("reports", "limitrecordwithparam");
                throw mxe;
            }
        }
    }
}
