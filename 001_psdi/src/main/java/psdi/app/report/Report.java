/*
 * Implements the report record: it sets which report fields are editable when a record loads, and
 * it builds the XML of the report dialogs as plain strings. getBaseReportXML and generateXML read
 * or add the replibrary presentation record. They build dialogs with assembleDOVRequestPage,
 * assembleFolderDialog or assembleRequestPage and splice each one in by its id through
 * insertDialog; every label text passes through genxmlGetMessage. delete removes child lookup,
 * label and authorization rows, strips this report's dialog from the replibrary XML and, for BIRT
 * reports, also removes design and schedule rows. duplicate stores the copied name in
 * RPTNAMEBEFOREDUPLICATE, and a later save uses it to copy labels and BIRT design rows to the new
 * name, while sigopGranted and checkSiteOrgAccessForSave tie report deletion to the DELETEREPT
 * option.
 */
package psdi.app.report;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Properties;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Each instance is one REPORT row. The class reads and writes through the relationships
 * REPORT_LOOKUP, REPORT_LABEL, REPORTAUTH, REPORT_DESIGN, REPORTPROCRESERVE and reporttoapp, which
 * are named in its calls.
 */
public class Report extends Mbo implements ReportRemote {

    /**
     * Holds the attribute names that skipCopyField reports as not copied. It is static, so all
     * instances share it, and loadSkipFieldCopyHashSet fills it on the first duplicate call.
     */
    private static HashSet skipFieldCopy = new HashSet();
     /**
      * These are the quick-print attributes that init locks or unlocks as a group. They are made
      * editable only when isQuickPrintable is true; otherwise the whole group, toolbarsequence
      * included, is read only.
      */
     static String[] quickPrintFields = {"QL", "DP", "PAD", "QLLOC", "DPLOC",
            "PADLOC", "toolbarsequence"};
    /**
     * init unlocks this pair when canLimitRecords is true. recordlimit then stays editable only
     * while detail is true, and both stay locked for ESPREADSHEET and QUERY run types.
     */
    static String[] limitRecordsFields = {"detail", "recordlimit"};
    /**
     * Guards the one-time fill of skipFieldCopy. Once it is true, later duplicate calls skip
     * loading, so the set keeps whatever the first load put in it.
     */
    private static boolean isHashSetLoaded = false;

    /**
     * Only hands the owning set to the base class. Field flags are not set here; add sets them for
     * new rows and init sets them for rows already saved.
     */
    public Report(MboSet ms) throws MXException, RemoteException {
        super(ms);
    }

    /**
     * Runs the base add and then fixes usewherewithparam for a new record: the value is set to
     * false, and the field is then made read only so the user cannot turn it on from the screen.
     */
    public void add() throws MXException, RemoteException {
        super.add();
        setValue("usewherewithparam", false, 11L);
        // Flag 7 is used as the read-only flag throughout this class, as the comments in init
        // show. The lock comes after the write on the line above, so that write is not blocked by
        // a read-only field.
        setFieldFlag("usewherewithparam", 7L, true);
    }

    /**
     * Sets the editability flags for a record that is already saved. The steps run in a fixed
     * order, and later steps override earlier ones: the run-type lock, the limited-type group, the
     * quick-print group, the record-limit pair, and finally the extra locks for records that have
     * a user id or are schedule only. A RemoteException from any of the remote calls is wrapped in
     * an MXApplicationException.
     */
    public void init() throws MXException {
        super.init();
        if (toBeAdded()) //if this is an unsaved object we don't set init flags since nothing we would set them to would make sense
        {
            return;
        }
        try {
            // The stored runtype is mapped through the REPORTTYPES domain to its internal value.
            // The checks below compare that internal value, such as CRYSTAL, BIRT or QUERY, and
            // never the stored text.
            String runType = getTranslator().toInternalString("REPORTTYPES",
                    getString("runtype"));

            //disable the runType field if it's actually filled out.
            if (!isNull("runtype")) {
                // Once a run type is filled in, it can no longer be changed here. An empty run
                // type stays editable so that it can still be chosen.
                setFieldFlag("runtype", 7L, true);
            }

            //disable certain fields based on the run type
            if (isLimitedType(runType)) {
                // CRYSTAL and CUSTOM lock attacheddoc, norequestpage, toolbarlocation and
                // toolbaricon. Every other type unlocks the same four fields explicitly, so both
                // outcomes are set on each load.
                this.setFieldsReadOnly(true);
            } else {
                this.setFieldsReadOnly(false);
            }

            //if this report is one that we can test quick print then we need to set the fields for quick print up
            if (this.isQuickPrintable() == true) {
                // The quick-print group is first unlocked as a whole. toolbarsequence is then set
                // again below, according to whether any of QL, DP or PAD is checked.
                this.setFieldFlag(quickPrintFields, 7L, false);

                // Example: with QL, DP and PAD all false, toolbarsequence loses flag 128 and is
                // locked. With QL true and the other two false, toolbarsequence gets flag 128 and
                // stays editable.
                if (this.getBoolean("QL") == false &&
                        this.getBoolean("DP") == false &&
                        this.getBoolean("PAD") == false) {
                    this.setFieldFlag("toolbarsequence", 128L, false);
                    this.setFieldFlag("toolbarsequence", 7L, true);
                } else {
                    this.setFieldFlag("toolbarsequence", 128L, true);
                    this.setFieldFlag("toolbarsequence", 7L, false);
                }
            } //otherwise we need to turn off these fields
            else {
                // For a report that is not quick printable, toolbarsequence first loses flag 128.
                // The whole quick-print group, including toolbarsequence, is then locked read
                // only.
                this.setFieldFlag("toolbarsequence", 128L, false);
                this.setFieldFlag(quickPrintFields, 7L, true);
            }

            //can we limit the number of records the report puts out
            if (this.canLimitRecords() == true) {
                // The record-limit pair starts editable, and then recordlimit is tied to detail.
                // detail true gives recordlimit flag 128 and leaves it editable; detail false
                // removes flag 128 and locks it.
                this.setFieldFlag(limitRecordsFields, 7L, false);

                if (this.getBoolean("detail") == true) {
                    this.setFieldFlag("recordlimit", 128L, true);
                    this.setFieldFlag("recordlimit", 7L, false);
                } else {
                    this.setFieldFlag("recordlimit", 128L, false);
                    this.setFieldFlag("recordlimit", 7L, true);
                }
            } else {
                // Run types for which canLimitRecords is false, ESPREADSHEET and QUERY, keep both
                // detail and recordlimit locked.
                this.setFieldFlag(limitRecordsFields, 7L, true);
            }

            //if a user id is present then the request page and run type are read only
            if (getString("userid") != null && !getString("userid").equals("")) {
                this.setFieldFlag("norequestpage", 7L, true);
                this.setFieldFlag("runtype", 7L, true);
            }

            //if schedule only is true then we set some fields to read only
            if (getBoolean("scheduleonly")) {
                // Schedule-only reports lock the request-page switch and the six quick-print
                // fields, overriding the unlock done above for quick-printable reports.
                // toolbarsequence is not in this list, so it keeps the state set above.
                this.setFieldFlag("NOREQUESTPAGE", 7L, true);
                this.setFieldFlag("QL", 7L, true);
                this.setFieldFlag("DP", 7L, true);
                this.setFieldFlag("PAD", 7L, true);
                this.setFieldFlag("QLLOC", 7L, true);
                this.setFieldFlag("DPLOC", 7L, true);
                this.setFieldFlag("PADLOC", 7L, true);
            }
        } catch (RemoteException re) {
            // The remote failure is rethrown as the checked MXException type that init declares,
            // with group system, key remoteexception and the original exception attached.
            throw new MXApplicationException("system", "remoteexception", re);
        }
    }

    /**
     * We can limit the number of records if you don't print to a
     * spreadsheet or query the database directly
     *
     * @return boolean telling us if we can or can't
     * @throws MXException
     * @throws RemoteException
     */
    public boolean canLimitRecords() throws MXException, RemoteException {
        boolean rightType = false;

        //we are not limiting queries or spreadsheets
        String runType = getTranslator().toInternalString("REPORTTYPES",
                getString("runtype"));
        // The comparisons ignore case, so espreadsheet and Query also match. Example: an internal
        // type of QUERY returns false, while BIRT or REPORT returns true.
        if (runType.toUpperCase().equalsIgnoreCase("ESPREADSHEET") ||
                runType.equalsIgnoreCase("QUERY")) {
            rightType = false;
        } else {
            rightType = true;
        }

        return rightType;
    }

