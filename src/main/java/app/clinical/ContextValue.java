/*
 * Pairs a staff member's unique id with a date-time and moves that pair to and from attributes on
 * an XmlTag. The static factories fill in the current date and, for ofCurrentUser, the signed-in
 * staff member's id. The load and save methods either derive two attribute names from a prefix or
 * take them directly, so a value saved under one prefix must be loaded with the same prefix.
 */
package app.clinical;

public class ContextValue implements LookupConstants {

  private String uniqueId = "";
  private DateTime dateValue = null;

  public ContextValue() {

  }

  public static ContextValue withDate(DateTime date) {
    ContextValue result = new ContextValue();
    result.setDate(date);
    return result;
  }

  /**
   * Uses DateTime.today() where the other factories use DateTime.now().
   */
  public static ContextValue ofNow() {
    DateTime date = DateTime.today();
    return withDate(date);
  }

  /**
   * Reads the current staff member from AppState, so one must be set before this is called.
   */
  public static ContextValue ofCurrentUser() {
    DateTime dateTime = DateTime.now();
    ContextValue contextValue = withDate(dateTime);
    StaffRole role = AppState.getCurrentStaffMember();
    contextValue.setUniqueId(role.getUniqueId());
    return contextValue;
  }

  public static ContextValue ofUniqueId(String code) {
    ContextValue result = new ContextValue();
    result.setUniqueId(code);
    result.setDate(DateTime.now());
    return result;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public DateTime getDate() {
    return dateValue;
  }

  public boolean hasDate() {
    return DateTime.isNull(dateValue) == false;
  }

  /**
   * Prefix "Review" gives attributes Review_StaffMemberValue and Review_DateValue; saveWithPrefix
   * builds the same pair, so the two round-trip.
   */
  public void loadDefault(XmlTag tag, String prefix) {
    String field1 = prefix + "_StaffMemberValue";
    String field2 = prefix + "_DateValue";
    loadFields(tag, field1, field2);
  }

  public void loadFields(XmlTag tag, String field1, String field2) {
    uniqueId = tag.getAttributeValue(field1);
    dateValue = tag.getDateTimeAttrLegacy(field2);
  }

  /**
   * Unlike loadFields, a missing id becomes an empty string and a missing date becomes
   * defaultValue.
   */
  public void loadWithDefault(XmlTag tag, String field1, String field2, DateTime defaultValue) {
    uniqueId = tag.getAttributeOrEmpty(field1);
    dateValue = tag.getDateTimeOrAttr(field2, defaultValue);
  }

  public void loadDefaulted(XmlTag tag, String prefix, DateTime defaultValue) {
    String field1 = prefix + "_StaffMemberValue";
    uniqueId = tag.getAttributeOrEmpty(field1);
    String field2 = prefix + "_DateValue";
    dateValue = tag.getDateTimeOrAttr(field2, defaultValue);
  }

  public void setUniqueId(String code) {
    uniqueId = code;
  }

  public void setDate(DateTime date) {
    dateValue = date;
  }

  public void saveWithPrefix(XmlTag tag, String prefix) {
    String field1 = prefix + "_StaffMemberValue";
    String field2 = prefix + "_DateValue";
    saveFields(tag, field1, field2);
  }

  /**
   * The date attribute is written only when present, so a null date is left out rather than
   * stored.
   */
  public void saveFields(XmlTag tag, String field1, String field2) {
    tag.setAttribute(field1, uniqueId);
    tag.setDateTimeIfPresent(field2, dateValue);
  }

  @Override
  public String toString() {
    return "[ContextValue" + "Uniqueid=" + uniqueId + "], [DtValue=" + dateValue + "]";
  }
}
