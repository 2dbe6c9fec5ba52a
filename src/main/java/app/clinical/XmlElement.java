package app.clinical;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A read-only element of a parsed XML (or XHTML) document: its name, attributes, child elements
 * and text.
 */
public final class XmlElement {

    private final String name;
    private final String value;
    private final HashMap<String, String> attributes = new HashMap<String, String>();
    private final SmartList<XmlElement> children = new SmartList<XmlElement>();

    private XmlElement(Element element) {
        this.name = element.getTagName();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            attributes.put(attr.getNodeName(), attr.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                children.add(new XmlElement((Element) node));
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        this.value = text.toString().trim();
    }

    /**
     * Parses a whole document and returns its root element. Throws IllegalArgumentException when
     * the text is not well-formed XML.
     */
    public static XmlElement parse(String xml) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(xml)));
            return new XmlElement(document.getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot parse XML", e);
        }
    }

    public String getName() {
        return name;
    }

    /** The element's own text, trimmed; the text of child elements is not included. */
    public String getValue() {
        return value;
    }

    public String getAttribute(String attributeName, String defaultValue) {
        String result = attributes.get(attributeName);
        return result == null ? defaultValue : result;
    }

    /** The child elements in document order. */
    public SmartList<XmlElement> getChildren() {
        return children;
    }

    /** The first element of that name below this one, depth first, or null. */
    public XmlElement findFirstTag(String tagName) {
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = children.get(i);
            if (child.name.equals(tagName)) {
                return child;
            }
            XmlElement found = child.findFirstTag(tagName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
