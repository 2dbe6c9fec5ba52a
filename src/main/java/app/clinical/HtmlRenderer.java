/*
 * Converts a tree of XmlTag elements into simple HTML and provides helpers for HTML text.
 * appendElement dispatches on the "table" and "en" attributes first and on the tag name second.
 * The table, row, cell and paragraph helpers call back into it for each child, so the output
 * mirrors the nesting of the input. Text tags end in appendFormattedText, which opens link, bold,
 * italic, underline and font tags around the text and closes them in reverse order. The other
 * static methods convert between point and HTML font sizes, test for and strip an HTML wrapper,
 * and reduce HTML to plain text.
 */
package app.clinical;

import java.util.ArrayList;

public class HtmlRenderer {
    /**
     * Read only through isHtmlEnabled; when false, appendFormattedText leaves out the link anchor
     * but keeps the other formatting.
     */
    private static boolean htmlEnabled = true;


    public static void appendElement(StringBuilder sb, XmlTag xr, boolean asHtml,
                                     MultiValueMap<Long, String> imageCache, boolean addHTMLTags) {
        String tagName = xr.getName();
        final String tableAttr = xr.getAttribute("table");
        final String en = xr.getAttribute("en");
        // Every recursive call passes false here, so one HTML wrapper surrounds the whole result
        // only when the outermost caller asks for it.
        if (addHTMLTags) {
            sb.append("<HTML>");
        }
        // A "table" attribute wins over any "en" value, and "en" wins over the tag name, so the
        // order of these tests decides how an element carrying several markers is rendered.
        if (tableAttr != null) {
            appendTable(sb, xr, asHtml, imageCache);
        } else if (en != null && en.equals("row")) {
            appendRow(sb, xr, asHtml, imageCache);
        } else if (en != null && en.equals("cell") || en != null && en.equals("cellNoLines")) {
            appendCell(sb, xr, asHtml, imageCache);
        } else if (en != null && en.equals("Image")) {
            appendImage(sb, xr, imageCache);
        } else if (tagName.equals("p")) {
            appendParagraph(sb, xr, asHtml, imageCache);
        } else if (tagName.equals("t")) {
            appendTextTag(sb, xr);
        } else if (tagName.equals("hline")) {
            sb.append("<HR>");
        } else
            Logger.log("UNKNOWN TAG NAME " + tagName);
        if (addHTMLTags) {
            sb.append("</HTML>");
        }
    }

    private static void appendImage(StringBuilder sb, XmlTag xr, MultiValueMap<Long, String> imageCache) {
        long kUserImage = xr.getLong("keyuserimage");
        // The cache holds ready markup keyed by the image key; an element with no cache entry adds
        // nothing.
        String classCall = imageCache.get(new Long(kUserImage));
        if (classCall != null) {
            sb.append(classCall);
        }
    }

    private static void appendParagraph(StringBuilder sb, XmlTag xr, boolean asHtml,
                                        MultiValueMap<Long, String> imageCache) {
        String paragraphAlignment = xr.getAttribute("al");
        String isListItem = xr.getAttribute("li");
        // Alignment "1" centers and "2" right-aligns; any other value, or none, gives a plain
        // paragraph, which is wrapped in a blockquote when the "li" attribute is present.
        if (paragraphAlignment != null && paragraphAlignment.equals("1")) {
            sb.append("<P align=\"center\">");
        } else if (paragraphAlignment != null && paragraphAlignment.equals("2")) {
            sb.append("<P align=\"right\">");
        } else {
            if (isListItem != null) {
                sb.append("<BLOCKQUOTE>");
            }
            sb.append("<P>");
        }
        SmartList paragraphBuffer = xr.getChildren();
        for (int i = 0; i < paragraphBuffer.size(); i++) {
            appendElement(sb, (XmlTag) paragraphBuffer.get(i), asHtml, imageCache, false);
        }
        // An empty paragraph gets a line break in HTML mode so it still takes up a line.
        if (asHtml && SmartList.isNullOrEmpty(paragraphBuffer))
            sb.append("<BR />");
        sb.append("</P>");
        if (isListItem != null) {
            sb.append("</BLOCKQUOTE>");
        }
    }

    private static void appendTable(StringBuilder sb, XmlTag xr, boolean asHtml, MultiValueMap<Long, String> imageCache) {
        final ArrayList<XmlTag> childrenList = xr.getChildren();
        // If hasBorder finds a bordered cell, the table gets border 4; otherwise a "tableBorder"
        // attribute gives a box frame without inner rules, and if neither applies there is no
        // border.
        boolean hasBorder = hasBorder(xr);
        boolean tableBorder = xr.hasAttribute("tableBorder");
        sb.append("<table ");
        if (hasBorder)
            sb.append("border=\"4\" ");
        else if (tableBorder)
            sb.append("border=\"4\" rules=\"none\" frame=\"box\"");
        else
            sb.append("border=\"0\" ");
        sb.append("width=\"100%\">");
        for (int i = 0; i < childrenList.size(); i++) {
            appendElement(sb, childrenList.get(i), asHtml, imageCache, false);
        }
        sb.append("</table>");
    }

