/*
 * Wraps one note item and its event group as a row in an expandable list, deciding its style
 * class, icon and whether it has nested rows to show when opened. Nested rows are fetched from the
 * item for the current foreground patient on every call, so nothing is cached between renderings.
 * Only event-link items add details or match a filter. Other items add nothing and never match.
 */
package app.clinical;

import java.text.SimpleDateFormat;

public class ExpandableNoteRow {
  private EventGroup group = null;
  private NoteContent content = null;
  private static SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
  private boolean expanded = false;

  /**
   * Lets the event link report its own properties first, then adds the full-record action only
   * when the group holds an event and the screen is searchable.
   */
  public void addDetails(PropertyNotifier propertyNotifier, ShowcaseScreen screen) {
    if(!(content instanceof AbstractEventLink)) {
      return;
    }
    AbstractEventLink eventLink = (AbstractEventLink)content;
    eventLink.acceptVisitor(propertyNotifier);
    if((group.getEvent() != null) && screen.isSearchable()) {
      propertyNotifier.post("Show in full record");
    }
  }

  public ExpandableNoteRow(EventGroup group, NoteContent content) {
    super();
    this.group = group;
    this.content = content;
  }

  public EventGroup getModel() {
    return group;
  }

  public String getStyleClass()
  {
    return expanded ? "phoenix_contract" : "phoenix_expand";
  }

  public boolean isExpanded() {
    return expanded;
  }

  /**
   * A non-blank title icon wins; otherwise a row with nested rows gets the expand icon, and a row
   * with neither gets an empty name.
   */
  public String getIconName() {
    return hasTitleIcon() ? content.getTitleIcon() : hasRows() ? "ExpandOrCollapse" : "";
  }

  /**
   * Group and expanded state are ignored, so two rows over the same item are equal even in
   * different groups; hashCode hashes only that same field to stay consistent.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof ExpandableNoteRow))
      return false;
    ExpandableNoteRow other = (ExpandableNoteRow) obj;
    if (content == null) {
      if (other.content != null)
        return false;
    }
    else if (!content.equals(other.content))
      return false;
    return true;
  }

  public NoteContent getItem() {
    return content;
  }

  public SmartList<SmartList<String>> getRows() {
    Patient patient = Session.getForegroundPatient();
    return content.getNestedItems(patient);
  }

  public boolean hasRows() {
    return !SmartList.isEmpty(this.getRows());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((content == null) ? 0 : content.hashCode());
    return result;
  }

  public boolean hasTitleIcon() {
    return !StringUtils.isBlank(content.getTitleIcon());
  }

  public boolean matchesFilter(String term, Screen screen) {
    if(!(content instanceof AbstractEventLink)) {
      return false;
    }
    AbstractEventLink eventLink = (AbstractEventLink)content;
    return eventLink.isValidValue(term, screen);
  }

  public void setExpanded(boolean b) {
    expanded = b;
  }

}
