/*
 * Converts XmlTag trees to XML text with XmlTreeWriter, and parses text back into XmlTag with
 * XmlPullToSaxParser.
 */
package app.clinical;

public class CodeConverter
    implements RecordConverter {

    @Override
    public String encode(XmlTag data) {
        return XmlTreeWriter.toXmlString(data);
    }

    @Override
    public XmlTag decode(String bytes) {
        XmlPullToSaxParser parser = new XmlPullToSaxParser();
        XmlTag data = parser.parse(bytes);

        return data;
    }
}
