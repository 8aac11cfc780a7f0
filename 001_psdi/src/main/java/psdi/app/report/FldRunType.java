/*
 * Field class for a report's run type. When the value changes, action() maps it through the
 * REPORTTYPES synonym domain, sets the report's field access from the type, and then either opens
 * or resets the quick-print fields and the record-limit fields, depending on what the report
 * reports it supports. validate() rejects the type when the report cannot quick print but QL, DP
 * or PAD is still true.
 */
package psdi.app.report;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.SynonymDomain;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 *  This class is for the attribute runtype of the Report MBO.
 *  Provides enable-disable behavior of the corresponding UI.
 *
 */
public class FldRunType extends SynonymDomain
{

	/**
	 * Quick-print attributes that receive the same flag in one setFieldFlag call. The array is
	 * static, so every instance shares it.
	 */
	static String[] quickPrintFields =
	{
		"QL",
		"DP",
		"PAD",
		"QLLOC",
		"DPLOC",
		"PADLOC" ,
		"toolbarsequence"
	};
	
	/**
	 * Record-limit attributes that are flagged together when the report cannot limit records.
	 */
	static String[] limitRecordsFields =
	{
		"detail",
		"recordlimit"
	};
	public FldRunType(MboValue mbv) throws MXException, RemoteException
    {
        super(mbv);
        // Binds the field to REPORTTYPES, which is the domain that action() later uses to
        // translate the value.
        setDomainId("REPORTTYPES");
    }

    public void action() throws MXException, RemoteException
    {
        // Converts the entered external value to its internal synonym, so isLimitedType compares
        // internal codes.
        String runType = getTranslator().toInternalString("REPORTTYPES", getMboValue().getString());

        ReportRemote reportRemote = (ReportRemote) getMboValue().getMbo();
        // Both branches call setFieldsReadOnly, so changing back from a limited type undoes the
        // earlier setting.
        if (reportRemote.isLimitedType(runType))
        {
            reportRemote.setFieldsReadOnly(true);
        }
        else
        {
            reportRemote.setFieldsReadOnly(false);
        }

        if (reportRemote.isQuickPrintable())
        {
        	reportRemote.setFieldFlag(quickPrintFields, 7L, false);

            // Null flags are defaulted to false before the getBoolean test below reads them.
            if (reportRemote.isNull("QL"))
            {
                reportRemote.setValue("QL", false);
            }
            if (reportRemote.isNull("DP"))
            {
                reportRemote.setValue("DP", false);
            }
            if (reportRemote.isNull("PAD"))
            {
                reportRemote.setValue("PAD", false);
            }

            // Example: QL=false, DP=true, PAD=false takes the else branch and opens
            // toolbarsequence. Only all three false nulls it.
            if (!reportRemote.getBoolean("QL") && !reportRemote.getBoolean("DP") && !reportRemote.getBoolean("PAD"))
            {
            	reportRemote.setValueNull("toolbarsequence", 11L);
            	reportRemote.setFieldFlag("toolbarsequence", 128L, false);
            	reportRemote.setFieldFlag("toolbarsequence", 7L, true);
            }
            else
            {
            	reportRemote.setFieldFlag("toolbarsequence", 128L, true);
            	reportRemote.setFieldFlag("toolbarsequence", 7L, false);
            }
        }
        else
        {
        	//Report ignoring the existing values
        	reportRemote.setValue("QL", false, 11L);
        	reportRemote.setValue("DP", false, 11L);
        	reportRemote.setValue("PAD", false, 11L);

        	// Clears the toolbar sequence along with the quick-print flags that were just forced
        	// to false.
        	reportRemote.setValueNull("toolbarsequence", 11L);
        	reportRemote.setFieldFlag("toolbarsequence", 128L, false);
        	
        	// Uses the external value that TOOLBARLOCATIONS maps from the internal NONE, so each
        	// location field holds a valid domain value.
        	String defaultLoc = getTranslator().toExternalDefaultValue("TOOLBARLOCATIONS",
                    "NONE", null, null);
        	reportRemote.setValue("QLLOC", defaultLoc, 11L);
        	reportRemote.setValue("DPLOC", defaultLoc, 11L);
        	reportRemote.setValue("PADLOC", defaultLoc, 11L);
        	// The group flag is set only when NOREQUESTPAGE has a value.
        	if(!reportRemote.isNull("NOREQUESTPAGE"))
        		reportRemote.setFieldFlag(quickPrintFields, 7L, true);
        }
        if(reportRemote.canLimitRecords()){
        	reportRemote.setFieldFlag("detail", 7L, false);
        }
        else{
        	// Flag 7 is cleared on both fields before their values change, and is set again only
        	// after the changes.
        	reportRemote.setFieldFlag("recordlimit", 128L, false);
        	reportRemote.setFieldFlag(limitRecordsFields, 7L, false);
        	//Null the DetailItem & Record limit
        	reportRemote.setValueNull("recordlimit");
        	reportRemote.setValue("detail", false);
        	reportRemote.setFieldFlag(limitRecordsFields, 7L, true);
        }
    }

    public void validate() throws MXException, RemoteException
    {
        ReportRemote reportRemote = (ReportRemote) getMboValue().getMbo();
        boolean isQuickPrintable = reportRemote.isQuickPrintable();

        if (!isQuickPrintable)
        {
            // This is true only if all three are null. Example: QL null and DP true makes it
            // false, DP is read as true, and the entered run type becomes the message parameter.
            boolean isQPNull = reportRemote.isNull("QL") && reportRemote.isNull("DP") && reportRemote.isNull("PAD");
            if (!isQPNull && (reportRemote.getBoolean("QL") || reportRemote.getBoolean("DP") || reportRemote.getBoolean("PAD")))
            {
                String[] param =
                {
                    getMboValue().getString()
                };
                MXException mxe = new MXApplicationException("reports", "wrongreporttype", param);
                throw mxe;
            }
        }
    }

}
