/*
 * Builds XML Schema documents as JDOM trees and stores them in a file whose folder and name
 * subclasses supply. Subclasses implement createSchemaDcoument using the protected builders, which
 * all create elements in the xsd namespace. generateSchema goes through generateSchemaAsDcoument,
 * which verifies the web app URL and then builds the document; the result is persisted when it is
 * non-null. generateSampleXml makes sure the schema has been generated on this object, then reads
 * the schema file back to produce a sample instance for one root element. generateSchemaElements
 * builds only when the schemaElements map does not already hold this generator's schema URL.
 */
package psdi.iface.webservices;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.stax.MXStAXParser;
import psdi.iface.util.SchemaToInstanceGenerator;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

public abstract class SchemaGenerator {
  /**
   * Every builder uses this namespace with the prefix "xsd", so the output uses xsd: tags.
   */
  public static final Namespace SCHEMA_NS = Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
  public static final String UNIQUE_KEY_DOC = "Unique Key Component";
  public static final String ML_SUPPORTED_DOC = "Multiple languages supported";
  public static final String MAXOCCURSUNBOUNDED = "unbounded";
  public static final String BASESCHEMADIR = "schema";
  public static final String USEOPTIONAL = "optional";
  protected Element schemaRoot;
  /**
   * Set by generateSchema so that generateSampleXml does not regenerate the schema again on the
   * same object.
   */
  protected boolean schemaGeneratedInThisInstance = false;
 //Cache of already generated schema elements, keyed by schema URL.
  protected Map<String, Element> schemaElements = null;

  public SchemaGenerator() {
  }
  
  /**
   * generateSchemaElements consults this map; the no-arg constructor leaves it null, so that
   * method then always builds.
   */
  public SchemaGenerator(Map<String, Element> schemaElements){
	  this.schemaElements = schemaElements;
  }

  private Element createSchemaElement(String name) {
    return new Element(name, SCHEMA_NS);
  }

  protected Element createSchemaElement(String name, String type, String minOccurs, String maxOccurs) {
    return createSchemaElement(name, type, false, minOccurs, maxOccurs);
  }

  /**
   * Returns true when mxe.int.resolveschema is absent, and false when its value converts to true,
   * so includes are the default.
   */
  protected boolean isSchemaUseInclude() throws java.rmi.RemoteException, MXException {
    String resolveSchema = MXServer.getMXServer().getProperty("mxe.int.resolveschema");
    return resolveSchema == null ? true : !MXFormat.stringToBoolean(resolveSchema);
  }

  protected Element createSchemaElement(String name, String type, boolean nillable, String minOccurs, String maxOccurs) {
    Element elem = createSchemaElement("element");
    elem.setAttribute("name", name);
    if (type != null) {
      elem.setAttribute("type", type);
    }
    // The nillable attribute is written only when it is true, and then as "true".
    if (nillable) {
      elem.setAttribute("nillable", String.valueOf(nillable));
    }
    // "1" is the schema default for minOccurs and maxOccurs, so it is left out, as is null. For
    // example, "0" and "1" yield only minOccurs="0".
    if (minOccurs != null && !minOccurs.equals("1")) {
      elem.setAttribute("minOccurs", minOccurs);
    }
    if (maxOccurs != null && !maxOccurs.equals("1")) {
      elem.setAttribute("maxOccurs", maxOccurs);
    }
    return elem;
  }

  protected Element createRefSchemaElement(String refName, String minOccurs, String maxOccurs) {
    Element elem = createSchemaElement("element");
    elem.setAttribute("ref", refName);
    if (minOccurs != null && !minOccurs.equals("1")) {
      elem.setAttribute("minOccurs", minOccurs);
    }
    if (maxOccurs != null && !maxOccurs.equals("1")) {
      elem.setAttribute("maxOccurs", maxOccurs);
    }
    return elem;
  }

  protected Element createComplexType(String name) {
    return createComplexType(name, false);
  }

  /**
   * The empty sequence gives a complex type that allows no child elements.
   */
  protected Element createEmptyComplexType(String name) {
    Element emptyType = createComplexType(name, false);
    Element seqElem = createSequenceElement();
    emptyType.addContent(seqElem);
    return emptyType;
  }

  protected Element createComplexType(String name, boolean abstr) {
    Element elem = createSchemaElement("complexType");
    if (name != null) {
      elem.setAttribute("name", name);
    }
    if (abstr) {
      elem.setAttribute("abstract", "true");
    }
    return elem;
  }

