package psdi.configure;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * An INDEX element of an upgrade metadata document:
 *
 *   <INDEX ixname="PERSON_NDX9" tbname="PERSON" uniquerule="D">
 *     <KEY colname="DISPLAYNAME" ordering="A"/>
 *   </INDEX>
 *
 * The index of that name is dropped (natively and from the index metadata) before the new
 * metadata loads, and the element's definition goes into the index metadata (changed Y), which
 * the next ConfigDB builds. An element without KEY children names an obsolete index that is
 * only dropped.
 */
public class IndexElement extends Element implements UpgConstants
{
	public IndexElement(String name, Namespace namespace)
	{
		super(name, namespace);
	}

	public ArrayList getDropSql(String table, String ixname, Connection con, Util util, HashMap ixMeta) throws Exception
	{
		ArrayList sql = new ArrayList();
		if (util.nativeIndexExists(ixname, table))
			sql.add("drop index " + ixname.toLowerCase());
		sql.add("delete from maxsyskeys where ixname = " + TableElement.quote(ixname.toUpperCase()));
		sql.add("delete from maxsysindexes where name = " + TableElement.quote(ixname.toUpperCase()));
		return sql;
	}

	public ArrayList getAddSql(String table, String ixname, Connection con, Util util, HashMap ixMeta) throws Exception
	{
		ArrayList sql = new ArrayList();
		if (getChildren("KEY").isEmpty() || util.rowFound("select 1 from maxsysindexes where name = " + TableElement.quote(ixname.toUpperCase())))
			return sql;
		String rule = getAttributeValue("uniquerule");
		sql.add("insert into maxsysindexes (name, tbname, uniquerule, changed, maxsysindexesid) values (" + TableElement.quote(ixname.toUpperCase()) +
			", " + TableElement.quote(table.toUpperCase()) + ", " + TableElement.quote(rule == null ? "D" : rule) + ", 'Y', maxsysindexesseq.nextval)");
		int seq = 0;
		for (Iterator i = getChildren("KEY").iterator(); i.hasNext();)
		{
			Element key = (Element)i.next();
			String ordering = key.getAttributeValue("ordering");
			sql.add("insert into maxsyskeys (ixname, colname, colseq, ordering, changed, maxsyskeysid) values (" +
				TableElement.quote(ixname.toUpperCase()) + ", " + TableElement.quote(key.getAttributeValue("colname").toUpperCase()) +
				", " + (++seq) + ", " + TableElement.quote(ordering == null ? "A" : ordering) + ", 'Y', maxsyskeysseq.nextval)");
		}
		return sql;
	}
}
