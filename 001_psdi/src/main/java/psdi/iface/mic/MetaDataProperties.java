package psdi.iface.mic;

/**
 * Defines keys of MetaData
 */
public interface MetaDataProperties
{
	/**
	 * Constant keys under which metadata values are stored; the string values are the lookup keys,
	 * so changing one breaks readers that use the old string.
	 */
	public static final String OSFILTER = "osfilter";
	
	public static final String ACCESSMODIFIER = "accessmodifier";
	
	/**
	 * This is the name of the endpoint being processed. It must have a value
	 * except for the boostrap interface (in which case it will be null)
	 */
	public static final String ENDPOINT = "endpoint";
	
	/**
	 * This will hold, as a Properties, any of the properties from the
	 * endpoint.
	 */
	public static final String ENDPOINTPROPS = "endpointprops";
	
	/**
	 * A Boolean denoting whether this is ER Data (i.e. from the boostrap
	 * interface)
	 */
	public static final String ERDATA = "erdata";
	
	/**
	 * A Boolean denoting whether this is IR Data (i.e. not boostrap
	 * interface)
	 */
	public static final String IRDATA = "irdata";
	
	/**
	 * This is the type of process to run using the InterfaceProcessingStrategy
	 */
	public static final String SOURCETYPE = "sourcetype";
	
	/**
	 * This is the name of an object structure used to either store data 
	 * (for outbound messages processing a URL, etc)
	 */
	public static final String TARGETOBJECT = "targetobject";
	
	/**
	 * This is the name of a primary object structure when processing data (i.e.
	 * Workorder)  
	 */
	public static final String SOURCEOBJECT = "sourceobject";
	
	 /**
     * This is the number we are at in the current cycle interating over a given set of interfaces
	 */
	public static final String CURRENTOBJNUM = "currentobjnum";

	/**
	 * This is the primary object to be processed in the journal data
	 */
	public static final String PRIMARYOBJECT = "primaryobject";
	
	/**
	 * This is the key for the current primary object being processed in the journal data
	 */
	public static final String CURRENTKEY = "currentkey";
	
	/**
	 * This is the default value for an interface property
	 */
	public static final String DEFAULT = "defaultvalue";
	
	/**
	 * This is user information used when importing data
	 */
	public static final String IMPORTUSERINFO = "importuserinfo";
	
	/**
	 * Key for the preview flag used during import.
	 */
	public static final String ISPREVIEW = "ispreview";
	
	/**
	 * Key for a synchronous response value.
	 */
	public static final String SYNCRESPONSE = "syncresponse";
	
	/**
	 * This is use object to store the payload JTA Object
	 */	
	public static final String JTA = "jta";
}
