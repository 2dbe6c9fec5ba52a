/*
 * A patient filter that matches when any diagnosis's read code is in the configured list. With
 * includeChildren set, it also matches when a configured code is a descendant of that diagnosis
 * code. The list and flag are read from and written to XML attributes. loadFields must run before
 * matches, because readCodes starts as null.
 */
package app.clinical;

import java.util.ArrayList;

public class TriggerReadCodeEntered extends PatientFilter {

  /**
   * Stays null until loadFields runs; hasMatchingCode and matches both dereference it.
   */
  private SmartList<ReadCode> readCodes = null;
  private boolean includeChildren = false;

  public TriggerReadCodeEntered() {
  }

  private boolean hasMatchingCode(ReadCode code) {
    int size = readCodes.size();
    for (int i = 0; i < size; i++) {
      ReadCode testCode = readCodes.get(i);
      if (testCode.isDescendantOf(code)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void loadFields(XmlTag xmlTag) {
    String codeListString = xmlTag.getAttributeValue("TriggerReadCodeCodes");
    readCodes = ReadCode.parseCodeList(codeListString);

    includeChildren = xmlTag.getBooleanAttr("TriggerReadCodeIncludeChildren");
  }

  @Override
  public void saveFields(XmlTag xmlTag) {
    xmlTag.setAttribute("TriggerReadCodeCodes", ReadCode.joinCodes(readCodes));
    xmlTag.setYesFlag("TriggerReadCodeIncludeChildren", includeChildren);
  }

  @Override
  public boolean matches(Patient patient) {
    ArrayList<Diagnosis> diagnoses = patient.getEntitiesOfType(Diagnosis.class);
    for (int i = 0; i < diagnoses.size(); i++) {
      Diagnosis diagnosis = diagnoses.get(i);
      ReadCode diagnosisCode = diagnosis.getCodeObject();
      // The exact match is checked first for each diagnosis. The descendant scan runs only when
      // the flag is set and the code is not listed directly.
      if (readCodes.contains(diagnosisCode)) {
        return true;
      }

      // child codes ...

      if (includeChildren) {
        if (hasMatchingCode(diagnosisCode)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public String getTagName() {
    return "TriggerReadCodeEntered";
  }
}
