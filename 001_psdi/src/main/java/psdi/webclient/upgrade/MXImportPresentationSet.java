/*
 * Parses one XML file and stores each presentation it holds in the presentation table: a
 * presentationset root gives its child elements, and any other root, or a set without child
 * elements, is stored as it is. Each presentation first updates the row whose app matches getAppId
 * without regard to case, and is inserted when no row changed. Connection and file name must be
 * set before importApps, which commits once at the end.
 */
package psdi.webclient.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Loads the presentations of an XML file (a presentation set or one presentation) into a
 * presentation table: each one replaces the row of its app or becomes a new row.
 */
public class MXImportPresentationSet extends MXUpgradeUtility
{
	private Connection con = null;
	private String tableName = "maxpresentation";
	private String fileName = null;

	public void setConnection(Connection con)
	{
		this.con = con;
	}

	/**
	 * Concatenated into both statements, so it must be set before importApps runs.
	 */
	public void setTableBame(String tableName)
	{
		this.tableName = tableName;
	}

	public void setTransactionStream(String fileName)
	{
		this.fileName = fileName;
	}

	public void importApps() throws Exception
	{
		Element root = parse(fileName).getDocumentElement();
		ArrayList apps = root.getTagName().equalsIgnoreCase("presentationset") ? MXScreenDiff.getChildElements(root) : new ArrayList();
		if (apps.isEmpty())
			apps.add(root);
		PreparedStatement update = con.prepareStatement("update " + tableName + " set presentation = ? where upper(app) = upper(?)");
		PreparedStatement insert = con.prepareStatement("insert into " + tableName + " (app, presentation) values (?, ?)");
		for (int i = 0; i < apps.size(); i++)
		{
			Element app = (Element) apps.get(i);
			String id = MXScreenDiff.getAppId(app);
			String xml = toXml(app);
			update.setString(1, xml);
			update.setString(2, id);
			if (update.executeUpdate() == 0)
			{
				insert.setString(1, id);
				insert.setString(2, xml);
				insert.executeUpdate();
			}
			logStream.println("\t" + id + " loaded into " + tableName);
		}
		update.close();
		insert.close();
		con.commit();
	}
}
