/*
 * Generates the XML schema of one object structure from its metadata. createSchemaDcoument reads
 * the structure from ObjectStructureCache. For each of five operations it adds a root element and
 * its type, then a set type holding the primary object. It then adds a type for each object, built
 * from its columns in the data dictionary and from its child objects. The finished root is stored
 * under the schema URL in the element map handed to the superclass.
 */
package psdi.iface.webservices;

import java.io.File;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mic.MicUtil;
import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboSetInfo;
import psdi.util.MXException;

/**
 * The schema of an object structure (&lt;global dir&gt;/schema/&lt;structure&gt;.xsd): an element
 * per operation (Create, Update, Delete, Sync, Publish) holding the structure's set, and a type
 * per object with its columns and its child objects.
 */
public class MosSchemaGenerator extends SchemaGenerator {

	private String mosName;

	public MosSchemaGenerator(String mosName) {
		super(new HashMap<String, Element>());
		// Upper-casing means every generated name uses the upper-case structure name, so
		// "mxperson" gives SyncMXPERSON and MXPERSONSetType.
		this.mosName = mosName.toUpperCase();
	}

	/**
	 * Writes the schema of the object structure (first argument) and prints its path and a sample
	 * message of a root element (second argument, Sync&lt;structure&gt; when none is given).
	 */
	public static void main(String[] args) throws Exception {
		MosSchemaGenerator gen = new MosSchemaGenerator(args[0]);
		// args[0] is required. Without a second argument, the sample root is Sync followed by the
		// structure name.
		String sample = gen.generateSampleXml(args.length > 1 ? args[1] : "Sync" + gen.mosName);
		System.out.println(gen.getSchemaFile().getAbsolutePath());
		System.out.println(sample);
		System.exit(0);
	}

	public File getSchemaFolder() {
		try {
			// When the global directory cannot be read, the folder is taken relative to the
			// working directory.
			return new File(MicUtil.getMeaGlobalDir() + File.separator + BASESCHEMADIR);
		} catch (MXException e) {
			return new File(BASESCHEMADIR);
		}
	}

	public String getSchemaFileName() {
		return mosName + ".xsd";
	}

	public String getSchemaUrl() throws MXException {
		return WebServicesUtil.getResourceURL(WebServicesUtil.getMEAWebAPPURL(), BASESCHEMADIR + "/" + getSchemaFileName());
	}

	protected Document createSchemaDcoument() throws MXException, RemoteException {
		MosInfo mos = ObjectStructureCache.getInstance().getMosInfo(mosName);
		createSchemaRootElement();
		String[] ops = { "Create", "Update", "Delete", "Sync", "Publish" };
		for (int i = 0; i < ops.length; i++) {
			schemaRoot.addContent(createSchemaElement(ops[i] + mosName, ops[i] + mosName + "Type", null, null));
			// The five operation types differ only in their names; each wraps the single set
			// element.
			Element type = createComplexType(ops[i] + mosName + "Type");
			Element seq = createSequenceElement();
			seq.addContent(createSchemaElement(mosName + "Set", mosName + "SetType", null, null));
			type.addContent(seq);
			type.addContent(createAttribute("transLanguage", "xsd:string", USEOPTIONAL, null));
			type.addContent(createAttribute("baseLanguage", "xsd:string", USEOPTIONAL, null));
			type.addContent(createAttribute("creationDateTime", "xsd:dateTime", USEOPTIONAL, null));
			schemaRoot.addContent(type);
		}
		Element setType = createComplexType(mosName + "SetType");
		Element setSeq = createSequenceElement();
		MosDetailInfo primary = mos.getPrimaryMosDetailInfo();
		// Within the set, the primary object may repeat without bound.
		setSeq.addContent(createSchemaElement(primary.getObjectName(), typeName(primary), null, MAXOCCURSUNBOUNDED));
		setType.addContent(setSeq);
		schemaRoot.addContent(setType);
		for (MosDetailInfo detail : mos.getMosDetailList()) {
			Element type = createComplexType(typeName(detail));
			Element seq = createSequenceElement();
			MboSetInfo msi = MicUtil.getServer().getMaximoDD().getMboSetInfo(detail.getObjectName());
			for (Iterator<IfaceColumnInfo> it = detail.getColumns().values().iterator(); it.hasNext();) {
				// The column list comes from the structure, but each column is typed from the
				// object's data dictionary entry. A column for which no element is made is
				// skipped.
				Element col = createMboColumnElement(msi.getMboValueInfo(it.next().getName()), false);
				if (col != null)
					seq.addContent(col);
			}
			List children = detail.getChildren();
			for (int i = 0; children != null && i < children.size(); i++) {
				MosDetailInfo child = (MosDetailInfo) children.get(i);
				// Child objects follow the columns in the same sequence. Each is passed "0" and
				// MAXOCCURSUNBOUNDED, so it may be absent or repeated.
				seq.addContent(createSchemaElement(child.getObjectName(), typeName(child), "0", MAXOCCURSUNBOUNDED));
			}
			type.addContent(seq);
			type.addContent(createAttribute("action", "xsd:string", USEOPTIONAL, null));
			schemaRoot.addContent(type);
		}
		// The root is stored under the same URL that getSchemaUrl reports.
		schemaElements.put(getSchemaUrl(), schemaRoot);
		return new Document(schemaRoot);
	}

	private String typeName(MosDetailInfo detail) {
		// With structure MXPERSON and object PERSON this gives MXPERSON_PERSONType. The same name
		// is used for the object's type and for every element that refers to it.
		return mosName + "_" + detail.getObjectName() + "Type";
	}
}
