/*
 * Streams XML to a Writer as the XmlPull calls arrive, keeping only a stack of open element names
 * and a flag for a start tag whose '>' is still pending. Any content call, flush or the next
 * startTag first runs closeStartTag, while endTag on a still-pending start tag turns it into an
 * empty-element tag. setOutput must come first, since the writer starts null. It also resets the
 * stack and flag, so one instance can be reused for several documents.
 */
package app.clinical;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * A plain XmlPull serializer for the messages XmlTreeWriter builds. It writes no namespaces or
 * prefixes (namespace arguments are ignored), escapes text and attribute values, and closes an
 * element with no content as "&lt;name /&gt;". A null text or CDATA value writes nothing.
 */
public final class XmlSerializerImpl implements XmlSerializer {

    private Writer writer = null;
    /**
     * Stack of element names, innermost last; its size is the depth, and endTag checks the name it
     * is given against the top.
     */
    private final ArrayList<String> openTags = new ArrayList<String>();
    /** True while the start tag written last still waits for its '>'. */
    private boolean startTagOpen = false;

    @Override
    public void setFeature(String name, boolean state) {
        // Every feature request fails, matching getFeature, which reports false for any name.
        throw new IllegalStateException("Unsupported feature: " + name);
    }

    @Override
    public boolean getFeature(String name) {
        return false;
    }

    @Override
    public void setProperty(String name, Object value) {
        // Properties are refused the same way and read back as null.
        throw new IllegalStateException("Unsupported property: " + name);
    }

    @Override
    public Object getProperty(String name) {
        return null;
    }

    /** A null encoding means UTF-8. */
    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        // The stream is wrapped in an OutputStreamWriter, so output may stay buffered there until
        // flush or endDocument.
        setOutput(new OutputStreamWriter(os, encoding == null ? "UTF-8" : encoding));
    }

    @Override
    public void setOutput(Writer writer) {
        this.writer = writer;
        // Clearing the stack and the pending flag lets a new document start cleanly even if the
        // previous one was left unfinished.
        this.openTags.clear();
        this.startTagOpen = false;
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        // Single-quoted declaration, e.g. "UTF-8" and true give <?xml version='1.0'
        // encoding='UTF-8' standalone='yes' ?>; a null argument drops its pseudo-attribute, and
        // the writer's real encoding is not changed here.
        writer.write("<?xml version='1.0'");
        if (encoding != null) {
            writer.write(" encoding='" + encoding + "'");
        }
        if (standalone != null) {
            writer.write(" standalone='" + (standalone.booleanValue() ? "yes" : "no") + "'");
        }
        writer.write(" ?>");
    }

    /** Closes every element still open, then flushes. */
    @Override
    public void endDocument() throws IOException {
        // Each endTag pops one name, and passing the current top always satisfies endTag's match
        // check, so the loop ends with an empty stack.
        while (!openTags.isEmpty()) {
            endTag(null, openTags.get(openTags.size() - 1));
        }
        flush();
    }

    @Override
    public void setPrefix(String prefix, String namespace) {
        // Namespaces are not written.
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return null;
    }

    @Override
    public int getDepth() {
        return openTags.size();
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getName() {
        return openTags.isEmpty() ? null : openTags.get(openTags.size() - 1);
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        // A pending parent start tag gets its '>' first, so the output stays well formed before
        // the child begins.
        closeStartTag();
        writer.write('<');
        writer.write(name);
        openTags.add(name);
        // The '>' is deferred so attribute calls can still append to this tag and an element with
        // no content can later end as a self-closing tag.
        startTagOpen = true;
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        // Valid only after startTag and before any content or child, because closeStartTag clears
        // the flag.
        if (!startTagOpen) {
            throw new IllegalStateException("Attribute " + name + " outside a start tag");
        }
        writer.write(' ');
        writer.write(name);
        writer.write("=\"");
        // A null value is written as an empty attribute, name="".
        writeEscaped(value == null ? "" : value, true);
        writer.write('"');
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        // Pops before comparing, so after a mismatch the top name is already gone; with no open
        // element, remove throws IndexOutOfBoundsException.
        String open = openTags.remove(openTags.size() - 1);
        if (!open.equals(name)) {
            throw new IllegalArgumentException("End tag " + name + " does not match " + open);
        }
        // Nothing was written inside the element, so a bare start tag <br ends as <br />.
        if (startTagOpen) {
            writer.write(" />");
            startTagOpen = false;
        } else {
            writer.write("</");
            writer.write(name);
            writer.write('>');
        }
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        // Null is skipped before closeStartTag, so the element can still self-close; an empty
        // string does close the start tag and gives <a></a>.
        if (text != null) {
            closeStartTag();
            writeEscaped(text, false);
        }
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        return text(new String(buf, start, len));
    }

    /** A "]]>" inside the text is split over two sections. */
    @Override
    public void cdsect(String text) throws IOException {
        if (text != null) {
            closeStartTag();
            writer.write("<![CDATA[");
            // Example: a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>, two sections holding a]] and
            // >b, which a parser joins back into a]]>b.
            writer.write(text.replace("]]>", "]]]]><![CDATA[>"));
            writer.write("]]>");
        }
    }

    @Override
    public void entityRef(String name) throws IOException {
        closeStartTag();
        writer.write('&');
        writer.write(name);
        writer.write(';');
    }

    @Override
    public void processingInstruction(String text) throws IOException {
        closeStartTag();
        writer.write("<?");
        writer.write(text);
        writer.write("?>");
    }

    @Override
    public void comment(String text) throws IOException {
        closeStartTag();
        writer.write("<!--");
        writer.write(text);
        writer.write("-->");
    }

    @Override
    public void docdecl(String text) throws IOException {
        writer.write("<!DOCTYPE");
        writer.write(text);
        writer.write('>');
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException {
        // Whitespace takes the same path as text, so it is escaped and closes a pending start tag.
        text(text);
    }

    @Override
    public void flush() throws IOException {
        // After a flush, the pending element can no longer take attributes or self-close.
        closeStartTag();
        writer.flush();
    }

    private void closeStartTag() throws IOException {
        // Only the first call after startTag writes the '>'; later calls do nothing.
        if (startTagOpen) {
            writer.write('>');
            startTagOpen = false;
        }
    }

    /**
     * Escapes &amp;, &lt; and &gt;, and in attributes also the quote and the line-break and tab
     * characters, which a parser would otherwise turn into spaces.
     */
    private void writeEscaped(String text, boolean inAttribute) throws IOException {
        // As an attribute, the value a"b plus a tab becomes a&quot;b&#9;. As text it keeps the
        // quote and tab and replaces only &, < and >.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': writer.write("&amp;"); break;
                case '<': writer.write("&lt;"); break;
                case '>': writer.write("&gt;"); break;
                case '"':
                    writer.write(inAttribute ? "&quot;" : "\"");
                    break;
                case '\n':
                case '\r':
                case '\t':
                    if (inAttribute) {
                        // The cast gives the decimal character code: &#10; for newline, &#13; for
                        // carriage return and &#9; for tab.
                        writer.write("&#" + (int) c + ";");
                    } else {
                        writer.write(c);
                    }
                    break;
                default:
                    writer.write(c);
            }
        }
    }
}
