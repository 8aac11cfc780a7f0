package psdi.configure;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * A TABLE element of an upgrade metadata document: the new columns of a table (its object),
 *
 *   <TABLE tbname="PERSON">
 *     <COLUMN name="LANGCODE" maxtype="UPPER" length="4" scale="0" required="1"
 *             defaultvalue="EN" title="Language" remarks="..." domainid="..." update="'EN'"/>
 *   </TABLE>
 *
 * The columns go into the pending configuration (maxattributecfg, changed I), which ConfigDB
 * then builds; a table unknown to the metadata becomes a new object. update, an expression,
 * fills the column of existing rows once it is built.
 */
public class TableElement extends Element implements UpgConstants
{
	/** The object metadata of the table, when the element was made from it. */
	protected HashMap meta = null;

	public TableElement(String name, Namespace namespace)
	{
		super(name, namespace);
	}

	/**
	 * An element for the table of the object metadata (Util.getObjectMeta with attributes).
	 */
	public TableElement(String tbname, HashMap meta, Namespace namespace)
	{
		super("TABLE", namespace);
		setAttribute("tbname", tbname);
		this.meta = meta;
	}

	/** The attributes ($ATTRIBUTES/$MAXATTRIBUTES) of object metadata; empty when there is none. */
	static TreeMap getColumns(HashMap tableMeta)
	{
		TreeMap all = (tableMeta == null) ? null : (TreeMap)tableMeta.get("$ATTRIBUTES");
		return (all == null || !all.containsKey("$MAXATTRIBUTES")) ? new TreeMap() : (TreeMap)all.get("$MAXATTRIBUTES");
	}

	static String quote(String value)
	{
		return (value == null || value.length() == 0) ? "null" : "'" + value.replace("'", "''") + "'";
	}

	static String number(String value, String dflt)
	{
		return (value == null || value.length() == 0) ? dflt : String.valueOf(Long.parseLong(value.trim()));
	}

	/**
	 * Statements adding the columns that the table does not have yet to the pending
	 * configuration, and marking its object for change (a new object when tableMeta is empty).
	 */
	public ArrayList getAddSql(String table, Connection con, Util util, HashMap tableMeta) throws Exception
	{
		ArrayList sql = new ArrayList();
		TreeMap columns = getColumns(tableMeta);
		String object = (tableMeta == null || tableMeta.get("OBJECTNAME") == null) ? table : (String)tableMeta.get("OBJECTNAME");
		for (Iterator i = getChildren("COLUMN").iterator(); i.hasNext();)
		{
			Element c = (Element)i.next();
			String name = c.getAttributeValue("name").toUpperCase();
			if (columns.containsKey(name))
				continue;
			sql.add("insert into maxattributecfg (objectname, attributename, attributeno, columnname, entityname, maxtype, length, " +
				"scale, required, persistent, defaultvalue, title, remarks, domainid, changed) values (" + quote(object) + ", " +
				quote(name) + ", (select coalesce(max(attributeno), 0) + 1 from maxattributecfg where objectname = " + quote(object) +
				"), " + quote(name) + ", " + quote(table) + ", " + quote(c.getAttributeValue("maxtype").toUpperCase()) + ", " +
				number(c.getAttributeValue("length"), "0") + ", " + number(c.getAttributeValue("scale"), "0") + ", " +
				number(c.getAttributeValue("required"), util.getNo()) + ", " + util.getYes() + ", " +
				quote(c.getAttributeValue("defaultvalue")) + ", " + quote(c.getAttributeValue("title")) + ", " +
				quote(c.getAttributeValue("remarks")) + ", " + quote(c.getAttributeValue("domainid")) + ", 'I')");
		}
		if (sql.isEmpty())
			return sql;

		if (tableMeta == null || tableMeta.isEmpty())
		{
			sql.add(0, "insert into maxtablecfg (tablename) values (" + quote(table) + ")");
			sql.add(0, "insert into maxobjectcfg (objectname, entityname, persistent, isview, changed) values (" + quote(table) + ", " +
				quote(table) + ", " + util.getYes() + ", " + util.getNo() + ", 'I')");
		}
		else
			sql.add("update maxobjectcfg set changed = 'A' where objectname = " + quote(object) + " and changed = 'N'");
		return sql;
	}

	/**
	 * Statements filling the columns that have an update expression in the rows where they are
	 * still null.
	 */
	public ArrayList getUpdateSql(String table, Connection con, Util util, HashMap tableMeta) throws Exception
	{
		ArrayList sql = new ArrayList();
		for (Iterator i = getChildren("COLUMN").iterator(); i.hasNext();)
		{
			Element c = (Element)i.next();
			String expression = c.getAttributeValue("update");
			if (expression != null && expression.length() > 0)
				sql.add("update " + table.toLowerCase() + " set " + c.getAttributeValue("name").toLowerCase() + " = " + expression +
					" where " + c.getAttributeValue("name").toLowerCase() + " is null");
		}
		return sql;
	}

	/**
	 * Statements giving the attributes of this view the type, length and scale of the attribute
	 * of the same name of the table it shows (tableMeta), marking the view for change.
	 */
	public ArrayList adjustView(HashMap tableMeta, Util util) throws Exception
	{
		ArrayList sql = new ArrayList();
		TreeMap viewCols = getColumns(meta);
		TreeMap tableCols = getColumns(tableMeta);
		String view = getAttributeValue("tbname");
		for (Iterator i = viewCols.keySet().iterator(); i.hasNext();)
		{
			String name = (String)i.next();
			HashMap v = (HashMap)viewCols.get(name);
			HashMap t = (HashMap)tableCols.get(name);
			if (t == null || "R".equals(v.get("CHANGED")))
				continue;
			if (!t.get("MAXTYPE").equals(v.get("MAXTYPE")) || !t.get("LENGTH").equals(v.get("LENGTH")) || !t.get("SCALE").equals(v.get("SCALE")))
				sql.add("update maxattributecfg set maxtype = " + quote((String)t.get("MAXTYPE")) + ", length = " + t.get("LENGTH") +
					", scale = " + t.get("SCALE") + ", changed = 'A' where objectname = " + quote(view) + " and attributename = " + quote(name));
		}
		if (!sql.isEmpty())
			sql.add("update maxobjectcfg set changed = 'A' where objectname = " + quote(view) + " and changed = 'N'");
		return sql;
	}
}
