package app.clinical;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an XmlTag tree from an XML string through SAX callbacks. It also acts as the lexical
 * handler so tags can record whether their content was CDATA.
 */
public class XmlTreeParser  extends DefaultHandler implements LexicalHandler
{
	/**
	 * Matches a run of 100 or more newline or carriage-return characters, in any mix.
	 */
	private static Pattern newlineRun = Pattern.compile("[\\n\\r]{100,}");
	private static String replacementNewlines = null;

	/**
	 * Built once as 99 line feeds. Each matched run becomes exactly 99 '\n', so any '\r' inside
	 * the run is dropped.
	 */
	static
	{
		StringBuilder strBuild = new StringBuilder();

		for (int i=0; i<99; i++)
			strBuild.append('\n');

		replacementNewlines = strBuild.toString();
	}

	/** Buffers all characters received since the last element was added/removed */
	private StringBuilder textBuffer;

	/** Root element */
	private XmlTag rootElement;

	/** The current element of the tree */
	private XmlTag currentElement;

	/** Are we processing a cdata section? */
	private boolean inCdata;

	/**
	 * Creates a new instance
	 */
	public XmlTreeParser()
	{
		super();

		textBuffer = new StringBuilder();
		rootElement = null;
		currentElement = null;
		inCdata = false;
	}

	/**
	 * Sets a tag's value from the contents of
	 * the text buffer.
	 */
	private void flushText()
	{
		// With nothing buffered, the tag's value is left alone. Otherwise the buffered text is
		// added after the value the tag already holds, so text on both sides of a child element
		// adds up: "a" then "b" gives "ab".
		if (textBuffer.length()==0)
			return;

		String sAdd = currentElement.getValue();

		textBuffer.insert(0, sAdd);

		String sValue = textBuffer.toString();

		currentElement.setValue(sValue);
		textBuffer.setLength(0);
	}

	/**
	 * Collapses any run of 100 or more newlines down to 99.
	 * @param xml The XML text to check.
	 * @return The XML text with excess newlines collapsed.
	 */
	private String replaceExcessNewlines(String xml)
	{
		// Only runs of 100 or more change. A run of 150 becomes 99, and a run of 99 stays as it
		// is.
		Matcher matcher = newlineRun.matcher(xml);
		if (matcher.find())
		{
			AppLogger.logInfo("Replacing over 100 newlines with 99 when parsing XML! " +
					"Contact Ref: 405164. Start of XML: " + StringUtils.truncate(xml, 100));

			return matcher.replaceAll(replacementNewlines);
		}
		return xml;
	}

	/**
	 * Turns off external entity and external DTD loading where the parser supports it.
	 * @param xmlReader The reader to configure.
	 */
	private static void disableExternalEntities(XMLReader xmlReader)
	{
		String[] features = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};

