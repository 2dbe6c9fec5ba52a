/*
 * Stores a person's title, first name, middle names, surname, nickname and former surname. It maps
 * these to attributes of a Name XML tag and builds several display strings from them. Every part
 * starts as "" and readFields keeps the parts non-null, so the formatters only see null if a
 * setter or fromParts passes one in.
 */
package app.clinical;

import java.io.Serializable;

/**
 * Contains the multi-part name of a person.
 */

public final class PersonName2 extends ClinicalEntity implements Serializable
{
    private String firstName = "";
    private String surname = "";
    private String title = "";
    private String middleNames = "";
    private String nickName = "";
    private String formerSurname = "";

    public PersonName2()
    {
        setUniqueId("");
    }

    /**
     * Copies the title, first name, middle names and surname; the nickname and former surname stay
     * empty.
     */
    public static PersonName2 fromParts(PersonName dh)
    {
        return create(dh.getTitle(), dh.getFirstName(), dh.getMiddleNames(), dh.getSurname());
    }

    private static PersonName2 create(String title, String forename, String middleNames, String surname)
    {
        PersonName2 item = new PersonName2();

        item.setTitle(title);
        item.setFirstName(forename);
        item.setMiddleNames(middleNames);
        item.setSurname(surname);

        return(item);
    }

    @Override
    public void readFields(XmlTag cursor)
    {
        // Missing attributes read as "", so reading also clears any part that the tag lacks.
        title = cursor.getAttributeOrEmpty("Title");
        firstName = cursor.getAttributeOrEmpty("FirstName");
        middleNames = cursor.getAttributeOrEmpty("MiddleNames");
        surname = cursor.getAttributeOrEmpty("Surname");
        nickName = cursor.getAttributeOrEmpty("NickName");
        formerSurname = cursor.getAttributeOrEmpty("FormerSurname");
    }

    @Override
    public void writeFields(XmlTag cursor, boolean onSave)
    {
        cursor.setAttribute("Title", title);
        cursor.setAttribute("FirstName", firstName);
        cursor.setAttribute("MiddleNames", middleNames);
        cursor.setAttribute("Surname", surname);
        cursor.setAttribute("NickName", nickName);
        cursor.setAttribute("FormerSurname", formerSurname);
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getFullName()
    {
        return(StringUtils.join(" ", firstName, middleNames, surname));
    }

    /**
     * Trimming removes the separating space when either part is empty: "Ann" with no surname gives
     * "Ann".
     */
    public String getShortName()
    {
        return((firstName + ' ' + surname).trim());
    }

    /**
     * Builds, for example, "SMITH, Ann Jo (Dr)" from surname Smith, first name Ann, middle names
     * Jo and title Dr. Middle names appear only after a first name. With no first name and no
     * title the result is just the upper-cased surname.
     */
    public String getSortName()
    {
        String str = surname.toUpperCase();

        if (!StringUtils.isNullOrEmpty(firstName))
        {
            str += ", " + firstName;
            if (!StringUtils.isNullOrEmpty(middleNames))
            {
                str += ' ' + middleNames;
            }
        }
        if (!StringUtils.isNullOrEmpty(title))
        {
            str += " (" + title + ')';
        }

        return(str);
    }

    public String getFirstNameOrSurname()
    {
        // A null, empty or blank first name falls back to the surname.
        if (StringUtils.isNullOrBlank(firstName))
        {
            return surname;
        }
        return firstName;
    }

    /**
     * Adds the nickname in double quotes after the joined parts, for example Dr Ann Jo Smith
     * "Annie".
     */
    public String getFormalName()
    {
        String str = StringUtils.join(" ", title, firstName, middleNames, surname);

        if (!StringUtils.isNullOrEmpty(nickName))
        {
            str += " \"" + nickName + '"';
        }

        return(str);
    }

    public String getMiddleNames()
    {
        return middleNames;
    }

    public String getTitledName()
    {
        return(StringUtils.join(" ", title, firstName, surname));
    }

    public String getSurname()
    {
        return surname;
    }

    public String getTitle()
    {
        return title;
    }

    public void setFirstName(String string)
    {
        firstName = string;
    }

    public void setMiddleNames(String string)
    {
        middleNames = string;
    }

    public void setSurname(String string)
    {
        surname = string;
    }

    public void setTitle(String string)
    {
        title = string;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new PersonName2();
    }

    @Override
    public String getTagName()
    {
        return "Name";
    }
}