    private static void appendCell(StringBuilder sb, XmlTag reader, boolean asHtml, MultiValueMap<Long, String> imageCache) {
        sb.append("<TD>");
        ArrayList<XmlTag> bufferCells = reader.getChildren();
        for (int i = 0; i < bufferCells.size(); i++)
            appendElement(sb, bufferCells.get(i), asHtml, imageCache, false);
        sb.append("</TD>");
    }

    private static void appendRow(StringBuilder sb, XmlTag reader, boolean asHtml, MultiValueMap<Long, String> imageCache) {
        sb.append("<TR>");
        ArrayList<XmlTag> bufferRows = reader.getChildren();
        for (int i = 0; i < bufferRows.size(); i++)
            appendElement(sb, bufferRows.get(i), asHtml, imageCache, false);
        sb.append("</TR>");
    }

    public static void appendFormattedText(StringBuilder sb, String text, boolean bold, boolean italic, boolean underline,
                                           String url, String fontName, String fontSize, String fontColor, boolean isPlain) {
        // The anchor opens first and closes last, and bold, italic, underline and font are nested
        // inside it in that order and closed in reverse, so the tags stay properly nested.
        boolean htmlEnabled = isHtmlEnabled();
        if (htmlEnabled) {
            if (!StringUtils.isEmpty(url)) {
                sb.append("<a href=\"");
                // The URL is normalized before it is encoded; the closing tag is guarded by the
                // same flag and the same emptiness test.
                url = StringUtils.normalizeUrl(url);
                sb.append(HtmlEntities.encodeHtml(url));
                sb.append("\">");
            }
        }
        if (bold) {
            sb.append("<B>");
        }
        if (italic) {
            sb.append("<I>");
        }
        if (underline) {
            sb.append("<U>");
        }
        if ((fontName != null) || (fontSize != null) || (fontColor != null)) {
            // We only set the font attribute if this text has to be formatted differently
            sb.append("<font");
            if (fontName != null) {
                sb.append(" face=\"");
                sb.append(HtmlEntities.encodeHtml(fontName));
                sb.append("\"");
            }
            if (fontSize != null) {
                sb.append(" size=\"");
                sb.append(HtmlEntities.encodeHtml(fontSize));
                sb.append("\"");
            }
            if (fontColor != null) {
                sb.append(" color=\"");
                sb.append(HtmlEntities.encodeHtml(fontColor));
                sb.append("\"");
            }
            sb.append(">");
        }
        // Plain text goes through toHtmlLineBreaks instead of encodeHtml; all other text is
        // entity-encoded.
        if (isPlain) {
            sb.append(HtmlEntities.toHtmlLineBreaks(text));
        } else {
            sb.append(HtmlEntities.encodeHtml(text));
        }
        if ((fontName != null) || (fontSize != null) || (fontColor != null)) {
            sb.append("</font>");
        }
        if (underline) {
            sb.append("</U>");
        }
        if (italic) {
            sb.append("</I>");
        }
        if (bold) {
            sb.append("</B>");
        }
        if (htmlEnabled) {
            if (!StringUtils.isEmpty(url)) {
                sb.append("</a>");
            }
        }
    }

    private static void appendTextTag(StringBuilder sb, XmlTag xr) {
        final boolean bold = xr.hasAttribute("b");
        final boolean italic = xr.hasAttribute("i");
        final boolean underline = xr.hasAttribute("u");
        // A missing "pxhyperlink" attribute gives an empty URL, which appendFormattedText treats
        // as no link.
        final String url = xr.getAttributeOrDefault("pxhyperlink", "");
        final String fontName = xr.getAttribute("fnt");
        final int rawFontSize = xr.getInt("sz");
        final String rawFontColor = xr.getAttribute("fg");
        String fontSize = null;
        String fontColor = null;
        // Only a size of 0 or more is converted, and toHtmlFontSize raises anything below 8 to 8.
        if (rawFontSize > -1)
            fontSize = HtmlRenderer.toHtmlFontSize(rawFontSize);
        // The first four characters of the "fg" value are dropped and the rest is prefixed with
        // "#".
        if (rawFontColor != null)
            fontColor = "#" + rawFontColor.substring(4);
        appendFormattedText(sb, xr.getValue(), bold, italic, underline, url, fontName, fontSize, fontColor, false);
    }