		for (int i=0; i<features.length; i++)
		{
			// Each feature is tried separately, so a feature the parser rejects does not stop the
			// others from being turned off.
			try
			{
				xmlReader.setFeature(features[i], false);
			}
			catch (SAXException e)
			{
				// The parser does not know this feature, so leave it as it is
			}
		}
	}

	/**
	 * Accesses the root element.
	 * @return The root element of this document's parse tree.
	 */
	protected XmlTag getRootElement()
	{
		return rootElement;
	}

	/**
	 * Called whenever text is found whilst parsing. This allows us to construct
	 * values for tags whose content is textual.
	 * @param characters
	 * @param start
	 * @param len
	 * @throws SAXException
     */
	@Override
	public void characters(char[] characters, int start, int len) throws SAXException
	{
		// SAX may split one text node across several calls, so text is only buffered here.
		// flushText assigns it to a tag.
		textBuffer.append(characters, start, len);
	}

	/**
	 * Returns the root tag, or null when anything thrown during parsing is caught and logged.
	 */
	public XmlTag parse(String xmlContent)
	{
		// Collapse doubled CDATA markers before parsing
		String xmlParsing = StringUtils.replace(xmlContent, "<![CDATA[<![CDATA[", "<![CDATA[");
		xmlParsing = StringUtils.replace(xmlParsing, "]]>]]>", "]]>");
		xmlParsing = replaceExcessNewlines(xmlParsing);

		XmlTag tagToReturn;

		try
		{
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			SAXParser parser = parserFactory.newSAXParser();

			XMLReader xmlReader = parser.getXMLReader();
			// Features must be set before parse for them to take effect.
			disableExternalEntities(xmlReader);
			xmlReader.setContentHandler(this);
			// Without this registration startCDATA never fires, and every tag's CDATA flag stays
			// false.
			xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);

			StringReader reader = new StringReader(xmlParsing);
			xmlReader.parse(new InputSource(reader));

			tagToReturn = rootElement;
		}
		catch (Throwable t)
		{
			AppLogger.logInfo("Failed to parse "+xmlParsing);
			AppLogger.logThrowable(t);
			tagToReturn = null;
		}
		return tagToReturn;
	}

	/**
	 * Called at the end of each element. Closes the current tag and moves up to its parent.
	 */
	@Override
	public void endElement(String namespaceUri, String localName, String qName) throws SAXException
	{
		// Sets the current tag's value to be the contents of the text buffer.
		flushText();

		// Record whether the tag's content was a CDATA section.
		currentElement.setCdataFlag(inCdata);
		// Reset so the next element to close does not inherit this element's CDATA flag.
		inCdata = false;

		String tagName = this.currentElement.getName();

		// A mismatched end tag aborts the parse, so parse returns null.
		if (!tagName.equals(qName))
			throw new SAXException("Ending element with different tag name: "+qName +
				" to expected: "+tagName);

		this.currentElement = currentElement.getParentTag();
	}

	public void comment(char[] characters, int start, int len) throws SAXException
	{
		// Not used
	}

	public void endCDATA() throws SAXException
	{
		// Not used
	}

	public void endDTD() throws SAXException
	{
		// Not used
	}

	public void endDocument() throws SAXException
	{
		// Not used
	}

	public void endEntity(String name) throws SAXException
	{
		// Not used
	}

	/**
	 * The flag applies to the element that is open now and is recorded when that element closes.
	 */
	public void startCDATA() throws SAXException
	{
		inCdata = true;
	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException
	{
		// Not used
	}

	public void startDocument() throws SAXException
	{
		// Not used
	}

	public void startEntity(String name) throws SAXException
	{
		// Not used
	}

	/**
	 *  The Start Element Event.
	 *  <p>
	 *  This event is raised when a new element is found.
	 *  @param nsURI    The namespace of the element
	 *  @param sName    The local name (without prefix).
	 *  @param tName    The tag name
	 *  @param attributes   The element's attributes (if any).
     */
	public void startElement(String nsURI, String sName, String tName,
		Attributes attributes)
		throws SAXException
	{
		// Text seen before this child opens is flushed to the parent first, so it is not
		// attributed to the child.
		XmlTag additionalTag =  new XmlTag (tName);

		if (currentElement!=null)
		{

			// Sets the current element's value to be the buffered text.
			flushText();

			currentElement.addChildTag(additionalTag);
			currentElement = additionalTag;
		}
		else
		{
			currentElement = additionalTag;
		}

		// Only the first element opened becomes the root.
		if (rootElement==null)
			rootElement = currentElement;

		int length = attributes.getLength();

		for (int i=0; i<length; i++)
		{
			// The localname without prefix; without namespace processing it is empty and the
			// qualified name is taken. XmlPullToSaxParser passes only the local name.
			String attrName = attributes.getLocalName(i);
			if (StringUtils.isNullOrEmpty(attrName))
				attrName = attributes.getQName(i);
			String attrValue = attributes.getValue(i);

			currentElement.setAttribute(attrName, attrValue);
		}
	}
}
