/*
 * Builds JDOM KEY elements describing MAXRELATIONSHIP rows for a configuration comparison. NEWONLY
 * rows list every attribute of a key found only in the new data. OLDANDNEW rows list just the
 * changed attributes. Both builders skip DBJOINREQUIRED and CARDINALITY, use "" for null values,
 * add the key attributes and codes, and append the row only when haveDup reports no duplicate.
 */
package psdi.configure;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.Namespace;

public class SysDataElementMAXRELATIONSHIP extends SysDataElement

                                       implements UpgConstants {

	public SysDataElementMAXRELATIONSHIP() {
		super();
	}

	public SysDataElementMAXRELATIONSHIP(String name) {
		super(name);
	}

	public SysDataElementMAXRELATIONSHIP(String name, Namespace namespace) {
		super(name, namespace);
	}

	public SysDataElementMAXRELATIONSHIP(String name, String uri) {
		super(name, uri);
	}

	public SysDataElementMAXRELATIONSHIP(String name, String prefix, String uri) {
		super(name, prefix, uri);
	}

	/**
	 * 
	 * This ctor takes all of the hash maps and the codes file.
	 * The hash maps have data for MAXRELATIONSHIP.
	 * This child's job is to call the super with the correct data.
	 */
	public SysDataElementMAXRELATIONSHIP(String tbname, TreeMap newCol, TreeMap oldCol, 
			TreeMap newData, TreeMap oldData, 
			TreeMap newDataOldKeys, TreeMap keyCols, 
			File codefile) throws Exception {
		// The element name and tbname are both upper-cased, so "maxrelationship" yields
		// "MAXRELATIONSHIP".
		super(tbname.toUpperCase());
		this.tbname = tbname.toUpperCase();
		this.newCol = newCol;
		this.oldCol = oldCol;
		this.newData = newData;
		this.oldData = oldData;
		this.newDataOldKeys = newDataOldKeys;
		this.keyCols = keyCols;
		scanKeyCols();
		// Assigned before buildFromHashMaps, so the generated ID column is already excluded when
		// the rows are built.
		doNotUpdateCols = new String[] { "MAXRELATIONSHIPID" };
		// super "remembers" these hashmaps.
		// buildFromHashMaps uses them.
		buildFromHashMaps();
	}
	
	/**
	 * add one the JDOM row for a MAXRELATIONSHIP row
	 * @param key - key value.
	 * @param newVals - all the attributes with values for the new database.
	 */
	public void addOneRow(String key, HashMap newVals) throws Exception {
		Element row = new Element("KEY");
		row.setAttribute("key",key);
		row.setAttribute("status","NEWONLY");
		// Only keys present in newVals are visited, so a column found only in the old data never
		// appears in the row.
		Iterator i = newVals.keySet().iterator();
		while (i.hasNext()) {
			String colName = (String) i.next();
			if (colName.equalsIgnoreCase("DBJOINREQUIRED") ||
                colName.equalsIgnoreCase("CARDINALITY") ) {
				continue;
			}
			String value = (String) newVals.get(colName);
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
		if (!haveDup(row)) {
			this.addContent(row);
		}
	}
	
   /**
    * Emits a row only when at least one updatable column differs. Null and "" count as equal, so
    * old null against new "" adds no attribute, while old "A" against new "B" adds an ATTRIBUTE
    * with new="B" and old="A".
    */
   public void compareRows(String key, HashMap newVals, HashMap oldVals) throws Exception 
   {
      boolean        different = false;
      Element        row       = new Element("KEY");
      row.setAttribute("key", key);
      row.setAttribute("status", "OLDANDNEW");
      Element attr;
      Iterator i = newVals.keySet().iterator();
      while (i.hasNext()) 
      {
         String colName = (String) i.next();
         if (colName.equalsIgnoreCase("DBJOINREQUIRED") ||
             colName.equalsIgnoreCase("CARDINALITY") ) {
            continue;
         }
         String newValue = (String) newVals.get(colName);
         if (newValue == null) {
            newValue = "";
         }
         String oldValue = (String) oldVals.get(colName);
         if (oldValue == null) {
            oldValue = "";
         }
         if (!oldValue.equals(newValue)) 
         {
            // A column that differs but is not updatable neither appears nor marks the row as
            // different.
            if (canUpdateColumn(colName))
            {
               different = true;
               attr = new Element("ATTRIBUTE");
               attr.setAttribute("name",  colName);
               // If a value holds characters that JDOM rejects in an attribute,
               // IllegalDataException is caught and "" is written instead, so one bad value does
               // not stop the comparison.
               try 
               {
                  attr.setAttribute("new", newValue);
               }
               catch (IllegalDataException ide) 
               {
                  attr.setAttribute("new", "");
               }
               try 
               {
                  attr.setAttribute("old", oldValue);
               }
               catch (IllegalDataException ide) 
               {
                  attr.setAttribute("old", "");
               }
               row.addContent(attr);
            }   // end if can update column
         }  // end old value != new value
      }
      // When every compared column matches, nothing is appended and no codes are added.
      if (different) 
      {
         setKeyAttributes(row, newVals);
         addCodes(row, key);
         if (!haveDup(row)) 
         {
            this.addContent(row);
         }
      }
   }  // end compare rows
	
}
