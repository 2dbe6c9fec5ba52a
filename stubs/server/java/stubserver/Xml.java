package stubserver;

// Stand-in for the app's server (not rebuilt: no such server can be had here). A tiny XML element
// tree: the messages, the replies and the server's own data are all held as these.

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Xml
{
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.0Z'");

    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Xml> kids = new ArrayList<>();
    String text = "";

    Xml(String name)
    {
        this.name = name;
    }

    static Xml parse(byte[] utf8) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return fromDom(factory.newDocumentBuilder().parse(new ByteArrayInputStream(utf8)).getDocumentElement());
    }

    private static Xml fromDom(Element element)
    {
        Xml xml = new Xml(element.getTagName());
        for (int i = 0; i < element.getAttributes().getLength(); i++)
        {
            Node a = element.getAttributes().item(i);
            xml.attrs.put(a.getNodeName(), a.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            if (n instanceof Element)
                xml.kids.add(fromDom((Element) n));
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(n.getNodeValue());
        }
        xml.text = xml.kids.isEmpty() ? text.toString() : text.toString().trim();
        return xml;
    }

    /** The attribute, or null when it is missing or empty (as the app reads them). */
    String attr(String key)
    {
        String v = attrs.get(key);
        return v == null || v.isEmpty() ? null : v;
    }

    String attr(String key, String dflt)
    {
        String v = attr(key);
        return v == null ? dflt : v;
    }

    boolean yes(String key)
    {
        return "y".equals(attrs.get(key));
    }

    /** Sets the attribute; a null value removes it. */
    Xml set(String key, Object value)
    {
        if (value == null)
            attrs.remove(key);
        else
            attrs.put(key, String.valueOf(value));
        return this;
    }

    Xml text(String value)
    {
        text = value == null ? "" : value;
        return this;
    }

    Xml add(Xml child)
    {
        kids.add(child);
        return child;
    }

    Xml add(String childName)
    {
        return add(new Xml(childName));
    }

    Xml child(String childName)
    {
        for (Xml k : kids)
            if (k.name.equals(childName))
                return k;
        return null;
    }

    List<Xml> children(String childName)
    {
        List<Xml> list = new ArrayList<>();
        for (Xml k : kids)
            if (k.name.equals(childName))
                list.add(k);
        return list;
    }

    /** This element or a descendant with the given UniqueId, or null. */
    Xml find(String uniqueId)
    {
        if (uniqueId == null)
            return null;
        if (uniqueId.equals(attrs.get("UniqueId")))
            return this;
        for (Xml k : kids)
        {
            Xml found = k.find(uniqueId);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Removes the descendant with the given UniqueId; true when one was removed. */
    boolean remove(String uniqueId)
    {
        for (int i = 0; i < kids.size(); i++)
        {
            if (uniqueId.equals(kids.get(i).attrs.get("UniqueId")))
            {
                kids.remove(i);
                return true;
            }
            if (kids.get(i).remove(uniqueId))
                return true;
        }
        return false;
    }

    Xml copy()
    {
        Xml c = new Xml(name);
        c.attrs.putAll(attrs);
        c.text = text;
        for (Xml k : kids)
            c.kids.add(k.copy());
        return c;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb)
    {
        sb.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet())
            sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        if (kids.isEmpty() && text.isEmpty())
        {
            sb.append("/>");
            return;
        }
        sb.append('>').append(escape(text));
        for (Xml k : kids)
            k.write(sb);
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\n': sb.append("&#10;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A date and time as the app writes and reads it: local time with a ".0Z" ending. */
    static String date(LocalDateTime t)
    {
        return t.format(DATE_TIME);
    }

    /** Reads the app's date forms: 22 characters, a 10-character date, or epoch millis. */
    static LocalDateTime parseDate(String s)
    {
        if (s == null || s.isEmpty())
            return null;
        if (s.length() == 22)
            return LocalDateTime.parse(s.substring(0, 19));
        if (s.length() == 10 && s.charAt(4) == '-')
            return LocalDate.parse(s).atStartOfDay();
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(Long.parseLong(s)), ZoneId.systemDefault());
    }
}
