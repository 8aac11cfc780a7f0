package psdi.configure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.jdom.Element;

import psdi.server.MXServer;

/**
 * Checks that a database can be upgraded with a metadata document (setRoot), before the
 * upgrade changes anything. It reports
 * - errors: a new required column without a default value for a table that has rows, and a
 *   validation callout that fails;
 * - warnings: pending configuration changes, which the upgrade configures with its own.
 * The validation callouts of the document (<VALIDATE callout="DuplicatesPreValidateEmail"/>) are
 * classes (or scripts) of the version's directory, loaded by name like the upgrade callouts.
 * A validation without errors is recorded (maxvar UPGVALIDATION = PASS), so that a later
 * upgrade can run without validating again.
 */
public class Validate extends CommonShell
{
	protected String calloutSubdir = "";
	protected Element root = null;
	protected boolean errors = false;
	protected boolean warnings = false;

	public Validate()
	{
	}

	public Validate(MXServer server)
	{
		super(server);
	}

	public void setUpgradeCallout(String subdir)
	{
		calloutSubdir = subdir;
	}

	public void setRoot(Element root)
	{
		this.root = root;
	}

	public boolean errorsFound()
	{
		return errors;
	}

	public boolean warningsFound()
	{
		return warnings;
	}

	/**
	 * Whether two version values (V7110-890) name the same version: the same release and the
	 * same build number (V7100-001 and V7100-1 are the same).
	 */
	public static boolean sameVersion(String one, String other)
	{
		// A null version never matches, so a missing value always reads as a different version.
		if (one == null || other == null)
			return false;
		String[] a = one.trim().toUpperCase().split("-", 2);
		String[] b = other.trim().toUpperCase().split("-", 2);
		// A value with a build never matches one without: V7100 and V7100-001 differ.
		if (!a[0].equals(b[0]) || a.length != b.length)
			return false;
		if (a.length == 1 || a[1].equals(b[1]))
			return true;
		// Builds of digits compare as numbers (001 and 1 both parse to 1); any other build must
		// match exactly.
		return a[1].matches("\\d+") && b[1].matches("\\d+") && Integer.parseInt(a[1]) == Integer.parseInt(b[1]);
	}

	public void process() throws Exception
	{
		// Reset so each run reports only its own findings.
		errors = false;
		warnings = false;

		// Pending configuration changes are only a warning, so they never block the PASS record.
		if (util.rowFound("select 1 from maxobjectcfg where changed != 'N'"))
		{
			warnings = true;
			showMsg(getDisplayMessage("PendingConfigChanges"));
		}

		TreeMap objects = util.getObjectMeta(null, true, true, false, true, true, false, false);
		for (Iterator i = root.getChildren("TABLE").iterator(); i.hasNext();)
		{
			Element table = (Element)i.next();
			String tbname = table.getAttributeValue("tbname").toUpperCase();
			HashMap meta = (HashMap)objects.get(tbname);
			TreeMap columns = TableElement.getColumns(meta);
			// A new table, a table without a native table or an empty table has no rows for a
			// required column to fail on, so it is skipped.
			if (meta == null || !util.nativeTableExists(tbname) || util.tableIsEmpty(tbname))
				continue;
			for (Iterator c = table.getChildren("COLUMN").iterator(); c.hasNext();)
			{
				Element col = (Element)c.next();
				String name = col.getAttributeValue("name").toUpperCase();
				// Only a column the table lacks, required ("1") and without a default value is an
				// error.
				if (!columns.containsKey(name) && "1".equals(col.getAttributeValue("required")) && col.getAttributeValue("defaultvalue") == null)
				{
					errors = true;
					showMsg(getDisplayMessage("RequiredWithoutDefault", new String[] {tbname, name}));
				}
			}
		}

		for (Iterator i = root.getChildren("VALIDATE").iterator(); i.hasNext();)
			validateCallout(((Element)i.next()).getAttributeValue("callout"), "", null);

		// Warnings alone still record PASS.
		if (!errors)
		{
			// Delete before insert so there is only one UPGVALIDATION row; the commit makes it
			// visible to a later upgrade.
			doSql("delete from maxvars where varname = 'UPGVALIDATION'");
			doSql("insert into maxvars (varname, varvalue) values ('UPGVALIDATION', 'PASS')");
			doSql("commit");
		}
	}

	/**
	 * Run the validation callout psdi.upgrade.<version>.<name><place><noun> (a class built with
	 * this shell, whose process() false is an error), else the script of that name in the
	 * version's directory; without either there is nothing to check.
	 */
	public void validateCallout(String name, String place, Object noun) throws Exception
	{
		// A null place or noun adds nothing; the noun is upper-cased, so name "Dup", place "Pre",
		// noun "email" give DupPreEMAIL.
		String objectName = name + (place == null ? "" : place) + (noun == null ? "" : noun.toString().toUpperCase());
		try
		{
			Class c = Class.forName("psdi.upgrade." + calloutSubdir + "." + objectName);
			// The callout is built with this shell, so it runs on the same connection and output.
			UpgTemplate callout = (UpgTemplate)c.getConstructor(new Class[] {CommonShell.class}).newInstance(new Object[] {this});
			showMsg("Validation callout " + c.getName());
			if (!callout.process())
				errors = true;
		}
		catch (ClassNotFoundException e)
		{
			File script = new File(getRootDirName() + File.separator + "classes" + File.separator + "psdi" + File.separator +
				"upgrade" + File.separator + calloutSubdir, objectName + ".sql");
			// With neither a class nor a script there is nothing to check, and no error is set.
			if (!script.exists())
				return;
			showMsg("Validation callout " + script.getName());
			ScriptReader reader = new ScriptReader(new BufferedReader(new InputStreamReader(new FileInputStream(script), "UTF-8")));
			// A script cannot set errors; only a class whose process() returns false can.
			for (String sql = reader.getNextSql(); sql != null; sql = reader.getNextSql())
				doSql(sql);
			reader.close();
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// The callout's own exception reaches the caller unwrapped; a cause that is not an
			// Exception stays wrapped.
			throw (e.getCause() instanceof Exception) ? (Exception)e.getCause() : e;
		}
	}
}
