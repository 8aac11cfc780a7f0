/*
 * Runs a database upgrade step that repairs menu rows, fills and de-duplicates unique ID columns,
 * and marks unique-ID attributes as required. The constructor derives the version subdirectory,
 * the install root and the base language once, and the methods reuse them. process() fixes menu
 * key values before it moves menu entries by key value, then fills null or zero IDs before
 * resolving duplicate IDs. The nextAvailable field carries the ID counter between initIDValue,
 * getNextID and updateSequence while one table is processed, so those calls must run in that order
 * for each table. Crossover-domain setup (createHash feeding executeCrossover) and the MEASUREUNIT
 * index rebuild (executeMeasureUnitIndex) are separate public entry points that process() does not
 * call.
 */
package psdi.upgrade.V600;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import psdi.configure.CommonShell;
import psdi.configure.ScriptReader;
import psdi.configure.UpgConstants;
import psdi.configure.UpgTemplate;
import psdi.configure.Util;

public class UpgradeLoadMetaData08 extends UpgTemplate implements UpgConstants {
    /**
     * Full upgrade version string from Util; its first token becomes versionStamp and
     * versionSubdir.
     */
    String maxUpgVersion;
    StringTokenizer tokens;
    String versionStamp;
    String versionSubdir;
    String rootPath;
    String upgradeDir;
    String promptDir;
    String langCode;
    /**
     * Running ID counter for the table being de-duplicated; -1 means no value has been fetched yet
     * for that table.
     */
    long nextAvailable;
    /**
     * Caches, per upper-cased table name, whether the native table has a langcode column, so each
     * table is checked against the database once.
     */
    HashMap langCodeMap;

    public UpgradeLoadMetaData08(CommonShell cm) throws Exception {
        super(cm);
        this.maxUpgVersion = getUtil().getMaxUpgVersion();
        // The delimiters are the hyphen plus whitespace, so for a version string such as "A-B" the
        // first token is "A".
        this.tokens = new StringTokenizer(this.maxUpgVersion, "- \t\n\r\f");
        this.versionStamp = this.tokens.nextToken();
        // The subdirectory name is the version stamp itself, so the scripts for an upgrade are
        // looked up under a directory named after that stamp.
        this.versionSubdir = this.versionStamp;
        // the install root given with -d, else the one of the class location (which names none on Linux)
        this.rootPath = cm.getInstallDir().equals("") ? getRootPath() : cm.getInstallDir();
        this.upgradeDir = this.rootPath + "\\tools\\maximo\\classes\\psdi\\upgrade";
        this.promptDir = this.upgradeDir + "\\" + this.versionSubdir;
        // Base language code, written into langcode columns when updateColumnIDs assigns new IDs
        // to rows in tables that have that column.
        this.langCode = getUtil().getMaxvar("BASELANGUAGE", false);
        this.nextAvailable = -1L;
        this.langCodeMap = new HashMap();
    }

