package psdi.webclient.upgrade;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This utility will compare two Maximo Mobile application definitions and
 * create a set of transactions needed to turn "baseline.xml" into "mxversion.xml"
 */
public class MXMobileDiff extends MXUpgradeUtility
{
    // Default file names
    private static final String DEFAULT_ORIGINAL_FILENAME 	= "baseline.xml";
    private static final String DEFAULT_MODIFIED_FILENAME 	= "mxversion.xml";
    private static final String DEFAULT_TRANSACTION_FILENAME = "transactions.xml";

	private Element getElementByType(Element parentElement, String tag)
	{
		// getElementsByTagName searches all descendants in document order, so this returns the
		// first matching element at any depth, not only a direct child; null when none exists.
		NodeList list = parentElement.getElementsByTagName(tag);
		for ( int j = 0; j < list.getLength(); j++ ) 
		{
			if ( list.item(j) instanceof Element ) 
			return (Element) list.item(j);
		}
		return null;
	}

    /**
     * Create the declaration of a transaction.
     */
    private Element createUpdateTag(Node node, String transaction, String keyName)
    {
        // Declare transaction tag
        Element updateTag = updateScriptDocument.createElement(transaction);

		// Messages are addressed by their "key" attribute rather than an id; a modify names only
		// the message, while add and remove also name the mobilemessages container.
		if(node.getNodeName().equalsIgnoreCase("mobilemessage"))
		{
			updateTag.setAttribute("message", ((Element) node).getAttribute("key"));
			if(!transaction.equalsIgnoreCase("modify"))
				updateTag.setAttribute("container","mobilemessages");
		}
        else if(node instanceof Element && ((Element) node).hasAttribute("id")) // Normal
        {
            // Elements with an id are addressed directly by it; the container is added only for
            // add and remove, and only when the parent itself has an id.
            updateTag.setAttribute("control", ((Element) node).getAttribute("id"));
            if(!transaction.equalsIgnoreCase("modify"))
            if(((Element) node.getParentNode()).hasAttribute("id"))
                updateTag.setAttribute("container", ((Element) node.getParentNode()).getAttribute("id"));
        }
        else  // Long Winded (parent relative)
        {
            // Without an id the element is located by a path relative to its parent, built from
            // keyName.
            updateTag.appendChild(createLocationTag(node, keyName, "tag-location", true));
        }
        
        return updateTag;
    }

