/*
 * Builds HtmlText record sinks: lookup parses the given id string as XML and renders it into HTML,
 * while factory returns an empty one.
 */
package app.clinical;

class DocumentSourceFactory implements ItemFactory {

  @Override
  public RecordSink lookup(String uniqueId) {
    XmlTag previewReport = FactoryProvider.getFactory().parse(uniqueId);
    HtmlText source = new HtmlText();
    HtmlRenderer.appendElement(source.getBuilder(), previewReport, false, null, false);
    return source;
  }

  @Override
  public RecordSink factory() {
    return new HtmlText();
  }

}