    /**
     * For each crossover entry, finds the source attributes, maps each one through htmap to a
     * target attribute, queues crossoverdomain rows for the pairs whose target exists, links the
     * domain to the crossover field when that field has no domain yet, then runs the entry's
     * script file and the queued SQL and commits. htmap is the object-to-(source attribute to
     * target attribute) map built by createHash.
     */
    public void executeCrossover(Hashtable htmap) throws Exception {
        Statement stmt1 = null;
        Statement stmt2 = null;
        Statement stmt3 = null;
        ResultSet rs = null;
        ResultSet rsObj2 = null;
        ArrayList sqlList = new ArrayList();
        // Each entry holds, in order: the query for the source attributes, the script file name
        // under promptDir, the crossover domain id, an optional fixed key for the htmap lookup,
        // the object that must have the target attribute, and the field that receives the domain.
        String[][] crossoverArray = {new String[]{"select * from maxattributecfg where objectname = 'ASSETATTRIBUTE' and attributename in ('AA01','AA02','AA03','AA04','AA05') and changed!='R'", "assetattribute_assetattrid.sql", "CLASSSPEC2ASSETATT", "", "ASSETATTRIBUTE", "ASSETATTRID"}, new String[]{"select * from maxattributecfg where objectname = 'INVOICE' and attributename in ('INVOICE10','INVOICE6','INVOICE7','INVOICE8','INVOICE9') and changed!='R'", "invoice_vendor.sql", "COMP2INVOICE", "", "COMPANIES", "VENDOR"}, new String[]{"select * from maxattributecfg where objectname = 'INVVENDOR' and attributename in ('IVCO1','IVCO2','IVCO3') and changed!='R'", "INVVENDOR_VENDOR.sql", "COMP2INVVENDOR", "", "COMPANIES", "VENDOR"}, new String[]{"select * from maxattributecfg where objectname = 'LABTRANS' and attributename in ('LTWO1','LTWO2','LTWO3') and changed!='R'", "labtrans_refwo.sql", "WO2LABTRANS", "", "WORKORDER", "REFWO"}, new String[]{"select * from maxattributecfg where objectname = 'MATRECTRANS' and attributename in ('IT1','IT10','IT2','IT3','IT4','IT5','IT6','IT7','IT8','IT9','ITIN1','ITIN2','ITIN3','ITIN4','ITIN5','ITIN6','ITIN7') and changed!='R'", "matrectrans_polinenum.sql", "PO2MATRECTRANS", "", "POLINE", "POLINENUM"}, new String[]{"select * from maxattributecfg where objectname = 'MATRECTRANS' and attributename in ('ITIN1','ITIN2','ITIN3','ITIN4','ITIN5','ITIN6','ITIN7') and changed!='R'", "matrectrans_itemnum.sql", "ITEM2MATRECTRANS", "MATRECTRANS2", "ITEM", "ITEMNUM"}, new String[]{"select * from maxattributecfg where objectname = 'MATUSETRANS' and attributename in ('ITIN1','ITIN2','ITIN3','ITIN4','ITIN5','ITIN6','ITIN7') and changed!='R'", "matusetrans_itemnum.sql", "ITEM2MATUSETRANS", "", "ITEM", "ITEMNUM"}, new String[]{"select * from maxattributecfg where objectname = 'PM' and attributename in ('PMEQ1','PMEQ2','PMEQ3') and changed!='R'", "pm_assetnum.sql", "ASSET2PM", "PM2", "ASSET", "ASSETNUM"}, new String[]{"select * from maxattributecfg where objectname = 'PM' and attributename in ('PMEQ1','PMEQ2','PMEQ3','PM1','PM2','PM3','PM4','PM5','PM6','PM7','PM8','PM9','PMJP1','PMJP2','PMJP3','PMJP4','PMJP5','PMJP5','PMJP6','PMJP7','PMJP8','PMJP9','PMJP10') and changed!='R'", "pm_masterpm.sql", "MASTERPM2PM", "", "MASTERPM", "MASTERPM"}, new String[]{"select * from maxattributecfg where objectname = 'POLINE' and attributename in ('PLIN1','PLIN2','PLIN3','PLIN4','PLIN5','PLIN6','PLIN7','PLIN8','PLIN9') and changed!='R'", "POLINE_ITEMNUM.sql", "ITEM2POLINE", "POLINE2", "ITEM", "ITEMNUM"}, new String[]{"select * from maxattributecfg where objectname = 'POLINE' and attributename in ('PL1','PL2','PL3','PL4','PL5','PL6','PL7','PL8','PL9','PL10','PLIN1','PLIN2','PLIN3','PLIN4','PLIN5','PLIN6','PLIN7','PLIN8','PLIN9') and changed!='R'", "POLINE_PRLINENUM.sql", "PRLINE2POLINE", "", "PRLINE", "PRLINENUM"}, new String[]{"select * from maxattributecfg where objectname = 'PRLINE' and attributename in ('RLIN1','RLIN2','RLIN3','RLIN4','RLIN5','RLIN6','RLIN7','RLIN8','RLIN9') and changed!='R'", "prline_itemnum.sql", "ITEM2PRLINE", "", "ITEM", "ITEMNUM"}, new String[]{"select * from maxattributecfg where objectname = 'SERVRECTRANS' and attributename in ('SSPL1','SSPL2','SSPL3','SSPL4','SSPL5','SSPL6','SSPL7') and changed!='R'", "servrectrans_polinenum.sql", "POLN2SRTRANS", "", "POLINE", "POLINENUM"}, new String[]{"select * from maxattributecfg where objectname = 'WOHAZARD' and attributename in ('HAZ01','HAZ02','HAZ03','HAZ04','HAZ05','HAZ06','HAZ07','HAZ08','HAZ09','HAZ10','HAZ11','HAZ12','HAZ13','HAZ14','HAZ15','HAZ16','HAZ17','HAZ18','HAZ19','HAZ20') and changed!='R'", "wohazard_hazardid.sql", "HAZARD2WOHAZARD", "", "HAZARD", "HAZARDID"}, new String[]{"select * from maxattributecfg where objectname = 'WOPRECAUTION' and attributename in ('PREC01','PREC02','PREC03','PREC04','PREC05','PREC06','PREC07','PREC08','PREC09','PREC10') and changed!='R'", "woprecaution_precautionid.sql", "PREC2WOPREC", "", "PRECAUTION", "PRECAUTIONID"}, new String[]{"select * from maxattributecfg where objectname = 'WORKORDER' and attributename in ('WOJP1','WOJP2','WOJP3','WOJP4','WOJP5','WOJP10','WOJP6','WOJP7','WOJP8','WOJP9') and changed!='R'", "workorder_jpnum.sql", "JP2WO", "", "JOBPLAN", "JPNUM"}, new String[]{"select * from maxattributecfg where objectname = 'WORKORDER' and attributename in ('WOPM1','WOPM2','WOPM3','WOPM4','WOPM5','WOPM6','WOPM7','WOEQ9','WOEQ13','WOEQ14') and changed!='R'", "WORKORDER_PMNUM.sql", "PM2WO", "", "PM", "PMNUM"}, new String[]{"select * from maxattributecfg where objectname = 'WORKORDER' and attributename in ('WOWQ1','WOWQ2','WOWQ3') and changed!='R'", "WORKORDER_WOASSIGNMNTQUEUEID.sql", "PERSONGROUP2WO", "", "PERSONGROUP", "PERSONGROUP"}, new String[]{"select * from maxattributecfg where objectname = 'WOSAFETYPLAN' and attributename in ('SP01','SP02','SP03','SP04','SP05','SP06','SP07','SP08','SP09','SP10','SP11','SP12','SP13','SP14','SP15') and changed!='R'", "wosafetyplan_safetyplanid.sql", "SPLAN2WOSPLAN", "", "SPLAN", "SAFETYPLANID"}, new String[]{"select * from maxattributecfg where objectname = 'WOTAGOUT' and attributename in ('TAG01','TAG02','TAG03','TAG04','TAG05','TAG06','TAG07','TAG08') and changed!='R'", "WOTAGOUT_TAGOUTID.sql", "TAGOUT2WOTAGOUT", "", "TAGOUT", "TAGOUTID"}, new String[]{"select * from maxattributecfg where objectname = 'WPMATERIAL' and attributename in ('WPM4','WPM5','WPM6') and changed!='R'", "wpmaterial_itemnum.sql", "ITEM2WPMATERIAL", "", "ITEM", "ITEMNUM"}, new String[]{"select * from maxattributecfg where objectname = 'WPSERVICE' and attributename in ('WPM4','WPM5','WPM6') and changed!='R'", "wpservice_itemnum.sql", "ITEM2WPSERVICE", "", "SERVICEITEMS", "ITEMNUM"}};
        try {
            stmt1 = getDbConnection().createStatement();
            stmt2 = getDbConnection().createStatement();
            stmt3 = getDbConnection().createStatement();
            int i = 0;
            while (i < crossoverArray.length) {
                // An entry whose query returns no rows is skipped completely, and its script file
                // is not run either.
                rs = stmt1.executeQuery(crossoverArray[i][0]);
                boolean found = false;
                if (rs.next()) {
                    String tbName = "";
                    String domainId = "";
                    String tableName = "";
                    String crossOverField = "";
                    do {
                        // An empty fourth element means the htmap lookup uses the first column of
                        // the current row, upper-cased; otherwise the fixed key is used for every
                        // row, as with "MATRECTRANS2" or "PM2".
                        if (crossoverArray[i][3] == "") {
                            tbName = rs.getString(1).toUpperCase();
                        } else {
                            tbName = crossoverArray[i][3];
                        }
                        String sourceFldName = rs.getString("attributename").toUpperCase();
                        String targFldName = "";
                        // If the object or the source attribute is missing from htmap, targFldName
                        // stays empty, so the existence check below looks for an attribute named
                        // '' and normally queues nothing.
                        if (htmap.containsKey(tbName)) {
                            Hashtable htObject2 = (Hashtable) htmap.get(tbName);
                            if (htObject2.containsKey(sourceFldName)) {
                                targFldName = htObject2.get(sourceFldName).toString();
                            }
                        }
                        domainId = crossoverArray[i][2];
                        String targFldNamecharting = targFldName;
                        String objectName = crossoverArray[i][4];
                        tableName = rs.getString(1).toUpperCase();
                        crossOverField = crossoverArray[i][5];
                        // The insert is queued only when the target attribute exists on the
                        // entry's object and is not flagged 'R'; stmt2 is re-executed for each
                        // row.
                        if (stmt2.executeQuery("select * from maxattributecfg where objectname = '" + objectName + "' and attributename in ('" + targFldNamecharting + "') and changed!='R'").next()) {
                            // The mapped name goes into sourcefield and the queried attribute into
                            // destfield, with copyifnull '1' and the id taken from
                            // crossoverdomainseq.nextval.
                            sqlList.add("insert into crossoverdomain (domainid, sourcefield, destfield, copyifnull, orgid, siteid, crossoverdomainid ) values (  '" + domainId + "','" + targFldNamecharting + "','" + sourceFldName + "','1', NULL, NULL , crossoverdomainseq.nextval  )");
                            found = true;
                        }
                    } while (rs.next());
                    // tableName holds the value from the last row read, so the domain link is made
                    // on the object of the final row.
                    if (found) {
                        rsObj2 = stmt3.executeQuery("select * from maxattributecfg where objectname='" + tableName + "' and attributename='" + crossOverField + "'");
                        if (rsObj2.next()) {
                            String currentDomain = rsObj2.getString("domainid");
                            // An existing domainid is never overwritten; the shell reports the
                            // skip instead, and the crossoverdomain inserts still run.
                            if (currentDomain == null || currentDomain.equals("")) {
                                sqlList.add("update maxattribute set domainid='" + domainId + "' where objectname='" + tableName + "' and attributename='" + crossOverField + "'");
                            } else {
                                this.shell.showMsg("Crossover, " + domainId + ", was not activated for the " + tableName + " object, " + crossOverField + " field because an existing domainid exists.");
                            }
                        }
                    }
                    // The script runs before the queued inserts and update, and both run before
                    // the commit for this entry.
                    String SQLFileName = crossoverArray[i][1];
                    FileInputStream sqlStream = new FileInputStream("" + this.promptDir + "\\" + SQLFileName + "");
                    InputStreamReader isrObj = new InputStreamReader(sqlStream, "UTF8");
                    BufferedReader bufferedReader = new BufferedReader(isrObj);
                    ScriptReader scriptReader = new ScriptReader(bufferedReader);
                    String noSQLObjectName = "";
                    // Reads statements from the script until getNextSql returns null and runs each
                    // one as soon as it is read.
                    for (boolean more = true; more; more = more) {
                        String stmt = scriptReader.getNextSql();
                        if (stmt == null) {
                            more = false;
                        } else {
                            doSql(stmt);
                        }
                    }
                    scriptReader.close();
                    // The list is replaced after the commit, so the SQL queued for one entry is
                    // never run again for the next entry.
                    doSql(sqlList);
                    doSql("commit");
                    sqlList = new ArrayList();
                }
                i++;
            }
        } finally {
            if (stmt1 != null) {
                stmt1.close();
            }
            if (stmt2 != null) {
                stmt2.close();
            }
            if (stmt3 != null) {
                stmt3.close();
            }
        }
    }

    /**
     * Reads crossoverlist.csv from promptDir into a map from the first field to an inner map from
     * the third field to the second field. For the line "WORKORDER, WO1, WO9" the result holds
     * WORKORDER -> {WO9 -> WO1}. A later line with the same first and third fields replaces the
     * earlier value.
     */
    public Hashtable createHash() throws Exception {
        String tempStr = "" + this.promptDir + "\\" + "crossoverlist.csv" + "";
        BufferedReader inFile = new BufferedReader(new FileReader(tempStr));
        Hashtable htMain = new Hashtable();
        Hashtable htObject = new Hashtable();
        boolean more = true;
        String line = null;
        String[] array = new String[20];
        StringTokenizer parser = null;
        Hashtable hashTable_Inner = new Hashtable();
        while (more) {
            String line2 = inFile.readLine();
            if (line2 == null) {
                more = false;
            } else {
                int i = 0;
                String[] array2 = new String[20];
                // Fields are split on commas and trimmed; empty fields between two commas are
                // dropped by StringTokenizer, which shifts the later fields left.
                StringTokenizer parser2 = new StringTokenizer(line2, ",");
                String[] array3 = new String[20];
                while (parser2.hasMoreTokens()) {
                    array3[i] = parser2.nextToken().trim();
                    i++;
                }
                // A line with fewer than three fields leaves nulls in array3 and makes the lookup
                // or trim here throw a NullPointerException; more than 20 fields overflow the
                // array.
                if (htMain.containsKey(array3[0])) {
                    Hashtable htTemp = (Hashtable) htMain.get(array3[0].trim());
                    htTemp.put(array3[2].trim(), array3[1].trim());
                } else {
                    Hashtable hashTable_Inner2 = new Hashtable();
                    hashTable_Inner2.put(array3[2].trim(), array3[1].trim());
                    htMain.put(array3[0].trim(), hashTable_Inner2);
                }
            }
        }
        return htMain;
    }