    /**
     * Add a node into the document
     */
    private void addElement(Node currentNode, String keyName, Node previousNode)
    {
        // Ignore whitespace
        if(currentNode.getAttributes()==null && currentNode.getNodeType()==Node.TEXT_NODE && currentNode.getNodeValue().trim().equals("")) return;

        // Create element
        Element newElement = updateScriptDocument.createElement("add");
        
        // Set control name
        newElement.setAttribute("control", currentNode.getNodeName());		

        // Normal
        if(currentNode.getNodeName().equalsIgnoreCase("mobilemessage"))
		{
			newElement.setAttribute("container","mobilemessages");
		}
        else if(currentNode instanceof Element && ((Element) currentNode).hasAttribute("id"))
        {
            // The "before" anchor is written only when the parent has an id; previousNode is the
            // next sibling in document order, so the new control goes in front of it.
            if(((Element) currentNode.getParentNode()).hasAttribute("id"))
						{
                newElement.setAttribute("container", ((Element) currentNode.getParentNode()).getAttribute("id"));
				if(previousNode!=null && ((Element) previousNode).hasAttribute("id"))
					newElement.setAttribute("before", ((Element) previousNode).getAttribute("id"));
				else if(previousNode!=null)
					newElement.appendChild(createLocationTag(previousNode, fixupKeyName((Element) previousNode, keyName), "add-before-tag", true));
			}
			else if(currentNode.getParentNode().getNodeName().equalsIgnoreCase("mobilescreens"))
				newElement.setAttribute("container", "mobilescreens");
		}
        else  // Long Winded (parent relative)
		{
            // Parent-relative form: the container location, then the tag itself, then, if present,
            // the sibling to insert before.
            newElement.appendChild(createLocationTag(currentNode, keyName, "container-tag-location", false));
            newElement.appendChild(createLocationTag(currentNode, keyName, "tag-location", true));
			
			if(previousNode!=null)
			{
				// The anchor sibling may use a different key attribute than the element being
				// added, so the key is re-derived for it.
				keyName = fixupKeyName((Element) previousNode, keyName);
				newElement.appendChild(createLocationTag(previousNode, keyName, "add-before-tag", true));
			}
		}
        
        // Copy over all attributes
        if(currentNode instanceof Element)
        {
            NamedNodeMap attribs = currentNode.getAttributes();
            for(int cnt=0;cnt<attribs.getLength();cnt++)
                setAttribute(newElement, (Attr) attribs.item(cnt));
        }
        
        // Append the new element
        applicationTag.appendChild(newElement);

        // Print out the new element
        writeFormatedDocument(logStream, 3, newElement);
        
        // Add sub-nodes
        NodeList children = currentNode.getChildNodes();
        // Children of a new element are always added recursively with no "before" anchor, because
        // they are appended in document order.
        for(int cnt=0; cnt<children.getLength(); cnt++)
        {
            // Text leaf node
            if(children.item(cnt).getNodeType()==Node.TEXT_NODE)
            {
            	Node valueNode = children.item(cnt);
                // Only text nodes reach this branch; empty text is skipped so no blank value is
                // written.
                if(valueNode.getNodeType() == Node.TEXT_NODE && !valueNode.getNodeValue().equals(""))
    	            setValue(newElement, valueNode);
            }
            // Additional nodes
            else addElement(children.item(cnt), keyName, null);
        }
    }

    /**
     * Return a unique ID for the element (order is meaningless)
     */
    private String getUniqueID(Element node)
    {
        // The separator keeps the tag name and key value apart so that, for example, tag "a" with
        // key "bc" cannot collide with tag "ab" with key "c". Elements without a key value all
        // share the ID "tag&&////&&".
        return node.getNodeName() + "&&////&&" + node.getAttribute(fixupKeyName(node, ""));
    }

    /**
     * Compare two identical elements and check their attributes
     */
    private void compareAttributes(Element origNode, Element modNode, String keyName) throws Exception
    {
        boolean difFound = false;
        NamedNodeMap attr1 = origNode.getAttributes();
        NamedNodeMap attr2 = modNode.getAttributes();
        // The modify tag is always built but appended only if a difference is found.
        Element updateTag = createUpdateTag(modNode, "modify", keyName);

        // Check attributes found in origional
        for(int cnt = 0;  cnt < attr1.getLength(); cnt++ )
        {
            // Read origional attribute values
            String key = attr1.item(cnt).getNodeName();
            String origValue = attr1.item(cnt).getNodeValue();
            
            // An attribute missing from the modified element is written as a clear.
            if(!modNode.hasAttribute(key))
            {
                difFound = true;
                clearAttribute(updateTag,(Attr) attr1.item(cnt));
            }
            // Read modified value
            else if(!modNode.getAttribute(key).equalsIgnoreCase(origValue))
            {
                difFound = true;
                setAttribute(updateTag, modNode.getAttributeNode(key));
            }
        }

        // Check additional attributes not found in origional
        for ( int cnt = 0; cnt < attr2.getLength(); cnt++ )
        {
			// Attributes only present in the modified element are written as new values.
			if(!origNode.hasAttribute(attr2.item(cnt).getNodeName()))
            {
		        difFound = true;
                setAttribute(updateTag,(Attr) attr2.item(cnt));
            }
        }
		
        // Write if changes found
        if(difFound)
        {
            // Append the new element
            applicationTag.appendChild(updateTag);

            // Print out the new element
            writeFormatedDocument(logStream, 3, updateTag);
        }
    }
    
