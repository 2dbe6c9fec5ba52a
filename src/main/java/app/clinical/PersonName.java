/*
 * A serializable name made of title, first name, middle names and surname. It supports parsing
 * free text, display formatting, validation against length limits, and loading and saving as XML
 * attributes. All four fields start as empty strings, and loadFrom overwrites them with the
 * attribute values.
 */
package app.clinical;

import java.io.Serializable;
import java.util.Comparator;

public class PersonName implements LookupConstants, Serializable {
    /**
     * Compares surname, then first name, then middle names, then title, moving to the next part
     * only on a tie, and passes false to compareStrings each time. Example: "Smith, Ann" sorts
     * before "Smith, Bob".
     */
    public static final Comparator<PersonName> NAME_ORDER = new Comparator<PersonName>() {
        @Override
        public int compare(PersonName first, PersonName second) {
            int result = StringUtils.compareStrings(first.getSurname(), second.getSurname(), false);
            if (result == 0) {
                result = StringUtils.compareStrings(first.getFirstName(), second.getFirstName(), false);
                if (result == 0) {
                    result = StringUtils.compareStrings(first.getMiddleNames(), second.getMiddleNames(), false);
                    if (result == 0) {
                        result = StringUtils.compareStrings(first.getTitle(), second.getTitle(), false);
                    }
                }
            }
            return result;
        }
    };
    private String title = "";
    private String firstName = "";
    private String middleNames = "";
    private String surname = "";

    /**
     * The last space-separated word becomes the surname, the first remaining word the first name,
     * and any words between are joined as middle names; the title is never set. Example: "Mary Ann
     * Jo Smith" gives surname Smith, first name Mary and middle names "Ann Jo". A single word
     * "Smith" gives only a surname. text must be non-null because trim is called on it.
     */
    public static PersonName parse(String text) {
        String normalized = StringUtils.normalizeSpaces(text.trim());
        PersonName name = new PersonName();
        SmartList<String> parts = StringUtils.split(normalized, " ");
        String part = parts.pollLast();
        if (!StringUtils.isNullOrEmpty(part)) {
            name.setSurname(part);
        }

        part = parts.pollHead();
        if (!StringUtils.isNullOrEmpty(part)) {
            name.setFirstName(part);
        }

        if (!SmartList.isNullOrEmpty(parts)) {
            name.setMiddleNames(SmartList.join(parts, " "));
        }
        return name;
    }

    public String getDisplayName() {
        return formatName(true);
    }

    /**
     * Builds "SURNAME, First (Title)" and leaves middle names out. Separators are added only when
     * something already comes before them. Example: Smith, Mary and Dr give "SMITH, Mary (Dr)";
     * with an empty surname the result is "Mary (Dr)". surname must be non-null because
     * toUpperCase is called on it.
     */
    public String formatName(boolean includeTitle) {
      StringBuilder sb = new StringBuilder(50);
      sb.append(surname.toUpperCase());
      if (!StringUtils.isNullOrEmpty(firstName)) {
        if (sb.length() != 0) {
          sb.append(", ");
        }
        sb.append(firstName);
      }
      if (includeTitle && !StringUtils.isNullOrEmpty(title)) {
        if (sb.length() != 0) {
          sb.append(" ");
        }
        sb.append("(");
        sb.append(title);
        sb.append(")");
      }
      return sb.toString();
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Joins title, first name, middle names and surname with spaces and trims the ends. Example:
     * Dr, Mary, Ann and Smith give "Dr Mary Ann Smith". Blank middle names are skipped, and an
     * empty title leaves only a leading space, which the trim removes.
     */
    public String getFullName() {
        String name = "" + title + " " + firstName;
        if (!StringUtils.isNullOrBlank(middleNames)) {
            name += " " + middleNames;
        }
        String fullName = name + " " + surname;
        return fullName.trim();
    }

    public String getMiddleNames() {
        return middleNames;
    }

    public String getSurname() {
        return surname;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the first failing rule's localised message, or null when every rule passes. The
     * order is: first name required unless optional, surname required, then length limits of 50
     * for the title, 50 for the first name, 72 for the middle names and 50 for the surname.
     * Example: an empty first name and surname with firstNameOptional false reports only the first
     * name.
     */
    public String validate(boolean firstNameOptional) {
        String result;

        if (!firstNameOptional && firstName.length() < 1) {
            result = Localizer.translateSimple("You must enter a first name.");
        } else if (surname.length() < 1) {
            result = Localizer.translateSimple("You must enter a surname.");
        } else if (title.length() > 50) {
            result = Localizer.formatInt("Your title cannot be more than {0} characters long.", 50);
        } else if (firstName.length() > 50) {
            result = Localizer.formatInt("Your first name cannot be more than {0} characters long.", 50);
        } else if (middleNames.length() > 72) {
            result = Localizer.formatInt("Your middle names cannot be more than {0} characters long.", 72);
        } else if (surname.length() > 50) {
            result = Localizer.formatInt("Your surname cannot be more than {0} characters long.", 50);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Reads the same four attribute names that saveTo writes.
     */
    public void loadFrom(XmlTag tag) {
        this.title = tag.getAttributeValue("Title");
        this.firstName = tag.getAttributeValue("FirstName");
        this.middleNames = tag.getAttributeValue("MiddleNames");
        this.surname = tag.getAttributeValue("Surname");
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setMiddleNames(String middleNames) {
        this.middleNames = middleNames;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void saveTo(XmlTag tag) {
        tag.setAttribute("Title", title);
        tag.setAttribute("FirstName", firstName);
        tag.setAttribute("MiddleNames", middleNames);
        tag.setAttribute("Surname", surname);
    }

    /**
     * Joins all four parts with single spaces and does not trim. A name with only the surname
     * Smith gives three leading spaces before "Smith".
     */
    @Override
    public String toString() {
        return title + " " + firstName + " " + middleNames + " " + surname;
    }
}