  protected Element createComplexContentElement() {
    return new Element("complexContent", SCHEMA_NS);
  }

  protected Element createExtensionElement(String base) {
    Element extension = new Element("extension", SCHEMA_NS);
    extension.setAttribute("base", base);
    return extension;
  }

  protected Element createAttribute(String name, String type, String use, String fixed) {
    Element elem = createSchemaElement("attribute");
    elem.setAttribute("name", name);
    elem.setAttribute("type", type);
    if (use != null) {
      elem.setAttribute("use", use);
    }
    if (fixed != null) {
      elem.setAttribute("fixed", fixed);
    }
    return elem;
  }

  protected Element createSequenceElement() {
    return new Element("sequence", SCHEMA_NS);
  }

  /**
   * When ref is true, a ref attribute points to an existing group; otherwise a new group is
   * declared under that name.
   */
  protected Element createAttributeGroup(boolean ref, String refOrName) {
    Element elem = createSchemaElement("attributeGroup");
    if (!ref) {
      elem.setAttribute("name", refOrName);
    }
    else {
      elem.setAttribute("ref", refOrName);
    }
    return elem;
  }

  protected Element createDcumnetation(String doc) {
    Element elemAnnotation = createSchemaElement("annotation");
    Element elemDoc = new Element("documentation", SCHEMA_NS);
    elemDoc.setText(doc);
    elemAnnotation.addContent(elemDoc);
    return elemAnnotation;
  }

  protected void addUniqueKeyDcumnetation(Element elementTo) {
    Element docElem = createDcumnetation(UNIQUE_KEY_DOC);
    elementTo.addContent(docElem);
  }

  protected void addMLSupportedDcumnetation(Element elementTo) {
    Element docElem = createDcumnetation(ML_SUPPORTED_DOC);
    elementTo.addContent(docElem);
  }

  protected Element createImportNSElement(String ns, String location) {
    Element importNS = createSchemaElement("import");
    importNS.setAttribute("namespace", ns);
    importNS.setAttribute("schemaLocation", location);
    return importNS;
  }

  protected Element createIncludeNSElement(String location) {
    Element includeNS = createSchemaElement("include");
    includeNS.setAttribute("schemaLocation", location);
    return includeNS;
  }

  /**
   * The target namespace is declared without a prefix, so unprefixed type names resolve to it.
   * Entries in prefixNSMap add prefixed declarations; a null map adds none.
   */
  protected void createSchemaRootElement(String targetNS, Map<String, String> prefixNSMap) {
    schemaRoot = createSchemaElement("schema");
    schemaRoot.addNamespaceDeclaration(SCHEMA_NS);
    schemaRoot.addNamespaceDeclaration(Namespace.getNamespace(targetNS));

    if (prefixNSMap != null) {
      Iterator<String> itr = prefixNSMap.keySet().iterator();
      while (itr.hasNext()) {
        String prefix = itr.next();
        String ns = prefixNSMap.get(prefix);
        schemaRoot.addNamespaceDeclaration(Namespace.getNamespace(prefix, ns));
      }
    }

    // Locally declared elements must be namespace-qualified in instances, but attributes must not
    // be.
    schemaRoot.setAttribute("elementFormDefault", "qualified");
    schemaRoot.setAttribute("attributeFormDefault", "unqualified");
    schemaRoot.setAttribute("targetNamespace", targetNS);
  }

  protected void createSchemaRootElement() throws java.rmi.RemoteException {
    createSchemaRootElement(getTargetNS(), null);
  }

  protected Element createMboColumnElement(MboValueInfo mboValueInfo, boolean queryCol) {
    return createMboColumnElement(mboValueInfo, queryCol, false);
  }

  protected Element createMboColumnElement(MboValueInfo mboValueInfo, boolean queryCol, boolean required) {
    String name = mboValueInfo.getAttributeName();
    boolean key = mboValueInfo.isKey();
    // Columns ending in _BASELANGUAGE get no element at all, so callers must handle a null result.
    if (name.endsWith("_BASELANGUAGE")) {
      return null;
    }
    boolean mlSup = mboValueInfo.isMLSupported();
    String type = SchemaUtil.getColumnType(mboValueInfo, queryCol);
    boolean nillable = SchemaUtil.isSchemaElementNillable(mboValueInfo);
    // Worked example: when required is false and queryCol is true, the element gets minOccurs "0"
    // and maxOccurs "2". When required is true and queryCol is false, both values are "1", so both
    // attributes are omitted.
    Element schemaElement = createSchemaElement(name, type, nillable, required ? "1" : "0", queryCol ? "2" : "1");
    // A key column gets only the unique-key note, even when it is also multilanguage.
    if (key) {
      addUniqueKeyDcumnetation(schemaElement);
    }
    else if (mlSup) {
      addMLSupportedDcumnetation(schemaElement);
    }
    return schemaElement;
  }