    /**
     * Find matching node
     */
    private Element findChildElement(Element find, NodeList modNode, String keyName)
    {
        String findName = find.getNodeName();
        String findKey = fixupKeyName(find, keyName);
        String findID = find.getAttribute(findKey);

    	for( int cnt = 0; cnt < modNode.getLength(); cnt++ )
		{
			if(modNode.item(cnt) instanceof Element)
			{
				Element modElement = (Element)modNode.item(cnt);

            	// Handle expressions
                boolean expressionMatch = findID.equals("") && modElement.getNodeName().equalsIgnoreCase(findName);
                // A keyed element matches only a same-named element whose key is non-empty and
                // equal ignoring case.
                boolean matchTag = modElement.getNodeName().equalsIgnoreCase(findName) && !modElement.getAttribute(findKey).equals("") && modElement.getAttribute(findKey).equalsIgnoreCase(findID);
                    
                // Compare ID's
                if(matchTag || expressionMatch)
                    // Matching Child found
                    return modElement;
            }
        }
        return null;
    }


	/**
	 *	Returns true if the element is a dependent filter whose "dependson" value
	 *	occurs more than once among the dependent filters under its parent.
	 */
	boolean hasDuplicateProblem(Element elem)
	{
		boolean origHeirachyFlag = false;

		// handle dependent filters!
		if(elem.getNodeName().equalsIgnoreCase("mbodependentfilter") && elem.hasAttribute("dependson"))
		{
			String dependsOnValue = elem.getAttribute("dependson");
			// This also finds dependent filters nested deeper than direct children. The element
			// itself is counted too, so a value appearing twice returns true on the second hit.
			NodeList nl = ((Element) elem.getParentNode()).getElementsByTagName("mbodependentfilter");
			for(int cnt=0; cnt<nl.getLength(); cnt++)
			{
				// Get dependent field
				Element dependentField = (Element) nl.item(cnt);

				// Get parent field
				if(dependentField.getAttribute("dependson").equalsIgnoreCase(dependsOnValue))
				{
					// Check for duplicate problem
					if(origHeirachyFlag)
					{
						System.out.println("DUPLICATE PROBLEM " + nl.item(cnt).getParentNode().getNodeName() + " " + ((Element) nl.item(cnt).getParentNode()).getAttribute("name") + " " + ((Element) nl.item(cnt)).getAttribute("dependson"));
						return true;
					}					
					origHeirachyFlag = true;
				}			
			}
		}

		return false;		
	}


