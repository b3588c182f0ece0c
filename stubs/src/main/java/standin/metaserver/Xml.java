// Stand-in metadata server (not the real product), written from the project's callers: reading
// requests with the JDK's DOM and writing replies.
package standin.metaserver;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class Xml
{
	private Xml()
	{
	}

	/** The root element of a request text. */
	static Element parse(String xml) throws RequestException
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new RequestException("The request is not well-formed XML: " + e.getMessage());
		}
	}

	/** The first child element whose name matches, ignoring case, or null. */
	static Element child(Element parent, String name)
	{
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equalsIgnoreCase(name))
				return (Element) n;
		return null;
	}

	/** The child elements of an element (none for null). */
	static List<Element> children(Element parent)
	{
		List<Element> list = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	/** The text of a child element, trimmed, or the default when there is none. */
	static String text(Element parent, String name, String dflt)
	{
		Element e = child(parent, name);
		return e == null ? dflt : e.getTextContent().trim();
	}

	/** Appends name="value" with the value escaped, led by a space. */
	static StringBuilder attr(StringBuilder sb, String name, String value)
	{
		sb.append(' ').append(name).append("=\"");
		for (char c : value.toCharArray())
			if ("&<>\"\r\n\t".indexOf(c) >= 0)
				sb.append("&#").append((int) c).append(';');
			else
				sb.append(c);
		return sb.append('"');
	}

	/** An element as text, without an XML declaration. */
	static String write(Element e) throws RequestException
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(w));
			return w.toString();
		}
		catch (Exception x)
		{
			throw new RequestException(x.getMessage());
		}
	}
}
