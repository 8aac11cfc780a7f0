package psdi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import psdi.server.MXServer;
import psdi.server.VersionXML;

public class Version {

    /**
     * Base product name and the parts of its version number
     * (major.minor.modLevel.patch).
     */
    public final static String productName  = "Base Services";
    public final static String majorVersion = "7";
    public final static String minorVersion = "1";
    public final static String patch        = "4";
    public final static String modLevel     = "1";

    public final static String DBBuild      = "V7114-118";
    public final static String build        = "20081211-0842";

    /**
     * List of the DB builds of the previous releases.
     * A '*' separated list is used. For example: "6100-26*6170-113a*6200-55"
     */
    public final static String lastReleaseDBbuilds=           "V7100-001*V7110-890*V7111-07*V7112-10*V7113-80";

    /**
     * Hot fix level. Unless it is empty or "0", it is appended to the version
     * string with a "-LA" prefix.
     */
    public final static String hotfix		= "20090408-0634";

    public static String versionStr = null;

    public static String propdir = null;
    public static Map<String, String> allProductInfo = new HashMap<>();
    private static StreamHelper helper;
    /**
     * This method will return versioning information about
     * current installed products information by reading product descriptor files.
     *
     * @return String the string that contains base maximo information and all installed
     * product information.
     *
     */
    public static String getString() {
        // The string is built once and cached. propdir therefore has to be set before the first
        // call, and later changes to it have no effect.
        if (versionStr != null) {
            return versionStr;
        }
        StringBuffer allInfo = new StringBuffer();
        String hotFixStr = "";
        // An empty or "0" hot fix adds nothing. Any other value gets a "-LA" prefix, for example
        // "-LA20090408-0634".
        if (hotfix != null && hotfix.trim().length() > 0 && !hotfix.equalsIgnoreCase("0")) {
            hotFixStr = "-LA" + hotfix; 
        }
        String maximoInfo = productName + " " + majorVersion + "." + minorVersion + "." + modLevel + "." + patch + hotFixStr + " Build " + build + " DB Build " + DBBuild;
        allInfo.append(maximoInfo);

        // The map is keyed by product name, so a descriptor whose name equals productName replaces
        // this base entry in the map but not in the returned string.
        allProductInfo.put(productName, maximoInfo);

        HashMap xmlInstalledMap = new HashMap();
        try {
            if (propdir == null)//get product info via classloader tool
            {
                Version v = new Version();
                xmlInstalledMap = v.getXMLInputStream();
            } else //get product info via inpput argument directory
            {
                Version v = new Version();
                // An explicit properties directory is searched in its "product" subdirectory.
                xmlInstalledMap = v.getStreamfromDirectory(propdir + File.separator + "product");

            }

            if (xmlInstalledMap.size() > 0) {
                Map xmlInfo = getProductInfoFromXMLStream(xmlInstalledMap);
                if (xmlInfo != null && !xmlInfo.isEmpty()) {
                    // xmlInfo is a HashMap, so products are appended in no particular order.
                    List xmlV = new ArrayList(xmlInfo.keySet());
                    for (int i = 0; i < xmlV.size(); i++) {
                        String xmlProductName = (String) xmlV.get(i);
                        String xmlInfoStr = (String) xmlInfo.get(xmlProductName);
                        allInfo.append(",\n" + xmlInfoStr);
                        allProductInfo.put(xmlProductName, xmlInfoStr);
                    }
                }

            }
        } catch (Exception e) {
            String msg_from_maxmessages = null;
            try {
                if (MXServer.getMXServer().getMaxMessageCache() != null) {
                    msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("system", "version01").getMessage();
                }
            } catch (Exception e_msg) {} finally {
                // This falls back to fixed text when the message cache is missing or the lookup
                // throws.
                if (msg_from_maxmessages == null) {
                    msg_from_maxmessages = "BMXAA6940E - Error getting version information from " +
                            " product description file(s).";
                }
            }
            System.out.println(msg_from_maxmessages);
        }

        versionStr = allInfo.toString();
        return versionStr;
    }