	/**
	 *	This will process one level of revision.  There may still be changes
	 *	below this element if the element itself was not flagged.
	 */
	private void compareElements(Element origNode, Element modNode, String keyName) throws Exception
	{
		// If we have a duplicate control => skip processing
		if(hasDuplicateProblem(origNode) || hasDuplicateProblem(modNode)) return;

		// Write status to log
		String controlname = origNode.getAttribute("name");
		if(controlname.equals("")) controlname = origNode.getAttribute("id");
		if(controlname.equals("")) controlname = origNode.getAttribute("key");
		logStream.println("\t\t" + currentApp + ":::" + origNode.getTagName() + ":::" + controlname);

		// check attributes of current node
		compareAttributes( origNode, modNode, keyName);

		// Load children
		NodeList origChildList = origNode.getChildNodes();
		NodeList modChildList = modNode.getChildNodes();
		
		// Compare
		ArrayList origSequence = new ArrayList();
		ArrayList modSequence = new ArrayList();
		Hashtable origChildHash = new Hashtable();
		Hashtable modChildHash = new Hashtable();

		//////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////
		// Add matching child elements to our hash with positon
		for( int i = 0; i < origChildList.getLength(); i++ )
		{
			if(origChildList.item(i) instanceof Element)
			{
				Element origChild = (Element) origChildList.item(i);
	
				// Look for matching children (using name proxy and key values)
				Element matchingChild = findChildElement(origChild, modChildList, keyName);
	
				if ( matchingChild != null )
				{
					// build a unique ID from the child structure
					String id = getUniqueID(origChild);
					// Only the first child with a given unique ID enters the sequence. Duplicates
					// are still compared but are not tracked for ordering.
					if(!origChildHash.containsKey(id))
					{
						origSequence.add(id);
 						origChildHash.put(id, origChild);
					}
	
					compareElements(origChild, matchingChild, keyName);
				}
				else // No match found, something was removed
				{
					Element updateTag = createUpdateTag(origChild, "remove", keyName);
	
					// Append the new element
					applicationTag.appendChild(updateTag);
	
					// Print out the new element
					writeFormatedDocument(logStream, 3, updateTag);
				}
			}
			else // Only 1 raw text value node allowed
			{
				Node origValueNode = origChildList.item(i);

				// Look for differences
	            if(origValueNode.getNodeType() == Node.TEXT_NODE && origChildList.getLength()==1 && modChildList.getLength()==1)
				{
					Node modValueNode = modChildList.item(i);
					if(!origValueNode.getNodeValue().trim().equalsIgnoreCase(modValueNode.getNodeValue().trim()))
	                {
	                    Element updateTag = createUpdateTag(modNode, "modify", keyName);
	                    setValue(updateTag, modValueNode);

	                    // Append the new element
	                    applicationTag.appendChild(updateTag);
	
	                    // Print out the new element
	                    writeFormatedDocument(logStream, 3, updateTag);
	                }
	            }
			}
		}

        //////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////
        // Add new child elements and record their position (bottom up)
        Node prevElement = null;
        // Walking backwards makes prevElement the following sibling, which is the anchor for
        // inserting before it.
        for( int i = modChildList.getLength()-1; i >= 0; i-- )
        {
            if(modChildList.item(i) instanceof Element)
            {
                Element modChild = (Element) modChildList.item(i);
    
                // Look for matching children (using name proxy and key values)
                Element matchingChild = findChildElement(modChild, origChildList, keyName);
    
                if ( matchingChild == null )
                {
                    // Add new element
                    addElement(modChild, fixupKeyName(modChild, keyName), prevElement);
    
                    // build a unique ID from the child structure
                    String origID = prevElement==null ? null : getUniqueID((Element) prevElement);
                    String newID = getUniqueID(modChild);
                    if(!origChildHash.containsKey(newID))
                    {
                        // The new ID is inserted at the anchor's position, so the original
                        // sequence reflects the order after the add.
                        if(origID!=null && origSequence.indexOf(origID)!=-1)
                            origSequence.add(origSequence.indexOf(origID),newID);
                        else origSequence.add(newID);
                         origChildHash.put(newID, modChild);
                    }
                }
                // The anchor is updated for matched children too, so a new element can be placed
                // before an existing one.
                prevElement = modChild;
            }
        }
        
        // Build mod list
        for( int i = 0; i < modChildList.getLength(); i++ )
        {
            if(modChildList.item(i) instanceof Element)
            {
                Element modChild = (Element) modChildList.item(i);
                String id = getUniqueID(modChild);
                if(!modChildHash.containsKey(id))
                {
                    modSequence.add(id);
                    modChildHash.put(id, modChild);
                }
            }
        }

        // Sanity Check - Count Check only at this point (should do string compare)
        if(origSequence.size()!=modSequence.size())
        {
            System.out.println("INVALID INPUT!");

            // Build XPATH
            Element elem = origNode;
            String path = "";
            // Climbs the ancestors to print their path, from the root down to the failing element.
            while(elem.getParentNode() instanceof Element)
            {
                elem = (Element) elem.getParentNode();
                path = "\n    " + elem.getNodeName() + "(id=" + elem.getAttribute("id") + ")" + path;
            }
            System.out.print("Tree of element in error:" + path + "\n    " + origNode.getNodeName() + "(id=" + origNode.getAttribute("id") + ")\n");

            // Display error
            System.out.println("The original element contained " + origSequence.size() + " children but modified contains " + modSequence.size() + ". Possible cause is a child tag with no id.");
            throw new Exception("Problem in input data for control:" + origNode.getAttribute("id"));
        }
        
		//////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////
       	// Shift order if necessary (bottom up)
       	int lvl1;
		// Adjacent pairs are checked from the end. Each pair (id1, id2) must appear in the
		// original sequence as id1 immediately before id2; otherwise id1 is moved in front of id2.
		// Example with modified order A,B,C and original order B,A,C: (B,C) is fine. For (A,B), A
		// is not before B, so A is moved in front of B.
		for(int i=0; i<modSequence.size()-1; i++)
		{
			lvl1 = modSequence.size() - 1;
       		String id1 = (String) modSequence.get(lvl1 - i - 1);
       		String id2 = (String) modSequence.get(lvl1 - i);
       			
       		// Re-order?
       		int idx1 = origSequence.indexOf(id2);
       		// When id2 is first in the original sequence, nothing comes before it, so a move is
       		// always needed.
       		if(idx1 == 0 || !((String) origSequence.get(idx1 - 1)).equalsIgnoreCase(id1))
       		{
   				// Build move request
   				Element updateTag1 = updateScriptDocument.createElement("move");
   				applicationTag.appendChild(updateTag1);
   				
   				Element ctl1 = (Element) modChildHash.get(id1);
   				String key1 = fixupKeyName(ctl1, "");
   				// Children keyed by id or key can be named directly. Any other key needs
   				// parent-relative location tags.
   				if(key1.equalsIgnoreCase("id") || key1.equalsIgnoreCase("key"))
   				{
					// Use shortcuts
					updateTag1.setAttribute("child", ctl1.getAttribute(key1));
					updateTag1.setAttribute("container", origNode.getAttribute(fixupKeyName(ctl1, "")));

					// Destination
					Element ctl2 = (Element)modChildHash.get(id2);
					updateTag1.setAttribute("before", ctl2.getAttribute(fixupKeyName(ctl2, "")));
				}
				else // Long winded (parent relative)
				{
					// Source (Parent)
					updateTag1.appendChild(createLocationTag(ctl1, key1, "container-tag-location", false));
					updateTag1.appendChild(createLocationTag(ctl1, key1, "tag-to-be-moved", true));
					
					// Destination
					Element ctl2 = (Element) modChildHash.get(id2);
					updateTag1.appendChild(createLocationTag(ctl2, fixupKeyName(ctl2, ""), "move-before-tag", true));
				}
   				// Update sequence list
   				origSequence.remove(origSequence.indexOf(id1));
   				origSequence.add(origSequence.indexOf(id2), id1);

				// Write move request
				writeFormatedDocument(logStream, 3, updateTag1);
			}
		}
	}

