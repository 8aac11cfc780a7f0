package psdi.dbmanage.statement;

import java.text.MessageFormat;
import java.util.Arrays;

import org.jdom.Element;

import psdi.dbmanage.ScriptConnection;
import psdi.dbmanage.ServerType;
import psdi.util.MXException;

/**
 * A statement of a database change script (an element such as freeform): it checks its own
 * content (validate) and does its change (run) on the connection of the script's run.
 */
public abstract class ChangeStatement extends StatementElement
{
	/** Texts of the log entries, by key. */
	private static final String[][] LOG_TEXTS = {
		{"FillReqdCol", "Insert without its required columns: filling them through a temporary table."},
		{"Running", "Running {0}"}};

	protected Script script;

	public ChangeStatement(String nodeName, Script script, Element xmlStatementNode)
	{
		super(nodeName);
		this.script = script;
		copyFrom(xmlStatementNode);
	}

	public abstract void validate() throws Exception;

	public abstract void run() throws Exception;

	public String toString()
	{
		return getName();
	}

	public ScriptConnection getConnection()
	{
		// Null until the script's run has set the connection.
		return script.getConnection();
	}

	public ServerType getServerType()
	{
		return getConnection().getServerType();
	}

	public int doSql(String sql) throws MXException
	{
		return getConnection().doSql(sql);
	}

	/** Write the log entry of the key with its parameters to the output of the run. */
	public void log(String key, Object[] params)
	{
		String text = key;
		// No break: the last matching entry wins, and an unknown key is logged as the key itself.
		for (int xx = 0; xx < LOG_TEXTS.length; xx++)
			if (LOG_TEXTS[xx][0].equals(key))
				text = LOG_TEXTS[xx][1];
		// Parameters fill placeholders only when the text has one; otherwise they are appended as
		// a list, so ("FillReqdCol", {"T"}) logs the text then " [T]".
		getConnection().getOutputStream().println("\t" + (params == null ? text
			: text.indexOf('{') >= 0 ? MessageFormat.format(text, params) : text + " " + Arrays.asList(params)));
	}
}
