/*
 * Copies start center layouts between the XML in SCTEMPLATE.presentation and the SCCONFIG record
 * tree, in both directions. loadStartCenterForUser finds a group's template id and passes it to
 * loadStartCenterFromTemplate. That method parses the XML and, section by section, adds one LAYOUT
 * record per portlet element plus its child config records, each filled by setValues.
 * saveStartCenterXML walks a SCCONFIG record's portlets, builds a DOM with setAttributes,
 * addChildren and addChild, serializes it with writeXML and stores it on the template. Both
 * directions build content ids from a digit-only master id (from stripOffPrefix), "P" and a
 * portlet number, and move descriptions through the label maps read by loadSCLabels and written by
 * saveLabels.
 */
package psdi.app.scconfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import psdi.app.actionscfg.ActionsCfgRemote;
import psdi.app.actionscfg.ActionsCfgSetRemote;
import psdi.app.appsetup.MaxLabels;
import psdi.app.faconfig.FAConfigRemote;
import psdi.app.faconfig.FAConfigSetRemote;
import psdi.app.inbxconfig.InbxConfigRemote;
import psdi.app.inbxconfig.InbxConfigSetRemote;
import psdi.app.kpigconfig.KPIGConfigRemote;
import psdi.app.kpigconfig.KPIGConfigSetRemote;
import psdi.app.kpilconfig.KPILConfigRemote;
import psdi.app.kpilconfig.KPILConfigSetRemote;
import psdi.app.report.ReportService;
import psdi.app.reportlistcfg.ReportListCfgRemote;
import psdi.app.reportlistcfg.ReportListCfgSetRemote;
import psdi.app.rsconfig.RSConfigRemote;
import psdi.app.rsconfig.RSConfigSetRemote;
import psdi.app.rsconfig.ResultSetColsSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfoStatic;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * Holds one user context and two label maps per instance, so every call made on the same loader
 * shares those maps; no method of this class clears them.
 */
public class StartCenterLoader
{
	/**
	 * Attributes copied from each LAYOUT record onto its portlet element when saveStartCenterXML
	 * builds the template XML; contentuid among them is built by setAttributes rather than copied.
	 */
	private static String[]	portletAttributes		= { "portletid",
														"description",
														"ordernum",
														"columnnum",
														"minormax",
														"showchart",
														"charttype",
														"rowstodisplay",
														"contentuid" };

	/**
	 * Label values keyed by content id, filled by loadSCLabels before a template is loaded and
	 * read by setValues to replace description attributes.
	 */
	private HashMap<String, String>	scLabels		= null;
	/**
	 * Content id to description pairs collected by setAttributes while the XML is built;
	 * saveLabels writes them out as MAXLABELS rows.
	 */
	private HashMap<String, String>	labelsToSave	= null;
	private	UserInfo ui								= null;
	/**
	 * Matches the run of non-digit characters at the start of a content id, which may be empty;
	 * stripOffPrefix cuts it off.
	 */
	private static 	String	prefixPattern			= "^\\D*";
	/**
	 * Separator between the master content id and a portlet's position number, so portlet 3 under
	 * master "2057" gets "2057P3"; saveLabels relies on it to select one start center's portlet
	 * labels.
	 */
	private final 	String	PORTLETID_PREFIX        = "P";
	
	/**
	 * Both maps start empty; ui is the user under whose profile every MBO set in this class is
	 * opened.
	 */
	public StartCenterLoader(UserInfo ui)
	{
		labelsToSave	= new HashMap<String, String>();
		scLabels		= new HashMap<String, String>();
		this.ui			= ui;
	}