	/**
	 * Compare the first elements of the given tag type found in both definitions
	 */
	private void compareElements(Element origNode, Element modNode, String docTag, String keyName) throws Exception
	{
		Element orig = getElementByType(origNode, docTag);
		Element mod = getElementByType(modNode, docTag);
		compareElements(orig, mod, keyName);
	}


	/**
	 *	Process application and handle exceptions
	 */
	public void compareApplicationDefinitions(Element modDoc, Element origDoc) throws Exception
	{
		// Ensure both docs are mobile application definitions
		if(!origDoc.getNodeName().equalsIgnoreCase("mobileapp-cdc"))
		{
			System.out.println("Incorrect format for baseline file.  Missing mobileapp-cdc tag");
			return;
		}
		
		if(!modDoc.getNodeName().equalsIgnoreCase("mobileapp-cdc")) 
		{
			System.out.println("Incorrect format for custom file.  Missing mobileapp-cdc tag");
			return;
		}
		
		// Set application name
		currentApp = modDoc.getAttribute("name");
		applicationTag.setAttribute("id", currentApp);
		
		// set version
		String origVersion = origDoc.getAttribute("version");
		updateScript.setAttribute("version", origVersion);
		
		// Compare MOBILEMBOS
		logStream.println("\n\t\tCompare MOBILEMBOS...\n");
		// The arguments are passed as (modDoc, origDoc). Since main passes the original document
		// first, the baseline ends up in modDoc here, and each section is compared baseline
		// against modified, in order.
		compareElements(modDoc, origDoc, "mobilembos", "name");
		
		// Compare SCREENS
		logStream.println("\n\t\tCompare MOBILESCREENS...\n");
		compareElements(modDoc, origDoc, "mobilescreens", "id");
		
		// Compare MESSAGES
		logStream.println("\n\t\tCompare MOBILEMESSAGES...\n");
		compareElements(modDoc, origDoc, "mobilemessages", "key");
		
		// Remove any empty nodes
		NodeList childList = updateScript.getChildNodes();
		// Children of the update script that have no content are removed before the app tag is
		// appended.
		for(int cnt=0;cnt<childList.getLength();cnt++)
			if(!childList.item(cnt).hasChildNodes())
				updateScript.removeChild(childList.item(cnt));  
		
		// Add application node
		updateScript.appendChild(applicationTag);
	}