    /**
     * Builds, without running it, the SQL that retires the existing MEASUREUNIT index led by
     * MEASUREUNITID and declares a new unique index and primary key on MEASUREUNITID, SITEID and
     * ORGID; the caller must run the returned list.
     */
    public ArrayList executeMeasureUnitIndex() throws Exception {
        String indexname = null;
        ArrayList sqlList = new ArrayList();
        Statement stmt1 = null;
        ResultSet result1 = null;
        try {
            stmt1 = getDbConnection().createStatement();
            // The WHERE clause keeps only the MEASUREUNITID key rows, so max(colseq) = 1 picks the
            // indexes in which MEASUREUNITID is the first column; only the first such index
            // returned is retired.
            result1 = stmt1.executeQuery("select ixname from maxsyskeys where ixname in (select name from maxsysindexes where tbname = 'MEASUREUNIT') and colname = 'MEASUREUNITID' group by ixname having max(colseq) = 1");
            if (result1.next()) {
                indexname = result1.getString(1);
                String indexname2 = getUtil().singleToDoubleQuotes(indexname);
                // Marking the key and index rows with changed 'D' flags them for removal rather
                // than deleting them here.
                sqlList.add("update maxsyskeys set changed ='D' where ixname = '" + indexname2 + "'");
                sqlList.add("update maxsysindexes set changed ='D' where name = '" + indexname2 + "'");
            }
            if (stmt1 != null) {
                stmt1.close();
            }
            // All primary key sequence numbers for MEASUREUNIT are cleared first, so no old
            // sequence number survives next to the three new ones.
            sqlList.add("update maxattributecfg set primarykeycolseq =null  where objectname='MEASUREUNIT' and primarykeycolseq is not null");
            sqlList.add("update maxattributecfg set primarykeycolseq =1, changed='Y'  where objectname='MEASUREUNIT' and attributename='MEASUREUNITID'");
            sqlList.add("update maxattributecfg set primarykeycolseq =2, changed='Y'  where objectname='MEASUREUNIT' and attributename='SITEID'");
            sqlList.add("update maxattributecfg set primarykeycolseq =3, changed='Y'  where objectname='MEASUREUNIT' and attributename='ORGID'");
            // The new index name comes from Util and is upper-cased before it is embedded in the
            // inserts below.
            String ixName = getUtil().getNewIndexName("MEASUREUNIT", 1).toUpperCase();
            String partitionName = getUtil().getDefaultStoragePartition(false);
            sqlList.add("insert into maxsysindexes (tbname,storagepartition,changed,name,required,clusterrule,uniquerule,textsearch) values ('MEASUREUNIT','" + partitionName + "','Y','" + ixName + "',0,0,'U',0)");
            sqlList.add("insert into maxsyskeys (ixname,changed,ordering,colseq,colname) values ('" + ixName + "','Y','A',1,'MEASUREUNITID')");
            sqlList.add("insert into maxsyskeys (ixname,changed,ordering,colseq,colname) values ('" + ixName + "','Y','A',2,'SITEID')");
            sqlList.add("insert into maxsyskeys (ixname,changed,ordering,colseq,colname) values ('" + ixName + "','Y','A',3,'ORGID')");
            return sqlList;
        } finally {
            if (stmt1 != null) {
                stmt1.close();
            }
        }
    }

    /**
     * Returns one UPDATE that copies the autokeyname of WORKORDER.WONUM in maxattribute into the
     * WONUM attribute config of WOACTIVITY, WOCHANGE and WORELEASE.
     */
    private String updateAutoKeyNames() {
        String sql = "Update maxattributecfg Set autokeyname = (Select autokeyname from maxattribute Where objectname = 'WORKORDER' And attributename = 'WONUM') Where objectname In ('WOACTIVITY', 'WOCHANGE', 'WORELEASE') And attributename = 'WONUM'";
        return sql;
    }

