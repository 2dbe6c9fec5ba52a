/*
 * Journal filter that narrows patient events by consultation type, a CTV3 code and text fragments,
 * on top of the base EventFilter checks. loadFields reads these criteria from XML and saveFields
 * writes them back. matchesRecord applies the base check and then each criterion in turn,
 * rejecting the event at the first one that fails.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Map;

public class JournalFilter extends EventFilter<Event> {
  
  /**
   * Null means any type; 1 keeps valid events, 2 keeps flagged events, and any other value is
   * reported and treated as a match.
   */
  private Long consultationType = null;
  private String ctv3Code = null;
  /**
   * Held in lower case because loadFields lowercases each entry; matchesText relies on this.
   */
  private SmartList<String> textFilters = null;
 
  private boolean matchesConsultationType(final Event journalEntry) {
    if (consultationType == null) {
      return true;
    }
    else if (consultationType.longValue() == 1L) {
      return journalEntry.isValid();
    }
    else if (consultationType.longValue() == 2L) {
      return journalEntry.isFlagged();
    }
    else {
      // An unknown type is logged and then lets the event through rather than rejecting it.
      AppLogger.reportMessage("Unexpected consultationType " + consultationType);
      return true;
    }
  }
  
  private boolean matchesCodes(final Event journalEntry, final Patient patient) {
    if (StringUtils.isBlank(ctv3Code)) {
      return true;
    }
    // Groups all of the patient's diagnoses by their event on each call, then looks up this
    // entry's group.
    final SmartList<Diagnosis> completeList = patient.getDiagnoses();
    final Grouper<Event, Diagnosis> entryGrouper = new Grouper<Event, Diagnosis>() {
      @Override
      public Event getKey(final Diagnosis diagnosis) {
        return diagnosis.getEvent();
      }
    };
    final Map<Event, SmartList<Diagnosis>> entryCodes = entryGrouper.groupBy(completeList);
    final ArrayList<Diagnosis> entryCodeList = entryCodes.get(journalEntry);
    // An entry with no diagnoses cannot match a code, so it is rejected.
    if (CollectionUtils.isNullOrEmpty(entryCodeList)) {
      return false;
    }
    
    final ReadCode readCode = ReadCode.findByCode(ctv3Code);
    
    for (int i = 0, il = entryCodeList.size(); i < il; i++) {
      final Diagnosis diagnosis = entryCodeList.get(i);
      // One matching diagnosis is enough to accept the entry.
      if (Ctv3ItemFilter.matchesCode(true, readCode, diagnosis)) {
        return true;
      }
    }   
    return false;
  }
  
  private boolean matchesText(final Event journalEntry) {
    if (CollectionUtils.isNullOrEmpty(textFilters)) {
      return true;
    }
    
    // Lowercasing the note and the stored filters makes the match case-insensitive. For example,
    // filter "chest" matches the note "Chest pain".
    final String text = journalEntry.getNoteText().toLowerCase();
    for (int i = 0, il = textFilters.size(); i < il; i++) {
      final String textFilter = textFilters.get(i);
      // A substring match on any one filter accepts the entry, so several filters combine with OR.
      if (text.indexOf(textFilter) > -1) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public void loadFields(final XmlTag root) {
    super.loadFields(root);
    consultationType = root.getLongObject("ConType");
    ctv3Code = root.getAttributeValue("CTV3");
    // Each TextFilter child becomes one lowercased entry; with no such children the list is empty
    // and matchesText accepts every entry.
    final ArrayList<XmlTag> filters = root.getChildrenNamed("TextFilter");
    final int size = filters.size();
    textFilters = new SmartList<>(size);
    for (int i = 0; i < size; i++) {
      final XmlTag filter = filters.get(i);
      final String text = filter.getValue().toLowerCase();
      textFilters.add(text);
    }
  }
  
  @Override
  public void saveFields(final XmlTag root) {
    super.saveFields(root);
    root.setLongIfPresent("ConType", consultationType);
    root.setStringIfNotEmpty("CTV3", ctv3Code);
    // Writes the filters as they are held, which means lowercase after a load.
    for (int i = 0, il = textFilters.size(); i < il; i++) {
      final String text = textFilters.get(i);
      root.addChildTag(new XmlTag("TextFilter", text));
    }
  }
  
  /**
   * False when a CTV3 code is given but not found, or when isFilterOne is false. Otherwise true if
   * any filter condition is set.
   */
  @Override
  public boolean hasCustomFilter() {
    if (!StringUtils.isBlank(ctv3Code)) {
      final ReadCode rc = ReadCode.findByCode(ctv3Code);
      if (rc == null) {
        return false;
      }
    }
    
    if (!isFilterOne()) {
      return false;
    }

    if (this.hasLocation() || (consultationType != null) ||
      !StringUtils.isBlank(ctv3Code) || !(CollectionUtils.isNullOrEmpty(textFilters)) ||
      this.hasLastXTime()) {
      return true;
    }
    if (this.hasLastX() || this.hasFirstX()) {
      return true;
    }
    return false;
  }
  
  /**
   * Order: base filter, consultation type, codes, then text; later checks run only when the
   * earlier ones pass.
   */
  @Override
  protected boolean matchesRecord(final Event journalEntry, final Patient patient) {
    if (!super.matchesRecord(journalEntry, patient)) {
      return false;
    }
    if (!matchesConsultationType(journalEntry)) {
      return false;
    }
    if (!matchesCodes(journalEntry, patient)) {
      return false;
    }
    return matchesText(journalEntry);
  }
  
  @Override
  public String getTagName() {
    return "Journal";
  }

}
