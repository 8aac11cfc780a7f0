/*
 * Runs the SQL text of each "sql" child of a freeform script node, for those children whose target
 * covers the current server type. run splits each child's text into statements. It skips blank and
 * comment lines, and reads trigger, procedure and package definitions as single units. Other lines
 * are joined until a semicolon or "go" ends them, with single quotes tracked so that terminators
 * inside literals do not split. executeFreeFormStatement skips commit lines and sends an insert
 * that the connection reports as missing required columns through a TempTableModel cached per
 * table. Those models live in a lazily built map, and their tables are dropped before the
 * connection's getUnruly object is stopped.
 */
package psdi.dbmanage.statement;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

import psdi.dbmanage.ServerType;
import psdi.util.MXException;

public class FreeFormStatement extends ChangeStatement {
    public static final String NODENAME = "freeform";
    /**
     * Keyed by lowercased table name; it stays null until an insert first needs filling, and run
     * checks for that before dropping any temporary tables.
     */
    private HashMap<String, TempTableModel> tempTableMap = null;
    private static final String CREATE_PACKAGE = "CREATE OR REPLACE PACKAGE ";
    private static final String BODY_KEYWORD = "BODY ";
    private static final String BAD_STATEMENT_ORACLE = "insert into numericdomain ( domainid, value, description, siteid, orgid, numericdomainid, rowstamp) values ('TICKETPRIORITY', 5, 'Planning', null, null, numericdomainseq.nextval, maxseq.nextval)";
    private static final String BAD_STATEMENT_DB2 = "insert into numericdomain ( domainid, value, description, siteid, orgid, numericdomainid, rowstamp) values ('TICKETPRIORITY', 5, 'Planning', null, null, nextval for numericdomainseq, nextval for maxseq)";
    /**
     * run swaps in this text when a statement exactly equals the bad statement for the current
     * server; it leaves out the rowstamp column.
     */
    private static final String GOOD_STATEMENT = "insert into numericdomain ( domainid, value, description, siteid, orgid, numericdomainid) values ('TICKETPRIORITY', 5, 'Planning', null, null, numericdomainseq.nextval)";

    public FreeFormStatement(Script script, Element xmlStatementNode) throws Exception {
        super(NODENAME, script, xmlStatementNode);
    }

    @Override
    public String toString() {
        return NODENAME + ": " + this.getString("description");
    }

    /**
     * A freeform node with no sql children is rejected here.
     */
    public void validate() throws Exception {
        if (this.getChildren("sql").isEmpty()) {
            throw new Exception("At least one SQL statement required in FreeForm statement");
        }
    }

    private HashMap<String, TempTableModel> getTempTableMap() {
        if (this.tempTableMap == null) {
            this.tempTableMap = new HashMap<String, TempTableModel>();
        }
        return this.tempTableMap;
    }

