/*
 * Builds a sample XML instance from one or more XML schemas, starting at a global element
 * declaration. The static entry parses the schemas and takes the target namespace from the first
 * one. instanceOf then creates each element, and fill walks its complex type, calling instanceOf
 * again for child elements. global resolves named references across all the schemas, and sample
 * supplies leaf text.
 */
package psdi.iface.util;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Builds a sample instance of a global element of XML schemas: each element once, with sample
 * values by type and every attribute; optional elements are preceded by an "Optional" comment.
 */
public class SchemaToInstanceGenerator {

	private static final Namespace XSD = Namespace.getNamespace("http://www.w3.org/2001/XMLSchema");

	private Vector<Element> schemas = new Vector<Element>();
	/**
	 * Namespace of every generated element; it is set before the first element is built.
	 */
	private Namespace target;

	public static byte[] getInstanceFromSchemaStream(List<InputStream> streams, String rootName) throws MXException {
		SchemaToInstanceGenerator gen = new SchemaToInstanceGenerator();
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			for (InputStream in : streams) {
				gen.schemas.add(builder.build(in).getRootElement());
				in.close();
			}
		} catch (Exception e) {
			throw new MXApplicationException("iface", "xmlgenerror", e);
		}
		// Only the first schema's targetNamespace is used; with none, the elements get no
		// namespace.
		String tns = gen.schemas.isEmpty() ? null : gen.schemas.get(0).getAttributeValue("targetNamespace");
		gen.target = tns == null ? Namespace.NO_NAMESPACE : Namespace.getNamespace(tns);
		Element decl = gen.global("element", rootName);
		if (decl == null)
			throw new MXApplicationException("iface", "xmlgenerror", new Object[] { rootName });
		return XMLUtils.convertDocumentToBytes(new Document(gen.instanceOf(decl, 0)));
	}

	private Element global(String kind, String name) {
		// A prefix is dropped and only the local name is compared, so "tns:PERSON" and "PERSON"
		// find the same declaration. Schemas are searched in list order and the first match wins.
		String local = name.indexOf(':') < 0 ? name : name.substring(name.indexOf(':') + 1);
		for (Element schema : schemas)
			for (Iterator it = schema.getChildren(kind, XSD).iterator(); it.hasNext();) {
				Element e = (Element) it.next();
				if (local.equals(e.getAttributeValue("name")))
					return e;
			}
		return null;
	}

	private Element instanceOf(Element decl, int depth) {
		if (decl.getAttributeValue("ref") != null)
			decl = global("element", decl.getAttributeValue("ref"));
		Element e = new Element(decl.getAttributeValue("name"), target);
		String type = decl.getAttributeValue("type");
		Element complex = decl.getChild("complexType", XSD);
		// Types with an "xsd:" prefix are treated as built-in and become text. Other named types
		// are looked up as global complex types; if none is found, the type falls through to
		// sample as text.
		if (complex == null && type != null && !type.startsWith("xsd:"))
			complex = global("complexType", type);
		if (complex != null) {
			// Beyond ten levels a complex element is left empty, which ends recursion through
			// types that contain themselves.
			if (depth < 10)
				fill(e, complex, depth);
		} else
			e.setText(sample(type));
		return e;
	}

	private void fill(Element e, Element type, int depth) {
		for (Iterator it = type.getChildren().iterator(); it.hasNext();) {
			Element part = (Element) it.next();
			String kind = part.getName();
			if (kind.equals("sequence") || kind.equals("all") || kind.equals("choice")) {
				for (Iterator ci = part.getChildren().iterator(); ci.hasNext();) {
					Element child = (Element) ci.next();
					if (child.getName().equals("element")) {
						if ("0".equals(child.getAttributeValue("minOccurs")))
							e.addContent(new Comment("Optional:"));
						e.addContent(instanceOf(child, depth + 1));
					} else
						fill(e, new Element("group", XSD).addContent((Element) child.clone()), depth);
					// Of a choice, only the first child is used, whether it is an element or a
					// nested compositor.
					if (kind.equals("choice"))
						break;
				}
			} else if (kind.equals("complexContent") || kind.equals("simpleContent")) {
				Element ext = part.getChild("extension", XSD);
				if (ext != null) {
					// The base type is filled before the extension's own content, so inherited
					// children and attributes come first. Under simpleContent, a base that is not
					// a global complex type supplies the text instead.
					Element base = global("complexType", ext.getAttributeValue("base"));
					if (base != null)
						fill(e, base, depth);
					else if (kind.equals("simpleContent"))
						e.setText(sample(ext.getAttributeValue("base")));
					fill(e, ext, depth);
				}
			} else if (kind.equals("attribute") && part.getAttributeValue("name") != null)
				e.setAttribute(part.getAttributeValue("name"), sample(part.getAttributeValue("type")));
			else if (kind.equals("attributeGroup") && part.getAttributeValue("ref") != null) {
				Element group = global("attributeGroup", part.getAttributeValue("ref"));
				if (group != null)
					fill(e, group, depth);
			}
		}
	}

	private static String sample(String type) {
		// With the prefix stripped, "xsd:dateTime" gives "2001-12-31T12:00:00+00:00", "xsd:int"
		// gives "0", a missing type gives "string", and an unlisted type such as "xsd:token" gives
		// its own local name, "token".
		String t = type == null ? "string" : type.substring(type.indexOf(':') + 1);
		if (t.equals("dateTime"))
			return "2001-12-31T12:00:00+00:00";
		if (t.equals("date"))
			return "2001-12-31";
		if (t.equals("boolean"))
			return "true";
		if (t.equals("int") || t.equals("long") || t.equals("integer") || t.equals("short"))
			return "0";
		if (t.equals("decimal") || t.equals("double") || t.equals("float"))
			return "0.0";
		return t.equals("string") ? "string" : t;
	}
}
