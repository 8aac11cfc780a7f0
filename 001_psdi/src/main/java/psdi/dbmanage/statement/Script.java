package psdi.dbmanage.statement;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import psdi.dbmanage.ScriptConnection;

/**
 * A database change script: its statements in order. A script file (.dbc) is XML,
 *
 *   <script description="...">
 *     <freeform description="...">
 *       <sql target="all">insert into ...;</sql>
 *       <sql target="not_db2">...</sql>
 *     </freeform>
 *   </script>
 *
 * and a plain SQL script becomes one freeform statement for all servers.
 */
public class Script
{
	private String name;
	/**
	 * Statements run in the order they were added, the order of the file.
	 */
	private Vector<ChangeStatement> statements = new Vector<ChangeStatement>();
	private ScriptConnection connection;

	public Script(String name)
	{
		this.name = name;
	}

	/** A script of the SQL text: one freeform statement whose sql targets every server. */
	public static Script createFromSQLScript(String name, String text) throws Exception
	{
		Script script = new Script(name);
		Element node = new Element(FreeFormStatement.NODENAME).setAttribute("description", name);
		// The whole text becomes one sql element targeting all servers.
		node.addContent(new Element("sql").setAttribute("target", "all").setText(text));
		script.statements.add(new FreeFormStatement(script, node));
		return script;
	}

	/** The script of an XML script file. */
	public static Script createFromFile(String path) throws Exception
	{
		// Built without DTD validation; a malformed file throws here before any statement is made.
		Element root = new SAXBuilder(false).build(new File(path)).getRootElement();
		// Named by the file name alone, without its directory.
		Script script = new Script(new File(path).getName());
		for (Iterator i = root.getChildren().iterator(); i.hasNext();)
		{
			Element node = (Element)i.next();
			// Only freeform statements are known; any other element fails the whole read, so no
			// partial script is returned.
			if (!node.getName().equals(FreeFormStatement.NODENAME))
				throw new Exception(path + ": unknown statement " + node.getName());
			script.statements.add(new FreeFormStatement(script, node));
		}
		return script;
	}

	public String getName()
	{
		return name;
	}

	public Vector<ChangeStatement> getStatements()
	{
		// The live vector: changes by the caller change the script.
		return statements;
	}

	public ScriptConnection getConnection()
	{
		// Null until setConnection, which ScriptRun.run calls before validating.
		return connection;
	}

	public void setConnection(ScriptConnection connection)
	{
		this.connection = connection;
	}
}
