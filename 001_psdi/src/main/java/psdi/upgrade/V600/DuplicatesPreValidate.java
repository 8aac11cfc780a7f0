package psdi.upgrade.V600;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import psdi.configure.CommonShell;
import psdi.configure.UpgTemplate;

/**
 * Base of the pre-upgrade checks that list rows the user has to correct in an XML file of the
 * version's directory (<root>/classes/psdi/upgrade/<version>, the version being the package of
 * the check). The file is written with a RECORD per row; the user fills in the new values and
 * runs the upgrade again, and readFile checks them.
 */
public abstract class DuplicatesPreValidate extends UpgTemplate
{
	protected Element upgroot = null;		// root of the file as read back
	protected Element docElement = null;	// root of the file being written
	protected Document metaDoc = null;
	protected File upgInputFile = null;
	protected String promptDir = null;
	protected String upgXMLFileName = null;
	protected boolean createFile = false;	// the file has to be (re)written
	protected boolean valueCheck = false;	// the file still needs the user's values
	protected PrintStream outStream = null;

	public DuplicatesPreValidate(CommonShell shell, String xmlFileName) throws Exception
	{
		super(shell);
		// The package of the concrete subclass chooses the directory: psdi.upgrade.V600 gives
		// <root>/classes/psdi/upgrade/V600.
		String pkg = getClass().getName().substring(0, getClass().getName().lastIndexOf('.'));
		promptDir = shell.getRootDirName() + File.separator + "classes" + File.separator + pkg.replace('.', File.separatorChar);
		upgXMLFileName = xmlFileName;
		upgInputFile = new File(promptDir, xmlFileName);
	}

	/**
	 * Checks the user's values in the file; true when the file does not (yet) hold them.
	 */
	public abstract boolean readFile() throws Exception;

	/**
	 * Whether the file has to be written: it is absent, or readFile finds it is not filled in
	 * for this database (readFile stops with a message on a missing value).
	 */
	public boolean checkFile(String dir, String fileName) throws Exception
	{
		// This replaces the file set by the constructor, and later reads and writes use it.
		upgInputFile = new File(dir, fileName);
		if (!upgInputFile.exists())
		{
			// No file means the values are still missing, so the file has to be written.
			valueCheck = true;
			return true;
		}
		return readFile();
	}

	public void openUpgXML() throws Exception
	{
		// The parse does not validate; a malformed file throws here.
		upgroot = new SAXBuilder(false).build(upgInputFile).getRootElement();
	}

	public void closeUpgXML()
	{
		upgroot = null;
	}

	public void createOutfile(String dir, String fileName) throws Exception
	{
		upgInputFile = new File(dir, fileName);
		// An existing file is overwritten. The stream stays open with autoflush for
		// writeOutputFile.
		outStream = new PrintStream(new FileOutputStream(upgInputFile), true, "UTF-8");
	}

	public void writeOutputFile() throws Exception
	{
		// Needs metaDoc to be built and createOutfile to be called first.
		new XMLOutputter(Format.getPrettyFormat()).output(metaDoc, outStream);
		outStream.flush();
	}

	public void logError(String message)
	{
		// The generic error heading is shown before the specific message.
		shell.showMsg(getDisplayMessage("error"));
		shell.showMsg(message);
	}

	public String getDisplayMessage(String key)
	{
		return shell.getDisplayMessage(key);
	}
}