  public String getTargetNS() throws java.rmi.RemoteException {
    return MXServer.getMXServer().getProperty("mxe.int.xmlnamespace", Locale.getDefault().getLanguage());
  }

  protected void persistSchema(Document doc) throws MXException {
    XMLUtils.writeDocumentToXMLFile(doc, getSchemaFolder().getAbsolutePath() + File.separator + getSchemaFileName());
  }

  /**
   * Checks only that a file exists at the path persistSchema writes to; it does not check whether
   * that file matches the current metadata.
   */
  public boolean isSchemaGenerated() {
    return new File(getSchemaFolder().getAbsolutePath() + File.separator + getSchemaFileName()).exists();
  }

  public File getSchemaFile() {
    return new File(getSchemaFolder().getAbsolutePath() + File.separator + getSchemaFileName());
  }

  public abstract File getSchemaFolder();

  public abstract String getSchemaFileName();

  public abstract String getSchemaUrl() throws MXException;

  /**
   * The default uses the identifier itself as the root element name. A null result makes
   * generateSampleXml throw xmlgenerror.
   */
  public String getSchemaElementFor(String identifier) {
    return identifier;
  }

  public Document getSchemaDocument() throws MXException {
    return XMLUtils.readXMLFileToDocument(getSchemaFile().getAbsolutePath());
  }

  public String generateSampleXml(String identifier) throws MXException {
    try {
      // The schema is rebuilt and rewritten unless generateSchema has already run on this object.
      if (!schemaGeneratedInThisInstance) {
        generateSchema();
      }
      String rootElementName = getSchemaElementFor(identifier);
      if (rootElementName == null) {
        throw new MXApplicationException("iface", "xmlgenerror");
      }
      List<InputStream> list = new ArrayList<InputStream>(1);
      // The instance is produced from the schema file on disk, not from an in-memory document, so
      // that file must exist by this point.
      list.add(new FileInputStream(getSchemaFile()));
      byte[] xmlInst = SchemaToInstanceGenerator.getInstanceFromSchemaStream(list, rootElementName);
      // Comments are removed first. The bytes are then parsed into a JDOM document and serialized
      // again before being decoded as UTF-8.
      xmlInst = MXStAXParser.getInstance().removeXMLComments(xmlInst);
      Document doc = XMLUtils.convertBytesToDocument(xmlInst);
      xmlInst = XMLUtils.convertDocumentToBytes(doc);
      return new String(xmlInst, "UTF-8");
    }
    catch (Exception e) {
      // An MXException passes through unchanged; any other exception, such as an I/O or parse
      // failure, is wrapped as xmlgenerror.
      if (e instanceof MXException) {
        throw ((MXException) e);
      }
      throw new MXApplicationException("iface", "xmlgenerror", e);
    }
  }
  
  public void generateSchemaElements() throws MXException, java.rmi.RemoteException {
	  // Builds only when no map was given or the map lacks this schema URL; the returned document
	  // is not kept here.
	  if(schemaElements==null || !schemaElements.containsKey(getSchemaUrl())){
		  	createSchemaDcoument();
	  }
  }
  
  protected abstract Document createSchemaDcoument() throws MXException, java.rmi.RemoteException;

  public void generateSchema() throws MXException, java.rmi.RemoteException {
	  Document schemaDoc = generateSchemaAsDcoument();
	    if (schemaDoc != null) {
	      persistSchema(schemaDoc);
		}
    // The flag is set even when the document was null and nothing was written.
    schemaGeneratedInThisInstance = true;
  }

  /**
   * This method is different from the <link>generateSchema</link> method in the sense that it
   * returns the equivalent JDOM Document for the generated schema, but doesn't <b>persist</b> it
   * to local storage as does the <link>generateSchema</link>.
   * <p>
   * @return The schema document without persisting
   * @exception psdi.util.MXException
   * @exception java.rmi.RemoteException
   */
  public Document generateSchemaAsDcoument() throws MXException, java.rmi.RemoteException {
    // The URL check runs before createSchemaDcoument, so a failure there stops generation before
    // any schema is built.
    WebServicesUtil.verifyWebAppURL();
    Document schemaDoc = createSchemaDcoument();
    return schemaDoc;
  }
}
