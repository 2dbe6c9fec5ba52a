/*
 * Represents a problem header that round-trips through five XML attributes. For a patient it
 * renders as a short status line, a one-entry HTML summary and an optional nested note. Items
 * belong to a header when their header unique id equals this header's id, and filterForProblem
 * uses that to pick them out of a larger list.
 */
package app.clinical;

public final class ProblemHeader extends AbstractEventLink
    implements NoteContent
{
  private String      codeTitle   = "";
  private DateTime      endDate     = DateTime.nullDate();
  /**
   * Held as a long but cast to int when looked up as a label. It stays Diagnosis.TWO_FLAG until
   * readFields sets it.
   */
  private long  severity    = Diagnosis.TWO_FLAG;
  private String      note        = "";
  private String      diagnosisId = "";

  private String getSeverityText()
  {
    return EventTypeLabels.labelFor((int)severity);
  }

  @Override
  public void readFields(XmlTag tag)
  {
    codeTitle = tag.getAttributeValue("CodeTitle");
    endDate = tag.getDateTimeLegacy("EndDate");
    severity = tag.getLong("Severity");
    note = tag.getAttributeValue("Note");
    diagnosisId = tag.getAttributeValue("diagnosisId");
  }

  @Override
  public String getDisplayText(Patient aPatient)
  {
    // An unset end date reads as Active. The text is the severity label, then " - ", then either
    // Active or the formatted end date.
    String endDate = this.endDate.isNull()
                     ? Localizer.translateSimple("Active") :
                     Localizer.formatObject("End date: {0}", this.endDate);
    return getSeverityText() + " - " + endDate;
  }

  @Override
  public SmartList<String> getItems(Patient aPatient)
  {
    // Builds a single HTML string: the encoded title as a heading, then an end-date or Active
    // line, then the severity line. The returned list always holds exactly that one entry.
    SmartList<String> items = new SmartList<String>();
    StringBuilder string = new StringBuilder();
    string.append("<HTML>");

    StringUtils.appendHeading(string
                      , HtmlEntities.encodeHtml(getCodeTitle())
                      , true);

    if (!endDate.isNull())
    {
      StringUtils.appendLine(string
                        , HtmlEntities
                              .encodeHtml(Localizer.
                                          translateSimple("End date: "))
                              + endDate);
    }
    else
    {
      StringUtils.appendLine(string
                        , HtmlEntities
                              .encodeHtml(Localizer.
                                          translateSimple("Active")));
    }

    StringUtils.appendLine(string
                      , HtmlEntities.encodeHtml(getSeverityText()));

    string.append("</HTML>");
    items.add(string.toString());

    return items;
  }

  @Override
  public void writeFields(XmlTag tag, boolean persisting)
  {
    tag.setAttribute("CodeTitle", codeTitle);
    tag.setDateTimeAttr("EndDate", endDate);
    tag.setLong("Severity", severity);
    tag.setAttribute("Note", note);
    tag.setAttribute("diagnosisId", diagnosisId);
  }

  @Override
  public SmartList<SmartList<String>> getNestedItems(Patient aPatient)
  {
    // Returns null, not an empty list, when there is no note. Otherwise it returns one group
    // holding only the note.
    if (!StringUtils.isEmpty(note))
    {
      SmartList<SmartList<String>> items = new SmartList<SmartList<String>>();
      items.add(SmartList.singleton(note));
      return items;
    }

    return null;
  }

  @Override
  public void refresh()
  {
    ShowcaseScreen.show(this);
  }

  @Override
  public String getNameFor(Patient aPatient)
  {
    return getCodeTitle();
  }

  /**
   * Shown only in the patient app.
   */
  @Override
  public boolean getShouldBeDisplayed()
  {
    return AppState.isPatientApp();
  }

  @Override
  public ProblemHeader newEmptyInstance()
  {
    return new ProblemHeader();
  }

  public SmartList<ProblemItem> filterForProblem(SmartList<ProblemItem>
                                                        aItems)
  {
    // Returns a new list in input order and leaves aItems as it is. An empty input gives an empty
    // result.
    SmartList<ProblemItem> myItems = new SmartList<ProblemItem>();
    int idCount = aItems.size();
    for (int count = 0; count < idCount; count++)
    {
      ProblemItem current = aItems.get(count);
      if (current.getHeaderUniqueId().equals(getUniqueId()))
      {
        myItems.add(current);
      }
    }

    return myItems;
  }

  public String getCodeTitle()
  {
    return codeTitle;
  }

  @Override
  public short getIcon()
  {
    return 42;
  }

  @Override
  public String getTagName()
  {
    return "ProblemHeader";
  }

  @Override
  public String getTitleIcon()
  {
    return "phoenix_change_screens";
  }
}
