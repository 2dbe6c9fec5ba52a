/*
 * Builds up HTML in a StringBuilder as a RecordSink. Text comes in through setLabel or setDetails,
 * with optional bold, italics, underline and color. Child sinks are appended by copying their
 * content, and setCount adds line breaks. getSummary wraps the content in HTML tags, while
 * getLabel and toString turn it back into plain text.
 */
package app.clinical;

public class HtmlText implements RecordSink {
   private StringBuilder content;

   public HtmlText() {
      this.content = new StringBuilder();
   }

   /**
    * The text goes through HtmlRenderer.unwrapHtml and is then added as raw content, unlike
    * ofText, which formats it as text.
    */
   public static HtmlText ofEscaped(String text) {
      String unescapedText = HtmlRenderer.unwrapHtml(text);
      HtmlText result = new HtmlText();
      result.content.append(unescapedText);
      return result;
   }

   public static HtmlText ofText(String text) {
      HtmlText result = new HtmlText();
      result.setLabel(text);
      return result;
   }

   @Override
   public void addChild(RecordSink newItem) {
      // The cast means only HtmlText children are accepted; any other RecordSink throws
      // ClassCastException.
      HtmlText htmlText = (HtmlText)newItem;
      this.appendContent(htmlText);
   }

   public void appendContent(HtmlText htmlText) {
      StringBuilder childBuffer = htmlText.content;
      this.content.append(childBuffer);
   }

   @Override
   public boolean isEmpty() {
      return this.content.length() == 0;
   }

   /**
    * Returns the live builder, so writes through it change this object's content directly.
    */
   public StringBuilder getBuilder() {
      return this.content;
   }

   @Override
   public void setCount(int count) {
      HtmlRenderer.appendLineBreaks(this.content, count);
   }

   @Override
   public void setDetails(String details, boolean bold, boolean italics, boolean underline, int color) {
      // Null or empty details add nothing.
      if (!StringUtils.isNullOrEmpty(details)) {
         String colorText = null;
         // A color of -1 means no color; any other int is split into its red, green and blue parts
         // to build the color string.
         if (color != -1) {
            colorText = StringUtils.rgbColor(ColorUtil.red(color), ColorUtil.green(color), ColorUtil.blue(color));
         }

         String faceName = null;
         String fontSize = null;
         HtmlRenderer.appendFormattedText(this.content, details, bold, italics, underline, fontSize, null, faceName, colorText, true);
      }
   }

   @Override
   public String getLabel() {
      String contentText = this.content.toString();
      String plainText = HtmlRenderer.toPlainTextWithOptions(contentText, true, true);
      return plainText;
   }

   @Override
   public void setLabel(String note) {
      this.setDetails(note, false, false, false, -1);
   }

   @Override
   public String getSummary() {
      // A temporary builder is used and wiped, so the content itself stays unchanged.
      StringBuilder result = StringBuilders.newBuilder();
      result.append("<HTML>");
      result.append(this.content);
      result.append("</HTML>");
      return StringBuilders.toStringAndWipe(result);
   }

   @Override
   public String toString() {
      return this.getLabel();
   }
}