	/**
	 * Identifies the start center template for the group and calls loadStartCenterFromTemplate
	 * @param groupName
	 */
	public void loadStartCenterForUser(String groupName)
	{
		try
		{
			// Exact-match QBE on groupname, so only the group with exactly this name is found.
			MboSetRemote groups = MXServer.getMXServer().getMboSet("MAXGROUP",ui);
			groups.resetQbe();
			groups.setQbeExactMatch(true);
			groups.setQbe("groupname", groupName);
			groups.reset();
			// An unknown group loads nothing.
			if (groups.isEmpty()) { return; }
			
			// Only the first matching group row is used.
			String templateId = Long.toString(groups.getMbo(0).getLong("sctemplateid"));
			// A zero template id stops the load, so a group without a template gets no start
			// center.
			if (templateId.equals("0") || templateId.equals("")) { return; }
			
			// With modifyTemplate false the group name must be non-empty and the existing-record
			// check has no group criterion.
			loadStartCenterFromTemplate(templateId, groupName, false);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the start center given a template and a group.  Also creates the necessary records
	 * in SCCONFIG and LAYOUT that make this start center the default start center for
	 * the given group.  Nothing is created if a matching SCCONFIG record already exists.
	 * 
	 * Called by StartCenterLoader.loadStartCenterForUser
	 * 
	 * @param templateId
	 * @param groupName
	 * @param modifyTemplate, if true the existing-record check is limited to records in which GROUPNAME equals "~NULL~"
	 * 								 if false a non-empty groupName is required
	 *
	 * @return the sc configid, or -1 if no record was added
	 */
	public long loadStartCenterFromTemplate(String templateId, String groupName, boolean modifyTemplate)
	{
		NodeList portletDataNodes = null;
		NodeList portletNodes = null;
		Element rootElement = null, element = null, childElement = null;
		LayoutSetRemote portletSet = null;
		LayoutRemote portlet = null;
	
		long uniqueId = -1;
		
		int nodeLength = -1;
		int childNodeLength = -1;
	
		try
		{
			// Template lookup by exact id; an unknown id returns -1 before anything is created.
			MboSetRemote startCenters = MXServer.getMXServer().getMboSet("SCTEMPLATE",ui);
			startCenters.resetQbe();
			startCenters.setQbeExactMatch(true);
			startCenters.setQbe("sctemplateid", templateId);
			startCenters.reset();
			if (startCenters.isEmpty()) { return -1; }
			MboRemote template = startCenters.getMbo(0);
			
			// Goes on only with a non-empty group name or with modifyTemplate set; for example
			// groupName "" with modifyTemplate false returns -1.
			if( ! ((groupName != null && !groupName.equals(""))||modifyTemplate) ){
				return -1;
			}
			
			// A SCCONFIG already tied to this template for the login user makes the method return
			// -1 without adding anything; with modifyTemplate set, the check also carries the
			// "~NULL~" group criterion.
			SCConfigSetRemote templateExistsCheck = (SCConfigSetRemote) MXServer.getMXServer().getMboSet("SCCONFIG", ui);
			templateExistsCheck.resetQbe();
			templateExistsCheck.setQbeExactMatch(true);
			templateExistsCheck.setQbe("sctemplateid", templateId);
			
			if(modifyTemplate)
				templateExistsCheck.setQbe("groupname", "~NULL~");
			
			templateExistsCheck.setQbe("userid", ui.getLoginUserName());
			if (!templateExistsCheck.isEmpty()) { return -1; }
			
			// Parse template XML (returned as a Document)
			Document doc = null;
			// The template's presentation column holds the whole start center as XML; a parse
			// failure lands in the general catch and yields -1.
			InputSource input = new InputSource( new StringReader( template.getString("presentation") ) );
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			doc = builder.parse(input);
			// The template set is closed once its XML is in memory; nothing more is read from it.
			startCenters.close();
			
			// This portion gets rootElement from doc
			portletNodes = doc.getElementsByTagName("startcenter");
			// The first startcenter element is taken as the root, and every section below is
			// searched beneath it.
			rootElement = (Element) portletNodes.item(0);
			
			// Without a contentuid attribute the template id is the master. Otherwise its leading
			// non-digits are stripped, e.g. "E20" becomes "20", and stored labels whose id starts
			// with "20" are loaded for setValues.
			String contentUID = rootElement.getAttribute("contentuid");
			if (contentUID.equals("")){
				contentUID = templateId;
			}else{
				contentUID = stripOffPrefix(contentUID);
				loadSCLabels(contentUID);
			}
			
			SCConfigSetRemote scconfigSet = (SCConfigSetRemote) MXServer.getMXServer().getMboSet("SCCONFIG", ui);
			// The new SCCONFIG record has its scconfigid once added, and that id is read at once
			// to make the content ids unique per start center.
			SCConfigRemote scconfig = (SCConfigRemote) scconfigSet.add();
			scconfig.setValue("groupname", groupName);
			scconfig.setValue("sctemplateid", templateId);
			uniqueId = scconfig.getLong("scconfigid");
			
			String startCenterID = Long.toString(uniqueId);
			// For example master "20" and scconfigid 57 give "2057", and the portlet ids below
			// become "2057P1", "2057P2" and so on.
			contentUID = contentUID + startCenterID;
	
			// Root attributes such as layout and description go onto the SCCONFIG record, and its
			// contentuid is set to the combined id.
			setValues(contentUID, scconfig, rootElement, "startcenter");
			// Every portlet below is added to this LAYOUTALL set, so the single save at the end
			// writes them together with their parent.
			portletSet = (LayoutSetRemote) scconfig.getMboSet("LAYOUTALL");
			
			// Quick Create section
			portletNodes = rootElement.getElementsByTagName("quickinsert");
			nodeLength = portletNodes.getLength();
			// Portlet numbers run across all sections in the fixed order quickinsert,
			// favoriteapplications, resultset, kpilist, kpigraph, inbox, reportlist,
			// bulletinboard, so a portlet's number depends on how many elements came in earlier
			// sections.
			int portletNumber = 1;
			
			String currentSaveContentUID = "";
			
			for(int i=0;i<nodeLength;i++)
			{
				element = (Element)portletNodes.item(i);
				portlet = (LayoutRemote)portletSet.add();
	
				// For example the first quickinsert under "2057" gets "2057P1".
				currentSaveContentUID = contentUID + PORTLETID_PREFIX + portletNumber;
				setValues(currentSaveContentUID, portlet, element, "");
	
				portletDataNodes = element.getElementsByTagName("action");
				childNodeLength = portletDataNodes.getLength();
	
				for(int j=0;j<childNodeLength;j++)
				{
					childElement = (Element)portletDataNodes.item(j);
					// Each action element becomes an ACTIONSCFG child; passing "quickinsert" makes
					// setValues build its contentuid from the portlet id plus the action's app and
					// optionname.
					MboSetRemote actionsSet = (ActionsCfgSetRemote)portlet.getMboSet("ACTIONSCFG");
					ActionsCfgRemote actionRemote = (ActionsCfgRemote)actionsSet.add();
					setValues(currentSaveContentUID, actionRemote, childElement, "quickinsert");
				}
	
				portletNumber++;
			}
			
			// Quick Nav section
			portletNodes = rootElement.getElementsByTagName("favoriteapplications");
			nodeLength = portletNodes.getLength();
			
			for(int i=0;i<nodeLength;i++)
			{
				element = (Element)portletNodes.item(i);
				portlet = (LayoutRemote)portletSet.add();
				
				currentSaveContentUID = contentUID + PORTLETID_PREFIX + portletNumber;
				
				setValues(currentSaveContentUID, portlet, element, "");
	
				portletDataNodes = element.getElementsByTagName("application");
				childNodeLength = portletDataNodes.getLength();
	
				for(int j=0;j<childNodeLength;j++)
				{
					childElement = (Element)portletDataNodes.item(j);
					FAConfigSetRemote faconfigSet = (FAConfigSetRemote)portlet.getMboSet("FACONFIG");
					FAConfigRemote faconfigRemote = (FAConfigRemote) faconfigSet.add();
					// Favorite application children get an empty master id, so setValues leaves
					// their contentuid unset.
					setValues("", faconfigRemote, childElement, "");
				}
	
				portletNumber++;
			}
			
			// Result Set Section
			portletNodes = rootElement.getElementsByTagName("resultset");
	
			String	app = "";
			nodeLength = portletNodes.getLength();
			
			for(int i=0;i<nodeLength;i++)
			{
				// Tracks the querycolumn values already added for this portlet, so a repeated
				// column yields only one RSCONFIG row.
				ArrayList<String> attribs = new ArrayList<String>();
				
				element = (Element)portletNodes.item(i);
				
				currentSaveContentUID = contentUID + PORTLETID_PREFIX + portletNumber;
				
				// The LAYOUT record is added before the query check, so a result set portlet is
				// still created, with no RSCONFIG or display children, when its query cannot be
				// reached.
				portlet = (LayoutRemote)portletSet.add();
				setValues(currentSaveContentUID, portlet, element, "");
				portletDataNodes = element.getElementsByTagName("attribute");
				MboSetRemote queries = null;
				boolean accesstoQueryApp = false;
				// Only the first attribute element's queryid and app are checked; the other
				// attribute elements are not checked separately.
				if (portletDataNodes.getLength() > 0){
					childElement = (Element)portletDataNodes.item(0);
					String queryid = childElement.getAttribute("queryid");
					String queryApp = childElement.getAttribute("app");
					queries = MXServer.getMXServer().getMboSet("QUERY",ui);
					// The query's app must be among the apps in the user's profile; otherwise no
					// query is looked up and accesstoQueryApp stays false.
					HashSet authApps = queries.getProfile().getApps();
					if (authApps.contains(queryApp))
					{
						// The query must be public or owned by the current user; queryid is parsed
						// in the user's locale and rewritten with Long.toString before it is
						// bound.
						String sql = "(ispublic =:1 or owner = :2) and queryid = :3";
						SqlFormat sqf = new SqlFormat(sql);
						sqf.setBoolean(1,true);
						sqf.setObject(2,"QUERY","owner",ui.getUserName());
						sqf.setObject(3,"QUERY","queryid",Long.toString(MXFormat.stringToLong(queryid,ui.getLocale())));
						queries.setWhere(sqf.format());
						queries.reset();
						accesstoQueryApp = true;
					}
				}
			
				// Column and display children are created only when the query was found for this
				// user.
				if (accesstoQueryApp && queries !=null && !queries.isEmpty())
				{
					childNodeLength = portletDataNodes.getLength();
					for(int j=0;j<childNodeLength;j++)
					{
						childElement = (Element)portletDataNodes.item(j);
						String attrib = childElement.getAttribute("querycolumn");
						if (!attribs.contains(attrib))
							{
							attribs.add(attrib);
							RSConfigSetRemote rsconfigSet = (RSConfigSetRemote)portlet.getMboSet("RSCONFIG");
							RSConfigRemote rsconfigRemote = (RSConfigRemote) rsconfigSet.add();
							setValues(currentSaveContentUID, rsconfigRemote, childElement, "resultset");
							// app keeps the value from the last RSCONFIG row added, and that value
							// is passed to getAttributesForApp.
							app = rsconfigRemote.getString("app");
						}
					}
				
				portletDataNodes = element.getElementsByTagName("portletdisplay");
				childNodeLength = portletDataNodes.getLength();
				for(int j=0;j<childNodeLength;j++)
				{
					childElement = (Element)portletDataNodes.item(j);
					PortletDisplaySetRemote portletDisplaySet = (PortletDisplaySetRemote)portlet.getMboSet("PORTLET_DISPLAY");
					PortletDisplayRemote portletDisplayRemote = (PortletDisplayRemote) portletDisplaySet.add();
					// Validation is turned off on the display set right after each add, before
					// setValues fills the record.
					portletDisplaySet.setSkipValidation(true);
					// Display rows get an empty master id, so no contentuid is written on them.
					setValues("", portletDisplayRemote, childElement, "");
				}
				
				ResultSetColsSetRemote columns = (ResultSetColsSetRemote) MXServer.getMXServer().getMboSet("RESULTSETCOLS", ui);
				columns.getAttributesForApp(app);
			}
				// The counter advances for every resultset element, reachable or not, so later
				// portlet numbers still follow element positions.
				portletNumber++;
			}
			
			// KPI List section
			portletNodes = rootElement.getElementsByTagName("kpilist");
			nodeLength = portletNodes.getLength();
	
			for(int i=0;i<nodeLength;i++)
			{
				element = (Element)portletNodes.item(i);
				
				currentSaveContentUID = contentUID + PORTLETID_PREFIX + portletNumber;
				
				portlet = (LayoutRemote)portletSet.add();
				setValues(currentSaveContentUID, portlet, element, "");
	
				portletDataNodes = element.getElementsByTagName("kpi");
				childNodeLength = portletDataNodes.getLength();
	
				for(int j=0;j<childNodeLength;j++)
				{
					childElement = (Element)portletDataNodes.item(j);
					// KPI list and KPI graph children both come from kpi elements but go to
					// different relationships: KPILISTCONFIG here, KPIGRAPHCONFIG below.
					KPILConfigSetRemote kpilconfigSet = (KPILConfigSetRemote)portlet.getMboSet("KPILISTCONFIG");
					KPILConfigRemote kpilconfigRemote = (KPILConfigRemote) kpilconfigSet.add();
					setValues("", kpilconfigRemote, childElement, "");
				}
	
				portletNumber++;
			}
	
			// KPI Graph section
			portletNodes = rootElement.getElementsByTagName("kpigraph");
			nodeLength = portletNodes.getLength();
			
			for(int i=0;i<nodeLength;i++)
			{
				element = (Element)portletNodes.item(i);
				
				currentSaveContentUID = contentUID + PORTLETID_PREFIX + portletNumber;
				
				portlet = (LayoutRemote)portletSet.add();
				setValues(currentSaveContentUID, portlet, element, "");
	
				portletDataNodes = element.getElementsByTagName("kpi");
				childNodeLength = portletDataNodes.getLength();
	
				for(int j=0;j<childNodeLength;j++)
				{
					childElement = (Element)portletDataNodes.item(j);
					KPIGConfigSetRemote kpigconfigSet = (KPIGConfigSetRemote)portlet.getMboSet("KPIGRAPHCONFIG");
					KPIGConfigRemote kpigconfigRemote = (KPIGConfigRemote) kpigconfigSet.add();
					setValues("", kpigconfigRemote, childElement, "");
				}
	
				portletNumber++;
			}
	
			// INBOX Section
			portletNodes = rootElement.getElementsByTagName("inbox");
			nodeLength = portletNodes.getLength();
	
			for(int i=0;i<nodeLength;i++)
			{
				element = (Element)portletNodes.item(i);
				
				currentSaveContentUID = contentUID + PORTLETID_PREFIX + portletNumber;
				
				portlet = (LayoutRemote)portletSet.add();
				setValues(currentSaveContentUID, portlet, element, "");
				portletDataNodes = element.getElementsByTagName("attribute");
				
				childNodeLength = portletDataNodes.getLength();
				for(int j=0;j<childNodeLength;j++)
				{
					childElement = (Element)portletDataNodes.item(j);
					InbxConfigSetRemote inbxgconfigSet = (InbxConfigSetRemote)portlet.getMboSet("INBXCONFIG");
					InbxConfigRemote inbxgconfigRemote = (InbxConfigRemote) inbxgconfigSet.add();
					// Passing "inbox" makes the contentuid the portlet id plus the element's
					// inbxcolumn, e.g. "2057P6" and "status" give "2057P6status".
					setValues(currentSaveContentUID, inbxgconfigRemote, childElement, "inbox");
				}
	
				portletNumber++;
			}
			
			// Report List
			portletNodes = rootElement.getElementsByTagName("reportlist");
			nodeLength = portletNodes.getLength();
			ArrayList reports = null;
			// The report service is consulted only when at least one reportlist element is
			// present.
			if (nodeLength>0)
			{
				ReportService reps = (ReportService)MXServer.getMXServer().lookup("REPORT");
				reports = reps.getAccessibleReportsCollection(ui);
			}
			
			
			for (int i=0;i<nodeLength;i++)
			{
				element = (Element)portletNodes.item(i);
				currentSaveContentUID = contentUID + PORTLETID_PREFIX + portletNumber;
				portlet = (LayoutRemote)portletSet.add();
				setValues(currentSaveContentUID,portlet,element,"");
				portletDataNodes = element.getElementsByTagName("report");
				childNodeLength = portletDataNodes.getLength();
				for(int j=0;j<childNodeLength;j++)
					{
					childElement = (Element)portletDataNodes.item(j);
					// Reports are matched as "name-app": a report "r1" for app "APP" is looked up
					// as "r1-APP", and reports not in the accessible list are left out of the
					// portlet.
					String report = childElement.getAttribute("reportname")+"-"+childElement.getAttribute("reportappname");
					
					// A null list lets every report through.
					if (reports == null || reports.contains(report)){
						ReportListCfgSetRemote reportListSet = (ReportListCfgSetRemote)portlet.getMboSet("REPORTLISTCFG");
						ReportListCfgRemote reportListRemote = (ReportListCfgRemote) reportListSet.add();
						setValues("", reportListRemote, childElement, "");
					}
				}

				portletNumber++;                  
			}
			
			// Bulletin Board
			
			portletNodes = rootElement.getElementsByTagName("bulletinboard");
			nodeLength = portletNodes.getLength();
			
			for (int i=0;i<nodeLength;i++)
			{
				element = (Element)portletNodes.item(i);
				currentSaveContentUID = contentUID + PORTLETID_PREFIX + portletNumber;
				portlet = (LayoutRemote)portletSet.add();
				// Bulletin boards carry only the portlet's own attributes; no child records are
				// made.
				setValues(currentSaveContentUID, portlet, element,"");
				portletNumber++;
			}

			// One save writes the config, its portlets and all their children together. Any
			// exception before this point leaves nothing saved and returns -1.
			scconfigSet.save();
			scconfigSet.close();
		}
		catch(RemoteException e)
		{
			// uniqueId may already hold the new scconfigid here, so it is reset to report the
			// failure.
			uniqueId = -1;
			System.out.println("Remote Exception In StartCenter Loader " + e.getMessage());
			e.printStackTrace();
		}
		catch(MXException e)
		{
			uniqueId = -1;
			System.out.println("MxException In StartCenter Loader " + e.getMessage());
			e.printStackTrace();
		}
		catch(Exception e)
		{
			uniqueId = -1;
			System.out.println("General Error In StartCenter Loader " + e.getMessage());
			e.printStackTrace();
		}
		// Early exits and any failure give -1.
		return uniqueId;
	}

	/**
	 * This method takes values from the XML document and uses them to 
	 * set values on the new start center
	 * @param masterContentUID
	 * @param remote
	 * @param element
	 * @param parentTagName
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void setValues(String masterContentUID, MboRemote remote, Element element, String parentTagName) throws MXException, RemoteException
	{
		// The translator turns internal codes found in the XML into this installation's display
		// values before they are stored.
		Translate tr = MXServer.getMXServer().getMaximoDD().getTranslator();
		NamedNodeMap attributes = element.getAttributes();
		Node attribute = null;
		String nodeName = "";
	
		for(int i=0;i<attributes.getLength();i++)
		{
			attribute = attributes.item(i);
			nodeName = attribute.getNodeName();
			
			// The XML id attribute is never copied onto the record.
			if(!nodeName.equals("id"))
			{
				String value = element.getAttribute(nodeName);
				
				if(nodeName.equals("description"))
				{
					// Labels are keyed by the template's own contentuid, not the new one; a
					// missing or empty label keeps the attribute's description.
					String cuid = element.getAttribute("contentuid");
					
					if (scLabels != null && scLabels.containsKey(cuid))
					{
						value = scLabels.get(cuid);
						if(value==null || value.equals("")){
							value = element.getAttribute(nodeName);	
						}
						
					}
				}
				
				// contentuid is written only when a master id is given; with an empty master the
				// record's contentuid is left as it is.
				if(nodeName.equals("contentuid"))
				{
					if (!masterContentUID.equals("")) {
						// These rules match setAttributes, so ids round-trip: resultset adds
						// querycolumn, inbox adds inbxcolumn, quickinsert adds app then
						// optionname, and any other parent uses the master id alone.
						if (parentTagName.equals("resultset")){
							value = masterContentUID + element.getAttribute("querycolumn");
						}else if (parentTagName.equals("inbox")){
							value = masterContentUID + element.getAttribute("inbxcolumn");
						}else if (parentTagName.equals("quickinsert")){
							value = masterContentUID + element.getAttribute("app") + element.getAttribute("optionname");
						}else{
							value = masterContentUID;
						}
						remote.setValue(nodeName, value);
					}
				}
				else
				{
					// charttype is translated only for BAR or PIE and layout only for EQ, WN or
					// NW; expression and color are translated whenever non-empty, and all other
					// values pass through unchanged.
					if (nodeName.equalsIgnoreCase("charttype"))
					{
						if (value.equals("BAR") || value.equals("PIE"))
						{
							value = tr.toExternalDefaultValue("RSCHART",value,remote);
						}
					}
						
					else if (nodeName.equalsIgnoreCase("layout"))
					{
						if (value.equals("EQ") || value.equals("WN") || value.equals("NW"))
						{
							value = tr.toExternalDefaultValue("PAGELAYOUT",value,remote);
						}
					}
					else if (nodeName.equalsIgnoreCase("expression"))
					{
						if (!value.equals(""))
						{
							value = tr.toExternalDefaultValue("EXPRESSION",value,remote);
						}
					}
					else if (nodeName.equalsIgnoreCase("color"))
					{
						if (!value.equals(""))
						{
							value = tr.toExternalDefaultValue("PORTLETCOLOR",value,remote);
						}
					}
					// An exception from setValue propagates, so in loadStartCenterFromTemplate one
					// rejected attribute ends the load with -1 and nothing saved.
					remote.setValue(nodeName, value);
				}
			}
		}
	}

	/**
	 * To set attributes on an Element based on a Mbo
	 * 
	 * @param masterContentUID
	 * @param attributes
	 * @param mbo
	 * @param element
	 * @param parentTagName
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void setAttributes(	String masterContentUID,
								String[] attributes,
								MboRemote mbo,
								Element element,
								String parentTagName)
								throws MXException, RemoteException
	{
		// Reverse of setValues: record values become element attributes, with display values
		// turned back into internal codes.
		Translate tr = MXServer.getMXServer().getMaximoDD().getTranslator();
		for(int i=0;i<attributes.length;i++)
		{
			String attribute = attributes[i];
			MboValueInfoStatic mvi = null;

			// The contentuid value is built from the master content uid and, depending on the parent, the mbo's key columns
			if (attribute.equals("contentuid"))
			{
				// With an empty master id, no contentuid attribute and no label are produced.
				if (!masterContentUID.equals(""))
				{
					String newCuid = "";
					// The description is recorded as a label under the new content id so that
					// saveLabels can write it later.
					String desc = mbo.getString("description");
					
					if (parentTagName.equals("resultset")){
						newCuid = 	masterContentUID+mbo.getString("querycolumn");
						element.setAttribute(attribute, newCuid);
						addLabel(newCuid,desc);
					}else if(parentTagName.equals("inbox")){
						newCuid = 	masterContentUID+mbo.getString("inbxcolumn");
						element.setAttribute(attribute, newCuid);
						addLabel(newCuid,desc);
					}else if(parentTagName.equals("quickinsert")){
						newCuid = 	masterContentUID+mbo.getString("app")+mbo.getString("optionname");
						element.setAttribute(attribute, newCuid);
						addLabel(newCuid,desc);
					}else{
						// Root and portlet elements take the given id itself, e.g. "20P2" for the
						// second portlet.
						element.setAttribute(attribute, masterContentUID);
						addLabel(masterContentUID,desc);
					}
				}
			}
			else
			{
				// Type codes 12 and 6 select int and long formatting; the record's unique id
				// column is also written as a plain long.
				mvi = mbo.getMboValueInfoStatic(attribute);
				if (mvi.getTypeAsInt() == 12)
				{
					element.setAttribute(attribute, new Integer(mbo.getInt(attribute)).toString());
				}
				else if (mvi.getTypeAsInt() == 6)
				{
					element.setAttribute(attribute, new Long(mbo.getLong(attribute)).toString());
				}
				else if (mbo.getUniqueIDName().equalsIgnoreCase(attribute))
				{
					element.setAttribute(attribute, Long.toString(mbo.getLong(attribute)));
				}
				else
				{
					// Other types use the formatted string value, and the four translated
					// attributes are turned back into internal codes.
					String value = mbo.getString(attribute);
					if(attribute.equalsIgnoreCase("charttype")){
						value = tr.toInternalString("RSCHART", value);
					}
					else if(attribute.equalsIgnoreCase("layout")){
						value = tr.toInternalString("PAGELAYOUT", value);
					}
					else if(attribute.equalsIgnoreCase("expression")){
						value = tr.toInternalString("EXPRESSION", value);
					}
					else if(attribute.equalsIgnoreCase("color")){
						value = tr.toInternalString("PORTLETCOLOR", value);
					}
					element.setAttribute(attribute, value);
				}
			}
		}
	}

	/**
	 * Responsible for saving Start Center collective XML back into the SCTEMPLATE records.
	 */
	public void saveStartCenterXML(String startCenterId)
	{
		// Steps: find the SCCONFIG by id, pick or create its template, rebuild the XML from the
		// portlets, store it, then rewrite labels if the property allows.
		try
		{
			Document 			newSCDoc               = null;
			Element 			portletElement         = null;
			LayoutRemote 		portletRemote          = null;
			MboSetRemote 		portletDataSet         = null;
			String 				startCenterDescription = "";
			String 				templateId             = "";
			String				scXML                  = "";
			String              masterSaveContentUID   = "";
			String              currentSaveContentUID  = "";

			// Create a new Document
			try
			{
				// The document starts empty and the template's existing XML is never read, so the
				// stored presentation is replaced whole.
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				newSCDoc = builder.newDocument();
			}
			catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			} catch (FactoryConfigurationError e1) {
				e1.printStackTrace();
			}
			
			SCConfigSetRemote startCenters = (SCConfigSetRemote)MXServer.getMXServer().getMboSet("SCCONFIG",ui);
			// startCenterId must parse as a long; a NumberFormatException is not among the caught
			// types and reaches the caller.
			SCConfigRemote scconfigRemote = (SCConfigRemote) startCenters.getMboForUniqueId( Long.parseLong(startCenterId) );
			
			// Load top-level start center config
			startCenterDescription = scconfigRemote.getString("description");
			templateId = SCConfigUtil.longToString( scconfigRemote.getLong("sctemplateid") );
			
			// Set up reference to StartCenter Template record
			MboSetRemote scTemplatePresentationSet = MXServer.getMXServer().getMboSet("SCTEMPLATE",ui);
			StartCenterTemplateRemote scPresentation = null;
			
			// An existing template is looked up by id and its first row updated; with no template
			// id a new SCTEMPLATE record is added and its contentuid used.
			if( !templateId.equals("") )
			{
				scTemplatePresentationSet.setQbe("sctemplateid", templateId);
				scTemplatePresentationSet.reset();
				
				scPresentation = (StartCenterTemplateRemote)scTemplatePresentationSet.getMbo(0);
				masterSaveContentUID = scPresentation.getString("contentuid");
			}
			else
			{
				scPresentation = (StartCenterTemplateRemote)scTemplatePresentationSet.add();
				masterSaveContentUID = scPresentation.getString("contentuid");
			}
			
			// For example "E20" becomes "20"; if nothing is left, the template id is used as
			// master.
			masterSaveContentUID = stripOffPrefix(masterSaveContentUID);
			if(masterSaveContentUID.equals("")){
				masterSaveContentUID = templateId;
			}
			
			Element rootElement = newSCDoc.createElement("startcenter");
			// The root takes layout and description from SCCONFIG and the master id as contentuid,
			// which also records a label under the master id.
			setAttributes(masterSaveContentUID ,new String[]{"layout", "description", "contentuid"}, scconfigRemote, rootElement, ""); // set rootElement Attributes
			LayoutSetRemote portletSet = (LayoutSetRemote)scconfigRemote.getMboSet("LAYOUTALL");
		
			// Loop through each portletRemote (each start center section)  - create new portlet child element based on portlet type
			int i = 0;
			// Walks LAYOUTALL by index until getMbo returns null; portlets are numbered by their
			// position, starting at 1.
			while ( (portletRemote = (LayoutRemote)portletSet.getMbo(i)) != null )
			{
				String portletType = portletRemote.getString("portletid");
				// For example the third record under master "20" gets "20P3".
				currentSaveContentUID = masterSaveContentUID + PORTLETID_PREFIX + (i+1);
				
				// Each known portletid maps to one XML section; a portlet with any other id
				// produces no element but still uses up a number.
				if(portletType.equalsIgnoreCase("actionscfg")) // quickcreate
				{
					portletElement = newSCDoc.createElement("quickinsert");
					
					// "startcenter" as parent makes the portlet element's contentuid the portlet
					// id itself.
					setAttributes(currentSaveContentUID, portletAttributes, portletRemote, portletElement, "startcenter");		// Set portlet Attributes
					
					portletDataSet = portletRemote.getMboSet("ACTIONSCFG");
					// Actions get their contentuid from the portlet id plus app and optionname,
					// the same way the load builds it.
					addChildren(currentSaveContentUID,
					            portletDataSet,
					            rootElement,
					            portletElement,
					            "action",
					            new String[] {"contentuid","optionname", "app", "description", "ordernum", "templateid"});
				}
				if(portletType.equalsIgnoreCase("faconfig")) // quicknav
				{
					portletElement = newSCDoc.createElement("favoriteapplications");
					setAttributes(currentSaveContentUID, portletAttributes, portletRemote, portletElement, "startcenter");		// Set portlet Attributes
					portletDataSet = portletRemote.getMboSet("FACONFIG");
					addChildren(currentSaveContentUID,
					            portletDataSet,
					            rootElement,
					            portletElement,
					            "application",
					            new String[] {"app", "ordernum"});
				}
				if(portletType.equalsIgnoreCase("rsconfig")) // result set
				{
					portletElement = newSCDoc.createElement("resultset");
					setAttributes(currentSaveContentUID, portletAttributes, portletRemote, portletElement, "startcenter");		// Set portlet Attributes				
					portletDataSet = portletRemote.getMboSet("RSCONFIG");
					addChildren(currentSaveContentUID,
					            portletDataSet,
					            rootElement, 
					            portletElement,
					            "attribute",
					            new String[] {"contentuid","queryid", "querycolumn", "description", "columnorder", "display", "isconditionset", "app", "isgraphon"});
					portletDataSet = portletRemote.getMboSet("PORTLET_DISPLAY");
					// Display rows and the lists below pass an empty id, so their elements carry
					// no contentuid and add no labels.
					addChildren("",
					            portletDataSet,
					            rootElement,
					            portletElement,
					            "portletdisplay",
					            new String[] {"expression","expvalue","color"});
				}
				if(portletType.equalsIgnoreCase("replistcfg")) // report list
				{
					portletElement = newSCDoc.createElement("reportlist");
					setAttributes(currentSaveContentUID, portletAttributes, portletRemote, portletElement, "startcenter");		// Set portlet Attributes							
					portletDataSet = portletRemote.getMboSet("REPORTLISTCFG");
					addChildren("",
					            portletDataSet,
					            rootElement,
					            portletElement,
					            "report",
					            new String[] {"reportname", "reportappname", "listorder"});
				}
				if(portletType.equalsIgnoreCase("kpilconfig")) // kpi list
				{
					portletElement = newSCDoc.createElement("kpilist");
					setAttributes(currentSaveContentUID, 
								  portletAttributes, 
								  portletRemote, 
								  portletElement, 
								  "startcenter");		// Set portlet Attributes							
					portletDataSet = portletRemote.getMboSet("KPILISTCONFIG");
					addChildren("",
					            portletDataSet,
					            rootElement,
					            portletElement,
					            "kpi",
					            new String[] {"kpiname"});
				}
				if(portletType.equalsIgnoreCase("kpigconfig")) // kpi graph
				{
					portletElement = newSCDoc.createElement("kpigraph");
					setAttributes(currentSaveContentUID, portletAttributes, portletRemote, portletElement, "startcenter");		// Set portlet Attributes				
					portletDataSet = portletRemote.getMboSet("KPIGRAPHCONFIG");
					addChildren("",
					            portletDataSet,
					            rootElement,
					            portletElement,
					            "kpi",
					            new String[] {"kpiname"});
				}
				if(portletType.equalsIgnoreCase("bboard")) // BulletinBoard
				{
					portletElement = newSCDoc.createElement("bulletinboard");
					setAttributes(currentSaveContentUID, portletAttributes, portletRemote, portletElement, "bulletinboard");		// Set portlet Attributes				
					// Bulletin boards have no children, so they go straight onto the root instead
					// of through addChildren.
					addChild(rootElement, portletElement, 2);
				}
				if(portletType.equalsIgnoreCase("inbxconfig")) // INBOX
				{
					portletElement = newSCDoc.createElement("inbox");
					setAttributes(currentSaveContentUID, portletAttributes, portletRemote, portletElement, "startcenter");		// Set portlet Attributes				
					portletDataSet = portletRemote.getMboSet("INBXCONFIG");
					addChildren(currentSaveContentUID,
					            portletDataSet,
					            rootElement, 
					            portletElement,
					            "attribute",
					            new String[] {"contentuid","inbxcolumn", "description", "ordernum", "display"});
				}
				i++;
			}
			
			// Add last element to the root element and write XML document
			rootElement.appendChild( spaceAndNewLine(newSCDoc, 0) );
			newSCDoc.appendChild(rootElement);
			// Merges adjacent text nodes before the document is serialized.
			newSCDoc.normalize();
			scXML = writeXML(newSCDoc);
			
			// The template's description is copied from the SCCONFIG record, and presentation
			// receives the new XML.
			scPresentation.setValue("description", startCenterDescription);
			scPresentation.setValue("presentation", scXML);
			
			scTemplatePresentationSet.save();
			startCenters.close();
			scTemplatePresentationSet.close();

			// Labels are rewritten only when the property is exactly "true"; when the property is
			// absent the default "false" applies.
			String saveLabelProp = getWebClientProperty("webclient.savestartcentertemplatelabels","false");
			if( saveLabelProp.equals("true") ){
				// saveLabels writes the labels gathered by the setAttributes calls above.
				saveLabels(masterSaveContentUID);
			}
		}
		catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
	}

	// Write XML document to String
	private String writeXML(Document document)
	{
		try
		{
			// A default transformer writes the DOM as it stands, declared as XML version 1.0 in
			// UTF-8.
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			
			transformer.setOutputProperty ("version", "1.0");
			transformer.setOutputProperty ("encoding", "UTF-8");
			
			Source source = new DOMSource(document);
		
			StringWriter out = new StringWriter();
			Result result = new StreamResult( out );
			transformer.transform(source, result);
			
			return out.toString();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Any serialization failure returns an empty string.
			return "";
		}
	}

	// Used to add formatted text to an XML doc
	public Text spaceAndNewLine(Document doc, int spaces)
	{
		// For example spaces 4 yields a newline followed by four spaces.
		String text = "\n";
		for(int i = 0; i < spaces; i++)
		{
			text += " ";
		}
		return doc.createTextNode(text);
	}

	public void addChild(Element parentElement, Element childElement, int spaces)
	{
		// The indentation text goes before the child, so each child starts on a new line indented
		// by the given number of spaces.
		parentElement.appendChild( spaceAndNewLine( childElement.getOwnerDocument(), spaces) );
		parentElement.appendChild(childElement);
	}

	/**
	 * Adds children to a given parent element, attached to root
	 * 
	 * @param id
	 * @param portletDataSet
	 * @param rootElement
	 * @param portletElement
	 * @param tagName
	 * @param attributes
	 */
	public void addChildren(String id,
							MboSetRemote portletDataSet,
	                        Element rootElement,
	                        Element portletElement,
	                        String tagName,
	                        String[] attributes)
	{
		try 
		{
			MboRemote portletDataRemote = null;
			Element portletChildElement = null;
			Document doc = portletElement.getOwnerDocument();
			
			int j = 0;
			// Walks the set by index until getMbo returns null; an empty set still adds the
			// portlet, with no children.
			while ( ( portletDataRemote = (MboRemote)portletDataSet.getMbo(j) )!= null )
			{
				portletChildElement = doc.createElement(tagName);
				// The portlet's tag name is passed as parent, so setAttributes builds child
				// content ids per section, e.g. resultset children get id plus querycolumn.
				setAttributes(id, attributes, portletDataRemote, portletChildElement, portletElement.getTagName());
				addChild(portletElement, portletChildElement, 4);
				j++;
			}
			
			// A newline and two spaces go before the portlet's closing tag, then the portlet joins
			// the root at indent 2.
			portletElement.appendChild( spaceAndNewLine(doc,2) );
			addChild(rootElement, portletElement, 2);
		} 
		catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (DOMException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds label to map of labels
	 * @param id
	 * @param description
	 */
	private void addLabel(String id, String description){
		// A repeated id overwrites the earlier description, so the last one stored wins.
		labelsToSave.put(id, description);
	}

	/**
	 * SAVES LABELS TO MAXLABELS TABLE
	 * @param masterContentUID
	 */
	private void saveLabels(String masterContentUID){
	
		MboSetRemote labels = null;
		try{
			labels = MXServer.getMXServer().getMboSet("MAXLABELS",ui);
			// The uid is matched exactly, and the uid plus the portlet prefix goes into a LIKE
			// literal with quotes doubled. Every label under this
			// start center is deleted before the fresh set is written.
			SqlFormat sqf = new SqlFormat("app = :1 and (id = :2 or id like '" + masterContentUID.replace("'", "''") + PORTLETID_PREFIX + "%')");
			sqf.setObject(1,"MAXLABELS","app","startcntr");
			sqf.setObject(2,"MAXLABELS","id",masterContentUID);
			labels.setLogLargFetchResultDisabled(true);
			labels.setWhere(sqf.format());
			labels.reset();
			// The deletion is saved on its own before any new rows are added.
			labels.deleteAll();
			labels.save();
			
			Set idSet = null;
			Iterator it = null;

			// An empty map leaves this start center with no labels after the delete.
			if(labelsToSave != null && !labelsToSave.isEmpty()){
				idSet = labelsToSave.keySet();
		        it = idSet.iterator();
		        
				while( it.hasNext() )
				{
				 	String id = (String) it.next();
		    	 	String desc = labelsToSave.get(id);

		    	 	// One MAXLABELS row per collected id, each with property "label".
		    	 	MaxLabels newLabel = (MaxLabels) labels.add();
		    	 	newLabel.setValue("id", id);
		    	 	newLabel.setValue("value", desc);
		    	 	newLabel.setValue("property", "label");
		    	 	newLabel.setValue("app", "STARTCNTR");
				}
		           
				labels.save();
			}
		} 
		catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXApplicationException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		} finally{
			try {
				if(labels!=null)labels.close();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (MXException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Used to load previously saved start center labels into HashMap, scLabels
	 * @param contentUID
	 * @throws RemoteException
	 * @throws MXException
	 */
	private void loadSCLabels(String contentUID)throws RemoteException, MXException{
		
		MboSetRemote labels = null;
		try{
			labels = MXServer.getMXServer().getMboSet("MAXLABELS",ui);
			
			// This uses a plain prefix LIKE, so it loads every label whose id starts with the
			// template uid.
			SqlFormat sqf = new SqlFormat("app = :1 and id like '" + contentUID.replace("'", "''") + "%'");
			sqf.setObject(1,"MAXLABELS","app","startcntr");
			labels.setLogLargFetchResultDisabled(true);
			labels.setWhere(sqf.format());
			labels.reset();
	
			int i = 0;
			MboRemote lbl = null;
	
			// A later row with the same id overwrites an earlier one in scLabels, and entries left
			// from earlier calls stay.
			while( ( lbl = (MboRemote)labels.getMbo(i++) )!= null ) 
			{
				scLabels.put(lbl.getString("id") , lbl.getString("value") );    		
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(labels!=null)labels.close();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (MXException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Used to return a property that has been explicitly added to
	 * webclient.properties.
	 * @param prop Property to return
	 * @param defaultValue Value returned when the property is not set
	 * @return Property value or defaultValue if it hasn't been added
	 */
	public String getWebClientProperty( String prop, String defaultValue ) {
		
		Properties webClientProperties = null;
		
		// The file is read from the classpath root on every call; nothing is cached.
		InputStream is = getClass().getResourceAsStream("/webclient.properties");
		
		if (is != null)
		{
			 webClientProperties = new Properties();
			 try {
				// If loading fails part-way, whatever was read is still used for the lookup.
				webClientProperties.load(is);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			System.out.println("\n#############################\n" +
					           "WARNING: webclient.properties was not found.\n" +
							   "#############################\n");
		}
		if(webClientProperties!=null){
			// A missing key falls back to defaultValue.
			return webClientProperties.getProperty( prop,defaultValue );
		}
		return defaultValue;
	}
	
	/**
	 * Strips the leading non-digit prefix from the template contentuid
	 * Ex. E20.74	->	20.74
	 * @param templateContentUID
	 * @return the contentuid without its prefix
	 */
	private String stripOffPrefix(String templateContentUID)
	{
		Pattern pattern = Pattern.compile(prefixPattern);
		Matcher matcher = pattern.matcher(templateContentUID);
		
		int end = -1;
		// The anchored pattern can only match at the start, so end is that match's end: "E20.74"
		// gives 1 and becomes "20.74"; "20.74" gives an empty match and stays unchanged; "ABC"
		// gives 3 and becomes "".
		while (matcher.find())
		{	
			end = matcher.end();
		}
		
		if (end > 0) {
			templateContentUID = templateContentUID.substring(end, templateContentUID.length());
		}
		return templateContentUID;
	}
}
