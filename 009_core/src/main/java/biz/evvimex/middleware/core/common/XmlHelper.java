/*
 * Parses XML from a file or a string into a DOM Document with the same parser settings: external
 * general and parameter entities are not resolved, and external DTDs are not loaded. The root
 * element is then normalized, so adjacent text nodes are merged. Parse errors pass to the caller
 * as exceptions.
 */
package biz.evvimex.middleware.core.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlHelper
{
	public Document getXmlDocument(File file) throws Exception
	{
		DocumentBuilder dBuilder = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(file);
		doc.getDocumentElement().normalize();
		return doc;
	}

	public Document getXmlDocument(String xmlDoc) throws Exception
	{
		DocumentBuilder dBuilder = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dBuilder = dbFactory.newDocumentBuilder();

		// Wrapping the string in a StringReader lets the parser read characters directly, so no
		// byte encoding has to be detected.
		InputSource is = new InputSource(new StringReader(xmlDoc));

		Document doc = dBuilder.parse(is);
		doc.getDocumentElement().normalize();
		return doc;
	}
}
