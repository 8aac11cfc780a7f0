/*
 * Backs the dialog where a user builds an ad hoc report from the current application. initialize
 * fills the dialog record with the application name, main object, report object and a description
 * from MAXAPPS and the RPTTEXT domain. The add, remove and refresh actions hand field changes to
 * the UserReportRemote record and then redraw the field tables. createuserreport checks for
 * duplicates and report-service load, stores the where clause from getWhere and builds the report
 * design. A transient report then goes to the client through the app's spawnreport entry. A saved
 * one has its presentation XML imported, replaces any overwritten report and opens the new
 * report's request dialog.
 */
package psdi.webclient.beans.report;

import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import psdi.app.report.ReportRemote;
import psdi.app.report.ReportUtil;
import psdi.app.report.virtual.UserReportRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.PresentationLoader;
import psdi.webclient.system.controller.WebClientEvent;

public class CreateReportBean extends psdi.webclient.system.beans.DataBean
{

    public CreateReportBean()
    {
    }

    /**
     * The app id is upper-cased and set on appname before the MAXAPPS set is fetched, since that
     * set's where clause binds :appname from this record.
     */
    public void initialize()
        throws MXException, RemoteException
    {
        super.initialize();
        String appName = clientSession.getCurrentAppId().toUpperCase();
        String objectName = null;
        String reportObject = "";
        String appDescription = "";
        getMbo().setValue("appname", appName, 11L);
        MboSetRemote appSet = getMbo().getMboSet("$MAXAPP", "MAXAPPS", "app = :appname");
        if(!appSet.isEmpty())
        {
            // The description of the DETAIL value in the RPTTEXT domain is appended after a space,
            // e.g. an app description Work Orders and a domain description Detail give Work Orders
            // Detail.
            String where = "domainid = 'RPTTEXT' and value = 'DETAIL'";
            MboSetRemote domainSet = getMbo().getMboSet("$ALNDOMAIN", "ALNDOMAIN", where);
            String detail = "";
            if(!domainSet.isEmpty())
                detail = domainSet.getMbo(0).getString("description");
            objectName = appSet.getMbo(0).getString("maintbname");
            reportObject = appSet.getMbo(0).getString("reportobject");
            appDescription = appSet.getMbo(0).getString("description") + " " + detail;
        }
        // With no MAXAPPS row, the main object falls back to the app bean's MBO name, and report
        // object and description stay empty.
        if(objectName == null)
            objectName = clientSession.getCurrentApp().getAppBean().getMboName().toUpperCase();
        getMbo().setValue("objectname", objectName, 11L);
        getMbo().setValue("reportobject", reportObject, 11L);
        getMbo().setValue("appdescription", appDescription, 11L);
        
        //Add the emailAddressList to app object.
        app.put("emailAddressList", "emailto");
        
        setApp(appName);


    }

    public int addAll()
        throws MXException, RemoteException
    {
        // The selected table is redrawn to show the added attributes, and the available table's
        // filter is cleared before it is redrawn so its full list reappears.
        UserReportRemote userReport = (UserReportRemote)getMbo();
        userReport.addAllAttributes();
        app.getDataBean("selected_field_table").refreshTable();
        app.getDataBean("available_field_table").resetQbe();
        app.getDataBean("available_field_table").refreshTable();
        return 1;
    }

    public int refresh()
        throws MXException, RemoteException
    {
        UserReportRemote userReport = (UserReportRemote)getMbo();
        // Only the selected table is redrawn, since reordering changes nothing in the available
        // list.
        userReport.reorderColumns();
        app.getDataBean("selected_field_table").refreshTable();
        return 1;
    }

    public int removeAll()
        throws MXException, RemoteException
    {
        UserReportRemote userReport = (UserReportRemote)getMbo();
        // Unlike addAll, this also redraws this bean's own table after both field tables.
        userReport.removeAllAttributes();
        app.getDataBean("selected_field_table").refreshTable();
        app.getDataBean("available_field_table").resetQbe();
        app.getDataBean("available_field_table").refreshTable();
        refreshTable();
        return 1;
    }

    public int removeGroupFields()
        throws MXException, RemoteException
    {
        UserReportRemote userReport = (UserReportRemote)getMbo();
        // Clears the grouping fields on the record and redraws this bean's table; removeSortFields
        // does the same for sort fields.
        userReport.clearFields("group");
        refreshTable();
        return 1;
    }

    public int removeSortFields()
        throws MXException, RemoteException
    {
        UserReportRemote userReport = (UserReportRemote)getMbo();
        userReport.clearFields("sort");
        refreshTable();
        return 1;
    }

