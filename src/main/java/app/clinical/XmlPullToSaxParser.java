package app.clinical;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Feeds the SAX-style callbacks of XmlTreeParser from an Android XmlPullParser,
 * so a SAX-style handler can be reused without a SAX parser. The document is
 * not validated. If pull parsing fails, the base XmlTreeParser parses the
 * document instead.
 */
public class XmlPullToSaxParser extends XmlTreeParser {

	/**
	 * Copies the current tag's attributes into a SAX attribute list. Namespace
	 * URI, qualified name and type are left null, so prefixes are ignored.
	 */
	private Attributes buildAttributes(XmlPullParser xpp) {
		final int attrCount = xpp.getAttributeCount();
		final AttributesImpl attributes = new AttributesImpl();
		// Only the local name and value are kept. Namespace URI, qualified name and type stay
		// null.
		for(int i = 0; i < attrCount; i++) attributes.addAttribute(null,
		                                                           xpp.getAttributeName(i),
		                                                           null,
		                                                           null,
		                                                           xpp.getAttributeValue(i));
		return attributes;
	}

	private void appendText(XmlPullParser xpp)
	  throws SAXException {
		// The holder receives the start offset and the length of the text.
		int[] x_y = new int[2];
		characters(xpp.getTextCharacters(x_y), x_y[0], x_y[1]);
	}

	@Override
	public XmlTag parse(String docbytes) {
		try {
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName returns the local name without its prefix.
			factory.setNamespaceAware(true);
			final XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(docbytes));
			// nextToken, unlike next, also reports comments, CDATA sections and entity references.
			// The loop ends only at END_DOCUMENT or on an exception.
			for(int i = xpp.getEventType(); true; i = xpp.nextToken()) {
				if(i == XmlPullParser.START_DOCUMENT) {
					startDocument();
				}
				else if(i == XmlPullParser.START_TAG) {
					startElement(null, null, xpp.getName(), buildAttributes(xpp));
				}
				else if(i == XmlPullParser.TEXT
				  || i == XmlPullParser.ENTITY_REF) {
					// Entity references are passed on as text, the same way as ordinary character
					// data.
					appendText(xpp);
				}
				else if(i == XmlPullParser.CDSECT) {
					startCDATA();
					appendText(xpp);
				}
				else if(i == XmlPullParser.END_TAG) {
					endElement(null, null, xpp.getName());
				}
				else if(i == XmlPullParser.END_DOCUMENT) {
					super.endDocument();
					break;
				}
				else if (i != XmlPullParser.COMMENT) {
					// Other tokens, such as processing instructions, doctype or ignorable
					// whitespace, are logged and skipped.
					Logger.logWarning("Unknown eventType: "+i+". XML: "+docbytes);
				}
			}
		} catch (Exception ex) {
			Logger.log("XML causing error: " + docbytes);
			Logger.logError(ex);
			// Fall back to the base parser.
			XmlTreeParser parser = new XmlTreeParser();
			return parser.parse(docbytes);
		}
		// The root is the tree built by the callbacks above.
		return getRootElement();
	}

}