	/**
	 *	Compare two definitions
	 */
	public static void main(String[] argv)
	{
		System.out.println("\nMAXIMO (MXES) Screen Upgrade - Comparison Utility - v1.0");
		System.out.println("For use with Java JDK 1.3 or higher.\n");

		// Define file names
		String origFileName = DEFAULT_ORIGINAL_FILENAME;
		String modFileName = DEFAULT_MODIFIED_FILENAME;
		String sysFileName = DEFAULT_TRANSACTION_FILENAME;

		// Process input flags
		for(int cnt=0; cnt<argv.length; cnt++)
		{
			// Each argument has the form "-Xvalue": the second character selects the option and
			// the rest is the value. An argument shorter than two characters throws an exception.
			char flag = argv[cnt].substring(0,2).toLowerCase().charAt(1);
			String value = argv[cnt].substring(2);
		
			switch (flag)
			{
				case 'b':
					origFileName = value;
					break;
					
				case 'm':
					modFileName = value;
					break;
					
				case 't':
					sysFileName = value;
					break;
										
				default:
					// Display usage
					System.out.println("Usage : -b Transformed Baseline 5.x Extract File (" + DEFAULT_ORIGINAL_FILENAME + ")");
					System.out.println("        -m Transformed Modified 5.x Extract File (" + DEFAULT_MODIFIED_FILENAME + ")");
					System.out.println("        -t Transaction File (" + DEFAULT_TRANSACTION_FILENAME + ")");
					System.out.println();				
   
					// Abort
					System.exit(1);
			}
		}

		// Process files
		try
		{
			// Initialize Comparison Tool
			MXMobileDiff comp = new MXMobileDiff();
			
			// Load DOMs
			Document origDoc = comp.parse(origFileName);
			Document modDoc = comp.parse(modFileName);

			// Create our transaction document
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document utilityDocument = builder.newDocument();
			
			// Initialize document
			comp.setUpdateScriptDocument(utilityDocument);
			
			// Create Update Script Tag
			Element updateScript = utilityDocument.createElement("updatescript");
			comp.setUpdateScriptElement(updateScript);
			
			// Create Application Tag
			Element appTag = utilityDocument.createElement("app");
			comp.setApplicationTagElement(appTag);
			
			// Compare structure
			comp.compareApplicationDefinitions( origDoc.getDocumentElement(), modDoc.getDocumentElement() );

			// Print out document
			comp.writeFormatedDocument(sysFileName, updateScript);
			System.out.println();
			System.out.println("Processing Complete.");
			System.out.println();
			
		} catch ( Throwable t )
		{
			// print error
			t.printStackTrace();
			
			// abort
			System.exit(1);
		}
			
		// terminate properly
		System.exit(0);
	}
}