    /**
     * A saved report with a duplicate id first throws a yes/no/cancel question (msgRet < 0). The
     * event then comes back with the answer, and only a yes (8) goes on to overwrite. Any
     * other answer ends without creating anything. A duplicate title without a duplicate id is an
     * error.
     */
    public int createuserreport()
        throws MXException, RemoteException
    {
        UserReportRemote userReport = (UserReportRemote)getMbo();
        boolean toBeSaved = getMbo().getBoolean("savereport");
        int duplicateReportID = -1;
        boolean overwriteReport = false;
        if(toBeSaved)
        {
            duplicateReportID = userReport.getDuplicateReportId();
            if(duplicateReportID != -1)
            {
                int msgRet = clientSession.getCurrentEvent().getMessageReturn();
                if(msgRet < 0)
                    throw new MXApplicationYesNoCancelException("QBRTitleExists", "reports", "QBRTitleExists");
                if(msgRet != 8)
                    return 1;
                overwriteReport = true;
            } else
            if(userReport.hasDuplicateReportTitle())
                throw new MXApplicationException("reports", "BIRTTitleExists");
        }
        // The first report parameter row sets the schedule type; with no row the run counts as
        // immediate. Only an immediate run checks the report service, and an overloaded service
        // shows a message and returns before anything is validated or created.
        MboRemote param = getMbo().getMboSet("REPORTPARAMETER").getMbo(0);
        String scheduleType = "immediate";
        if(param != null)
            scheduleType = param.getString("SCHEDULETYPE");
        if(scheduleType.equalsIgnoreCase("immediate"))
        {
            ReportAdminServiceRemote reportAdminServiceRemote = (ReportAdminServiceRemote)getMXSession().lookup("BIRTREPORT");
            if(reportAdminServiceRemote.isOverloaded())
            {
                clientSession.showMessageBox(clientSession.getCurrentEvent(), "Reports Overloaded", clientSession.getMaxMessage("reports", "overloadQBR").getMessage(), 2);
                return 1;
            }
        }
        // Validation comes before the where clause and name are written, so bad input stops the
        // action before a design is built.
        getMbo().validate();
        getMbo().setValue("whereclause", getWhere());
        String tempReportName = "";
        // Names hold the user name and the current time in milliseconds, and a saved report is
        // also prefixed with the app name, e.g. app WOTRACK, user U1 and time 12345 give
        // wotrack_u112345.rptdesign after lower-casing.
        if(!toBeSaved)
            tempReportName = getMXSession().getUserInfo().getUserName() + System.currentTimeMillis() + ".rptdesign";
        else
            tempReportName = getMbo().getString("appname") + "_" + getMXSession().getUserInfo().getUserName() + System.currentTimeMillis() + ".rptdesign";
        getMbo().setValue("reportname", tempReportName.toLowerCase(), 11L);
        userReport.createReport();
        // A transient report is run straight away and the method returns, so no presentation
        // import, overwrite or list refresh happens for it.
        if(!toBeSaved)
        {
            runTransientReport();
            if(getMbo().getBoolean("closewindow"))
                clientSession.handleEvent(new WebClientEvent("dialogcancel", "CREATEREPT", null, clientSession));
            return 1;
        }
        // Imports the generated presentation XML before the report is run. An import failure is
        // printed and passed on to the user, and the old report is kept.
        String presentationXML = userReport.getReportXML();
        PresentationLoader loader = new PresentationLoader();
        try
        {
            loader.importApp(clientSession, presentationXML);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        // The replaced report is found by an exact match on the duplicate id and deleted in its
        // own save, after the new presentation has been imported.
        if(overwriteReport)
        {
            MboSetRemote reportSet = getMXSession().getMboSet("REPORT");
            reportSet.setQbe("reportid", Integer.toString(duplicateReportID));
            reportSet.setQbeExactMatch(true);
            reportSet.reset();
            ReportRemote report = (ReportRemote)reportSet.getMbo(0);
            report.delete(2L);
            report.getThisMboSet().save();
        }
        // The app's report list table has the id reportFiles plus the app name plus _table, e.g.
        // reportFilesWOTRACK_table; it is reset only if the page has one.
        String beanID = "reportFiles" + getMbo().getString("appname") + "_table";
        DataBean reportListBean = app.getDataBean(beanID);
        if(reportListBean != null)
        {
            reportListBean.reset();
            reportListBean.refreshTable();
        }
        if(getMbo().getBoolean("closewindow"))
            clientSession.handleEvent(new WebClientEvent("dialogcancel", "CREATEREPT", null, clientSession));
        runSavedReport();
        return 1;
    }

    /**
     * Finds the report just created by exact app and report name and loads its request dialog,
     * named reportd plus its number, e.g. reportd42. It then sends that dialog a requestreportrun
     * event with an empty where clause and the createreport command.
     */
    private void runSavedReport()
        throws MXException, RemoteException
    {
        MboSetRemote reportSet = getMXSession().getMboSet("REPORT");
        reportSet.setQbe("appname", getMbo().getString("appname"));
        reportSet.setQbe("reportname", getMbo().getString("reportname"));
        reportSet.setQbeExactMatch(true);
        reportSet.reset();
        MboRemote reportRec = reportSet.getMbo(0);
        Integer rptNum = new Integer(reportRec.getInt("reportnum"));
        String pageName = "reportd" + rptNum;
        clientSession.loadDialog(pageName);
        Hashtable reportInfo = new Hashtable();
        reportInfo.put("reportnumber", rptNum);
        reportInfo.put("whereclause", "");
        reportInfo.put("quickprinttype", "");
        reportInfo.put("command", "createreport");
        clientSession.handleEvent(new WebClientEvent("requestreportrun", pageName, reportInfo, clientSession));
    }

    /**
     * The run parameters are copied into a HashMap stored in the HTTP session under a key of
     * report name, app and a millisecond request id. The same id goes into the redirect URL so the
     * report request can find them. redir is added after the copy, so it reaches spawnreport but
     * not the session map.
     */
    private void runTransientReport()
        throws MXException, RemoteException
    {
        Hashtable reportParams = new Hashtable();
        String reportName = getMbo().getString("reportname");
        String appName = getMbo().getString("appname");
        reportParams.put("where", getMbo().getString("whereclause"));
        reportParams.put("appname", appName);
        reportParams.put("parmParameterString", "");
        reportParams.put("parmParameterStringDelimiter", "||");
        reportParams.put("__newrun", "true");
        String contextPath = clientSession.getRequest().getContextPath();
        HashMap requestParams = new HashMap();
        Iterator repParamIterator = reportParams.keySet().iterator();
        while(repParamIterator.hasNext()) 
        {
            String repParamKey = (String)repParamIterator.next();
            Object repParamValue = reportParams.get(repParamKey);
            requestParams.put(repParamKey, repParamValue);
        }
        String requestId = System.currentTimeMillis() + "";
        String reportRunRequestKey = "reportRequestId" + reportName + "_" + appName + "_" + requestId;
        clientSession.getRequest().getSession().setAttribute(reportRunRequestKey, requestParams);
        String redir = contextPath + "/report?__report=" + reportName + "&appname=" + appName + "&__transient=true&__requestid=" + requestId;
        reportParams.put("redir", redir);
        MXLogger myLogger = MXLoggerFactory.getLogger("maximo.application.REPORT");
        if(myLogger.isDebugEnabled())
        {
            Object pKeys[] = reportParams.keySet().toArray();
            for(int i = 0; i < pKeys.length; i++)
                myLogger.debug("--- " + pKeys[i].toString() + ": " + reportParams.get(pKeys[i].toString()));

        }
        app.put("spawnreport", reportParams);
    }

    /**
     * Builds the report's where clause from an explicit record selection when there is one, else
     * from the list's current query, and formats it for the user.
     */
    private String getWhere()
        throws MXException, RemoteException
    {
        String thisWhere = "";
        Vector selectedRecords = new Vector();
        DataBean selectionBean = app.getResultsBean();
        if(selectionBean != null)
        {
            // With a results bean, its selection is used only when this table state flag is set;
            // without one, the app bean's selection is always used.
            if(selectionBean.getTableStateFlags().isFlagSet(0x8000L))
                selectedRecords = selectionBean.getSelection();
        } else
        {
            selectionBean = app.getAppBean();
            selectedRecords = selectionBean.getSelection();
        }
        if(selectedRecords.size() > 0)
        {
            StringBuffer sql = new StringBuffer();
            for(Iterator itr = selectedRecords.iterator(); itr.hasNext();)
            {
                MboRemote selectedMbo = (MboRemote)itr.next();
                // Selected records become an IN list on their unique id, e.g. id values 5, 7 and 9
                // give idname in (5,7,9).
                if(sql.length() == 0)
                    sql.append(selectedMbo.getUniqueIDName() + " in (" + selectedMbo.getUniqueIDValue());
                else
                    sql.append("," + selectedMbo.getUniqueIDValue());
            }

            sql.append(")");
            thisWhere = sql.toString();
        } else
        {
            DataBean whereBean = clientSession.getCurrentApp().getResultsBean();
            if(whereBean == null)
                whereBean = clientSession.getCurrentApp().getAppBean();
            // A saved report keeps only the user and QBE parts of the query while a transient run
            // uses the complete where; an empty clause becomes 1=1 so the result is still a usable
            // condition.
            if(getMbo().getBoolean("savereport"))
                thisWhere = whereBean.getUserAndQbeWhere();
            else
                thisWhere = whereBean.getCompleteWhere();
            if(thisWhere == null || thisWhere.equalsIgnoreCase(""))
                thisWhere = "1=1";
            try
            {
                String baseTable = getMbo().getString("objectname");
                // Columns are qualified with the base table name; if that throws SQLException the
                // unqualified clause is kept and the error is printed.
                thisWhere = ReportUtil.qualifyWhere(thisWhere, baseTable);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }
        // Both the selection clause and the query clause go through SqlFormat with the user's info
        // before being returned.
        SqlFormat sf = new SqlFormat(getMXSession().getUserInfo(), thisWhere);
        thisWhere = sf.format();
        return thisWhere;
    }
}
