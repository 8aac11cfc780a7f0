package psdi.configure;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Upgrade comparison element for MAXAPPS rows; the constructor fills the inherited maps, and
 * buildFromHashMaps turns them into KEY rows.
 */
public class SysDataElementMAXAPPS extends SysDataElement 
                                       implements UpgConstants {

	public SysDataElementMAXAPPS() {
		super();
	}

	public SysDataElementMAXAPPS(String name) {
		super(name);
	}

	public SysDataElementMAXAPPS(String name, Namespace namespace) {
		super(name, namespace);
	}

	public SysDataElementMAXAPPS(String name, String uri) {
		super(name, uri);
	}

	public SysDataElementMAXAPPS(String name, String prefix, String uri) {
		super(name, prefix, uri);
	}

	/**
	 * 
	 * This ctor takes all of the hash maps and the codes file.
	 * The hash maps have data for MAXAPPS.
	 * This child's job is to call the super with the correct data.
	 */
	public SysDataElementMAXAPPS(String tbname, TreeMap newCol, TreeMap oldCol, 
			TreeMap newData, TreeMap oldData, 
			TreeMap newDataOldKeys, TreeMap keyCols, 
			File codefile) throws Exception {
		// The table name is upper-cased both for the element name and for the stored tbname.
		super(tbname.toUpperCase());
		this.tbname = tbname.toUpperCase();
		this.newCol = newCol;
		this.oldCol = oldCol;
		this.newData = newData;
		this.oldData = oldData;
		this.newDataOldKeys = newDataOldKeys;
		this.keyCols = keyCols;
		scanKeyCols();
		// MAXAPPSID is never written as an update.
		doNotUpdateCols = new String[] { "MAXAPPSID" };
		// super "remembers" these hashmaps.
		// buildFromHashMaps uses them.
		buildFromHashMaps();
	}
	
	/**
	 * add one the JDOM row for a MAXAPPS row
	 * @param key - key value.
	 * @param newVals - all the attributes with values for the new database.
	 */
	public void addOneRow(String key, HashMap newVals) throws Exception {
		Element row = new Element("KEY");
		row.setAttribute("key",key);
		row.setAttribute("status","NEWONLY");
		Iterator i = newVals.keySet().iterator();
		while (i.hasNext()) {
			String colName = (String) i.next();
			// REPORTOBJECT is never written to the output rows.
			if (colName.equalsIgnoreCase("REPORTOBJECT")) {
				continue;
			}
			String value = (String) newVals.get(colName);
			// Null values are written as empty strings, so null and "" look the same in the
			// output.
			if (value == null) {
				value = "";
			}
			Element attr = new Element("ATTRIBUTE");
			attr.setAttribute("name",  colName);
			attr.setAttribute("new", value);
			row.addContent(attr);
		}
		setKeyAttributes(row, newVals);
		addCodes(row, key);
		// A row is added only if haveDup does not report it already present.
		if (!haveDup(row)) {
			this.addContent(row);
		}
	}
	
}