    /**
     * Builds the SQL that makes each table's unique-ID attribute required, in both maxattributecfg
     * and maxattribute, for attributes that are not required, not internal, and whose attribute
     * and object are not flagged 'R'. The list is returned for the caller to run.
     */
    public ArrayList verifyUniqueIDs() throws Exception {
        ArrayList sqlList = new ArrayList();
        Statement stmt = null;
        try {
            String sql = "Select a.objectname, a.attributename, a.changed From maxattributecfg a, maxtablecfg t, maxobjectcfg o Where a.objectname = tablename And o.objectname = tablename And attributename = uniquecolumnname And required = 0 And internal = 0 And o.changed <> 'R' And a.changed <> 'R'";
            stmt = getUtil().createStatement();
            ResultSet result = stmt.executeQuery(sql);
            while (result.next()) {
                String objName = result.getString(1);
                String attrName = result.getString(2);
                String changed = result.getString(3);
                String sql1 = "Update maxattributecfg Set required = 1";
                // Rows already flagged 'D' keep that flag; every other matched row is flagged 'A'.
                if (!changed.equals("D")) {
                    sql1 = sql1 + ", changed = 'A'";
                }
                String sql12 = sql1 + " Where objectname = '" + objName + "' And attributename = '" + attrName + "'";
                String sql2 = "Update maxattribute Set required = 1" + " Where objectname = '" + objName + "' And attributename = '" + attrName + "'";
                // The maxobjectcfg row is flagged 'M' only when getDbIn() is 3; the 'R' test
                // cannot match here because the query already excludes those rows.
                if (!changed.equals("R") && !changed.equals("D") && getDbIn() == 3) {
                    sqlList.add("Update maxobjectcfg Set changed = 'M' Where objectname = '" + objName + "'");
                }
                sqlList.add(sql12);
                sqlList.add(sql2);
            }
            if (stmt != null) {
                stmt.close();
            }
            return sqlList;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Menu key values are repaired before moveAppIntoModuleIfNeeded, whose updates match rows by
     * keyvalue. updateColumnIDs gives null or zero IDs new values before updateDuplicateUniqueIDs
     * works on duplicates, and verifyUniqueIDs then marks the unique-ID attributes as required. It
     * always returns true, and any failure surfaces as an exception.
     */
    @Override
    public boolean process() throws Exception {
        doMenuKeyValue();
        updateMaxMenu();
        moveAppIntoModuleIfNeeded();
        doSql(updateAutoKeyNames());
        updateColumnIDs();
        updateDuplicateUniqueIDs();
        doSql(verifyUniqueIDs());
        doSql("commit");
        return true;
    }

    // Derives the install root ("drive:/path") from the class location, up to the "tools" directory.
    private String getRootPath() {
        String rootPathlocal = "";
        try {
            String lower = null;
            // The resource URL of the package directory is the starting point; a null URL leaves
            // lower null, the tokenizer below throws, and the catch returns "".
            URL url = getClass().getResource(".");
            if (url != null) {
                String urlString = url.getFile();
                // Drops the leading slash, so "/C:/inst/tools/maximo/classes/..." becomes
                // "C:/inst/tools/maximo/classes/...".
                if (urlString != null && urlString.length() > 1) {
                    lower = urlString.substring(1);
                }
            }
            StringTokenizer parse = new StringTokenizer(lower, ":");
            String partition = "";
            String upperCase = "";
            if (parse.hasMoreTokens()) {
                partition = parse.nextToken();
                // The text after the colon is split on "/"; a path with no colon has no second
                // token, so nextToken throws and the catch returns "".
                parse = new StringTokenizer(parse.nextToken(), "/");
            }
            String part = "";
            while (parse.hasMoreTokens()) {
                part = parse.nextToken();
                // Collects the path segments only up to "tools", so "C:/inst/tools/..." yields
                // partition "C" and upperCase "/inst", and the method returns "C:/inst".
                if (part.equalsIgnoreCase("tools")) {
                    break;
                }
                upperCase = upperCase + "/" + part;
            }
            return partition + ":" + upperCase;
        } catch (Exception e) {
            e.printStackTrace();
            return rootPathlocal;
        }
    }

    /**
     * When Util reports dbOut 2, every statement passes through CommonShell.reformatForSqlsvr
     * before the base class runs it; all single-statement doSql calls in the class go through this
     * override.
     */
    @Override
    public void doSql(String s) throws Exception {
        if (getUtil().dbOut == 2) {
            s = CommonShell.reformatForSqlsvr(getDbConnection(), s);
        }
        super.doSql(s);
    }

    /**
     * For each table whose unique column has a maxsequence entry, finds rows that share a unique
     * ID and gives every row after the first in each group a new ID from the table's sequence.
     * Rows are told apart by the table's key columns or, when there are none apart from the unique
     * column, by a temporary numbered column that is removed afterwards.
     */
    public void updateDuplicateUniqueIDs() throws Exception {
        String sql = "Select t.tablename From maxsequence s, maxtablecfg t Where t.tablename = s.tbname And t.uniquecolumnname = s.name";
        Util util = getUtil();
        Statement stmt = util.createStatement();
        ResultSet result = null;
        try {
            result = stmt.executeQuery(sql);
            while (result.next()) {
                String tbName = result.getString(1);
                String uniqueColumnName = "";
                ArrayList sqlList2 = new ArrayList();
                Statement stmt3 = getUtil().createStatement();
                ResultSet idResult = null;
                // Tables listed in maxtablecfg but missing from the database are skipped.
                if (getUtil().nativeTableExists(tbName)) {
                    // Key columns come from the primary key sequence numbers or else a unique
                    // index other than the one on the unique column; their names are joined into a
                    // comma list such as "siteid, orgid".
                    TreeMap objectCols = getKeyColumns((HashMap) getUtil().getObjectMeta(tbName, false, true, false, true, true, false, false).get(tbName.toUpperCase()));
                    String columnNames = "";
                    for (String key : (Set<String>) objectCols.keySet()) {
                        String value = ((String) objectCols.get(key)).toLowerCase();
                        if (columnNames.length() > 0) {
                            columnNames = columnNames + ", ";
                        }
                        columnNames = columnNames + value;
                    }
                    String columnNames2 = columnNames.toString();
                    String[] cols = new String[columnNames2.length()];
                    // The split leaves a leading space on every name after the first, which the
                    // WHERE text tolerates; an empty list splits into one empty element, which
                    // slot 0 later overwrites.
                    String[] colsList = columnNames2.split("\\,");
                    String uniqueColumn = getUniqueColumnName(tbName);
                    // The counter is reset for each table, so the first duplicate row of each
                    // table triggers a fresh read of the sequence in initIDValue.
                    this.nextAvailable = -1L;
                    long lastID = -1;
                    String seqName = null;
                    String[] tables = {tbName};
                    String tbName2 = tbName.toLowerCase();
                    if (uniqueColumn != null && !uniqueColumn.equals("")) {
                        String radioTable = "";
                        // Null IDs become 0 first, so rows with null IDs are grouped together as
                        // duplicates of 0 by the GROUP BY below.
                        updateNullRecordsToZero(tbName2, uniqueColumn);
                        // With real key columns the query returns the ID followed by the key
                        // values; otherwise a temporary numbered column is added so each duplicate
                        // row can still be told apart.
                        if (columnNames2.length() > 0 && !columnNames2.equalsIgnoreCase(uniqueColumn)) {
                            sql = "Select " + uniqueColumn.toLowerCase() + ", " + columnNames2 + " From " + tbName2.toLowerCase() + " Where " + uniqueColumn.toLowerCase() + " In (Select " + uniqueColumn.toLowerCase() + " From " + tbName2.toLowerCase() + " Group By " + uniqueColumn.toLowerCase() + " Having count(*) > 1) Order By 1";
                        } else {
                            ArrayList radioTable_sqlList = new ArrayList();
                            if (getDbIn() == 1) {
                                // When getDbIn() is 1, WOSTATUS is rebuilt instead: every
                                // persistent attribute is copied, with WOSTATUSID replaced by the
                                // next sequence value, so every row gets a new ID.
                                if (tbName2.equalsIgnoreCase("WOSTATUS")) {
                                    String fieldNames = "";
                                    String columnNames3 = "";
                                    ResultSet attrResult = util.createStatement().executeQuery("select attributename from maxattributecfg where objectname='" + tbName2.toUpperCase() + "' and persistent=1");
                                    String tempUniqueColumnName = "WOSTATUSID";
                                    String radioTableseqName = getSequenceName(tbName2, tempUniqueColumnName);
                                    while (attrResult.next()) {
                                        String attrName = attrResult.getString(1);
                                        if (attrName.equalsIgnoreCase(tempUniqueColumnName)) {
                                            attrName = radioTableseqName + ".nextval " + tempUniqueColumnName;
                                        }
                                        if (columnNames3.equals("")) {
                                            columnNames3 = attrName;
                                        } else {
                                            columnNames3 = columnNames3 + "," + attrName;
                                        }
                                    }
                                    String columnNames4 = columnNames3 + ", rowstamp";
                                    attrResult.close();
                                    // Copies the table through a _BKP table, drops the original
                                    // and renames the copy back, then flags its indexes 'Y' and
                                    // adds the rowstamp trigger SQL from Util.
                                    radioTable_sqlList.add("create table " + tbName2 + "_BKP as select " + columnNames4 + " from " + tbName2 + "");
                                    radioTable_sqlList.add("drop table " + tbName2 + "");
                                    radioTable_sqlList.add("rename " + tbName2 + "_BKP to " + tbName2 + "");
                                    radioTable_sqlList.add("update maxsysindexes set changed='Y' where tbname='" + tbName2.toUpperCase() + "'");
                                    ArrayList rowstampTriggerList = getUtil().getRowstampTriggerSql(tbName2, true);
                                    if (!rowstampTriggerList.isEmpty()) {
                                        for (int i = 0; i < rowstampTriggerList.size(); i++) {
                                            radioTable_sqlList.add((String) rowstampTriggerList.get(i));
                                        }
                                    }
                                    doSql(radioTable_sqlList);
                                    // WOSTATUS has all its IDs replaced by the rebuild, so the
                                    // duplicate search and temporary-column cleanup below are
                                    // skipped for it.
                                    continue;
                                } else {
                                    // Creates a temporary sequence and column, both named
                                    // <table>tempid, and numbers every row 1, 2, 3 and so on.
                                    doSql("create sequence " + tbName2 + "tempid increment by 1");
                                    doSql("alter table " + tbName2 + " add " + tbName2 + "tempid number default 0");
                                    doSql("update " + tbName2 + " set " + tbName2 + "tempid" + "=" + tbName2 + "tempid" + ".nextval");
                                }
                            } else if (getDbIn() == 2) {
                                // When getDbIn() is 2, an IDENTITY column numbers the rows without
                                // a separate sequence.
                                doSql("alter Table " + tbName2 + " add " + tbName2 + "tempid integer IDENTITY(1,1)");
                            } else {
                                doSql("create sequence " + tbName2 + "tempid increment by 1");
                                doSql("alter table " + tbName2 + " add " + tbName2 + "tempid integer not null with default 0");
                                doSql("update " + tbName2 + " set " + tbName2 + "tempid" + "=" + "(" + "nextval for " + tbName2 + "tempid" + ")");
                            }
                            doSql("commit");
                            // The WHERE clause now matches on the temporary column alone, so each
                            // update below hits exactly one row.
                            colsList[0] = "" + tbName2 + "tempid";
                            sql = "Select " + uniqueColumn.toLowerCase() + ", " + tbName2 + "tempid" + " From " + tbName2.toLowerCase() + " Where " + uniqueColumn.toLowerCase() + " In (Select " + uniqueColumn.toLowerCase() + " From " + tbName2.toLowerCase() + " Group By " + uniqueColumn.toLowerCase() + " Having count(*) > 1) Order By 1";
                        }
                        idResult = stmt3.executeQuery(sql);
                        // Rows arrive ordered by ID, so duplicates are adjacent; for IDs 5, 5, 5,
                        // 7, 7 the second and third 5 and the second 7 get new values, and the
                        // first row of each group keeps its ID.
                        while (idResult.next()) {
                            // The sequence is read only once a duplicate row actually exists, so
                            // tables without duplicates never touch their sequence.
                            if (this.nextAvailable < 0) {
                                sqlList2.clear();
                                seqName = getSequenceName(tbName2, uniqueColumn);
                                initIDValue(tbName2.toUpperCase(), uniqueColumn);
                            }
                            long idValue = idResult.getLong(1);
                            String whereClause = getWhereClause(colsList, idResult);
                            // A new ID is drawn for every row, including the first row of a group
                            // that keeps its old value, so some fetched values go unused.
                            long lastID2 = getNextID(seqName);
                            if (idValue == lastID) {
                                sqlList2.addAll(updateTables(tables, uniqueColumn, whereClause, lastID2));
                            }
                            lastID = idValue;
                        }
                        // nextAvailable stays -1 when no duplicates were found, so nothing is run
                        // and maxsequence is left alone.
                        if (this.nextAvailable >= 0) {
                            doSql(sqlList2);
                            // Stores the last value drawn as maxreserved, so later ID assignments
                            // continue beyond the values just used.
                            updateSequence(tbName2, uniqueColumn, this.nextAvailable);
                            doSql("commit");
                        }
                        // This holds exactly when the temporary column was added above, so it is
                        // removed only in that case.
                        if ((columnNames2.length() > 0 && columnNames2.equalsIgnoreCase(uniqueColumn)) || columnNames2.length() == 0) {
                            if (getDbIn() == 1 || getDbIn() == 3) {
                                doSql("drop sequence " + tbName2 + "tempid");
                            }
                            if (getDbIn() != 3) {
                                doSql("alter table " + tbName2 + " drop column " + tbName2 + "tempid");
                            } else {
                                // When getDbIn() is 3, the column is not dropped; the table is
                                // copied into a <table>xxx table and renamed back, and the object
                                // is flagged 'M' unless it is flagged 'R' or 'D'.
                                doSql("create table " + tbName2 + "xxx like " + tbName2 + "");
                                doSql("insert into " + tbName2 + "xxx select * from " + tbName2 + "");
                                doSql("drop table " + tbName2 + "");
                                doSql("rename table " + tbName2 + "xxx to " + tbName2 + "");
                                doSql("update maxobjectcfg set changed = 'M' where objectname = '" + tbName2.toUpperCase() + "' and (changed <> 'R' and changed <> 'D')");
                            }
                        }
                        if (idResult != null) {
                            idResult.close();
                        }
                        if (stmt3 != null) {
                            stmt3.close();
                        }
                    }
                }
            }
        } finally {
            if (result != null) {
                result.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Reads the table name, the attribute rows and the unique column name from the object
     * metadata. The index that covers the unique column is looked up so that it can be excluded
     * when the key columns are taken from a unique index.
     */
    private TreeMap getKeyColumns(HashMap tableMeta) throws Exception {
        String objectname = (String) tableMeta.get("TABLENAME");
        TreeMap objectCols = getColumnsFromTable(tableMeta);
        String ixName = null;
        String uniquecolumnname = (String) tableMeta.get("UNIQUECOLUMNNAME");
        if (uniquecolumnname != null && !uniquecolumnname.equals("")) {
            String[] columnNames = {uniquecolumnname};
            ixName = getUtil().nativeIndexExistsForColumns(objectname, columnNames);
        }
        TreeMap indexMeta = getUtil().getIndexMeta(objectname, false);
        return getKeyColumns(indexMeta, objectCols, ixName);
    }

    /**
     * Builds the ordered key columns of an object. Primary key column sequence numbers from the
     * attribute metadata take priority. Only when none exist are the columns of the first unique ('U')
     * index used, except the excluded one. TreeMap keys are the sequence strings, so they sort as
     * strings: "10" sorts before "2".
     */
    public TreeMap<String, String> getKeyColumns(TreeMap objIndexes, TreeMap objectCols, String ixNameToExclude) throws Exception {
        TreeMap keyColumnLinks = new TreeMap();
        String uniqueRule = "U";
        boolean foundPrimary = false;
        if (objectCols != null && !objectCols.isEmpty()) {
            for (String key : (Set<String>) objectCols.keySet()) {
                HashMap htCol = (HashMap) objectCols.get(key);
                String keySeqNoStr = (String) htCol.get("PRIMARYKEYCOLSEQ");
                if (keySeqNoStr != null && !keySeqNoStr.equals("")) {
                    keyColumnLinks.put(keySeqNoStr, (String) htCol.get("COLUMNNAME"));
                    foundPrimary = true;
                }
            }
        }
        if (!foundPrimary && objIndexes != null && !objIndexes.isEmpty()) {
            for (String key2 : (Set<String>) objIndexes.keySet()) {
                HashMap htIx = (HashMap) objIndexes.get(key2);
                String uniquerule = (String) htIx.get("UNIQUERULE");
                // The isEmpty test means only the first qualifying unique index in name order
                // supplies the columns, and it is never used once primary key columns were found.
                if (uniquerule != null && uniquerule.equals(uniqueRule) && (ixNameToExclude == null || ixNameToExclude.equals("") || !ixNameToExclude.equalsIgnoreCase(key2)) && keyColumnLinks.isEmpty()) {
                    TreeMap emKey = (TreeMap) htIx.get("$MAXSYSKEYS");
                    // Columns are keyed by the index's own $MAXSYSKEYS keys, so they keep the key
                    // order of that index.
                    for (String key3 : (Set<String>) emKey.keySet()) {
                        HashMap htKey = (HashMap) emKey.get(key3);
                        keyColumnLinks.put(key3, (String) htKey.get("COLNAME"));
                    }
                }
            }
        }
        return keyColumnLinks;
    }

    /**
     * Seeds nextAvailable for one table from its maxsequence row. If no row matches, nextAvailable
     * keeps its current value; the returned value is not used by the caller.
     */
    private long initIDValue(String objectname, String colName) throws Exception {
        String sql = "Select sequencename, maxreserved From maxsequence Where tbname = '" + objectname + "' And name = '" + colName + "'";
        Statement stmt1 = getUtil().createStatement();
        ResultSet result1 = stmt1.executeQuery(sql);
        if (result1.next()) {
            // When getDbIn() is 1 or 3 the seed is a fresh value from the named sequence; when it
            // is 2 the stored maxreserved is used and getNextID then counts up from it.
            if (getDbIn() == 1) {
                this.nextAvailable = getNextID(result1.getString(1));
            } else if (getDbIn() == 2) {
                this.nextAvailable = result1.getLong(2);
            } else {
                this.nextAvailable = getNextID(result1.getString(1));
            }
        }
        if (stmt1 != null) {
            stmt1.close();
        }
        return this.nextAvailable;
    }

    /**
     * Returns the next ID and stores it in nextAvailable. When getDbIn() is 1 or 3 each call pulls
     * a new value from the database sequence.
     */
    private long getNextID(String sequencename) throws Exception {
        if (getDbIn() == 1) {
            String sql = "Select " + sequencename + ".NEXTVAL From DUAL";
            String sNext = getUtil().selectString(sql);
            this.nextAvailable = new Long(sNext).longValue();
        } else if (getDbIn() == 3) {
            String sql2 = "Select nextval for " + sequencename + " From sysibm.sysdummy1";
            String sNext2 = getUtil().selectString(sql2);
            this.nextAvailable = new Long(sNext2).longValue();
        } else {
            // For any other database the ID is counted in memory: with maxreserved 100, the first
            // duplicate row gets 101 because initIDValue sets 100 and this call adds one.
            this.nextAvailable++;
        }
        return this.nextAvailable;
    }

    /**
     * Writes the given value into maxreserved for the table and column, both upper-cased to match
     * maxsequence.
     */
    private void updateSequence(String objectname, String colName, long maxreserved) throws Exception {
        doSql("Update maxsequence Set maxreserved = " + maxreserved + " Where tbname = '" + objectname.toUpperCase() + "' And name = '" + colName.toUpperCase() + "'");
    }

    /**
     * When getDbIn() is 2 the index name is qualified with the lower-cased table name; any
     * SQLException from the DROP is caught and ignored.
     */
    private void dropIndex(String ixName, String objectName) throws Exception {
        String sql = "Drop Index ";
        if (getDbIn() == 2) {
            sql = sql + objectName.toLowerCase() + "." + ixName;
        } else {
            sql = sql + ixName;
        }
        try {
            doSql(sql);
        } catch (SQLException e) {
        }
    }

    /**
     * Drops the index named "mxesupg" plus the table name, and only when Util finds that index on
     * the table.
     */
    private void dropIndex(String objectname) throws Exception {
        String ixName = createIndexName(objectname);
        if (getUtil().nativeIndexExists(ixName, objectname)) {
            dropIndex(ixName, objectname);
        }
    }

    /**
     * Table names are lower-cased before the index name is built, so "WORKORDER" maps to
     * "mxesupgworkorder".
     */
    public void dropIndexes(String[] objectnames) throws Exception {
        for (int i = 0; i < objectnames.length; i++) {
            dropIndex(objectnames[i].toLowerCase());
        }
    }

    /**
     * Builds a CREATE INDEX statement over the given columns, comma separated, for example "Create
     * Index ix On wo(a, b)".
     */
    private String createTempIndex(String objectname, String ixName, String[] columns) {
        String sql = "Create Index " + ixName + " On " + objectname.toLowerCase() + "(";
        for (int j = 0; j < columns.length; j++) {
            if (j > 0) {
                sql = sql + ", ";
            }
            sql = sql + columns[j];
        }
        String sql2 = sql + ")";
        return sql2;
    }

    /**
     * Returns null, without building SQL, when an index already covers the columns on that table.
     */
    private String createTempIndex(String objectname, String[] columns) throws Exception {
        String ixName = null;
        String sql = null;
        if (getUtil().nativeIndexExistsForColumns(objectname, columns) == null) {
            ixName = createIndexName(objectname);
            sql = createTempIndex(objectname, ixName, columns);
        }
        return sql;
    }

    private String createIndexName(String objectname) {
        String ixName = "mxesupg" + objectname.toLowerCase();
        return ixName;
    }

    /**
     * Collects one CREATE INDEX per table and runs them together; a table that already has such an
     * index contributes null to the list.
     */
    public void createTempIndexes(String[] tables, String[] columns) throws Exception {
        ArrayList sqlList = new ArrayList();
        for (int i = 0; i < tables.length; i++) {
            sqlList.add(createTempIndex(tables[i], columns));
        }
        doSql(sqlList);
    }

    /**
     * Reads the unique column name for a table from maxtablecfg, upper-casing the table name to
     * match the stored value.
     */
    public String getUniqueColumnName(String objectname) throws Exception {
        String sql = "Select uniquecolumnname From maxtablecfg Where tablename = '" + objectname.toUpperCase() + "'";
        String column1 = getUtil().selectString(sql);
        return column1;
    }

    /**
     * Reads the sequence name for a table and column pair; both names are upper-cased to match
     * maxsequence.
     */
    public String getSequenceName(String objectname, String colName) throws Exception {
        String sql = "Select sequencename From maxsequence Where tbname = '" + objectname.toUpperCase() + "' And name = '" + colName.toUpperCase() + "'";
        String sequencename = getUtil().selectString(sql);
        return sequencename;
    }

    /**
     * Builds an "And"-joined equality test from the key columns and the matching result columns,
     * for example "siteid = 'A' And  orgid Is Null" when orgid is null.
     */
    public String getWhereClause(String[] colsList, ResultSet result) throws Exception {
        ResultSetMetaData resultMeta = result.getMetaData();
        int columnType = 0;
        String whereClause = "";
        for (int i = 0; i < colsList.length; i++) {
            if (i > 0) {
                whereClause = whereClause + " And ";
            }
            String whereClause2 = whereClause + colsList[i];
            // Result column 1 is the unique ID, so the key values start at column 2, in the same
            // order as colsList.
            String colValue = result.getString(i + 2);
            String replacedValue = getUtil().singleToDoubleQuotes(colValue);
            columnType = resultMeta.getColumnType(i + 2);
            // These codes are the java.sql.Types values for SMALLINT, INTEGER, BIGINT, DECIMAL,
            // DOUBLE, FLOAT, NUMERIC and TINYINT; those values go in unquoted, and every other
            // type is quoted.
            if (columnType == 5 || columnType == 4 || columnType == -5 || columnType == 3 || columnType == 8 || columnType == 6 || columnType == 2 || columnType == -6) {
                whereClause = replacedValue == null ? whereClause2 + " Is Null" : whereClause2 + " = " + replacedValue + "";
            } else {
                whereClause = replacedValue == null ? whereClause2 + " Is Null" : whereClause2 + " = '" + replacedValue + "'";
            }
        }
        return whereClause;
    }

    /**
     * Returns the UPDATE that sets the column to the new ID for the rows the WHERE clause selects,
     * with table and column names lower-cased.
     */
    public String updateTable(String objectname, String colName, String whereClause, long lastID) {
        String sql = null;
        return "Update " + objectname.toLowerCase() + " Set " + colName.toLowerCase() + " = " + lastID + " Where " + whereClause;
    }

    /**
     * Builds one such UPDATE per table in the array, all with the same column, condition and ID.
     */
    public ArrayList updateTables(String[] tables, String colName, String whereClause, long lastID) {
        ArrayList sqlList = new ArrayList();
        for (int i = 0; i < tables.length; i++) {
            sqlList.add(updateTable(tables[i], colName, whereClause, lastID));
        }
        return sqlList;
    }

    /**
     * Returns the $MAXATTRIBUTES map found under $ATTRIBUTES, or an empty TreeMap when either
     * level is absent.
     */
    public TreeMap getColumnsFromTable(HashMap tableHash) throws Exception {
        TreeMap columns = new TreeMap();
        TreeMap hmAttributes = (TreeMap) tableHash.get("$ATTRIBUTES");
        if (hmAttributes != null && hmAttributes.containsKey("$MAXATTRIBUTES")) {
            columns = (TreeMap) hmAttributes.get("$MAXATTRIBUTES");
        }
        return columns;
    }

    /**
     * Gives new sequence values to rows whose unique ID is 0 or null, for each table whose unique
     * column has a maxsequence entry, and then moves maxreserved past the values used. All the SQL
     * is collected first and run once after the cursor is closed, so nothing is changed if the
     * scan fails.
     */
    public void updateColumnIDs() throws Exception {
        ArrayList sqlList = new ArrayList();
        String sql = "Select s.sequencename, t.tablename, t.uniquecolumnname From maxsequence s, maxtablecfg t Where t.tablename = s.tbname And t.uniquecolumnname = s.name";
        Util util = getUtil();
        Statement stmt = util.createStatement();
        ResultSet result = null;
        try {
            result = stmt.executeQuery(sql);
            while (result.next()) {
                String sequencename = result.getString(1);
                String objectname = result.getString(2);
                String columnname = result.getString(3).toLowerCase();
                boolean hasLangCodeCol = hasLangCodeColumn(objectname);
                // Skips tables that lack the native column, have no rows, or have no row with a
                // null or zero ID.
                if (util.nativeColumnExists(objectname, columnname) && !util.tableIsEmpty(objectname) && recordExistsWithNullorZero(objectname, columnname)) {
                    if (getDbIn() == 1) {
                        // When getDbIn() is 1, every null, zero or empty ID draws its own NEXTVAL;
                        // on tables with a langcode column the same rows also get the base
                        // language.
                        String sql2 = "Update " + objectname + " Set " + columnname + " = " + sequencename + ".NEXTVAL";
                        if (hasLangCodeCol) {
                            sql2 = sql2 + " , " + "langcode" + " = '" + this.langCode + "'";
                        }
                        sqlList.add(sql2 + " Where " + columnname + " = 0 or " + columnname + " is null or " + columnname + " = ''");
                        // A further NEXTVAL is stored as maxreserved, so the reserved mark is past
                        // every value assigned above.
                        sqlList.add("Update maxsequence Set maxreserved = " + sequencename + ".NEXTVAL Where sequencename = '" + sequencename + "'");
                    } else if (getDbIn() == 2) {
                        // When getDbIn() is 2, IDs are filled only if no row holds a usable ID,
                        // because the IDENTITY numbering starts at 1 and could collide with
                        // existing IDs.
                        if (columnContainsAllNullsorZeros(objectname, columnname)) {
                            String tempTable = objectname.toLowerCase();
                            String identityName = tempTable + "identity";
                            // The temporary IDENTITY column numbers the rows 1 to n; its values
                            // are copied into the ID column, it is dropped, and maxreserved is set
                            // to the highest ID.
                            sqlList.add("Alter Table " + tempTable + " Add " + identityName + " integer IDENTITY(1,1)");
                            sqlList.add("Update " + tempTable + " Set " + columnname + " = " + identityName);
                            sqlList.add("Alter Table " + tempTable + " Drop Column " + identityName);
                            sqlList.add("Update maxsequence Set maxreserved = (Select max(" + columnname + ") From " + tempTable + ") Where sequencename = '" + sequencename + "'");
                        }
                    } else if (getDbIn() == 3) {
                        // When getDbIn() is 3 the same fill is done with "nextval for" syntax, and
                        // the WHERE clause does not test for ''.
                        String sql3 = "Update " + objectname + " Set " + columnname + " = nextval for " + sequencename;
                        if (hasLangCodeCol) {
                            sql3 = sql3 + " , " + "langcode" + " = '" + this.langCode + "'";
                        }
                        sqlList.add(sql3 + " Where " + columnname + " = 0 or " + columnname + " is null");
                        sqlList.add("Update maxsequence Set maxreserved = nextval for " + sequencename + " Where sequencename = '" + sequencename + "'");
                    }
                    sqlList.add("Commit");
                }
            }
        } finally {
            if (result != null) {
                result.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        // The final Commit is added even when no table needed changes, so the list is never empty
        // when it is run.
        sqlList.add("Commit");
        doSql(sqlList);
    }

    /**
     * Checks the native table for a langcode column on the first request for a table and answers
     * from langCodeMap after that; names are upper-cased, so case does not matter.
     */
    public boolean hasLangCodeColumn(String tableName) throws Exception {
        boolean isLangCodeCol = false;
        String tableName2 = tableName.toUpperCase();
        if (!this.langCodeMap.containsKey(tableName2)) {
            isLangCodeCol = getUtil().nativeColumnExists(tableName2, "langcode");
            this.langCodeMap.put(tableName2, new Boolean(isLangCodeCol));
        } else {
            isLangCodeCol = ((Boolean) this.langCodeMap.get(tableName2)).booleanValue();
        }
        return isLangCodeCol;
    }

    /**
     * True when the name exactly equals an entry of SYSTEMTABLES from UpgConstants, and true for
     * "MAXSEQUENCE" in every case; the match is case-sensitive.
     */
    public boolean isSystemTable(String tableName) {
        for (int i = 0; i < SYSTEMTABLES.length; i++) {
            if (tableName.equals(SYSTEMTABLES[i])) {
                return true;
            }
        }
        return tableName.equals("MAXSEQUENCE");
    }

    /**
     * Same test against SYSDATATABLES; "MAXSEQUENCE" also counts as a system data table.
     */
    public boolean isSysDataTable(String tableName) {
        for (int i = 0; i < SYSDATATABLES.length; i++) {
            if (tableName.equals(SYSDATATABLES[i])) {
                return true;
            }
        }
        return tableName.equals("MAXSEQUENCE");
    }

    /**
     * Returns true when the select finds no row, so an empty table also counts as all nulls or
     * zeros.
     */
    public boolean columnContainsAllNullsorZeros(String tableName, String columnname) throws Exception {
        boolean flag = false;
        String sql1 = "";
        if (getDbIn() == 3) {
            sql1 = "select 1 from " + tableName.toLowerCase() + " where (" + columnname.toLowerCase() + "!=0 or " + columnname.toLowerCase() + " is not null)";
        } else {
            sql1 = "select 1 from " + tableName.toLowerCase() + " where (" + columnname.toLowerCase() + "!=0 or " + columnname.toLowerCase() + "!=null)";
        }
        if (getUtil().rowFound(sql1)) {
            flag = false;
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * True when any row has a zero, null or, when getDbIn() is not 3, empty-string value in the
     * column.
     */
    public boolean recordExistsWithNullorZero(String tableName, String columnname) throws Exception {
        String sql1 = "";
        if (getDbIn() == 3) {
            sql1 = "select 1 from " + tableName.toLowerCase() + " where (" + columnname.toLowerCase() + "=0 or " + columnname.toLowerCase() + " is null)";
        } else {
            sql1 = "select 1 from " + tableName.toLowerCase() + " where (" + columnname.toLowerCase() + "=0 or " + columnname.toLowerCase() + " is null or " + columnname.toLowerCase() + "='')";
        }
        if (getUtil().rowFound(sql1)) {
            return true;
        }
        return false;
    }

    /**
     * Sets null, and when getDbIn() is not 3 empty-string, values in the column to 0, but only
     * after a select shows such rows exist; a commit is issued either way.
     */
    public void updateNullRecordsToZero(String tableName, String columnname) throws Exception {
        String sql1 = "";
        if (getDbIn() == 3) {
            sql1 = "select 1 from " + tableName.toLowerCase() + " where (" + columnname.toLowerCase() + " is null)";
        } else {
            sql1 = "select 1 from " + tableName.toLowerCase() + " where (" + columnname.toLowerCase() + " is null or " + columnname.toLowerCase() + "='')";
        }
        if (getUtil().rowFound(sql1)) {
            if (getDbIn() == 3) {
                sql1 = "update " + tableName.toLowerCase() + " set " + columnname.toLowerCase() + "=0 where (" + columnname.toLowerCase() + " is null)";
                doSql(sql1);
            } else {
                sql1 = "update " + tableName.toLowerCase() + " set " + columnname.toLowerCase() + "=0 where (" + columnname.toLowerCase() + " is null or " + columnname.toLowerCase() + "='')";
                doSql(sql1);
            }
        }
        doSql("commit");
    }

    /**
     * For each MODULE element, moves the non-module entries of the same module that sit at a lower
     * position to the end of that module, one at a time.
     */
    public void moveAppIntoModuleIfNeeded() throws Exception {
        Statement stmtmd1 = null;
        Statement stmtmd2 = null;
        ResultSet rsmd1 = null;
        ResultSet rsmd2 = null;
        try {
            String sql1 = "select moduleapp, position from maxmenu where elementtype='MODULE'";
            stmtmd1 = getDbConnection().createStatement();
            stmtmd2 = getDbConnection().createStatement();
            rsmd1 = stmtmd1.executeQuery(sql1);
            while (rsmd1.next()) {
                String moduleapp = rsmd1.getString(1);
                int position = rsmd1.getInt(2);
                // stmtmd2 is re-executed for each module, and re-executing a JDBC statement closes
                // its previous result set, so only the last rsmd2 is left for the finally block.
                String sql2 = "select menutype,moduleapp,keyvalue,elementtype from maxmenu where menutype='MODULE' and elementtype!='MODULE' and moduleapp='" + moduleapp + "' and position<" + position + "";
                rsmd2 = stmtmd2.executeQuery(sql2);
                while (rsmd2.next()) {
                    String keyvalue = rsmd2.getString("keyvalue");
                    String elementtype = rsmd2.getString("elementtype");
                    // The end position is read again for each entry, so each moved entry lands one
                    // position after the previous one: with max position 12, the moves get 13, 14
                    // and so on.
                    String positionstr = getUtil().selectString("select max(position)+1 from maxmenu where moduleapp='" + moduleapp + "' and menutype='MODULE'");
                    if (positionstr != null && !positionstr.equals("")) {
                        int intPosition = Integer.parseInt(positionstr);
                        // A NULL from max(position)+1, as when the module has no MODULE-type rows,
                        // skips the update; the commit still runs.
                        String sql3 = "update maxmenu set position=" + intPosition + " " + " where moduleapp='" + moduleapp + "' and keyvalue='" + keyvalue + "' and menutype='MODULE' and elementtype='" + elementtype + "'";
                        doSql(sql3);
                    }
                    doSql("commit");
                }
            }
        } finally {
            if (rsmd1 != null) {
                rsmd1.close();
            }
            if (stmtmd1 != null) {
                stmtmd1.close();
            }
            if (rsmd2 != null) {
                rsmd2.close();
            }
            if (stmtmd2 != null) {
                stmtmd2.close();
            }
        }
    }

    /**
     * First moves each copied application (one with an originalapp) to the end of its module
     * unless a HEADER sits at its position. Then moves the copied applications found in SUPP and
     * REPORTING into SETUP, and those in SAFETY into PLANS, placing each at its original
     * application's position.
     */
    public void updateMaxMenu() throws Exception {
        Statement stmtapp = null;
        Statement stmtmd = null;
        ResultSet apprs = null;
        ResultSet mdrs = null;
        try {
            String sql = "select app from maxapps where originalapp is not null";
            stmtapp = getDbConnection().createStatement();
            stmtmd = getDbConnection().createStatement();
            apprs = stmtapp.executeQuery(sql);
            int parentposition = 0;
            while (apprs.next()) {
                int subposition = 0;
                String parentmd = "";
                String app = apprs.getString("app");
                // The module of the application's APP menu entry; selectString returns null when
                // there is no such entry.
                String parentmdsql = "select moduleapp from maxmenu where keyvalue='" + app + "' and elementtype='APP'";
                String parentmd2 = getUtil().selectString(parentmdsql);
                String sql1 = "select position from maxmenu where moduleapp='" + parentmd2 + "' and keyvalue='" + app + "' and menutype='MODULE' ";
                mdrs = stmtmd.executeQuery(sql1);
                while (mdrs.next()) {
                    parentposition = mdrs.getInt("position");
                }
                // parentposition is declared outside the loop, so when the position query returns
                // no row it keeps the value from the previous application.
                String headerelementtype = getUtil().selectString("select 1 from maxmenu where menutype='MODULE' and moduleapp='" + parentmd2 + "' and position=" + parentposition + " and subposition=0 and elementtype='HEADER'");
                // The move happens only when there is no HEADER at that position and subposition 0
                // and the module name is not null or empty; the application then goes to
                // max(position)+1 with subposition 0.
                if (headerelementtype == null && parentmd2 != null && !parentmd2.equalsIgnoreCase("")) {
                    String positionstr = getUtil().selectString("select max(position)+1 from maxmenu where moduleapp='" + parentmd2 + "' and menutype='MODULE'");
                    if (positionstr != null && !positionstr.equals("")) {
                        int intPosition = Integer.parseInt(positionstr);
                        doSql("update maxmenu set position=" + intPosition + ", " + " subposition=0 " + " where moduleapp='" + parentmd2 + "' and keyvalue='" + app + "' and menutype='MODULE' and elementtype='APP'");
                    }
                }
            }
        } finally {
            if (apprs != null) {
                apprs.close();
            }
            if (stmtapp != null) {
                stmtapp.close();
            }
            if (mdrs != null) {
                mdrs.close();
            }
            if (stmtmd != null) {
                stmtmd.close();
            }
        }
        doSql("commit");
        // Each pair gives the module to take applications from and the module to move them into.
        String[][] moduleArr = {new String[]{"SUPP", "SETUP"}, new String[]{"REPORTING", "SETUP"}, new String[]{"SAFETY", "PLANS"}};
        Statement stmt = null;
        ResultSet rs = null;
        for (int i = 0; i < moduleArr.length; i++) {
            String sql2 = "";
            String module1 = moduleArr[i][0];
            String module2 = moduleArr[i][1];
            String sql12 = "select keyvalue from maxmenu where moduleapp='" + module1 + "' and elementtype='APP'";
            try {
                stmt = getDbConnection().createStatement();
                rs = stmt.executeQuery(sql12);
                while (rs.next()) {
                    String origApp = "";
                    String origPosition = "";
                    String app2 = rs.getString("keyvalue");
                    String sql13 = "select originalapp from maxapps where app='" + app2 + "'";
                    String orig = getUtil().selectString(sql13);
                    if (orig != null && !orig.equals("")) {
                        String sql3 = "select position from maxmenu where keyvalue='" + orig + "' and elementtype='APP'";
                        String sposition = getUtil().selectString(sql3);
                        if (sposition != null && !sposition.equals("")) {
                            int intPosition2 = Integer.parseInt(sposition);
                            // The subposition subquery takes the highest subposition over all
                            // maxmenu rows at that position, whatever their module, and adds one;
                            // the moved row goes just below those entries.
                            String sql22 = "update maxmenu set moduleapp='" + module2 + "', position=" + intPosition2 + ", " + " subposition=(select max(subposition)+1 from maxmenu where position=" + intPosition2 + ") " + " where moduleapp='" + module1 + "' and keyvalue='" + app2 + "'";
                            doSql(sql22);
                        }
                    }
                }
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
        doSql("commit");
    }

    /**
     * Gives every menu row a usable keyvalue: null values are filled with "M" plus position plus
     * subposition, duplicates are resolved, and empty strings are filled last. The derived value
     * can repeat: position 3 with subposition 12 and position 31 with subposition 2 both give
     * "M312", which the duplicate step then handles.
     */
    public void doMenuKeyValue() throws Exception {
        Statement stmtmd = null;
        ResultSet rsmd = null;
        Statement stmtmd1 = null;
        ResultSet rsmd1 = null;
        try {
            stmtmd = getUtil().createStatement();
            rsmd = stmtmd.executeQuery("select menutype,moduleapp,position,subposition,elementtype from maxmenu where keyvalue is null");
            while (rsmd.next()) {
                String menutype = rsmd.getString(1);
                String moduleapp = rsmd.getString(2);
                int position = rsmd.getInt(3);
                int subposition = rsmd.getInt(4);
                String elementtype = rsmd.getString(5);
                // The new value is the string "M" with position and subposition appended, for
                // example "M45" for position 4 and subposition 5.
                String keyvalue = "M" + position + subposition;
                doSql("update maxmenu set keyvalue='" + keyvalue + "'" + " where moduleapp='" + moduleapp + "' and menutype='" + menutype + "' and elementtype = '" + elementtype + "' and position=" + position + " and subposition=" + subposition + "");
            }
            stmtmd1 = getUtil().createStatement();
            // The grouping runs after the null fill, so it also catches duplicates the fill
            // created.
            rsmd1 = stmtmd.executeQuery("select menutype,moduleapp,elementtype,keyvalue from maxmenu group by menutype,moduleapp,elementtype,keyvalue having count(*) > 1");
            while (rsmd1.next()) {
                String menutype2 = rsmd1.getString(1);
                String moduleapp2 = rsmd1.getString(2);
                String elementtype2 = rsmd1.getString(3);
                String keyvalue2 = rsmd1.getString(4);
                // Groups with a null elementtype are left as they are.
                if (elementtype2 != null) {
                    if (elementtype2.equalsIgnoreCase("APP") || elementtype2.equalsIgnoreCase("OPTION") || elementtype2.equalsIgnoreCase("MODULE")) {
                        deleteMaxMenu(menutype2, moduleapp2, elementtype2, keyvalue2);
                    } else {
                        updateMaxMenu(menutype2, moduleapp2, elementtype2, keyvalue2);
                    }
                }
            }
            updateEmptyKeyVal();
            doSql("commit");
        } finally {
            if (rsmd != null) {
                rsmd.close();
            }
            if (stmtmd != null) {
                stmtmd.close();
            }
            if (rsmd1 != null) {
                rsmd1.close();
            }
            if (stmtmd1 != null) {
                stmtmd1.close();
            }
        }
    }

    /**
     * Deletes all but the first row of a duplicate group, matching each deleted row by its
     * position and subposition. The query has no ORDER BY, so the row that survives is whichever
     * the database returns first.
     */
    public void deleteMaxMenu(String menutype, String moduleapp, String elementtype, String keyvalue) throws Exception {
        Statement stmtmd = null;
        ResultSet rsmd = null;
        try {
            int count = 0;
            stmtmd = getUtil().createStatement();
            rsmd = stmtmd.executeQuery("select position,subposition from maxmenu where moduleapp='" + moduleapp + "' and menutype='" + menutype + "' and elementtype = '" + elementtype + "' and keyvalue='" + keyvalue + "'");
            while (rsmd.next()) {
                count++;
                // The first row is counted but not deleted, so it is the only one of its group
                // left.
                if (count > 1) {
                    int position = rsmd.getInt(1);
                    int subposition = rsmd.getInt(2);
                    doSql("delete from maxmenu where moduleapp='" + moduleapp + "' and menutype='" + menutype + "' and elementtype = '" + elementtype + "' and keyvalue = '" + keyvalue + "' and position=" + position + " and subposition=" + subposition + "");
                }
            }
        } finally {
            if (rsmd != null) {
                rsmd.close();
            }
            if (stmtmd != null) {
                stmtmd.close();
            }
        }
    }

    /**
     * Renames every row of a duplicate group, including the first, to "M" plus its own position
     * and subposition.
     */
    public void updateMaxMenu(String menutype, String moduleapp, String elementtype, String keyvalue) throws Exception {
        Statement stmtmd = null;
        ResultSet rsmd = null;
        try {
            stmtmd = getUtil().createStatement();
            rsmd = stmtmd.executeQuery("select position,subposition from maxmenu where moduleapp='" + moduleapp + "' and menutype='" + menutype + "' and elementtype = '" + elementtype + "' and keyvalue='" + keyvalue + "'");
            while (rsmd.next()) {
                int position = rsmd.getInt(1);
                int subposition = rsmd.getInt(2);
                // The update matches on position and subposition and not on keyvalue, so every row
                // of that menu type, module and element type at that spot gets the new value.
                String newkeyvalue = "M" + position + subposition;
                doSql("update maxmenu set keyvalue='" + newkeyvalue + "'" + " where moduleapp='" + moduleapp + "' and menutype='" + menutype + "' and elementtype = '" + elementtype + "' and position=" + position + " and subposition=" + subposition + "");
            }
        } finally {
            if (rsmd != null) {
                rsmd.close();
            }
            if (stmtmd != null) {
                stmtmd.close();
            }
        }
    }

    /**
     * Same fill as for null key values, applied to rows whose keyvalue is the empty string; for
     * example position 2 and subposition 0 give "M20".
     */
    public void updateEmptyKeyVal() throws Exception {
        Statement stmtmd = null;
        ResultSet rsmd = null;
        try {
            stmtmd = getUtil().createStatement();
            rsmd = stmtmd.executeQuery("select menutype,moduleapp,position,subposition,elementtype from maxmenu where keyvalue =''");
            while (rsmd.next()) {
                String menutype = rsmd.getString(1);
                String moduleapp = rsmd.getString(2);
                int position = rsmd.getInt(3);
                int subposition = rsmd.getInt(4);
                String elementtype = rsmd.getString(5);
                String keyvalue = "M" + position + subposition;
                doSql("update maxmenu set keyvalue='" + keyvalue + "'" + " where moduleapp='" + moduleapp + "' and menutype='" + menutype + "' and elementtype = '" + elementtype + "' and position=" + position + " and subposition=" + subposition + "");
            }
        } finally {
            if (rsmd != null) {
                rsmd.close();
            }
            if (stmtmd != null) {
                stmtmd.close();
            }
        }
    }
}