    public void run() throws Exception {
        this.getConnection().getUnruly().start();
        ServerType st = this.getServerType();
        for (StatementElement sqlNode : (List<StatementElement>) (List) this.getChildren("sql")) {
            // The target attribute is "all", "not_" followed by a server name, or a single server
            // name; children aimed at other servers are skipped.
            Set<ServerType> serverSet = this.getTargetSet(sqlNode.getString("target"));
            if (serverSet.contains(st)) {
                List<String> lines = new ArrayList<String>();
                LineNumberReader lnReader = new LineNumberReader(new StringReader(sqlNode.getText()));
                // It is set false after a CREATE PROCEDURE line so that semicolons inside the body
                // do not end the statement; only a later "go" line ends it and sets it back.
                boolean sameLineForRelatedStatement = true;
                StringBuffer sb = null;
                boolean inQuote = false;
                String s = null;
                while ((s = lnReader.readLine()) != null) {
                    s = s.trim();
                    // Comment-like lines are skipped only outside a quote, so a literal spanning
                    // lines keeps text such as "--".
                    if (!inQuote && (s.equals("") || s.startsWith("//") || s.startsWith("--") || s.startsWith("REM ") || s.equals("REM"))) {
                        continue;
                    }
                    if (s.startsWith("/*")) {
                        this.readMultiLineComment(s, lnReader);
                        continue;
                    }
                    // These definitions are read up to a line holding only "/" and run as one
                    // statement; this happens only when no other statement is half built.
                    if (sb == null && s.startsWith("CREATE OR REPLACE TRIGGER")) {
                        sb = this.readTriggerDefinition(s, lnReader);
                        lines.add(sb.toString());
                        sb = null;
                        continue;
                    }
                    if (sb == null && s.startsWith("CREATE OR REPLACE PROCEDURE")) {
                        sb = this.readTriggerDefinition(s, lnReader);
                        lines.add(sb.toString());
                        sb = null;
                        continue;
                    }
                    if (sb == null && s.startsWith("CREATE OR REPLACE PACKAGE ")) {
                        sb = this.readPackageDefinition(s, lnReader);
                        lines.add(sb.toString());
                        sb = null;
                        continue;
                    }
                    if (sb == null && s.startsWith("CREATE PROCEDURE")) {
                        sameLineForRelatedStatement = false;
                    }
                    boolean isTerminalLine = false;
                    // An odd number of quotes on the line toggles the in-quote state
                    inQuote = inQuote != (this.countQuotes(s) % 2 == 1);
                    // Terminators count only outside quotes: a line ending "'a;" with its quote
                    // still open is appended, and the statement goes on.
                    if (!inQuote) {
                        if (s.endsWith(";") && sameLineForRelatedStatement) {
                            isTerminalLine = true;
                            // The trailing semicolon is cut before the text is kept, since it is
                            // not sent to the database.
                            s = s.substring(0, s.length() - 1).trim();
                        } else if (s.trim().equalsIgnoreCase("go")) {
                            s = "";
                            sameLineForRelatedStatement = true;
                            isTerminalLine = true;
                        }
                    }
                    // This avoids starting an empty statement, for example from a lone ";" or "go"
                    // line with nothing pending.
                    if (sb == null && s.trim().equals("")) continue;
                    if (sb == null) {
                        sb = new StringBuffer(s);
                    } else {
                        // Lines are joined with single spaces, so each statement is sent as one
                        // line.
                        sb.append(" ").append(s);
                    }
                    if (!isTerminalLine) continue;
                    lines.add(sb.toString());
                    sb = null;
                }
                // Text after the last terminator still runs as a final statement.
                if (sb != null) {
                    lines.add(sb.toString());
                }
                for (String statement : lines) {
                    if (st.equals(ServerType.DB2) && statement.trim().equals(BAD_STATEMENT_DB2) || st.equals(ServerType.Oracle) && statement.trim().equals(BAD_STATEMENT_ORACLE)) {
                        statement = GOOD_STATEMENT;
                    }
                    this.executeFreeFormStatement(statement);
                }
            }
        }
        if (this.tempTableMap != null) {
            for (TempTableModel mdl : this.tempTableMap.values()) {
                mdl.dropTemporaryTable();
            }
        }
        this.getConnection().getUnruly().stop();
    }

    /**
     * The name is the text between the "CREATE OR REPLACE PACKAGE " prefix (and an optional "BODY
     * ") and " IS", so the header line must contain " IS". For example, "CREATE OR REPLACE PACKAGE
     * BODY pk IS" gives "pk", and reading stops after a line starting "END pk". Newlines are kept.
     */
    private StringBuffer readPackageDefinition(String s, LineNumberReader lnReader) throws IOException {
        StringBuffer sb = new StringBuffer(s);
        String packageName = s;
        packageName = packageName.substring(CREATE_PACKAGE.length()).trim();
        if (packageName.startsWith(BODY_KEYWORD)) {
            packageName = packageName.substring(BODY_KEYWORD.length());
        }
        packageName = packageName.substring(0, packageName.indexOf(" IS")).trim();
        String endKeyword = "END " + packageName;
        while ((s = lnReader.readLine()) != null) {
            sb.append("\n").append(s);
            if (!s.trim().startsWith(endKeyword)) continue;
            return sb;
        }
        return sb;
    }

