package com.ibm.sklm.server.migrate.ekm21.backup.helper;

import com.ibm.keymanager.KeyManagerException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM reading of the tape-key manager's XML files (no DTDs, no external entities).
 */
final class XmlFileReader {

	private XmlFileReader() {
	}

	static Document parse(String path) throws KeyManagerException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// DTDs are refused outright. A file with any DOCTYPE fails to parse, and a parser
			// without this feature fails too; both are reported as "Cannot read".
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The factory is not namespace aware, the JAXP default, so elements carry no local
			// name and matching uses the tag name as written.
			return builder.parse(new File(path));
		} catch (Exception e) {
			throw new KeyManagerException("Cannot read " + path + ": " + e.getMessage(), e);
		}
	}

	/** Elements anywhere below root whose name equals one of the names, ignoring case. */
	static List<Element> elements(Element root, String... names) {
		List<Element> result = new ArrayList<Element>();
		// All descendants in document order. The root itself is not included, so it never matches.
		NodeList all = root.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (matches(e, names)) {
				result.add(e);
			}
		}
		return result;
	}

	static boolean matches(Element e, String... names) {
		// Without namespace awareness getLocalName is null, so a prefixed tag such as x:key does
		// not match key.
		String name = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** The value of an attribute or of a direct child element with one of the names; null if none. */
	static String value(Element e, String... names) {
		// All attributes are tried first, in the order of the names given; the first name found
		// wins. Then direct children only. The result is trimmed and may be empty.
		for (String n : names) {
			for (int i = 0; i < e.getAttributes().getLength(); i++) {
				Node a = e.getAttributes().item(i);
				if (n.equalsIgnoreCase(a.getNodeName())) {
					return a.getNodeValue().trim();
				}
			}
		}
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element && matches((Element) children.item(i), names)) {
				return children.item(i).getTextContent().trim();
			}
		}
		return null;
	}
}
