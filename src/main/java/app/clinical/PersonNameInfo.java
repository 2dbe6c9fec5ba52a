/*
 * Holds name, address, partial-date and labelling fields for a person. It turns the date parts
 * into a DateTime whose precision records how many of year, month and day were known.
 */
package app.clinical;

public class PersonNameInfo {
 private String forename = "";
 private String surname = "";
 private String displayName = "";
 private String addressLine = "";
 private int year = 0;
 private int month = 0;
 private int day = 0;
 private String note = "";
 private String code = "";
 private int priority = -1;
 private String label = "";
 private String category = "";
 
 /**
  * Zero means unknown. Month 0 gives 1 January at precision 3, day 0 gives the 1st of the month at
  * precision 2, and a full date gets precision 1. For example, 1980, 6, 0 becomes 1 June 1980 at
  * precision 2. A zero month wins even when day is set.
  */
 public DateTime toPartialDate() {
  DateTime date;
  if (this.month == 0) {
   date = DateTime.of(this.year, 1, 1);
   date.setPrecision((byte) 3);
  } else if (this.day == 0) {
   date = DateTime.of(this.year, this.month, 1);
   date.setPrecision((byte) 2);
  } else {
   date = DateTime.of(this.year, this.month, this.day);
   date.setPrecision((byte) 1);
  }
  return date;
 }
 
 public String getNote() {
  return this.note;
 }
 
 public int getPriority() {
  return this.priority;
 }
 
 public void setDay(int day) {
  this.day = day;
 }
 
 public void setMonth(int month) {
  this.month = month;
 }
 
 public void setYear(int year) {
  this.year = year;
 }
 
 public String getCategory() {
  return this.category;
 }
 
 public void setPriority(int priority) {
  this.priority = priority;
 }
 
 public String getFullName() {
  // A non-empty display name wins. Otherwise forename and surname are joined with a space and
  // trimmed, so "" and "Smith" give "Smith" with no stray space.
  return !StringUtils.isNullOrEmpty(this.displayName) ? this.displayName : (this.forename + " " + this.surname).trim();
 }
 
 public String getCode() {
  return this.code;
 }
 
 public void setDisplayName(String displayName) {
  this.displayName = displayName;
 }
 
 public void setLabel(String label) {
  this.label = label;
 }
 
 public String getLabel() {
  return this.label;
 }
 
 public void setCode(String code) {
  this.code = code;
 }
 
 public String getAddressLine() {
  return this.addressLine;
 }
 
 public void setAddressLine(String addressLine) {
  this.addressLine = addressLine;
 }
}