    private void readMultiLineComment(String s, LineNumberReader lnReader) throws IOException {
        if (s.endsWith("*/")) {
            return;
        }
        while ((s = lnReader.readLine()) != null) {
            if (!s.trim().endsWith("*/")) continue;
            return;
        }
    }

    /**
     * The "/" line is consumed but not appended; without one, reading continues to the end of the
     * text.
     */
    private StringBuffer readTriggerDefinition(String s, LineNumberReader lnReader) throws IOException {
        boolean done = false;
        StringBuffer sb = new StringBuffer(s);
        while (!done && (s = lnReader.readLine()) != null) {
            if ((s = s.trim()).equals("/")) {
                done = true;
                continue;
            }
            sb.append(" ").append(s);
        }
        return sb;
    }

    /**
     * Counts single quotes; an escaped '' adds two, so it leaves the quote parity unchanged.
     */
    private int countQuotes(String s) {
        if (s == null) {
            return 0;
        }
        int numQuotes = 0;
        int index = 0;
        String match = "'";
        index = s.indexOf(match, index);
        while (index != -1) {
            ++numQuotes;
            index = s.indexOf(match, index + 1);
        }
        return numQuotes;
    }

    /**
     * Any statement beginning with "commit", in any case, is skipped. Only the
     * missing-required-column insert error is handled by filling; other errors are rethrown.
     */
    private void executeFreeFormStatement(String insertStatement) throws MXException {
        if (insertStatement.toLowerCase().startsWith("commit")) {
            return;
        }
        try {
            this.doSql(insertStatement);
        }
        catch (MXException me) {
            if (!this.getConnection().isInsertMissingRequired(insertStatement, me)) {
                throw me;
            }
            this.fillInMissingRequiredFields(insertStatement);
        }
    }

    /**
     * Sends the insert to the temporary table by rewriting the first space-prefixed table name. If
     * a row went in, required columns are filled and the rows are copied to the real table. The
     * temporary rows are then cleared so the next fill starts empty.
     */
    private void fillInMissingRequiredFields(String insertStatement) throws MXException {
        this.log("FillReqdCol", null);
        String insertTableName = this.getInsertTable(insertStatement);
        TempTableModel mdl = this.getTempTableModel(insertTableName.toLowerCase());
        String tempTableName = mdl.getTempTableName();
        insertStatement = insertStatement.replaceFirst(" " + insertTableName, " " + tempTableName);
        int rows = this.doSql(insertStatement);
        if (rows > 0) {
            mdl.fillRequiredColumns();
            mdl.copyFromTempRows();
        }
        mdl.clearTemporaryRows();
    }

    private TempTableModel getTempTableModel(String tableName) throws MXException {
        HashMap<String, TempTableModel> tableMap = this.getTempTableMap();
        TempTableModel tableModel = tableMap.get(tableName);
        if (tableModel == null) {
            tableModel = new TempTableModel(this.getConnection(), tableName);
            tableMap.put(tableName, tableModel);
        }
        return tableModel;
    }

    /**
     * Drops "insert" plus one character, then "into" plus one, and reads up to whitespace or "(".
     * For example, "insert into numericdomain ( ..." gives "numericdomain". The scan starts at
     * index 1, so the name has at least one character.
     */
    private String getInsertTable(String insertStatement) {
        insertStatement = insertStatement.trim();
        insertStatement = insertStatement.substring(7);
        insertStatement = insertStatement.trim().substring(5).trim();
        char[] chars = insertStatement.toCharArray();
        int i = 1;
        while (!Character.isWhitespace(chars[i]) && chars[i] != '(') {
            ++i;
        }
        return new String(chars, 0, i);
    }

    /**
     * For example, "not_oracle" returns every server except the one getServer finds for "oracle";
     * "all" is matched case-sensitively.
     */
    private Set<ServerType> getTargetSet(String targetString) {
        if (targetString.equals("all")) {
            return ServerType.getAllServers();
        }
        if (targetString.startsWith("not_")) {
            Set<ServerType> set = ServerType.getAllServers();
            set.remove(ServerType.getServer(targetString.substring("not_".length())));
            return set;
        }
        HashSet<ServerType> set = new HashSet<ServerType>();
        set.add(ServerType.getServer(targetString));
        return set;
    }
}
