/*
 * Save request for a visit. The visit is the cached item held by the base class, its reply goes to
 * a VisitSaveHandler for that visit, and the message uses the SaveVisit tag.
 */
package app.clinical;

public final class SaveVisitItem extends RequestMessageBase {

  public SaveVisitItem(Visit visit) {
    super(visit);
  }

  @Override
  public ResponseHandler getViewModel() {
    Visit v = (Visit) this.getCachedItem();
    return new VisitSaveHandler(v);
  }

  @Override
  public String getDescription() {
    Visit v = (Visit) this.getCachedItem();
    String notes = v.getEventText();
    // The date is joined in through its string form, while the event text is HTML-encoded.
    return "Visit on "
        + (v.getDtEvent())
        + " for " + HtmlEntities.encodeHtml(notes);
  }

  @Override
  public String getTagName() {
    return "SaveVisit";
  }

  @Override
  public boolean isNew() {
    return true;
  }
}
