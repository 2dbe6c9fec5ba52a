/*
 * Writes one request document through XmlSerializerImpl into a StringWriter and compares the whole
 * output with the expected string. The expected string covers attribute and text escaping, a null
 * text call, an empty element and a CDATA section holding its own end marker.
 */
package app.clinical;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;
import org.xmlpull.v1.XmlSerializer;

/**
 * The request XML the app writes through XmlTreeWriter.
 */
public class XmlSerializerImplTest {

    @Test
    public void writesEscapedAttributesTextCdataAndEmptyTags() throws Exception {
        StringWriter out = new StringWriter();
        XmlSerializer serializer = new XmlSerializerImpl();
        serializer.setOutput(out);
        serializer.startDocument("UTF-8", null);
        serializer.startTag(null, "AuthenticateUser");
        // The expected output escapes & and < as entities, " as &quot; and the newline as &#10;.
        serializer.attribute(null, "UserName", "a&b \"c\"\n<d>");
        // A null text writes nothing, and the start tag stays open until Empty begins.
        serializer.text(null);
        serializer.startTag(null, "Empty");
        serializer.endTag(null, "Empty");
        serializer.startTag(null, "Note");
        serializer.text("x < y & z");
        serializer.endTag(null, "Note");
        serializer.startTag(null, "Data");
        // The expected output splits "]]>" across two CDATA sections, so the section is not ended
        // early.
        serializer.cdsect("a]]>b");
        serializer.endTag(null, "Data");
        serializer.endTag(null, "AuthenticateUser");
        serializer.endDocument();

        assertEquals("<?xml version='1.0' encoding='UTF-8' ?>"
                + "<AuthenticateUser UserName=\"a&amp;b &quot;c&quot;&#10;&lt;d&gt;\">"
                + "<Empty /><Note>x &lt; y &amp; z</Note>"
                + "<Data><![CDATA[a]]]]><![CDATA[>b]]></Data></AuthenticateUser>", out.toString());
    }
}