    /**
     * Follows the first children down until an element says whether its cells have borders.
     * Defaults to bordered when nothing decides it.
     */
    private static boolean hasBorder(XmlTag firstRow) {
        // For example, a table whose first row's first cell has en="cellNoLines" is unbordered;
        // reaching an element with no children and no deciding attribute returns true.
        String hasBorderAttr = firstRow.getAttribute("en");

        if (hasBorderAttr != null) {
            if (hasBorderAttr.equals("cell")) return true;
            if (hasBorderAttr.equals("cellNoLines")) return false;
        }
        SmartList cellListOfFirstRow = firstRow.getChildren();
        XmlTag cellReaderOfFirstRow = ((XmlTag) (cellListOfFirstRow.first()));
        if (cellReaderOfFirstRow != null)
            return hasBorder(cellReaderOfFirstRow);
        return true;
    }

    /**
     * Maps HTML sizes 1 to 7 to 8, 10, 12, 14, 18, 24 and 36 points, the inverse of
     * toHtmlFontSize; any other value logs a warning and gives 12.
     */
    public static int toPointSize(final int htmlFontSize) {
        int pointSize = 0;

        switch (htmlFontSize) {
            case 1:
                pointSize = 8;
                break;
            case 2:
                pointSize = 10;
                break;
            case 3:
                pointSize = 12;
                break;
            case 4:
                pointSize = 14;
                break;
            case 5:
                pointSize = 18;
                break;
            case 6:
                pointSize = 24;
                break;
            case 7:
                pointSize = 36;
                break;
            default:
                Logger.logWarning("Unexpected htmlFontSize [" + htmlFontSize + "]. Going to use the default.");
                pointSize = 12;
                break;
        }

        return pointSize;
    }

    public static String encodeText(String value) {
        // Translation happens before encoding, so it is the translated text that gets escaped.
        return HtmlEntities.encodeHtml(Localizer.translateSimple(value));
    }

    public static String toHtmlFontSize(int fontSize) {
        if (fontSize < 8)
            // We cap the font size to 8-pt. as some font sizes in the database go down to 2-pt. and that is practically
            // unreadable on a mobile device.
            fontSize = 8;
        // Sizes missing from the table step down one point at a time until they reach one, so 16
        // becomes "4" by way of 14 and 40 becomes "7" by way of 36; the cap above means the
        // recursion stops at 8 at the latest.
        switch (fontSize) {
            case 8:
                return "1";
            case 10:
                return "2";
            case 12:
                return "3";
            case 14:
                return "4";
            case 18:
                return "5";
            case 24:
                return "6";
            case 36:
                return "7";
            default:
                // Round down to the next supported point size
                return toHtmlFontSize(--fontSize);
        }
    }

    public static boolean isHtmlEnabled() {
        return htmlEnabled;
    }

    public static boolean isParagraph(String rtfSrc) {
        return StringUtils.startsWithIgnoreCase(rtfSrc, "<p");
    }

    public static boolean isHtmlDocument(String rtfSrc) {
        // Each end is tested on its own, so "<html>...</HTML>" passes, while mixed-case forms such
        // as "<Html>" do not.
        if (!rtfSrc.startsWith("<") || !rtfSrc.endsWith(">")) return false;
        if (
                !rtfSrc.startsWith("<html>") &&
                        !rtfSrc.startsWith("<HTML>")
        ) return false;
        if (
                !rtfSrc.endsWith("</html>") &&
                        !rtfSrc.endsWith("</HTML>")
        ) return false;
        return true;
    }

    public static void appendLineBreak(StringBuilder sb) {
        sb.append("<BR/>");
    }

    public static void appendLineBreaks(StringBuilder sb, int n) {
        for (int i = 0; i < n; i++) {
            appendLineBreak(sb);
        }
    }

    public static String unwrapHtml(String src) {
        int end = src.length();
        int start = 0;
        // 6 and 7 are the lengths of "<html>" and "</html>"; each end is stripped only when it
        // matches, so unwrapped input comes back unchanged.
        if (src.startsWith("<html>") || src.startsWith("<HTML>")) start = 6;
        if (src.endsWith("</html>") || src.endsWith("</HTML>")) end -= 7;
        return src.substring(start, end);
    }

    public static String toPlainText(String final_html_source) {
        return HtmlRenderer.toPlainTextWithOptions(final_html_source, false, true);
    }

    public static String toPlainTextWithOptions(String final_html_source, boolean preserveBlocks, boolean decodeEntities) {
        String result_in_out = final_html_source;

        // Line breaks are turned into newlines before all tags are removed, or they would vanish;
        // for example "<p>a<br/>b</p>" becomes "a\nb".
        result_in_out = result_in_out.replaceAll("<[Bb][Rr]/?>", "\n");

        if (preserveBlocks) {
            result_in_out = result_in_out.replaceAll("</[Pp]>", "\n");
        }

        // The non-greedy pattern removes each tag on its own rather than everything from the first
        // '<' to the last '>'.
        result_in_out = result_in_out.replaceAll("<.*?>", "");

        // Entities are decoded after stripping, so an encoded "&lt;b&gt;" survives as the text
        // "<b>".
        if (decodeEntities) {
            result_in_out = HtmlEntities.decodeHtml(result_in_out);
        }

        return result_in_out.trim();
    }
}