    /**
     * This method will return string array for about dialog box in which each product has
     * one line.
     *
     * @return String array that has base maximo information and all installed
     * product information.
     *
     */
    public static String[] getStringForHelpAboutDialog() {
        // getString() only fills the map when it is still empty. The array follows the HashMap's
        // value order, not the order of getString().
        if (allProductInfo != null && allProductInfo.isEmpty()) {
            getString();
        }
        String[] retStr = new String[allProductInfo.size()];
        List xmlV = new ArrayList(allProductInfo.values());
        if (xmlV != null) {
            retStr = (String[]) xmlV.toArray(retStr);
        }
        return retStr;
    }

    /**
     * Locates the product directory next to maximo.properties and opens its
     * product descriptor files, from a directory, a bundle or a jar.
     *
     * @return map of file or entry name to its input stream.
     * @throws Exception if the product files cannot be read
     */
    public HashMap<String, InputStream> getXMLInputStream() throws Exception {

        HashMap<String, InputStream> productMap = new HashMap<>();
        try {
            URL u = getClass().getResource("/maximo.properties");
            String rootDir = null;
            if (u != null) {
                rootDir = u.getPath();
                // A resource inside a jar has a path like "file:/dir/x.jar!/maximo.properties".
                // Removing the "file:" prefix leaves the jar path and the entry after "!".
                int ind = rootDir.indexOf("file:");
                if (ind == -1) ind = rootDir.indexOf("File:");
                if (ind != -1) {
                    rootDir = rootDir.substring(ind + 5);
                }
            }
            String productDir = null;
            if (rootDir != null) {
                int ind =  -1;
                ind = rootDir.lastIndexOf("maximo.properties");
                // The "product" directory is taken to sit beside maximo.properties, for example
                // "/dir/maximo.properties" gives "/dir/product" and
                // "/dir/x.jar!/maximo.properties" gives "/dir/x.jar!/product".
                if (ind > 0) {
                    productDir = rootDir.substring(0, ind) + "product";
                }
            }
            if (u.getProtocol().equals("file")) {
                productMap = getStreamfromDirectory(productDir);
            } else if (u.getProtocol() != null && u.getProtocol().equals("bundleresource")) {
                // This relies on setStreamHelper() having been called before; helper is otherwise
                // null.
                productMap = getStreamFromBundle(productDir);
            } else {
                productMap = getStreamFromJar(productDir);
            }

        } catch (Exception e) {
            throw e;
        }
        return productMap;
    }
    