    /**
     * Tells whether the run type is one of the limited types
     * (CRYSTAL or CUSTOM).
     *
     * @param runType the internal run type
     * @return boolean <code>TRUE</code>|<code>FALSE</code>
     * @throws MXException
     * @throws RemoteException
     */
    public boolean isLimitedType(String runType)
            throws MXException, RemoteException {
        // The comparison ignores case, so crystal and Custom also return true. init passes the
        // translated internal REPORTTYPES value here, not the stored text.
        if (runType.toUpperCase().equalsIgnoreCase("CRYSTAL") ||
                runType.equalsIgnoreCase("CUSTOM")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tells whether this report can be quick printed: a BIRT or REPORT type
     * with no report lookups and the request page explicitly turned off.
     *
     * @return boolean <code>TRUE</code>|<code>FALSE</code>
     * @throws MXException
     * @throws RemoteException
     */
    public boolean isQuickPrintable() throws MXException, RemoteException {
        // Works on the internal run type. A null translation means no type is known, and the
        // report is then treated as not quick printable.
        String runType = getTranslator().toInternalString("REPORTTYPES",
                getString("runtype"));

        if (runType == null) {
            return false;
        }

        //if we are using a REPORT then we need to be sure we don't have
        //any associated REPORT_LOOKUPS, if we do, then we can't quick print it.
        if (runType.equalsIgnoreCase("BIRT") ||
                (runType.equalsIgnoreCase("REPORT"))) {
            // REPORT_LOOKUP holds the request-page parameters of this report. Any row in it means
            // the report needs its parameters filled in first.
            MboSetRemote paramSet = getMboSet("REPORT_LOOKUP");

            // Example: a BIRT report with no lookup rows and NOREQUESTPAGE false returns true. The
            // same report returns false if NOREQUESTPAGE is null or true, or if it has even one
            // lookup row.
            if (paramSet.isEmpty() != true ||
                    isNull("NOREQUESTPAGE") == true ||
                    getBoolean("NOREQUESTPAGE") == true) {
                return false;
            } else {
                return true;
            }
        }

        // Types other than BIRT and REPORT, such as CRYSTAL, CUSTOM or QUERY, are never quick
        // printable.
        return false;
    }

    /**
     * Sets the attached document, request page and toolbar fields
     * read only or editable.
     *
     * @param state <code>TRUE</code> to make the fields read only
     * @throws MXException
     * @throws RemoteException
     */
    public void setFieldsReadOnly(boolean state)
            throws MXException, RemoteException {
        //many of the fields should be turned off for these reports
        String[] readOnly = {"attacheddoc", "norequestpage", "toolbarlocation",
                "toolbaricon"};
        // Flag 7 is the read-only flag, so state true locks the four attributes and state false
        // unlocks them. init passes the result of isLimitedType straight in.
        this.setFieldFlag(readOnly, 7L, state);
    }

    /**
     * This takes all of the information in the REPORT for application reports, and generates
     * BASE XML that we put in the maxpresentation for each of the generic presentations.
     *
     * @return XML that we inserted in the maxpresentation with defaults
     * @throws MXException
     * @throws RemoteException
     */
    public String getBaseReportXML() throws MXException, RemoteException {
        // Rebuilds the whole replibrary XML: one DOV request page plus one report-folder dialog
        // per application. Each dialog is spliced in by its id, so running this again replaces the
        // existing dialogs instead of adding second copies.
        String endline = "\n"; //<---for formatting

        // Reads through a new MaxPresentation set taken from the server, not through a
        // relationship of this report. The set is filtered to the app value replibrary.
        MboSetRemote presentationset =
                getMboServer().getMboSet("MaxPresentation", getUserInfo());

        presentationset.setQbe("app", "replibrary");
        presentationset.reset();

        MboRemote presentation = null;
        String presentationXML = "";

        // When several replibrary rows exist, only the first one is used.
        if (presentationset.count() > 0) //get the library record
        {
            presentation = presentationset.getMbo(0);
        } else //insert a new library record
        {
            // With no replibrary row, one is added whose XML is an empty systemlib root.
            // insertDialog needs that closing tag as its place to insert. The added row stays in
            // its set and is not saved by this method.
            presentation = presentationset.add();
            presentation.setValue("app", "replibrary");
            //add base xml
            String xml = "";
            xml = xml + "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" +
                    endline;
            xml = xml + "<systemlib id=\"replibrary\">" + endline;
            xml = xml + "</systemlib>" + endline;
            presentation.setValue("presentation", xml);
        }
        // From here on the XML is only a string. Dialogs are spliced into it, and it is returned
        // to the caller without being written back to the presentation row.
        presentationXML = presentation.getString("presentation");

        String dialogXML = "";

        // The DOV dialog always goes in under the id reportdDOV and replaces any copy that is
        // already there.
        dialogXML = assembleDOVRequestPage();
        presentationXML = this.insertDialog(presentationXML, dialogXML,
                "reportdDOV");

        // MAXAPPS, sorted by app, drives one folder dialog per application. Each dialog uses the
        // id reportFiles plus the app name, for example reportFilesWO for the app WO.
        MboSetRemote appSet = getMboServer().getMboSet("MAXAPPS", getUserInfo());
        appSet.setOrderBy("app");
        appSet.reset();

        // Each dialog is built and spliced in turn, so every later splice searches the XML that
        // the earlier splices produced.
        for (int i = 0; i < appSet.count(); i++) {
            String appName = appSet.getMbo(i).getString("app");
            dialogXML = assembleFolderDialog(appName);
            presentationXML = insertDialog(presentationXML, dialogXML,
                    "reportFiles" + appName);
        }

        return presentationXML;
    }

    /**
     * Generates the request page xml for a report and puts it into the given
     * presentation xml.
     *
     * @return the presentation xml with the request page
     * @throws MXException
     * @throws RemoteException
     */
    public String generateXML(MboRemote appfolder, MboSetRemote lookupset,
            String presentationXML)
            throws MXException, RemoteException {
        // Builds the request page for one report folder row and splices it into the given XML
        // under the id reportd plus reportnum, for example reportd12. The folder's runtype is
        // translated to its internal value first, because assembleRequestPage branches on BIRT,
        // REPORT and CRYSTAL.
        int reportnum = appfolder.getInt("reportnum");
        String reporttype =
                getTranslator().toInternalString("REPORTTYPES",
                appfolder.getString("runtype"));

        String dialogXML = "";
        // Sorting by sequence before the reset sets the order of the parameter inputs. It also
        // sets the order in which generated names such as textparam1 and textparam2 are given out
        // in assembleRequestPage.
        lookupset.setOrderBy("sequence");
        lookupset.reset();

        dialogXML = assembleRequestPage(appfolder, lookupset, reportnum,
                reporttype); //Request Page
        presentationXML =
                insertDialog(presentationXML, dialogXML, "reportd" + reportnum);

        return presentationXML;
    }

    /**
     * The dialog for the Reports Folders.
     *
     * @param appName
     * @return The xml necessary for the folder
     * @throws MXException
     * @throws RemoteException
     */
    public String assembleFolderDialog(String appName) throws MXException, RemoteException {
        // Builds the report-list dialog for one application from the server configuration, this
        // report's schedule-only state and texts from the reports message group. Both properties
        // are read with an empty default and trimmed, so both hold text afterwards.
        Properties configData = null;
        configData = MXServer.getMXServer().getConfig();
        boolean actuatePresent = true;

        //check if an actuate iServer is configured
        String iServerURL = configData.getProperty(
                "mxe.report.actuate.iServer",
                "").
                trim();
        // An empty mxe.report.actuate.iServer value, including one that is not set at all, drops
        // the query-driven tab with its three inner tables and the previous-runs tab.
        if (iServerURL == null || iServerURL.equals("")) {
            actuatePresent = false;
        }

        // mxe.report.reportsInAPage goes as it stands into displayrowsperpage of the report
        // tables, and it is written empty when not set. The schedule tables use a fixed 5 instead.
        String rowsPerPage = configData.getProperty(
                "mxe.report.reportsInAPage",
                "").
                trim();

        String dialogXML = "";
        String endline = "\n";

        // The dialog id, reportFiles plus appName, is the same id getBaseReportXML passes to
        // insertDialog. If the two drift apart, the splice adds a second copy instead of replacing
        // the first.
        dialogXML = dialogXML + "<dialog id=\"reportFiles" + appName +
                "\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtitle") +
                "\" hidehelp=\"true\" mboname=\"REPORTLIST\" beanclass=\"psdi.webclient.beans.report.ReportListBean\" >" +
                endline;

        // Every label and help text passes through genxmlGetMessage, which escapes double quotes
        // so that a message cannot end its XML attribute early.
        dialogXML = dialogXML + "<helpgrid id=\"reportFiles" + appName +
                "_helptext\" innerhtml=\"" +
                this.genxmlGetMessage("reports", "reportsdialoghelp") +
                "\"/> " +
                endline;

        //Tab group name
        dialogXML = dialogXML + "  <tabgroup id=\"reportFiles" + appName +
                "_tg\">" + endline;

        //1st tab xml details
        //-----------------------------------------------------------------------------------------------
        //Ad Hoc Reports. Displays all the reports that are not TYPE = Query Driven (or has WHERE=RUNTYPE<>'QUERY'),
        dialogXML = dialogXML +
                "           <tab id=\"reportFiles" + appName +
                "_tg2_tab1\" default=\"true\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab1") + "\">" +
                endline;
        // The not-equal operator is written as the entities &lt;&gt; because the where clause sits
        // inside an XML attribute. appName is placed between single quotes as it stands.
        dialogXML = dialogXML +
                "              <table label=\"" +
                this.genxmlGetMessage("reports", "filedialogtable1") +
                "\" id=\"reportFiles" + appName +
                "_table\" mboname=\"REPORT\" whereclause=\"appname='" + appName +
                "' and runtype&lt;&gt;'QUERY' and norequestpage=0\" beanclass=\"psdi.webclient.beans.report.ReportRoxListBean\" startrow=\"0\" displayrowsperpage=\"" +
                rowsPerPage + "\" inputmode=\"readonly\" hidehelp=\"true\">" +
                endline;
        // The ad hoc table is filterable with its filter row open. Its columns are a description
        // link and a delete column.
        dialogXML = dialogXML + "                 <tablebody id=\"reportFiles" +
                appName +
                "_table_tablebody\" filterexpanded=\"true\" filterable=\"true\" >" +
                endline;
        dialogXML = dialogXML + "                    <tablecol id=\"reportFiles" +
                appName +
                "_table_tablebody_c2\" dataattribute=\"description\" mxevent=\"runrequestpage\" sortable=\"true\" type=\"link\" />" +
                endline;
        // The delete column carries sigoption DELETEREPT and raises toggledeleterow. sigopGranted
        // in this class decides DELETEREPT for a report row.
        dialogXML = dialogXML + "                    <tablecol id=\"reportFiles" +
                appName +
                "_table_tablebody_c3\" type=\"event\" sigoption=\"DELETEREPT\" mxevent=\"toggledeleterow\" mxevent_icon=\"btn_garbage.gif\" mxevent_desc=\"" +
                this.genxmlGetMessage("reports", "filedialogtable1-1") +
                "\" sortable=\"false\" filterable=\"false\" hidden=\"false\" />" +
                endline;
        dialogXML = dialogXML + "                 </tablebody>" + endline;
        dialogXML = dialogXML + "              </table>" + endline;
        dialogXML = dialogXML + "           </tab>" + endline;

        // This block is written only when an iServer is configured. It adds a query-driven tab
        // that holds a nested tab group of three tables, followed by a tab of previous runs.
        if (actuatePresent) {
            //2nd tab xml
            //--------------------------------------------------------------------------------------------------------
            //Query-Driven Reports. Displays all the reports that are TYPE = Query Driven  (or has WHERE=RUNTYPE='QUERY')
            //This tab is not displayed if no actuate iServer is configured
            dialogXML = dialogXML + "     <tab id=\"reportFiles" + appName +
                    "_tg_tab2\" label=\"" +
                    this.genxmlGetMessage("reports", "filedialogtab2-0") + "\" >" +
                    endline;
            dialogXML = dialogXML + "        <helpgrid id=\"reportFiles" +
                    appName +
                    "_help2\" innerhtml=\"" + this.genxmlGetMessage("reports", "filedialoghelp2") + "\"></helpgrid>" +
                    endline;

            //2nd tab group details
            dialogXML = dialogXML + "        <tabgroup id=\"reportFiles" +
                    appName +
                    "_tg3\">" + endline;

            //inner tab group 1st tab
            dialogXML = dialogXML +
                    "           <tab id=\"reportFiles" + appName +
                    "_tg3_tab1\" default=\"true\" label=\"" +
                    this.genxmlGetMessage("reports", "filedialogtab2-1") +
                    "\">" + endline;
            // Uses the same where clause as the first tab but selects runtype='QUERY'. A report
            // with norequestpage 0 therefore appears in at most one of the two tables.
            dialogXML = dialogXML +
                    "              <table label=\"" +
                    this.genxmlGetMessage("reports", "filedialogtable2-1") +
                    "\" id=\"reportFiles" + appName + "_table2\" mboname=\"REPORT\" whereclause=\"appname='" +
                    appName +
                    "' and runtype='QUERY' and norequestpage=0\" beanclass=\"psdi.webclient.beans.report.ReportDoxListBean\" startrow=\"0\" displayrowsperpage=\"" +
                    rowsPerPage + "\" inputmode=\"readonly\">" +
                    endline;
            dialogXML = dialogXML + "                 <tablebody id=\"reportFiles" +
                    appName +
                    "_table2_tablebody\" filterexpanded=\"true\" filterable=\"true\" >" +
                    endline;
            dialogXML = dialogXML + "                    <tablecol id=\"reportFiles" +
                    appName +
                    "_table2_tablebody_c2\" dataattribute=\"description\" mxevent=\"runrequestpage\" sortable=\"true\" type=\"link\" />" +
                    endline;
            dialogXML = dialogXML + "                 </tablebody>" + endline;
            dialogXML = dialogXML + "              </table>" + endline;
            dialogXML = dialogXML + "           </tab>" + endline;

            //inner tab group 2nd tab
            dialogXML = dialogXML +
                    "           <tab id=\"reportFiles" + appName +
                    "_tg3_tab2\" default=\"false\" label=\"" +
                    this.genxmlGetMessage("reports", "filedialogtab2-2") +
                    "\">" + endline;
            // REPORTQUERYDOV rows get no where clause here and are sorted newest first by rundate.
            // Their description link raises runDovReq.
            dialogXML = dialogXML +
                    "              <table label=\"" +
                    this.genxmlGetMessage("reports", "filedialogtable2-2") +
                    "\" id=\"reportFiles" + appName +
                    "_table3\" mboname=\"REPORTQUERYDOV\" beanclass=\"psdi.webclient.beans.report.ReportDovListBean\" startrow=\"0\" displayrowsperpage=\"" +
                    rowsPerPage +
                    "\" inputmode=\"readonly\"  orderby=\"rundate desc\">" +
                    endline;
            dialogXML = dialogXML + "                 <tablebody id=\"reportFiles" +
                    appName +
                    "_table3_tablebody\" filterexpanded=\"false\" filterable=\"false\" >" +
                    endline;
            dialogXML = dialogXML + "                    <tablecol id=\"reportFiles" +
                    appName +
                    "_table3_tablebody_c1\" dataattribute=\"description\" mxevent=\"runDovReq\" type=\"link\"/>" +
                    endline;
            dialogXML = dialogXML + "                    <tablecol id=\"reportFiles" +
                    appName +
                    "_table3_tablebody_c3\" dataattribute=\"rundate\" />" +
                    endline;
            dialogXML = dialogXML + "                 </tablebody>" + endline;
            dialogXML = dialogXML + "              </table>" + endline;
            dialogXML = dialogXML + "           </tab>" + endline;

            //inner tab group 3rd tab
            dialogXML = dialogXML +
                    "           <tab id=\"reportFiles" + appName +
                    "_tg3_tab3\" default=\"false\" label=\"" +
                    this.genxmlGetMessage("reports", "reqpageschedq") +
                    "\">" + endline;
            // The third inner tab reuses the filedialogtable2-2 label of the second tab but lists
            // REPORTQUERYDOI rows, newest first, whose links raise immediatereport.
            dialogXML = dialogXML +
                    "              <table label=\"" +
                    this.genxmlGetMessage("reports", "filedialogtable2-2") +
                    "\" id=\"reportFiles" + appName +
                    "_table4\" mboname=\"REPORTQUERYDOI\" beanclass=\"psdi.webclient.beans.report.ReportDoiListBean\" startrow=\"0\" displayrowsperpage=\"" +
                    rowsPerPage +
                    "\" inputmode=\"readonly\"  orderby=\"rundate desc\">" +
                    endline;
            dialogXML = dialogXML + "                 <tablebody id=\"reportFiles" +
                    appName +
                    "_table4_tablebody\" filterexpanded=\"false\" filterable=\"false\" >" +
                    endline;
            dialogXML = dialogXML + "                    <tablecol id=\"reportFiles" +
                    appName +
                    "_table4_tablebody_c1\" dataattribute=\"description\" mxevent=\"immediatereport\" type=\"link\"/>" +
                    endline;
            dialogXML = dialogXML + "                    <tablecol id=\"reportFiles" +
                    appName +
                    "_table4_tablebody_c3\" dataattribute=\"rundate\" />" +
                    endline;
            dialogXML = dialogXML + "                 </tablebody>" + endline;
            dialogXML = dialogXML + "              </table>" + endline;
            dialogXML = dialogXML + "           </tab>" + endline;

            //end 2nd tab group details
            dialogXML = dialogXML + "        </tabgroup>" + endline;

            //end 2nd tab xml details
            dialogXML = dialogXML + "     </tab>" + endline;

            //3rd tab xml
            //-----------------------------------------------------------------------------------------------------------
            //Previous Query-Driven Reports. Displays all the reports that are TYPE = Query Driven  (or has WHERE=RUNTYPE='QUERY') which have run previously
            //This tab is not displayed if no actuate iServer is configured
            dialogXML = dialogXML + "     <tab id=\"reportFiles" + appName +
                    "_tg2_tab2\" default=\"false\" label=\"" +
                    this.genxmlGetMessage("reports", "filedialogtab3") + "\">" +
                    endline;
            // Previous runs come from REPORTPREVRUN, newest first, with the same immediatereport
            // link event as the DOI table.
            dialogXML = dialogXML + "         <table label=\"" +
                    this.genxmlGetMessage("reports", "filedialogtable1-2") +
                    "\" id=\"reportFiles" + appName +
                    "_table1\" mboname=\"REPORTPREVRUN\" beanclass=\"psdi.webclient.beans.report.ReportRoiListBean\" startrow=\"0\" displayrowsperpage=\"" +
                    rowsPerPage +
                    "\" inputmode=\"readonly\"  orderby=\"rundate desc\">" +
                    endline;
            dialogXML = dialogXML + "             <tablebody id=\"reportFiles" +
                    appName +
                    "_table1_tablebody\" filterexpanded=\"false\" filterable=\"false\" >" +
                    endline;
            dialogXML = dialogXML + "                <tablecol id=\"reportFiles" +
                    appName +
                    "_table1_tablebody_c1\" dataattribute=\"description\" mxevent=\"immediatereport\" type=\"link\"/>" +
                    endline;
            dialogXML = dialogXML + "                <tablecol id=\"reportFiles" +
                    appName +
                    "_table1_tablebody_c3\" dataattribute=\"rundate\" />" +
                    endline;
            dialogXML = dialogXML + "             </tablebody>" + endline;
            dialogXML = dialogXML + "         </table>" + endline;
            dialogXML = dialogXML + "     </tab>" + endline;
        } //end if (actuatePresent)
        //-----------------------------------------------------------------------------------------------------------
        //         4th tab
        //-----------------------------------------------------------------------------------------------------------
        dialogXML = dialogXML + "     <tab id=\"reportFiles" + appName +
                "_tg_tab3\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab4") + "\">" +
                endline;
        // The schedules tab is written whatever the configuration. reportapp passes appName on the
        // table element, and the table later gains a detail area for one schedule and its own save
        // button.
        dialogXML = dialogXML + "        <table label=\"" +
                this.genxmlGetMessage("reports", "filedialogtable3-2") +
                "\" id=\"reportFiles" + appName +
                "_table6\"  mboname=\"REPORTSCHED\" startrow=\"0\" displayrowsperpage=\"5\" beanclass=\"psdi.webclient.beans.report.ReportSchedBean\" reportapp=\"" +
                appName + "\" >" + endline;
        dialogXML = dialogXML + "           <tablebody id=\"reportFiles" +
                appName +
                "_table6_tablebody\" filterexpanded=\"false\" filterable=\"true\" displayrowsperpage=\"5\">" +
                endline;
        // The first column raises toggledetailstate to open the schedule detail, and the c9 column
        // raises toggledeleterow. The three columns between them are read only.
        dialogXML = dialogXML + "              <tablecol id=\"reportFiles" +
                appName +
                "_table6_tablebody_c1\" type=\"event\" mxevent=\"toggledetailstate\" mxevent_desc=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-10") +
                "\" sortable=\"false\" filterable=\"false\" hidden=\"false\" />" +
                endline;
        dialogXML = dialogXML + "              <tablecol id=\"reportFiles" +
                appName +
                "_table6_tablebody_c3\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-1") +
                "\" inputmode=\"readonly\" dataattribute=\"report.description\"  defaultfocus=\"true\" />" +
                endline;
        dialogXML = dialogXML + "              <tablecol id=\"reportFiles" +
                appName +
                "_table6_tablebody_c5\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-3") +
                "\" dataattribute=\"alndomain.description\" inputmode=\"readonly\" />" +
                endline;
        dialogXML = dialogXML + "              <tablecol id=\"reportFiles" +
                appName +
                "_table6_tablebody_c7\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-2") +
                "\" inputmode=\"readonly\" dataattribute=\"nextruntime\"  sortable=\"false\" />" +
                endline;
        dialogXML = dialogXML + "              <tablecol id=\"reportFiles" +
                appName +
                "_table6_tablebody_c9\" type=\"event\" mxevent=\"toggledeleterow\" mxevent_icon=\"btn_garbage.gif\" mxevent_desc=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-11") +
                "\" sortable=\"false\" filterable=\"false\" hidden=\"false\" />" +
                endline;

        dialogXML = dialogXML + "           </tablebody>" + endline;

        // The detail area nests several sections: the report name, the once or recurring choice,
        // the optional availability table, and then the email fields. All of them close before the
        // save button group.
        dialogXML = dialogXML + "           <tabledetails id=\"reportFiles" +
                appName +
                "_report_sched_details\" >" + endline;
        dialogXML = dialogXML + "                 <section id=\"reportFiles" +
                appName + "_report_sched_details_sec1\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-4") +
                "\" >" + endline;

        //  Report Name
        dialogXML = dialogXML + "                      <section id=\"sec_reportname" +
                appName + "_report_sched_details\" inputmode=\"readonly\" >" +
                endline;
        dialogXML = dialogXML + "                           <sectionrow id=\"innersec_row1" +
                appName + "_report_sched_details\" >" + endline;
        dialogXML = dialogXML + "                                <sectioncol id=\"outersec1_row1_col1" +
                appName + "_report_sched_details\"  >" + endline;
        dialogXML = dialogXML + "                                     <section id=\"reportFiles" +
                appName + "_report_sched_details_sec1_2\">" + endline;
        // Shows report.description with reportname as its second part, both read only, and takes
        // the first focus in the detail area.
        dialogXML = dialogXML + "                                          <multiparttextbox id=\"reportFiles" +
                appName + "_report_sched_details_sec1_1\" dataattribute=\"report.description\" descdataattribute=\"reportname\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-1") +
                "\" inputmode=\"readonly\" defaultfocus=\"true\" descinputmode=\"readonly\"/>" +
                endline;
        dialogXML = dialogXML + "                                     </section>" +
                endline;
        dialogXML = dialogXML + "                                </sectioncol>" +
                endline;
        dialogXML = dialogXML + "                           </sectionrow>" +
                endline;
        dialogXML = dialogXML + "                      </section>" + endline;

        // Report Type Radio Buttons
        dialogXML = dialogXML + "                      <section id=\"sec_reporttype_rb" +
                appName + "_report_sched_details\" >" + endline;
        dialogXML = dialogXML + "                           <sectionrow id=\"innersec_row2" +
                appName + "_report_sched_details\" >" + endline;
        dialogXML = dialogXML + "                                <sectioncol id=\"reportd" +
                appName + "_seccol_reporttype_rb\"  >" + endline;
        // The radio group binds to the type attribute. Each radiobutton nests the input for its
        // value: oncedatetime with a date lookup for once, and scheduledisp with the
        // report_recurring lookup for recurring.
        dialogXML = dialogXML + "                                     <radiobuttongroup id=\"reportFiles" +
                appName +
                "_report_sched_details_rbg1\" height=\"125\" width=\"550\" border=\"false\" dataattribute=\"type\" hidelabel=\"true\" >" +
                endline;
        dialogXML = dialogXML + "                                          <radiobutton id=\"reportFiles" +
                appName +
                "_report_sched_details_sec1_rb1\" value=\"once\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3radio1_1") +
                "\" >" + endline;

        dialogXML = dialogXML + "                                               <sectionrow id=\"innersec_row2" +
                appName + "_report_sched_detailsaaa\" >" + endline;
        // The tab character inside the leading spaces is only whitespace in the XML text and has
        // no effect on the parsed elements.
        dialogXML = dialogXML + "                       \t                          <sectioncol id = \"reportd" +
                appName + "_seccol_oncedatetime\">" + endline;
        dialogXML = dialogXML + "                                                         <section id=\"reportFiles" +
                appName + "_sec_oncedatetime\">" + endline;
        dialogXML = dialogXML + "                                                              <textbox id=\"reports" +
                appName +
                "_onceDate_textbox\" hidelabel=\"true\" dataattribute=\"oncedatetime\" lookup=\"datelookup\" />" +
                endline;
        dialogXML = dialogXML + "                                                         </section>" +
                endline;
        dialogXML = dialogXML + "                                                    </sectioncol>" +
                endline;
        dialogXML = dialogXML + "                                               </sectionrow>" +
                endline;
        dialogXML = dialogXML + "                                          </radiobutton>" +
                endline; //end of once radiobutton
        dialogXML = dialogXML + "                                          <radiobutton id=\"reportFiles" +
                appName +
                "_report_sched_details_sec1_rb2\" value=\"recurring\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3radio2_1") +
                "\" >" + endline;
        dialogXML = dialogXML + "                                               <sectionrow id=\"innersec_row3" +
                appName + "_report_sched_details\" >" + endline;
        dialogXML = dialogXML + "                       \t                          <sectioncol id = \"reportd" +
                appName + "_seccol_recursrepeatval\">" + endline;
        dialogXML = dialogXML + "                           \t                       <section id = \"reportd" +
                appName + "_sec_recursrepeatval\">" + endline;
        dialogXML = dialogXML + "                                                              <textbox id=\"reports" +
                appName +
                "_recursrepeatval\" hidelabel=\"true\"   dataattribute=\"scheduledisp\" lookup=\"report_recurring\" width=\"113\"/>" +
                endline;
        dialogXML = dialogXML + "                                                         </section>" +
                endline;
        dialogXML = dialogXML + "                                                    </sectioncol>" +
                endline;
        dialogXML = dialogXML + "                                               </sectionrow>" +
                endline; //end of recurring repeat fields
        dialogXML = dialogXML + "                                          </radiobutton>" +
                endline; //end of recurring radiobutton
        dialogXML = dialogXML + "                                     </radiobuttongroup>" +
                endline;
        dialogXML = dialogXML + "                                </sectioncol>" +
                endline;
        dialogXML = dialogXML + "                           </sectionrow>" +
                endline;
        dialogXML = dialogXML + "                      </section>" + endline;

        // The set is fetched from this report and not from appName's reports, so whether the
        // availability table appears depends on the report this method runs on.
        MboSetRemote reportProcReserveSet = getMboSet("REPORTPROCRESERVE");

        //  Report Procedure Schedule Availability Details
        if (isNull("SCHEDULEONLY") == false &&
                getBoolean("SCHEDULEONLY") == true &&
                reportProcReserveSet.count() != 0) {
            // The availability table is written only when SCHEDULEONLY is set and true and
            // REPORTPROCRESERVE has rows. The null test comes first, so getBoolean is reached only
            // for a filled value.
            dialogXML = dialogXML + "           <table id=\"reportFiles" +
                    appName +
                    "sched_avail_table\" mboname=\"REPORTPROCSCHED\" beanclass=\"psdi.webclient.beans.report.ReportProcSchedBean\" startrow=\"0\" displayrowsperpage=\"5\" hidehelp=\"true\" label=\"" +
                    this.genxmlGetMessage("reports", "filedialogtab3-9") +
                    "\" >" + endline;
            dialogXML = dialogXML + "              <tablebody id=\"reportFiles" +
                    appName +
                    "sched_avail_tablebody\" filterexpanded=\"true\" filterable=\"true\" displayrowsperpage=\"10\" >" +
                    endline;
            dialogXML = dialogXML + "                <tablecol id=\"reportFiles" +
                    appName +
                    "_sched_avail_tablebody_col1\" dataattribute=\"day\" inputmode=\"readonly\" sortable=\"true\" />" +
                    endline;
            dialogXML = dialogXML + "                <tablecol id=\"reportFiles" +
                    appName +
                    "_sched_avail_tablebody_col2\" dataattribute=\"startschedulable\" inputmode=\"readonly\" />" +
                    endline;
            dialogXML = dialogXML + "                <tablecol id=\"reportFiles" +
                    appName +
                    "_sched_avail_tablebody_col3\" dataattribute=\"endschedulable\" inputmode=\"readonly\" />" +
                    endline;
            dialogXML = dialogXML + "              </tablebody>" + endline;
            dialogXML = dialogXML + "           </table>" + endline;
        }

        // Email Stuff
        dialogXML = dialogXML + "                      <section id=\"outersec2" +
                appName +
                "_report_sched_details\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-5") +
                "\"  >" + endline;
        dialogXML = dialogXML + "                           <sectionrow id=\"outersec2_row1" +
                appName + "_report_sched_details\" >" + endline;
        dialogXML = dialogXML + "                                <sectioncol id=\"outersec2_row1_col1" +
                appName + "_report_sched_details\"  >" + endline;
        dialogXML = dialogXML + "                                     <section id=\"reportFiles" +
                appName + "_report_sched_details_sec2\">" + endline;
        // emailusers is marked required and uses the emailrpt lookup. The subject and comments
        // that follow are optional.
        dialogXML = dialogXML + "                                \t        <textbox id=\"reportFiles" +
                appName +
                "_report_sched_details_sec2_1\" dataattribute=\"emailusers\" lookup=\"emailrpt\" inputmode=\"required\" defaultfocus=\"true\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-6") +
                "\" />" + endline;
        dialogXML = dialogXML + "                                \t        <textbox id=\"reportFiles" +
                appName + "_report_sched_details_sec2_2\" dataattribute=\"emailsubject\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-8") +
                "\" />" +
                endline;
        dialogXML = dialogXML + "                                \t        <multilinetextbox id=\"reportFiles" +
                appName + "_report_sched_details_sec2_3\" dataattribute=\"emailcomments\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-7") + "\" />" +
                endline;
        // A spacer column holding a 10 by 25 blank image follows the email inputs inside the same
        // section.
        dialogXML = dialogXML + "                                               <sectioncol id=\"reportFiles" +
                appName + "_blankline1\"  >" + endline;
        dialogXML = dialogXML + "                                                    <section id=\"reportFiles" +
                appName + "_blankline2\">" + endline;
        dialogXML = dialogXML + "                                                         <image  id=\"reportFiles" +
                appName + "_blankline_image\" imagename=\"blank.gif\" width=\"10\" height=\"25\"/>" + endline;
        dialogXML = dialogXML + "                                                    </section>" + endline;
        dialogXML = dialogXML + "                                               </sectioncol>" + endline;
        dialogXML = dialogXML + "                                     </section>" + endline;
        dialogXML = dialogXML + "                                </sectioncol>" + endline;
        dialogXML = dialogXML + "                           </sectionrow>" + endline;
        dialogXML = dialogXML + "                      </section>" +
                endline; //end of all details section

        dialogXML = dialogXML + "               </section >" + endline; //end of section details field

        dialogXML = dialogXML + "           </tabledetails>" + endline;

        // The save button sits inside the schedule table, after tabledetails, and raises
        // saveschedules.
        dialogXML = dialogXML + "           <buttongroup id=\"reportFiles" + appName + "_detail_btns\" >" +
                endline;
        dialogXML = dialogXML + "               <pushbutton id=\"reportFiles" +
                appName + "_btns_tab3_b1\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogbutton1") + "\" mxevent=\"saveschedules\" />" +
                endline;
        dialogXML = dialogXML + "           </buttongroup>" + endline;
        dialogXML = dialogXML + "       </table>" + endline;

        // REPORTSCHEDULE rows are listed read only. Their description, submission time and next
        // start time each raise runrequestpage.
        dialogXML = dialogXML + "        <table label=\"" +
                this.genxmlGetMessage("reports", "filedialogtable3-1") +
                "\" id=\"reportFiles" + appName +
                "_table5\" mboname=\"REPORTSCHEDULE\" beanclass=\"psdi.webclient.beans.report.ReportScheduleListBean\" startrow=\"0\" displayrowsperpage=\"5\" inputmode=\"readonly\">" +
                endline;
        dialogXML = dialogXML + "           <tablebody id=\"reportFiles" +
                appName +
                "_table5_tablebody\" filterexpanded=\"false\" filterable=\"false\" >" +
                endline;
        dialogXML = dialogXML + "              <tablecol id=\"reportFiles" +
                appName + "_table5_tablebody_c1\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-1") +
                "\" dataattribute=\"description\" mxevent=\"runrequestpage\" type=\"link\"/>" +
                endline;
        dialogXML = dialogXML + "              <tablecol id=\"reportFiles" +
                appName +
                "_table5_tablebody_c5\" dataattribute=\"submissiontime\" mxevent=\"runrequestpage\"/>" +
                endline;
        dialogXML = dialogXML + "              <tablecol id=\"reportFiles" +
                appName + "_table5_tablebody_c7\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogtab3-2") +
                "\" dataattribute=\"nextstarttime\" " +
                "mxevent=\"runrequestpage\"/>" + endline;
        dialogXML = dialogXML + "           </tablebody>" + endline;
        dialogXML = dialogXML + "        </table>" + endline;

        dialogXML = dialogXML + "     </tab>" + endline;

        //end tab group details
        dialogXML = dialogXML + "  </tabgroup>" + endline;

        //begin command buttons tab3
        //----------------------------------------------------------------------------------------------------
        dialogXML = dialogXML + "  <buttongroup id=\"reportFiles" + appName +
                "_btns\" >" + endline;
        // These are the dialog-level buttons. Create carries sigoption CREATEREPT and raises
        // saveandcreate; the second button raises saveandclose.
        dialogXML = dialogXML + "      <pushbutton id=\"reportFiles" + appName +
                "_btns_tab3_b2\" label=\"" +
                this.genxmlGetMessage("reports", "create") +
                "\" sigoption=\"CREATEREPT\" mxevent=\"saveandcreate\" />" +
                endline;
        dialogXML = dialogXML + "      <pushbutton id=\"reportFiles" + appName +
                "_btns_tab3_b3\" label=\"" +
                this.genxmlGetMessage("reports", "filedialogbutton3") +
                "\" mxevent=\"saveandclose\" />" + endline;
        //end buttongroup
        dialogXML = dialogXML + "  </buttongroup>" + endline;

        //end dialog
        dialogXML = dialogXML + "</dialog>" + endline;

        // Returns only the dialog element. Where it goes is up to the caller, which in
        // getBaseReportXML is insertDialog.
        return dialogXML;
    }

    /**
     * The dialog for the standard Request Page.
     *
     * @param appfolder
     * @param lookupset If the app is new and the xml hasn't been generated then we need to pass an empty lookupset
     * @return The xml necessary for the request page dialog
     * @throws MXException
     * @throws RemoteException
     */
    public String assembleRequestPage(MboRemote appfolder,
            MboSetRemote lookupset,
            int reportnum, String reporttype)
            throws MXException, RemoteException {
        // Builds the request page for one report folder in this order: header, hidden data
        // sources, default values, one input per lookup row, the schedule and email sections for
        // REPORT and BIRT, and then the run and cancel buttons. reportnum keeps ids apart between
        // reports, and reporttype must be the internal REPORTTYPES value.
        String dialogXML = "";
        String endline = "\n";

        boolean hasEmailPage = false;
        boolean hasSchedulePage = false;

        // Only REPORT and BIRT get the schedule and email sections. CRYSTAL, CUSTOM, QUERY and any
        // other type get only the parameters and the buttons.
        if (reporttype.equalsIgnoreCase("REPORT") ||
                reporttype.equalsIgnoreCase("BIRT")) {
            hasSchedulePage = true;
            hasEmailPage = true;
        }
        // hasHelpText controls only one extra blank line for CRYSTAL. The helpgrid itself is
        // written for every type.
        boolean hasHelpText = true;
        if (reporttype.equalsIgnoreCase("CRYSTAL")) {
            hasHelpText = false;
        }

        //this tells us what our main mbo is for these parms
        MboSetRemote apps = getMboSet("reporttoapp");
        // Filters reporttoapp on the folder's appname with exact matching turned on, so the app
        // name is not matched as a partial value.
        apps.setQbe("app", appfolder.getString("appname"));
        apps.setQbeExactMatch(true);
        apps.reset();

        String objectName = null;
        String dialogMboName = "";
        MboSetInfo msi = null; //mboxml for this dialog
        MboValueInfo mvi = null; //mboxml for an attribute
        // The first matching row's maintbname becomes the dialog's mboname and the source of
        // attribute metadata. With no row, mboname is written empty and msi stays null, so field
        // titles fall back to the parameter name.
        if (apps.count() > 0) {
            objectName = apps.getMbo(0).getString("maintbname");
            dialogMboName = objectName;
            msi = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
        }


        // The dialog element carries reportnum and reporttype as attributes next to the
        // ReportDialogBean class.
        dialogXML = dialogXML + "<dialog id=\"reportd" + reportnum +
                "\" label=\"" +
                this.genxmlGetMessage("reports", "reqpagetitle") +
                "\" mboname=\"" + dialogMboName +
                "\" beanclass=\"psdi.webclient.beans.report.ReportDialogBean\" reportnum=\"" +
                reportnum + "\" reporttype=\"" + reporttype + "\"";

        if (hasSchedulePage && reporttype.equalsIgnoreCase("BIRT")) {
            dialogXML = dialogXML +
                    " width=\"550\" height=\"300\" hidehelp=\"true\" >" +
                    endline;
        } else {
            dialogXML = dialogXML +
                    " width=\"550\" height=\"300\" hidehelp=\"true\" >" +
                    endline;
        }

        //setting up the help text
        dialogXML = dialogXML + "<helpgrid id=\"reportd" + reportnum +
                "_helptext\" innerhtml=\"" +
                this.genxmlGetMessage("reports", "runreporthelp") +
                "\"/> " +
                endline;

        dialogXML = dialogXML + "  <section id=\"reportd" + reportnum +
                "_grid0\" border=\"false\">" +
                endline;
        dialogXML = dialogXML + "     <sectionrow id = \"reportd" + reportnum +
                "_grid0_r1\">" + endline;
        dialogXML = dialogXML + "        <sectioncol id = \"reportd" +
                reportnum + "_grid0_r1_c1\">" + endline;

        if (hasHelpText == false) {
            dialogXML = dialogXML + "                 <blankline id=\"reportd"
                    + reportnum + "blkline2\"/>" + endline;
        }
        // Writes two hidden data sources. _ds1 covers reportparameter and is used by unbound
        // parameters and by the schedule and email inputs; _ds2 covers reportproctimezone and is
        // used only by the time-zone text of the availability note.
        dialogXML = dialogXML +
                "                 <datasrc id=\"reportd" + reportnum +
                "_ds1\" mboname=\"reportparameter\" beanclass=\"psdi.webclient.beans.report.ReportDialogBean\"/>" +
                endline;
        dialogXML = dialogXML +
                "                 <datasrc id=\"reportd" + reportnum +
                "_ds2\" mboname=\"reportproctimezone\" beanclass=\"psdi.webclient.beans.report.ReportProcTimezoneBean\"/>" +
                endline;

        //  Assign Unique ID's to those Reports without Report lookups (Country Packs) for Default values
        int unboundTextCount = 1;
        // These are separate counters, each starting at 1, for the generated date, text and Y/N
        // parameter names. The second loop resets them and repeats the same naming rules in the
        // same order, so both loops produce the same names.
        int unboundDateCount = 1;
        int unboundYornCount = 1;

        // count is read once and used by both loops and by the blank-line check. An empty
        // lookupset gives no default values, no inputs and a single blank line.
        int count = lookupset.count();

        for (int i = 0; i < count; i++) {
            MboRemote lookup = lookupset.getMbo(i);

            // The first pass writes only defaultvalue elements, and only for lookups with a
            // non-empty default. The inputs themselves are written in the second pass.
            String dval = lookup.getString("defaultvalue");

            //if we don't have an attribute name, this usually signals a Country Pack Report for bind where clause.
            //we need to give these some unique attribute names so we can reference them in the defaultvalue.
            String attr = lookup.getString("attributename");

            String lookname = lookup.getString("lookupname");
            String dsrc = "";
            String dtype = " defaulttype=\"query\"";

            // Example for lookups with no attributename, in sequence order: lookupname datelookup
            // gives dateparam1, default 42 gives textparam1, default TRUE gives yornparam1, and a
            // later default 7 gives textparam2. An empty default also counts as text. These rows
            // drop defaulttype query and point at _ds1.
            if (attr == null || attr.equals("")) {
                //lookname is an attribute of reportlookup(not attach) so its value shouldnt be null
                if (lookname.toLowerCase().equals("datelookup")) {
                    attr = "dateparam" + (unboundDateCount++);
                } //the default type is a good chance that we're not getting passed in a Y or N attribute
                //we'll check Y and N fine, but everything else will be a number
                else if (dval.toLowerCase().
                        equalsIgnoreCase("true") == false &&
                        dval.toLowerCase().equalsIgnoreCase("false") == false) {
                    attr = "textparam" + (unboundTextCount++);
                } else {
                    attr = "yornparam" + (unboundYornCount++);
                }
                dtype = ""; //need to turn this off if we are unbound
                dsrc = " datasrc=\"reportd" + reportnum + "_ds1\"";
            }

            //if our default value is null we still need to generate the attribute names, but we don't
            //need to generate that actual default value
            if (dval != null && dval.equals("") == false) {
                //Default Value needs a random id, which has some importance if our oper is one of the signs like < or >.
                String oper = lookup.getString("operator");

                // An empty parametername falls back to the reportlookupid. The id then follows the
                // same reportd{n}_{name}_param{lookupid} pattern as the inputs, but here the name
                // keeps its case.
                String pname = lookup.getString("parametername");
                String lookid = lookup.getString("reportlookupid");
                if (pname == null || pname.equals("")) {
                    pname = lookid;
                }

                // Example: reportnum 12, parametername site and reportlookupid 34 give
                // reportd12_site_param34, before the operator and attribute are added.
                String id = "reportd" + reportnum + "_" + pname + "_param" +
                        lookid;

                //if our operator has one of the 4 number signs we need to replace them with entities to be safe
                if (oper.equals(">")) {
                    // The operator is written as &amp;gt; rather than a bare >. Once the
                    // presentation XML is parsed, the id then holds the entity text &gt; and not a
                    // raw angle bracket.
                    oper = "&amp;gt;";
                }
                // Each operator is tested in turn, and at most one test can match, because a
                // replaced value such as &amp;gt; no longer equals any of the later literals.
                if (oper.equals("<")) {
                    oper = "&amp;lt;";
                }
                if (oper.equals(">=")) {
                    oper = "&amp;gt;=";
                }
                if (oper.equals("<=")) {
                    oper = "&amp;lt;=";
                }
                //default value needs our operator and the attribute added to the id to make it unique
                id = id + "/" + oper + "/" + attr;

                //if we have an oper.  If we don't have an oper then this is a
                //wherepart that doesn't go in the FROM REPORT clause
                if (oper != null && oper.equals("") == false) {
                    // With an operator, the whole id becomes the data attribute. Example: operator
                    // >= on attribute siteid gives dataattribute
                    // reportd12_site_param34/&amp;gt;=/siteid. Without an operator the plain
                    // attribute name, or the generated name, is kept.
                    attr = id;
                }

                // Bound rows keep defaulttype query and get no datasrc, while unbound rows drop
                // defaulttype and point at _ds1. The default text is written into value exactly as
                // stored.
                dialogXML = dialogXML + "                 <defaultvalue " +
                        "id=\"reportd" + reportnum + "defaultval" + attr + "\" " +
                        "dataattribute=\"" + attr + "\" " +
                        "value=\"" + dval + "\" " + dtype +
                        dsrc + "/>" + endline;
            }

        }
        //reset for the next loop, which will actually do the create
        unboundTextCount = 1;
        unboundDateCount = 1;
        unboundYornCount = 1;

        String desc = appfolder.getString("description");
        desc = desc.replaceAll("&", "&amp;");
        // The parameters section, labelled requestpageparam, is opened even when there are no
        // lookup rows.
        dialogXML = dialogXML + "                 <section id=\"reportd" +
                reportnum + "_grid1\" label=\"" +
                this.genxmlGetMessage("reports", "requestpageparam") + "\">" +
                endline;

        if (count == 0) {
            //if we are a country pack report without where clause values then this
            //section would be empty and it doesn't handle the empty section well putting
            //a blank line will fix it in all browsers
            dialogXML = dialogXML + "                     <blankline id=\"reportd" +
                    reportnum + "_grid1_blank\" />" +
                    endline;
        }

        // The second pass writes one input per lookup in the same sequence order. For each row it
        // works out whether it is bound, its title, its lookup, its operator prefix and its input
        // mode.
        for (int i = 0; i < count; i++) {
            MboRemote lookup = lookupset.getMbo(i);

            String dval = lookup.getString("defaultvalue");

            //first we need to check to see if we already have an attributename.
            boolean attribNamePresent = true;
            // A null attributename marks a row that has no metadata. A filled one is looked up in
            // upper case in msi, but only when the main object was found.
            if (lookup.isNull("attributename")) {
                attribNamePresent = false;
            } else if (msi != null) {
                //if we have an attributename then we'll go get the information
                //that is configured for the attribute value
                mvi = msi.getAttribute(lookup.getString("attributename").
                        toUpperCase());
            }

            String title = lookup.getString("labeloverride");
            // Double quotes in the label override become the entity text &amp;quot; because the
            // label goes into a quoted XML attribute.
            title = title.replaceAll("\"", "&amp;quot;");
            // attributename is lower-cased before it is used as the dataattribute, so SITEID
            // becomes siteid.
            String attributeName =
                    lookup.getString("attributename").toLowerCase();

            String pname = lookup.getString("parametername");
            // required sets the input mode: queryrequired for bound rows and required for unbound
            // rows.
            boolean reqField = lookup.getBoolean("required");
            if (pname == null || pname.equals("")) {
                pname = lookup.getString("reportlookupid");
            }

            String prepend = "";
            String mboName = "";
            String lookupName = "";
            String lookTest = lookup.getString("lookupname").toLowerCase();
            String inputMode = " inputmode=\"query\"";
            String distinctKey = lookup.getString("operator");
            // Comparison operators become a prepend attribute with the entity escaped twice, e.g.
            // >= gives prepend="&amp;gt;=". Other operators, such as =, add no prepend.
            if (distinctKey.equals(">")) {
                prepend = " prepend=\"&amp;gt;\"";
            }
            if (distinctKey.equals("<")) {
                prepend = " prepend=\"&amp;lt;\"";
            }
            if (distinctKey.equals(">=")) {
                prepend = " prepend=\"&amp;gt;=\"";
            }
            if (distinctKey.equals("<=")) {
                prepend = " prepend=\"&amp;lt;=\"";
            }
            // A non-empty lookupname is written lower-cased as the lookup attribute. An empty one
            // adds no lookup attribute at all.
            if (lookup.getString("lookupname").toLowerCase().equals("") ==
                    false) {
                lookupName = " lookup=\"" +
                        lookup.getString("lookupname").toLowerCase() + "\"";
            }

            //If we have an attribute value of NULL then we are re-writing something from REPORT_WHERE
            //or if we have a NULL lookup
            boolean unbound = false;
            // These naming rules match the first loop, so the dateparam, textparam and yornparam
            // numbers line up with the default values written earlier. Only the textparam case
            // sets unbound, so generated date and Y/N names still go through the bound branch
            // below, but with datasrc _ds1 and no query mode.
            if (attributeName.equals("")) {
                if (lookTest.toLowerCase().equals("datelookup")) {
                    attributeName = "dateparam" + (unboundDateCount++);
                } //the default type is a good chance that we're not getting passed in a Y or N attribute
                //we'll check Y and N fine, everything else is an unbound text parameter
                else if (dval.toLowerCase().
                        equalsIgnoreCase("true") == false &&
                        dval.toLowerCase().equalsIgnoreCase("false") == false) {
                    unbound = true;
                    attributeName = "textparam" + (unboundTextCount++);
                } //otherwise it is a yorn
                else {
                    attributeName = "yornparam" + (unboundYornCount++);
                }
                inputMode = ""; //need to turn this off if we are unbound
                //context-sensitive unbound we have to supply the datasrc manually
                mboName = " datasrc=\"reportd" + reportnum + "_ds1\"";

                // Rows without an attributename never use query mode. Required rows get inputmode
                // required and the rest get none, so the queryrequired upgrade below never applies
                // to them.
                inputMode = (reqField ? " inputmode=\"required\"" : "");
            }

            //if we have a NULL title then we can use the description because the title
            //override value is required in the dialog...often the attribute name is all uppercase
            if (title == null || title.length() == 0) {
                // Titles are chosen in this order: labeloverride, then the attribute's title from
                // the data dictionary, then the parameter name. mvi is reused across iterations,
                // but it is read only when this row has an attributename and msi exists, which is
                // exactly when it was just reassigned.
                if (attribNamePresent && mvi != null) {
                    title = mvi.getTitle();
                } else {
                    title = pname;
                }
            }

            //if we have this as required then we need to be sure that we cfg it as such
            if (reqField == true && inputMode.equals(" inputmode=\"query\"")) {
                inputMode = " inputmode=\"queryrequired\"";
            }

            //gets our multilookup value.
            boolean multiLookup = lookup.getBoolean("multilookup");

            //the id carries the reportd + reportlookupid so we can reference it later;
            //the reportnum protects against the same report name in different folders
            if (unbound == false) {
                // For bound rows, multilookup gives a two-row multilinetextbox and otherwise a
                // textbox. Ids use the lower-cased parameter name, for example
                // reportd12_site_param34.
                if (multiLookup == true) {
                    dialogXML = dialogXML +
                            "                    <multilinetextbox rows=\"2\" id=\"reportd" +
                            reportnum + "_" + pname.toLowerCase() + "_param" +
                            lookup.getString("reportlookupid") + "\" label=\"" +
                            title + "\" dataattribute=\"" + attributeName +
                            "\"" + lookupName + prepend +
                            mboName + inputMode + "/>" + endline;
                } else {
                    dialogXML = dialogXML +
                            "                    <textbox id=\"reportd" +
                            reportnum + "_" + pname.toLowerCase() + "_param" +
                            lookup.getString("reportlookupid") + "\" label=\"" +
                            title + "\" dataattribute=\"" + attributeName +
                            "\"" + lookupName + prepend +
                            mboName + inputMode + "/>" + endline;
                }
            } //unbound are special because their name keys against REPORTDIALOGPARAMS
            else {
                // Unbound text rows always get a multilinetextbox: two rows by 15 columns with
                // multilookup, otherwise one row by 8 columns.
                if (multiLookup == true) {
                    dialogXML = dialogXML +
                            "                    <multilinetextbox rows=\"2\" columns=\"15\" id=\"reportd" +
                            reportnum + "_" + pname.toLowerCase() + "_param" +
                            lookup.getString("reportlookupid") + "\" label=\"" +
                            title + "\" dataattribute=\"" + attributeName +
                            "\"" + lookupName + prepend +
                            mboName + inputMode + "/>" + endline;
                } else {
                    dialogXML = dialogXML +
                            "                    <multilinetextbox rows=\"1\" columns=\"8\" id=\"reportd" +
                            reportnum + "_" + pname.toLowerCase() + "_param" +
                            lookup.getString("reportlookupid") + "\" label=\"" +
                            title + "\" dataattribute=\"" + attributeName +
                            "\"" + lookupName + prepend +
                            mboName + inputMode + "/>" + endline;
                }
            }
        }

        dialogXML = dialogXML + "                 </section>" + endline;

        if (hasSchedulePage) {
            // The availability table and its time-zone note appear only for schedule-only reports
            // whose REPORTPROCRESERVE set has rows. The note fills position 0 of its label from
            // the TIMEZONE attribute of data source _ds2.
            MboSetRemote reportProcReserveSet = getMboSet("REPORTPROCRESERVE");
            //  Report Procedure Schedule Availability Details
            if (isNull("SCHEDULEONLY") == false &&
                    getBoolean("SCHEDULEONLY") == true &&
                    reportProcReserveSet.count() != 0) {

                dialogXML = dialogXML + "           <table id=\"reportd" +
                        reportnum +
                        "sched_avail_table\" mboname=\"REPORTPROCSCHED\" beanclass=\"psdi.webclient.beans.report.ReportProcSchedBean\" startrow=\"0\" displayrowsperpage=\"5\" hidehelp=\"true\" label=\"" +
                        this.genxmlGetMessage("reports", "filedialogtab3-9") +
                        "\" >" + endline;
                dialogXML = dialogXML + "              <tablebody id=\"reportd" +
                        reportnum +
                        "sched_avail_tablebody\" filterexpanded=\"true\" filterable=\"true\" displayrowsperpage=\"10\" >" +
                        endline;
                // Unlike the folder dialog, this table shows the day through alndomain.description
                // and adds a scheddaytext label.
                dialogXML = dialogXML + "                <tablecol id=\"reportd" +
                        reportnum +
                        "_sched_avail_tablebody_col1\" dataattribute=\"alndomain.description\"  label=\"" +
                        this.genxmlGetMessage("reports", "scheddaytext") +
                        "\" inputmode=\"readonly\" sortable=\"true\" />" +
                        endline;
                dialogXML = dialogXML + "                <tablecol id=\"reportd" +
                        reportnum +
                        "_sched_avail_tablebody_col2\" dataattribute=\"startschedulable\" inputmode=\"readonly\" />" +
                        endline;
                dialogXML = dialogXML + "                <tablecol id=\"reportd" +
                        reportnum +
                        "_sched_avail_tablebody_col3\" dataattribute=\"endschedulable\" inputmode=\"readonly\" />" +
                        endline;
                dialogXML = dialogXML + "              </tablebody>" + endline;
                dialogXML = dialogXML + "           </table>" + endline;
                dialogXML = dialogXML + " <section id = \"reportd" + reportnum +
                        "_sched_avail\" label=\"" +
                        this.genxmlGetMessage("reports", "schedavailzone") +
                        "\" >" + endline;
                dialogXML = dialogXML + "   <statictext id=\"reportd" +
                        reportnum +
                        "_sched_avail_st1\" label=\"" +
                        this.genxmlGetMessage("reports", "schedavailzonetext") +
                        "\" align=\"center\" >" + endline;
                dialogXML = dialogXML + "    <paramvalues id=\"reportd" +
                        reportnum + "_sched_avail_st2\" property=\"label\" >" +
                        endline;
                dialogXML = dialogXML + "      <paramvalue id=\"reportd" +
                        reportnum +
                        "_sched_avail_st3\" position=\"0\" dataattribute=\"TIMEZONE\" datasrc=\"reportd" +
                        reportnum + "_ds2\" /> " + endline;
                dialogXML = dialogXML + "    </paramvalues>" + endline;
                dialogXML = dialogXML + "  </statictext>" + endline;
                dialogXML = dialogXML + " </section>" + endline;
            }

            // This schedule section binds scheduletype on _ds1. Its choices are immediate, once
            // and recurring, and the once and recurring radiobuttons each nest the input for their
            // value.
            dialogXML = dialogXML + "                 <section id = \"reportd" +
                    reportnum + "_grid3_1\" label=\"" +
                    this.genxmlGetMessage("reports", "filedialogtab3-4") +
                    "\" >" + endline;
            dialogXML = dialogXML +
                    "                    <sectionrow id = \"reportd" +
                    reportnum + "_grid3_2\">" + endline;
            dialogXML = dialogXML + "                       <sectioncol id = \"reportd" + reportnum + "_grid3_3\">" + endline;
            dialogXML = dialogXML + "                             <radiobuttongroup id=\"reportd" + reportnum + "_schedrbg\" height=\"125\" border=\"false\" hidelabel=\"true\" dataattribute=\"scheduletype\" datasrc=\"reportd" + reportnum + "_ds1\" >" + endline;
            // A null SCHEDULEONLY counts as not schedule only, so the immediate choice is written.
            // It is left out only when SCHEDULEONLY is set and true.
            if (isNull("SCHEDULEONLY") == true ||
                    getBoolean("SCHEDULEONLY") == false) {
                dialogXML = dialogXML +
                        "                                <radiobutton id=\"reportd" +
                        reportnum +
                        "_schedrb3\" value=\"immediate\" label=\"" +
                        this.genxmlGetMessage("reports", "reqpagetab3radio1") +
                        "\" />" + endline;
            }
            dialogXML = dialogXML +
                    "                                <radiobutton id=\"reportd" +
                    reportnum +
                    "_schedrb1\" value=\"once\" label=\"" +
                    this.genxmlGetMessage("reports", "reqpagetab3radio2") +
                    "\" >" + endline;
            dialogXML = dialogXML +
                    "                             <sectionrow id = \"reportd" +
                    reportnum + "_grid3_14\">" + endline;
            dialogXML = dialogXML +
                    "                                <sectioncol id = \"reportd" +
                    reportnum + "_grid3_15\">" + endline;
            dialogXML = dialogXML +
                    "                                   <section id = \"reportd" +
                    reportnum + "_grid3_16\">" + endline;
            // The once choice nests a date field for oncedatetime with the datelookup lookup,
            // bound to _ds1.
            dialogXML = dialogXML +
                    "                                      <textbox id=\"reportd" +
                    reportnum +
                    "_mroonceDate_param\" hidelabel=\"true\" dataattribute=\"oncedatetime\" lookup=\"datelookup\" datasrc=\"reportd" +
                    reportnum + "_ds1\"/>" + endline;
            dialogXML = dialogXML + "                                   </section>" + endline;
            dialogXML = dialogXML + "                                </sectioncol>" + endline;

            dialogXML = dialogXML + "                             </sectionrow>" + endline;

            dialogXML = dialogXML + "                                </radiobutton>" + endline;
            dialogXML = dialogXML + "                                <radiobutton id=\"reportd" + reportnum + "_schedrb2\" value=\"recurring\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab3radio3") + "\" >" + endline;
            // Non-BIRT reports enter a recurrence as scheduleperiod from a value list plus
            // recurringtime and a text label. BIRT reports enter a single scheduledisp value
            // through the report_recurring lookup, as in the folder dialog's schedule detail.
            if (reporttype.equalsIgnoreCase("BIRT") == false) {
                dialogXML = dialogXML + "                             <sectionrow id = \"reportd" + reportnum + "_grid3_31\">" + endline;
                dialogXML = dialogXML + "                                <sectioncol id = \"reportd" + reportnum + "_grid3_32\">" + endline;
                dialogXML = dialogXML + "                                   <section id = \"reportd" + reportnum + "_grid3_33\">" + endline;
                dialogXML = dialogXML + "                                      <multilinetextbox id=\"reportd" + reportnum + "_mroschedulePeriod_param\" hidelabel=\"true\" dataattribute=\"scheduleperiod\" lookup=\"valuelist\" datasrc=\"reportd" + reportnum + "_ds1\" columns=\"10\" rows=\"1\" />" + endline;
                dialogXML = dialogXML + "                                   </section>" + endline;
                dialogXML = dialogXML + "                                </sectioncol>" + endline;
                dialogXML = dialogXML + "                                <sectioncol id = \"reportd" + reportnum + "_grid3_40\">" + endline;
                dialogXML = dialogXML + "                                   <section id = \"reportd" + reportnum + "_grid3_41\">" + endline;
                dialogXML = dialogXML + "                                      <textbox id=\"reportd" + reportnum + "_mrorecurringTime_param\" dataattribute=\"recurringtime\" datasrc=\"reportd" + reportnum + "_ds1\"/>" + endline;
                dialogXML = dialogXML + "                                   </section>" + endline;
                dialogXML = dialogXML + "                                </sectioncol>" + endline;
                dialogXML = dialogXML + "                                <sectioncol id = \"reportd" + reportnum + "_grid3_42\">" + endline;
                dialogXML = dialogXML + "                                   <section id = \"reportd" + reportnum + "_grid3_43\">" + endline;
                dialogXML = dialogXML + "                                      <statictext id=\"reportd" + reportnum + "_mrorecurringTime_text\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab3text2") + "\" align=\"left\"/>" + endline;
                dialogXML = dialogXML + "                                   </section>" + endline;
                dialogXML = dialogXML + "                                </sectioncol>" + endline;
                dialogXML = dialogXML + "                                </sectionrow>" + endline;
            } else {
                dialogXML = dialogXML + "                             <sectionrow id = \"reportd" + reportnum + "_grid3_44\">" + endline;
                dialogXML = dialogXML + "                                <sectioncol id = \"reportd" + reportnum + "_grid3_45\">" + endline;
                dialogXML = dialogXML + "                                   <section id = \"reportd" + reportnum + "_grid3_46\">" + endline;
                dialogXML = dialogXML + "                                   <textbox id = \"reportd" + reportnum + "_grid3_48\" hidelabel=\"true\"  dataattribute=\"scheduledisp\"  datasrc=\"reportd" + reportnum + "_ds1\"  lookup=\"report_recurring\" width=\"113\" /> " + endline;
                dialogXML = dialogXML + "                                   </section>" + endline;
                dialogXML = dialogXML + "                                </sectioncol>" + endline;
                dialogXML = dialogXML + "                             </sectionrow>" + endline;
            }
            dialogXML = dialogXML + "                                </radiobutton>" + endline;
            dialogXML = dialogXML + "                             </radiobuttongroup>" + endline;
            dialogXML = dialogXML + "                       </sectioncol>" + endline;
            dialogXML = dialogXML + "                    </sectionrow>" + endline;
            dialogXML = dialogXML + "                 </section>" + endline;

            if (hasEmailPage) {
                // The email section has emailto with the emailrpt lookup and comments for both
                // REPORT and BIRT; the subject line is added only for BIRT.
                dialogXML = dialogXML + "                 <section id = \"reportd" + reportnum + "_grid2\" label=\"" + this.genxmlGetMessage("reports", "filedialogtab3-5") + "\"  >" + endline;
                dialogXML = dialogXML + "                    <sectionrow id = \"reportd" + reportnum + "_grid2_r1\">" + endline;
                dialogXML = dialogXML + "                       <sectioncol id = \"reportd" + reportnum + "_grid2_r1_c0\">" + endline;
                dialogXML = dialogXML + "                          <section id=\"reportd" + reportnum + "_formatsec1\">" + endline;
                dialogXML = dialogXML + "                             <textbox id=\"reportd" + reportnum + "_emailto_param\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab2text1") + "\" dataattribute=\"emailto\" lookup=\"emailrpt\" datasrc=\"reportd" + reportnum + "_ds1\" />" + endline;
                if (reporttype.equalsIgnoreCase("BIRT")) {
                    dialogXML = dialogXML + "                             <textbox id=\"reportd" + reportnum + "_emailsubject_param\" dataattribute=\"emailsubject\" label=\"" + this.genxmlGetMessage("reports", "filedialogtab3-8") + "\" datasrc=\"reportd" + reportnum + "_ds1\" />" + endline;
                }
                dialogXML = dialogXML + "                             <multilinetextbox id=\"reportd" + reportnum + "_emailcomments_param\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab2text2") + "\" dataattribute=\"emailcomments\" columns=\"23\" rows=\"3\" datasrc=\"reportd" + reportnum + "_ds1\" />" + endline;
                dialogXML = dialogXML + "                          </section>" + endline;
                dialogXML = dialogXML + "                          <section id=\"reportd" + reportnum + "_formatsec2\">" + endline;
                dialogXML = dialogXML + "                             <sectionrow id = \"reportd" + reportnum + "_grid2_r3\">" + endline;
                dialogXML = dialogXML + "                                <sectioncol id = \"reportd" + reportnum + "_grid2_r3_c0\">" + endline;
                dialogXML = dialogXML + "                                   <section id=\"reportd" + reportnum + "_formatsec3\">" + endline;
                // Non-BIRT reports choose the attachment type, PDF or ExcelDataDump, through
                // emailfiletype. BIRT reports get no such choice here.
                if (reporttype.equalsIgnoreCase("BIRT") == false) {
                    dialogXML = dialogXML + "                                      <radiobuttongroup id=\"reportd" + reportnum + "_emailrbg\" height=\"125\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab2radio1") + "\" border=\"false\" dataattribute=\"emailfiletype\" datasrc=\"reportd" + reportnum + "_ds1\" >" + endline;
                    dialogXML = dialogXML + "                                         <radiobutton id=\"reportd" + reportnum + "_emailrb1\" value=\"PDF\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab2radio2") + "\" />" + endline;
                    dialogXML = dialogXML + "                                         <radiobutton id=\"reportd" + reportnum + "_emailrb2\" value=\"ExcelDataDump\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab2radio3") + "\" />" + endline;
                    dialogXML = dialogXML + "                                      </radiobuttongroup>" + endline;
                }
                dialogXML = dialogXML + "                                   </section>" + endline;
                dialogXML = dialogXML + "                                </sectioncol>" + endline;
                dialogXML = dialogXML + "                             </sectionrow>" + endline;

                //end first section 1
                dialogXML = dialogXML + "                          </section>" + endline;

                //end grid section 2 label=\"Format and Email\"
                dialogXML = dialogXML + "                       </sectioncol>" + endline;
                dialogXML = dialogXML + "                    </sectionrow>" + endline;
                dialogXML = dialogXML + "                 </section>" + endline;
            }
        }

        //end section column
        dialogXML = dialogXML + "        </sectioncol>" + endline;

        //end section row
        dialogXML = dialogXML + "     </sectionrow>" + endline;

        //end section grid0
        dialogXML = dialogXML + "  </section>" + endline;

        //Command Button
        dialogXML = dialogXML + "  <buttongroup id=\"reportd" + reportnum +
                "_buttons\" >" + endline;
        dialogXML = dialogXML + "     <pushbutton id=\"reportd" + reportnum +
                "_runbtn\" label=\"" +
                this.genxmlGetMessage("reports", "reqpagebutton1") +
                "\" default=\"true\" mxevent=\"requestreportrun\" reportnum=\"1010\" reporttype=\"REPORT\" />" +
                endline;
        dialogXML = dialogXML + "     <pushbutton id=\"reportd" + reportnum +
                "_cancelbtn\" label=\"" +
                this.genxmlGetMessage("reports", "reqpagebutton2") +
                "\" mxevent=\"dialogcancel\"/>" + endline;
        //end buttongroup
        dialogXML = dialogXML + "  </buttongroup>" + endline;

        //end dialog
        dialogXML = dialogXML + "</dialog>" + endline;

        // The result is not spliced in here; generateXML passes it to insertDialog under reportd
        // plus reportnum.
        return dialogXML;
    }

    /**
     * The DOV dialog for the DOV Request Page (we don't need the folders).
     *
     * @return The DOV version of the xml necessary for the dialog
     * @throws MXException
     * @throws RemoteException
     */
    public String assembleDOVRequestPage() throws MXException, RemoteException {
        // Builds the fixed dialog reportdDOV for query-driven runs. It has one tab with a schedule
        // choice bound to scheduletype on reportdDOV_ds1, the once date and recurrence inputs, and
        // run and cancel buttons. Only the message texts and the presence of the immediate choice
        // vary between calls.
        String dialogXML = "";
        String endline = "\n";

        dialogXML = dialogXML + "<dialog id=\"reportdDOV\" label=\"" +
                this.genxmlGetMessage("reports", "reqpagetitle") +
                "\" mboname=\"REPORT\" beanclass=\"psdi.webclient.beans.report.ReportDialogBean\" reportnum=\"DOV\" reporttype=\"QUERYDOV\" width=\"550\" height=\"300\" hidehelp=\"true\" >" +
                endline;
        dialogXML = dialogXML +
                "  <section id=\"reportdDOV_grid0\" border=\"false\">" +
                endline;
        dialogXML = dialogXML + "     <sectionrow id = \"reportdDOV_grid0_r1\">" + endline;
        dialogXML = dialogXML + "        <sectioncol id = \"reportdDOV_grid0_r1_c1\">" + endline;
        //START OF TABS ETC
        dialogXML = dialogXML + "           <tabgroup id=\"reportdDOV_tg\">" + endline;
        dialogXML = dialogXML + "              <tab id=\"reportdDOV_tg_tab3\" default=\"true\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab3") + "\">" + endline;
        dialogXML = dialogXML + "                 <helpgrid id=\"reportdDOV_help3\" innerhtml=\"" + this.genxmlGetMessage("reports", "reqpagehelp3") + "\"></helpgrid>" + endline;
        dialogXML = dialogXML + "                 <datasrc id=\"reportdDOV_ds1\" mboname=\"reportparameter\" beanclass=\"psdi.webclient.beans.report.ReportDialogBean\"/>" + endline;
        dialogXML = dialogXML + "                 <section id = \"reportdDOV_grid3_1\">" + endline;
        dialogXML = dialogXML + "                    <sectionrow id = \"reportdDOV_grid3_2\">" + endline;
        dialogXML = dialogXML + "                       <sectioncol id = \"reportdDOV_grid3_3\">" + endline;
        dialogXML = dialogXML + "                          <section id = \"reportdDOV_grid3_4\">" + endline;
        dialogXML = dialogXML + "                             <radiobuttongroup id=\"reportdDOV_schedrbg\" height=\"125\" border=\"false\" hidelabel=\"true\" dataattribute=\"scheduletype\" datasrc=\"reportdDOV_ds1\" >" + endline;
        // Follows the same rule as the request page: the immediate choice is left out when
        // SCHEDULEONLY is set and true on this report.
        if (isNull("SCHEDULEONLY") == true ||
                getBoolean("SCHEDULEONLY") == false) {
            dialogXML = dialogXML + "                                <radiobutton id=\"reportdDOV_schedrb3\" value=\"immediate\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab3radio1") + "\" />" + endline;
        }
        // Unlike the request page, the radiobuttons here are empty. The date box and recurrence
        // boxes sit in their own rows below the group.
        dialogXML = dialogXML + "                                <radiobutton id=\"reportdDOV_schedrb1\" value=\"once\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab3radio2") + "\" />" + endline;
        dialogXML = dialogXML + "                                <radiobutton id=\"reportdDOV_schedrb2\" value=\"recurring\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab3radio3") + "\" />" + endline;
        dialogXML = dialogXML + "                             </radiobuttongroup>" + endline;
        dialogXML = dialogXML + "                          </section>" + endline;
        dialogXML = dialogXML + "                       </sectioncol>" + endline;
        dialogXML = dialogXML + "                       <sectioncol id = \"reportdDOV_grid3_5\">" + endline;
        dialogXML = dialogXML + "                          <section id = \"reportdDOV_grid3_6\">" + endline;
        dialogXML = dialogXML + "                             <sectionrow id = \"reportdDOV_grid3_7\">" + endline;
        dialogXML = dialogXML + "                                <sectioncol id = \"reportdDOV_grid3_8\">" + endline;
        dialogXML = dialogXML + "                                   <section id = \"reportdDOV_grid3_9\">" + endline;
        // These spacer columns hold only a blank image, an empty section and a blank statictext,
        // and bind no data.
        dialogXML = dialogXML + "                                      <image id=\"reportdDOV_blanktext1\" imagename=\"blank.gif\" width=\"10\" height=\"25\"/>" + endline;
        dialogXML = dialogXML + "                                   </section>" + endline;
        dialogXML = dialogXML + "                                </sectioncol>" + endline;
        dialogXML = dialogXML + "                                <sectioncol id = \"reportdDOV_grid3_10\">" + endline;
        dialogXML = dialogXML + "                                   <section id = \"reportdDOV_grid3_11\">" + endline;
        dialogXML = dialogXML + "                                   </section>" + endline;
        dialogXML = dialogXML + "                                </sectioncol>" + endline;
        dialogXML = dialogXML + "                                <sectioncol id = \"reportdDOV_grid3_12\">" + endline;
        dialogXML = dialogXML + "                                   <section id = \"reportdDOV_grid3_13\">" + endline;
        dialogXML = dialogXML + "                                      <statictext id=\"reportdDOV_blanktext\" label=\" \" align=\"left\"/>" + endline;
        dialogXML = dialogXML + "                                   </section>" + endline;
        dialogXML = dialogXML + "                                </sectioncol>" + endline;
        dialogXML = dialogXML + "                             </sectionrow>" + endline;
        dialogXML = dialogXML + "                             <sectionrow id = \"reportdDOV_grid3_14\">" + endline;
        dialogXML = dialogXML + "                                <sectioncol id = \"reportdDOV_grid3_15\">" + endline;
        dialogXML = dialogXML + "                                   <section id = \"reportdDOV_grid3_16\">" + endline;
        dialogXML = dialogXML + "                                      <textbox id=\"reportdDOV_mroonceDate_param\" hidelabel=\"true\" dataattribute=\"oncedatetime\" lookup=\"datelookup\" datasrc=\"reportdDOV_ds1\"/>" + endline;
        dialogXML = dialogXML + "                                   </section>" + endline;
        dialogXML = dialogXML + "                                </sectioncol>" + endline;
        dialogXML = dialogXML + "                             </sectionrow>" + endline;
        dialogXML = dialogXML + "                             <sectionrow id = \"reportdDOV_grid3_21\">" + endline;
        dialogXML = dialogXML + "                                <sectioncol id = \"reportdDOV_grid3_22\">" + endline;
        dialogXML = dialogXML + "                                   <section id = \"reportdDOV_grid3_23\">" + endline;
        dialogXML = dialogXML + "                                      <multilinetextbox id=\"reportdDOV_mroschedulePeriod_param\" hidelabel=\"true\" dataattribute=\"scheduleperiod\" lookup=\"valuelist\" datasrc=\"reportdDOV_ds1\" columns=\"10\" rows=\"1\" />" + endline;
        dialogXML = dialogXML + "                                   </section>" + endline;
        dialogXML = dialogXML + "                                </sectioncol>" + endline;
        dialogXML = dialogXML + "                                <sectioncol id = \"reportdDOV_grid3_24\">" + endline;
        dialogXML = dialogXML + "                                   <section id = \"reportdDOV_grid3_25\">" + endline;
        dialogXML = dialogXML + "                                      <textbox id=\"reportdDOV_mrorecurringTime_param\" dataattribute=\"recurringtime\" datasrc=\"reportdDOV_ds1\"/>" + endline;
        dialogXML = dialogXML + "                                   </section>" + endline;
        dialogXML = dialogXML + "                                </sectioncol>" + endline;
        dialogXML = dialogXML + "                                <sectioncol id = \"reportdDOV_grid3_26\">" + endline;
        dialogXML = dialogXML + "                                   <section id = \"reportdDOV_grid3_27\">" + endline;
        dialogXML = dialogXML + "                                      <statictext id=\"reportdDOV_mrorecurringTime_text\" label=\"" + this.genxmlGetMessage("reports", "reqpagetab3text2") + "\" align=\"left\"/>" + endline;
        dialogXML = dialogXML + "                                   </section>" + endline;
        dialogXML = dialogXML + "                                </sectioncol>" + endline;
        dialogXML = dialogXML + "                             </sectionrow>" + endline;
        dialogXML = dialogXML + "                          </section>" + endline;
        dialogXML = dialogXML + "                       </sectioncol>" + endline;
        dialogXML = dialogXML + "                    </sectionrow>" + endline;
        dialogXML = dialogXML + "                 </section>" + endline;
        dialogXML = dialogXML + "              </tab>" + endline;
        //END OF TABS
        dialogXML = dialogXML + "           </tabgroup>" + endline;
        //END OF SECTION COLUMN
        dialogXML = dialogXML + "        </sectioncol>" + endline;
        //END OF SECTION ROW
        dialogXML = dialogXML + "     </sectionrow>" + endline;
        //END OF SECTION
        dialogXML = dialogXML + "  </section>" + endline;
        //START OF BUTTONS
        dialogXML = dialogXML + "  <buttongroup id=\"reportdDOV_buttons\" >" + endline;
        // The run button raises requestdovrun with reporttype QUERYDOV and carries no reportnum.
        dialogXML = dialogXML + "     <pushbutton id=\"reportdDOV_runbtn\" label=\"" + this.genxmlGetMessage("reports", "reqpagebutton1") + "\" default=\"true\" mxevent=\"requestdovrun\" reporttype=\"QUERYDOV\" />" + endline;
        dialogXML = dialogXML + "     <pushbutton id=\"reportdDOV_cancelbtn\" label=\"" + this.genxmlGetMessage("reports", "reqpagebutton2") + "\" mxevent=\"dialogcancel\"/>" + endline;
        //END OF BUTTONS
        dialogXML = dialogXML + "  </buttongroup>" + endline;
        //END OF DIALOG
        dialogXML = dialogXML + "</dialog>" +
                endline;

        return dialogXML;
    }

    /**
     * Every message goes into a double-quoted XML attribute, so double quotes are replaced by
     * &quot;. Example: Run "Daily" becomes Run &quot;Daily&quot;. No other character is replaced
     * here.
     */
    private String genxmlGetMessage(String msgGrp, String msgKey)
            throws RemoteException, MXException {
        // Looks the text up in the server's message cache with this record's user info. The quote
        // escaping below applies to whatever text comes back.
        String message = MXServer.getMXServer().getMaxMessageCache()
                .getMessage(msgGrp, msgKey, this.getUserInfo()).getMessage();
        message = message.replaceAll("\"", "&quot;");
        return message;
    }


    /**
     * Splices dialogXML into presentationXML. A dialog whose id ends in dialogID is replaced;
     * otherwise the new dialog goes just before the closing systemlib tag, or before the closing
     * library tag when there is no systemlib. The quote added to the search keeps reportd1 from
     * matching reportd10.
     */
    public String insertDialog(String presentationXML, String dialogXML,
            String dialogID)
            throws MXException, RemoteException {
        String tmp = "";
        String beginXML = "";
        String endXML = "";

        //find start of dialog to be replaced
        int dialogidindex =
                (presentationXML.indexOf(dialogID + "\""));

        //if the dialog is already there then replace it, otherwise add it before the end
        if (dialogidindex > -1) {
            // The text before the id is searched backwards for <dialog, so beginXML ends just
            // before the element that holds the id, whatever attributes come before it.
            String tempXml = presentationXML.substring(0, dialogidindex);
            int beginIndex = tempXml.lastIndexOf("<dialog");
            beginXML = presentationXML.substring(0, beginIndex);

            tmp = presentationXML.substring(dialogidindex);
            // The tail starts 8 characters after the first dialog> that follows the id: the 7
            // characters of dialog> plus the newline that each generated dialog ends with. The
            // next dialog therefore starts the tail.
            endXML = tmp.substring(tmp.indexOf("dialog>") + 8);
        } else {
            int endPos = 0;

            //if file name is not present, assume its with library
            endXML = "</systemlib>";//prefer systemlib over lib
            // Example: the base XML <systemlib id="replibrary">, newline, </systemlib>, newline,
            // with a new dialog becomes the root start, the dialog, and then </systemlib>.
            // Anything after the closing tag, here the last newline, is not carried over.
            endPos = presentationXML.indexOf(endXML);
            if (endPos == -1) {
                endXML = "</library>";
                // If neither closing tag exists, endPos stays -1 and substring(0, -1) throws
                // StringIndexOutOfBoundsException.
                endPos = presentationXML.indexOf(endXML);
            }

            beginXML = presentationXML.substring(0, endPos);
        }

        return beginXML + dialogXML + endXML;
    }

    /**
     * Deletes the child rows first, then the report itself, then its dialog in the replibrary XML,
     * and last, for BIRT only, the design and schedule rows. accessModifier is passed unchanged to
     * every deleteAll and to the base delete.
     */
    public void delete(long accessModifier) throws MXException, RemoteException {
        //check to make sure we delete this folder of its children
        MboSetRemote repLookups = null;

        //delete report lookups
        repLookups = getMboSet("REPORT_LOOKUP");
        // deleteAll runs only on a non-empty set, so reports without lookups skip the call.
        if (repLookups.isEmpty() == false) {
            repLookups.deleteAll(accessModifier);
        }

        //delete reportlabels if this is the only report being deleted
        SqlFormat sqf = new SqlFormat(getUserInfo(), "reportname=:1");
        // The report name is bound as a typed parameter through SqlFormat rather than pasted into
        // the where clause.
        sqf.setObject(1, "REPORT", "REPORTNAME", getString("REPORTNAME"));

        MboSetRemote reportOldSet = MXServer.getMXServer().getMboSet("REPORT", getUserInfo());
        reportOldSet.setWhere(sqf.format());
        reportOldSet.reset();

        // Labels belong to a report name, not to one report row. They are removed only when
        // exactly 1 REPORT row has this name, so with 2 or more rows sharing the name the labels
        // stay.
        if (reportOldSet.count() == 1) {
            //delete report labels
            MboSetRemote repLabels = getMboSet("REPORT_LABEL");
            if (repLabels.isEmpty() == false) {
                repLabels.deleteAll(accessModifier);
            }
        }

        //delete report auth
        MboSetRemote reportAuthSet = getMboSet("REPORTAUTH");
        if (reportAuthSet.isEmpty() == false) {
            reportAuthSet.deleteAll(accessModifier);
        }

        //delete the report so we can continue with our remove
        super.delete(accessModifier);

        //the report that we are removing could be a BIRT report that is in the
        //replibrary section of maxpresentation
        MboSetRemote presentationset =
                getMboServer().getMboSet("MaxPresentation", getUserInfo());

        // The replibrary XML may hold a dialog reportd plus reportnum that was built for this
        // report. It is looked up here with the same quote-terminated search that insertDialog
        // uses.
        presentationset.setQbe("app", "replibrary");
        presentationset.reset();

        MboRemote presentation = null;
        String presentationXML = "";
        if (presentationset.count() > 0) //get the library record
        {
            presentation = presentationset.getMbo(0);
            presentationXML = presentation.getString("presentation");

            String beginXML = "";
            String endXML = "";

            int reportnum = getInt("reportnum");

            String tmp = "";

            // Determine if dialogID is already is document
            String dailogid =
                    "reportd" + reportnum;

            //find start of dialog to be removed; the closing quote keeps reportd1 from matching reportd10
            int dailogidindex = presentationXML.indexOf(dailogid + "\"");

            // Unlike insertDialog, this finds the start by stepping back a fixed 12 characters.
            // That works only if the element starts exactly as <dialog id=" just before the id, as
            // assembleRequestPage writes it. The changed XML is saved at once through the
            // presentation set.
            if (dailogidindex > 0) {
                //12 is the length of "<dialog id=\""
                beginXML = presentationXML.substring(0, dailogidindex - 12);

                tmp = presentationXML.substring(dailogidindex);
                // The + 8 skips dialog> and the newline after it, as in insertDialog.
                endXML =
                        tmp.substring(tmp.indexOf("dialog>") + 8);
                String xml = (beginXML + endXML);
                presentation.setValue("presentation", xml);
                presentationset.save();
            }
        }

        //BIRT reports have extra records to remove
        String intType =
                getTranslator().toInternalString("REPORTTYPES",
                getString("RUNTYPE"));
        //if we are particular BIRT report then we need way more stuff
        if (intType.equalsIgnoreCase("BIRT")) {
            //delete the design as well
            if (reportOldSet.count() == 1) {
                // As with labels, the design rows are removed only when exactly one REPORT row
                // carries this name.
                MboSetRemote reportDesignSet = getMboSet("REPORT_DESIGN");
                if (reportDesignSet.isEmpty() == false) {
                    reportDesignSet.deleteAll(accessModifier);

                    //grab out the set from the mbo...guaranteed to have at least one mbo
                    MboSetRemote reportParamSet = reportDesignSet.getMbo(0).getMboSet("REPORTDESIGN_PARAM");
                    reportParamSet.deleteAll(accessModifier);

                    // grab out the set from the mbo...guaranteed to have at least one mbo
                    MboSetRemote reportDependSet = reportDesignSet.getMbo(0).getMboSet("REPORTDESIGN_DEPEND");
                    reportDependSet.deleteAll(accessModifier);
                }
            }

            //delete the schedules involved where this report is used
            sqf = new SqlFormat(getUserInfo(), "appname = :1 and reportname=:2");
            sqf.setObject(1, "REPORTSCHED", "APPNAME", getString("APPNAME"));
            sqf.setObject(2, "REPORTSCHED", "REPORTNAME", getString("REPORTNAME"));
            // An ad hoc relationship named $REPORTSCHED selects the schedules that have this
            // report's APPNAME and REPORTNAME. Both values are bound through the SqlFormat
            // placeholders.
            MboSetRemote reportSchedSet = getMboSet("$REPORTSCHED", "REPORTSCHED", sqf.format());
            reportSchedSet.reset();
            if (reportSchedSet.isEmpty() == false) {
                reportSchedSet.deleteAll(accessModifier);
            }
        }
    }

    /**
     * Returns an unsaved copy of this report without its REPORTNUM, with the request-page lookups
     * carried over and no application or folder set.
     */
    public MboRemote duplicate() throws MXException, RemoteException {
        // The skip list is built on the first call; every later call finds isHashSetLoaded already
        // true and uses the same static set.
        if (!isHashSetLoaded) {
            loadSkipFieldCopyHashSet();
        }

        // skipCopyField below answers true for REPORTNUM during this copy. The copy's REPORTNAME
        // is still the source name, and it is kept in RPTNAMEBEFOREDUPLICATE so that save can tell
        // when labels and designs must be copied.
        MboRemote newReportRemote = copy();

        //for reports, we have to store the new name, for renaming labels and eventually
        // design, if we are a BIRT report
        newReportRemote.setValue("RPTNAMEBEFOREDUPLICATE",
                newReportRemote.getString("REPORTNAME"));

        //we need to copy over the report lookups from the old record to the new
        //record
        MboSetRemote myReportLookupSetRemote = getMboSet("REPORT_LOOKUP");
        if (myReportLookupSetRemote.isEmpty() == false) {
            MboSetRemote newReportLookupSetRemote = newReportRemote.
                    getMboSet("REPORT_LOOKUP");
            // Lookups are copied from set to set, and each one then gets the new report's
            // reportnum with access modifier 11L. The loop stops when getMbo returns null past the
            // last row.
            myReportLookupSetRemote.copy(newReportLookupSetRemote);

            //need to set our new report number
            MboRemote newReportLookup = null;
            for (int i = 0;
                    (newReportLookup = newReportLookupSetRemote.getMbo(i)) != null;
                    i++) {
                newReportLookup.setValue("reportnum",
                        newReportRemote.
                        getInt("reportnum"),
                        11L);
            }
        }

        //we want to set our folder and app to null.
        newReportRemote.setValueNull("APPNAME");
        // With APPNAME and REPORTFOLDER cleared, the copy belongs to no application or folder
        // until those values are set.
        newReportRemote.setValueNull("REPORTFOLDER");

        return newReportRemote;
    }

    //inits and loads up a hashset of the fields that are not copied on duplicate
    private static void loadSkipFieldCopyHashSet()
            throws MXException, RemoteException {
        // The flag is set before the name is added. REPORTNUM is the only name this set ever
        // holds.
        isHashSetLoaded = true;

        skipFieldCopy.add("REPORTNUM");
    }

    //skips copying the fields that are located in our private static hashset
    protected boolean skipCopyField(MboValueInfo mvi)
            throws MXException, RemoteException {

        // Returns true only for names held in skipFieldCopy, matched exactly as mvi.getName
        // returns them; at present that is REPORTNUM.
        if (skipFieldCopy.contains(mvi.getName())) {
            return true;
        }

        return false;
    }

    /**
     * Validates the record limit and, after a duplicate, copies the labels
     * and BIRT design records over to the new report name.
     *
     * @throws MXException
     * @throws RemoteException
     */
    public void save() throws MXException, RemoteException {
        //validation #1...our recordlimit can't be less than 1...this turns off the record limit
        //and we are back at zero which will cause problems
        if (isNull("RECORDLIMIT") == false) {
            // Example: a RECORDLIMIT of 0 or -5 throws reports/invalidrecordlimit, while 1 or more
            // passes. A null limit is not checked.
            long recordLimit = getLong("RECORDLIMIT");
            if (recordLimit <= 0) {
                throw new MXApplicationException("reports", "invalidrecordlimit");
            }
        }

        //if the incoming value for the RPTNAMEBEFOREDUPLICATE is valid then
        //we are copying out during a save
        if (isNull("RPTNAMEBEFOREDUPLICATE") == false &&
                getString("RPTNAMEBEFOREDUPLICATE").equals(getString(
                "REPORTNAME")) == false) {
            // Runs for a record made by duplicate whose name was changed afterwards. Example: a
            // copy of wo_list renamed to wo_list2 has RPTNAMEBEFOREDUPLICATE wo_list, so the
            // labels of wo_list are copied and renamed to wo_list2. When the names are equal, this
            // whole branch is skipped.
            SqlFormat sqf = new SqlFormat(getUserInfo(), "reportname=:1");
            sqf.setObject(1, "REPORTLABEL", "REPORTNAME", getString(
                    "RPTNAMEBEFOREDUPLICATE"));

            MboSetRemote reportLabelOldSet = MXServer.getMXServer().getMboSet("REPORTLABEL", getUserInfo());
            reportLabelOldSet.setWhere(sqf.format());
            reportLabelOldSet.reset();

            MboSetRemote reportLabelSet = getMboSet("REPORT_LABEL");
            // The labels already under this report are cleared first, so after the copy the set
            // holds the old report's labels.
            reportLabelSet.deleteAll();

            if (reportLabelOldSet.isEmpty() == false) {
                reportLabelOldSet.copy(reportLabelSet);
            }

            //need to go in and update all of our reportnames
            MboRemote reportLabel = null;
            // Every label in the set is renamed to the current REPORTNAME, using the same
            // loop-until-null pattern as duplicate.
            for (int i = 0;
                    (reportLabel = reportLabelSet.getMbo(i)) != null;
                    i++) {
                reportLabel.setValue("REPORTNAME", getString("REPORTNAME"));
            }

            String intType =
                    getTranslator().toInternalString("REPORTTYPES",
                    getString("RUNTYPE"));
            // BIRT reports also copy the design of the old name, together with its parameter and
            // dependency rows, using the same clear-then-copy steps as the labels.
            if (intType.equalsIgnoreCase("BIRT")) {
                sqf = new SqlFormat(getUserInfo(), "reportname=:1");
                sqf.setObject(1, "REPORTDESIGN", "REPORTNAME", getString(
                        "RPTNAMEBEFOREDUPLICATE"));

                MboSetRemote reportDesignOldSet = MXServer.getMXServer().getMboSet("REPORTDESIGN", getUserInfo());
                reportDesignOldSet.setWhere(sqf.format());
                reportDesignOldSet.reset();

                MboSetRemote reportDesignSet = getMboSet("REPORT_DESIGN");
                reportDesignSet.deleteAll();
                // Only the first design row of each set is renamed here and given copied children
                // below.
                reportDesignOldSet.copy(reportDesignSet);
                MboRemote reportDesignOld = null;
                //well if we pass this, we should be fine.  might want to throw an error
                //when we can't duplicate designs
                if ((reportDesignOld = reportDesignOldSet.getMbo(0)) != null) {
                    MboRemote reportDesign = reportDesignSet.getMbo(0);
                    reportDesign.setValue("REPORTNAME", getString("REPORTNAME"));

                    //we have to copy the params over for the REPORTDESIGN
                    MboSetRemote reportParamOldSet = reportDesignOld.getMboSet(
                            "REPORTDESIGN_PARAM");
                    MboSetRemote reportParamSet = reportDesign.getMboSet(
                            "REPORTDESIGN_PARAM");
                    reportParamSet.deleteAll();
                    reportParamOldSet.copy(reportParamSet);
                    //need to remap our report name
                    MboRemote reportParam = null;
                    // Copied rows are paired with the old ones by index i, which relies on copy
                    // keeping the old set's order. PARAMNAME is written again from the i-th old
                    // parameter.
                    for (int i = 0;
                            (reportParam = reportParamSet.getMbo(i)) != null;
                            i++) {
                        reportParam.setValue("REPORTNAME",
                                getString("REPORTNAME"));
                        //this duplicate actually verifies the paramname
                        reportParam.setValue("PARAMNAME",
                                reportParamOldSet.getMbo(i).getString("PARAMNAME"));
                    }
                    //we have to copy the dependents over for the REPORTDESIGN
                    MboSetRemote reportDependOldSet = reportDesignOld.
                            getMboSet(
                            "REPORTDESIGN_DEPEND");
                    MboSetRemote reportDependSet = reportDesign.getMboSet(
                            "REPORTDESIGN_DEPEND");
                    reportDependSet.deleteAll();
                    reportDependOldSet.copy(reportDependSet);
                    //need to remap our report name
                    MboRemote reportDepend = null;
                    for (int i = 0;
                            (reportDepend = reportDependSet.getMbo(i)) !=
                            null;
                            i++) {
                        // DEPREPORTNAME is taken from the i-th old dependency. The dependency
                        // keeps pointing at its target while REPORTNAME moves to the new name.
                        reportDepend.setValue("REPORTNAME",
                                getString("REPORTNAME"));
                        reportDepend.setValue("DEPREPORTNAME",
                                reportDependOldSet.getMbo(i).getString(
                                "DEPREPORTNAME"));
                    }
                }
            }
        }

        // The copies above are made in related sets of this report, and super.save is called only
        // after all of them are made.
        super.save();
    }

    // ADDS CHECK FOR DELETEREPT OPTION
    public boolean sigopGranted(String optionname)
            throws MXException, RemoteException {
        // Overrides the check for DELETEREPT, and for DELETE when FROMRUNREPORTS is true. Example:
        // a user logged in as user1 with the DELETEREPT option can delete a row whose USERID is
        // USER1, because the names are compared ignoring case, but not a row owned by another
        // user.
        if (optionname.equalsIgnoreCase("DELETEREPT") ||
                (optionname.equalsIgnoreCase("DELETE") &&
                getBoolean("FROMRUNREPORTS"))) {
            ProfileRemote profile = getProfile();

            // Options are read from the profile for the parent app of this set.
            HashSet options =
                    profile.getAppOptions(getThisMboSet().getParentApp());

            UserInfo userInfo = getUserInfo();
            String userName = userInfo.getUserName();

            if (options.contains("DELETEREPT")) {
                if (getString("USERID").equalsIgnoreCase(userName)) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }

        // All other options, and DELETE when FROMRUNREPORTS is false, go to the base check.
        return super.sigopGranted(optionname);
    }

    //allows deleting a saved result when the user has the DELETEREPT option
    public void checkSiteOrgAccessForSave() throws MXException, RemoteException {
        // When the set has no app, the site and organization check is skipped entirely.
        String appName = getThisMboSet().getApp();
        if (appName == null || appName.trim().length() == 0) {
            return;
        }
        //Allow the 'Save result' deletion with permissions.
        if (!isNull("USERID") && toBeDeleted() && getBoolean("FROMRUNREPORTS")) {
            // A saved result with a USERID that is being deleted from run reports needs only the
            // DELETEREPT option of the parent app. Without that option an MXAccessException
            // access/objectreadonly is thrown with this object's name. Every other case goes
            // through the base check.
            ProfileRemote profile = getProfile();
            HashSet options = profile.getAppOptions(getThisMboSet().getParentApp());
            if (!options.contains("DELETEREPT")) {
                throw new MXAccessException("access",
                        "objectreadonly",
                        new Object[]{
                            getName()
                        });
            }
        } else {
            super.checkSiteOrgAccessForSave();
        }
    }
}