    public static void setStreamHelper(StreamHelper _helper)
    {
     helper = _helper;
    }
    public  HashMap<String, InputStream> getStreamFromBundle(String productDir) throws Exception
    {
        return helper.getStream(productDir);
    }
    public  HashMap<String, InputStream> getStreamFromJar(String productDir) throws Exception {

        HashMap<String, InputStream> productMap = new HashMap<>();
        try {

            JarFile jf = null;

            // productDir must contain "!". The part before it is the jar file path, and without it
            // substring(0, -1) throws.
            jf = new JarFile(productDir.substring(0, productDir.indexOf("!")));

            if (jf != null) {
                Enumeration jfe = jf.entries();
                HashMap jarMap = new HashMap();
                while (jfe.hasMoreElements()) {
                    Object o = jfe.nextElement();
                    String entryName = ((JarEntry) o).toString();
                    // Only entries under "product" ending in ".xml" are taken. Each one is opened
                    // through the class loader by entry name, not from jf.
                    if (entryName != null && entryName.startsWith("product") && entryName.endsWith(".xml")) {
                        InputStream jis = getClass().getClassLoader().getResourceAsStream(entryName);
                        jarMap.put(entryName, jis);
                    }
                }

                Set keySet = jarMap.keySet();
                if (keySet != null) {
                    List l = Arrays.asList(keySet.toArray());
                    if (l != null) {
                        Collections.sort(l);
                        if (l != null) {

                            Object[] sortedEntrynames = l.toArray();
                            if (sortedEntrynames != null) {
                                for (int i = 0; i < sortedEntrynames.length; i++) {
                                    String sortedEntryname = (String) sortedEntrynames[i];
                                    InputStream sortedIS = (InputStream) jarMap.get(sortedEntryname);
                                    productMap.put(sortedEntryname, sortedIS);
                                }
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {
            throw e;
        }
        return productMap;

    }

    /**
     * Opens every file of the given directory.
     *
     * @return map of file name to its input stream.
     * @throws Exception if a file cannot be opened
     */
    public  HashMap<String, InputStream> getStreamfromDirectory(String productDir) throws Exception {
        HashMap<String, InputStream> map = new HashMap<>();
        try {
            File f = null;
            File[] files = null;
            if (productDir != null) {
                f = new File(productDir);
            }
            // A null path or one that is not a directory yields an empty map.
            if (f != null && f.isDirectory()) {
                files = f.listFiles();
            }
            if (files != null) {
                List l = Arrays.asList(files);
                if (l != null) {
                    Collections.sort(l);
                    if (l != null) {
                        files = (File[]) l.toArray(new File[0]);
                    }
                }

                // Every entry is opened, not only .xml files, so a subdirectory makes
                // FileInputStream throw and the whole call fails.
                for (int i = 0; i < files.length; i++) {
                    File xmlFile = files[i];
                    FileInputStream fis = new FileInputStream(xmlFile);
                    map.put(xmlFile.getName(), fis);
                }
            }
            return map;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * This method will return all product information such as name, build, version, patch.
     *
     *
     * @return map of all product information.
     *
     */
    public static Map<String, String> getAllProductInfo() {
        return allProductInfo;
    }

    /**
     * This method will return the DB build stored as a version string.
     *
     *
     * @return DB build version.
     *
     */
    public static String getDBBuildString() {
        return DBBuild;
    }

    /**
     * This method will return the last DB build of the given '*' separated list.
     *
     *
     * @return DB build version.
     *
     */
    public static String getLastRelDBBuildString(String previousBuildsString) {
    	//call the getRelDBBuildStrings method to parse the last releases DB builds.  The
    	//get the last one in the parsed list.
    	String[] previousReleaseDBBuilds = getRelDBBuildStrings(previousBuildsString);
    	// The list must hold at least one build, or the index is -1 and this throws. For
    	// lastReleaseDBbuilds it returns "V7113-80".
    	return previousReleaseDBBuilds[previousReleaseDBBuilds.length-1];
    }
    
    /**
     * This method will return the build stored as a string.
     *
     *
     * @return build string.
     *
     */
    public static String getBuildString() {
        return build;
    }

    /**
     * This method will return the patch stored as a string.
     *
     *
     * @return patch string.
     *
     */
    public static String getPatchString() {
        return patch;
    }

    /**
     * Prints the version information. An optional -k argument gives the
     * properties directory.
     *
     *
     */
    public static void main(String[] argv) {
        try {
            for (int i = 0; i < argv.length; i++) {
                // The option and its value are written together, as "-k/path/to/props". An
                // argument shorter than two characters throws here, the error message is printed,
                // and the version is still printed below.
                String paramName = argv[i].substring(0, 2);
                String paramValue = argv[i].substring(2);

                if (paramValue == null || paramValue.length() <= 0) {
                    paramValue = "";
                }

                // Options other than -k are ignored.
                if (paramName.equalsIgnoreCase("-k")) {
                    //The properties directory parameter cannot be empty. 
                    if (paramValue.equals("")) {
                        throw new Exception("-k parameter was specified but no properties directory was provided.");
                    }
                    propdir = paramValue;
                }
            }
        } catch (Exception e) {
            String msg_from_maxmessages = null;
            try {
                if (MXServer.getMXServer().getMaxMessageCache() != null) {
                    msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("system", "version02").getMessage();
                }
            } catch (Exception e_msg) {} finally {
                if (msg_from_maxmessages == null) {
                    msg_from_maxmessages = "BMXAA6941E - Error getting version information.";
                }
            }
            System.out.println(msg_from_maxmessages);
        }
        // This runs even after an argument error, using whatever propdir was set before it.
        System.out.println(getString());
    }

    /**
     * This method will read the given product xml streams and return product name
     * and version/build string
     *
     *
     * @return map of all product information. product name n version info string.
     *
     */
    public static Map<String, String> getProductInfoFromXMLStream(HashMap<String, InputStream> xmlMap) throws Exception {
        // This local map shadows the static allProductInfo. getString() copies its entries into
        // the static one.
        Map<String, String> allProductInfo = new HashMap<>();
        try {
            // The dependency check matches against every key, including skipped customer files and
            // products that are themselves excluded.
            List xmlVector = new ArrayList(xmlMap.keySet());
            for (Iterator it = xmlMap.keySet().iterator(); it.hasNext();) {
                String productName = (String) it.next();
                // Any stream whose name contains "a_customer.xml" is never reported as a product.
                if (productName.indexOf("a_customer.xml") > -1)
                    continue;

                InputStream is = (InputStream) xmlMap.get(productName);

                String xmlPrductInfo = "";
                HashMap map = new HashMap();
                try {
                    map = VersionXML.isOKToGo(is);
                }catch(Exception xe)
                {
                 // One unreadable descriptor aborts the whole call, so getString() then reports no
                 // descriptor products at all.
                 throw xe;   
                }
                // A null result from VersionXML means the stream is skipped without an error.
                if (map != null) {
                    String name = (String) map.get("name");
                    String major = (String) map.get("major");
                    String minor = (String) map.get("minor");
                    String modLevelStr = (String) map.get("modlevel");
                    String patchStr = (String) map.get("patch");
                    String buildStr = (String) map.get("build");
                    String dbBuild = (String) map.get("dbversion");
                    String xmlHotfix = (String) map.get("hotfixlevel");

                    String dependsXml = (String) map.get("depends");
                    //check the depends xml files to decide whether the product is
                    //included in about box; the last listed one decides
                    if (dependsXml != null && dependsXml.trim().length() > 0) {
                        boolean dependFileExist = false;
                        StringTokenizer st = new StringTokenizer(dependsXml, ",");

                        while (st.hasMoreTokens()) {
                            boolean thisDependExist = false;
                            // A token "abc" matches any key containing "abc.xml" as a substring,
                            // so "xabc.xml" also counts.
                            String dependsXmlFileName = st.nextToken() + ".xml";
                            for (int i = 0; i < xmlVector.size(); i++) {
                                String fileName = (String) xmlVector.get(i);
                                if (fileName.indexOf(dependsXmlFileName) > -1) {
                                    thisDependExist = true;
                                    break;
                                }
                            }
                            dependFileExist = thisDependExist;
                        }
                        if (!dependFileExist)
                            continue;

                    }
                    String xmlHotFixStr = "";
                    if (xmlHotfix != null && xmlHotfix.trim().length() > 0) {
                        // Unlike the base product, the hot fix gets a plain "-" prefix and "0" is
                        // not filtered.
                        xmlHotFixStr = "-" + xmlHotfix;
                    }
                    xmlPrductInfo = name + " " + major + "." + minor + "." + modLevelStr + "." + patchStr + xmlHotFixStr + " Build " + buildStr + " DB Build " + dbBuild;
                    // Two descriptors with the same name keep whichever is iterated last.
                    allProductInfo.put(name, xmlPrductInfo);
                }
            }
            return allProductInfo;
        } catch (Exception e) {
            throw e;
        }
    }
	public static String getBaseProductName(){
		return productName;
	}
	/**
	 * This splits a '*' separated list of DB builds, for example
	 * "7111-02*7111-03".
     * 
	 * @return String[] - all DB builds of the list in an array
	 */
	public static String[] getRelDBBuildStrings(String previousDBBuilds){
	    // StringTokenizer skips empty tokens, so "a**b" and "*a*b*" both give two builds.
	    // "V7100-001*V7110-890" gives {"V7100-001", "V7110-890"}.
	    StringTokenizer strTok = new StringTokenizer(previousDBBuilds, "*");
	    String[] dbBuilds=new String[strTok.countTokens()]; 
	    int i = 0; // i is used to store array value at certain position.
	    for(i = 0; i<dbBuilds.length; i++){
	        dbBuilds[i] = strTok.nextToken();
	    }

	    return dbBuilds;
	}
}
