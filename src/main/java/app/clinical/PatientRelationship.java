/*
 * Holds one relationship between a patient and another person or organisation: contact details,
 * flags such as carer or next of kin, and an optional end date. readFields and writeFields map
 * each field to a short XML attribute and carry the name and address as child tags, so the two
 * methods must keep the same attribute names. The relationship type is stored as an id and turned
 * into a label through the map in the preference found by type 7, and getTypeOptions uses the same
 * map to build the choice list. getItems turns the record into display lines.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class PatientRelationship extends AbstractEventLink implements NoteContent
{

    /**
     * Starts at -1, but readFields sets 0 when the Cat attribute is missing; getCategoryValues
     * lists 0, 1 and 2 as the category values.
     */
    private long               category               = -1;
    private String             relationshipTypeId     = "";
    private String             nhsNumber              = "";
    /**
     * name and address are created here and never replaced: readFields fills the existing objects
     * from child tags, and writeFields always writes both, even when no child tag was read.
     */
    private PersonName2         name                   = new PersonName2();
    private AddressDetails       address                = new AddressDetails();
    /**
     * null means no date of birth; readFields maps both a missing value and the empty date to
     * null.
     */
    private DateTime              dateOfBirth            = null;
    private String             personId               = "";
    private String             orgName                = "";
    private String             contactMethod          = "";
    private long               contactOrder           = -1;
    private String             homePhone              = "";
    private String             workPhone              = "";
    private String             mobilePhone            = "";
    private String             email                  = "";
    private String             fax                    = "";
    private String             preferredContactTime   = "";
    private int                writtenFormat          = -1;
    /**
     * Stays null unless a non-blank Lang attribute is read; writeFields then writes the code of
     * this language, or passes null when there is none.
     */
    private ReadCode          language               = null;
    private String             gender                 = "";
    /**
     * Never null here, because the empty date stands for no end date; isEnded and getEndDate rely
     * on this.
     */
    private DateTime              endDate                = DateTime.empty();
    private String             notesText                 = "";
    private boolean            carer                  = false;
    private boolean            nextOfKin              = false;
    private boolean            copyCorrespondence     = false;
    private boolean            callCentreCallBack     = false;
    private boolean            interpreterRequired    = false;
    private boolean            keyHolder              = false;
    private boolean            powerOfAttorney        = false;
    private boolean            guardian               = false;
    private boolean            proxy                  = false;
    private boolean            parentalResponsibility = false;
    private boolean            financialRepresentative= false;
    private boolean            principalCarer         = false;

    public static SmartList<Long> getCategoryValues()
    {
        // Returns a new list on each call, so callers may change it freely.
        SmartList<Long> result = new SmartList<Long>(3);
        result.add(Long.valueOf(0L));
        result.add(Long.valueOf(1L));
        result.add(Long.valueOf(2L));
        return result;
    }

    /**
     * Returns an empty list when no relationship type preference exists. Otherwise it holds one
     * option per map entry plus a blank option with a null key, all sorted by
     * KeyValueItem.comparator, so the position of the blank option depends on that comparator.
     */
    public static SmartList<KeyValueItem<String, String>> getTypeOptions()
    {
        SmartList<KeyValueItem<String, String>> result = new SmartList<KeyValueItem<String, String>> ();
        HashMap<String, String> map = getRelationshipTypes();
        if (map == null)
        {
            return new SmartList<KeyValueItem<String, String>> ();
        }

        result.add(new KeyValueItem(null, ""));

        for (String key : map.keySet())
        {
            String value = map.get(key);
            result.add(new KeyValueItem(key, value));
        }

        result.sortBy(KeyValueItem.comparator);

        return result;
    }

    /**
     * Looks up the label for a type id in the same preference that getRelationshipTypes reads, and
     * returns null when either the preference or the id is missing.
     */
    public static String lookupRelationshipType(String uniqueId)
    {
        Preference2 pref = AppState.findItemByType(7);
        if (pref == null)
            return null;
        return pref.getMap().get(uniqueId);
    }

    private static HashMap<String, String> getRelationshipTypes()
    {
        Preference2 pref = AppState.findItemByType(7);
        if (pref == null)
            return null;
        return pref.getMap();
    }

    @Override
    public void readFields(XmlTag tag)
    {
        // A missing Cat attribute gives 0, not the field's default of -1.
        category               = tag.getLongOr("Cat", 0);
        relationshipTypeId     = tag.getAttributeValue("TypeId");
        nhsNumber              = tag.getAttributeValue("NhsNum");
        dateOfBirth            = tag.getDateTimeAttrLegacy("DOB");
        // Turns the empty date into null, so callers only need to test dateOfBirth against null.
        if (dateOfBirth == null || dateOfBirth.equals(DateTime.empty()))
            dateOfBirth = null;
        personId               = tag.getAttributeOrEmpty("PersonId");
        orgName                = tag.getAttributeOrEmpty("OrgName");
        contactMethod          = tag.getAttributeValue("ContMethod");
        contactOrder           = tag.getLong("ContOrder");
        homePhone              = tag.getAttributeOrEmpty("HomePhone");
        workPhone              = tag.getAttributeOrEmpty("WorkPhone");
        mobilePhone            = tag.getAttributeOrEmpty("MobPhone");
        email                  = tag.getAttributeOrEmpty("Email");
        fax                    = tag.getAttributeOrEmpty("Fax");
        preferredContactTime   = tag.getAttributeOrEmpty("PrefContTime");
        writtenFormat          = tag.getInt("WrittenFormat");
        // Without a non-blank code the language keeps its previous value; it is not reset to null.
        String langCode = tag.getAttributeOrEmpty("Lang");
        if (!StringUtils.isBlank(langCode))
        {
            language = ReadCode.findByCode(langCode);
        }
        gender = tag.getAttributeOrEmpty("Gender");
        endDate                = tag.getDateTimeAttrLegacy("DEnd");
        // A missing DEnd becomes the empty date, which keeps endDate non-null.
        if (endDate == null)
            endDate = DateTime.empty();
        notesText                  = tag.getAttributeOrEmpty("Notes");
        carer                  = tag.getBooleanAttr("Carer");
        nextOfKin              = tag.getBooleanAttr("NOKin");
        copyCorrespondence     = tag.getBooleanAttr("CopyCorresp");
        callCentreCallBack     = tag.getBooleanAttr("CallCenCB");
        interpreterRequired    = tag.getBooleanAttr("InterpReq");
        keyHolder              = tag.getBooleanAttr("KeyHold");
        powerOfAttorney        = tag.getBooleanAttr("POA");
        guardian               = tag.getBooleanAttr("Guard");
        proxy                  = tag.getBooleanAttr("Proxy");
        parentalResponsibility = tag.getBooleanAttr("ParResp");
        financialRepresentative= tag.getBooleanAttr("FinRepr");
        principalCarer         = tag.getBooleanAttr("PrinCarer");

        // Only children named Name or Address are read and other child tags are ignored; a
        // repeated Name or Address tag is processed again into the same object.
        ArrayList<XmlTag> children = tag.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
            XmlTag child = children.get(i);
            String name  =  child.getName();
            if (name.equals("Name"))
            {
                this.name.processXml(child);
            }
            else if (name.equals("Address"))
            {
                address.processXml(child);
            }
        }
    }

    @Override
    public void writeFields(XmlTag tag, boolean outbound)
    {
        tag.setLongOffset("Cat",             category,              0);
        tag.setAttribute("TypeId",               relationshipTypeId       );
        tag.setStringIfNotNull("NhsNum",               nhsNumber                );
        tag.setDateTimeIfSet("DOB",  dateOfBirth              );
        tag.setStringIfNotNull("PersonId",             personId                 );
        tag.setStringIfNotNull("OrgName",              orgName                  );
        tag.setAttribute("ContMethod",           contactMethod            );
        tag.setLong("ContOrder",   contactOrder          );
        tag.setStringIfNotNull("HomePhone",            homePhone                );
        tag.setStringIfNotNull("WorkPhone",            workPhone                );
        tag.setStringIfNotNull("MobPhone",             mobilePhone              );
        tag.setStringIfNotNull("Email",                email                    );
        tag.setStringIfNotNull("Fax",                  fax                      );
        tag.setStringIfNotNull("PrefContTime",         preferredContactTime     );
        tag.setLong("WrittenFormat", writtenFormat         );
        tag.setStringIfNotNull("Gender",               gender                   );
        tag.setDateTimeIfSet("DEnd",  endDate                  );
        tag.setStringIfNotNull("Notes",                 notesText                    );
        tag.setYesFlag("Carer",carer                  );
        tag.setYesFlag("NOKin",nextOfKin             );
        tag.setYesFlag("CopyCorresp",    copyCorrespondence    );
        tag.setYesFlag("CallCenCB",    callCentreCallBack    );
        tag.setYesFlag("InterpReq",    interpreterRequired   );
        tag.setYesFlag("KeyHold",              keyHolder             );
        tag.setYesFlag("POA",            powerOfAttorney       );
        tag.setYesFlag("Guard",                guardian              );
        tag.setYesFlag("Proxy",                proxy                 );
        tag.setYesFlag("ParResp",parentalResponsibility);
        tag.setYesFlag("FinRepr",financialRepresentative);
        tag.setYesFlag("PrinCarer",            principalCarer        );

        // Lang holds the code of the language, the same form that readFields passes to findByCode.
        tag.setStringIfNotNull("Lang", language != null ? language.getCode() : null);

        // Both child tags are always added, and each is built with the outbound flag that was
        // passed in.
        tag.addChildTag(name.toRecord(outbound));
        tag.addChildTag(address.toRecord(outbound));
    }

    @Override
    public SmartList<SmartList<String>> getNestedItems(Patient patient)
    {
        return new SmartList<SmartList<String>>();
    }

    /**
     * The first line pairs the short name with the type label, for example "Relationship recorded
     * with {name} ({label})"; an unknown type id shows the translated Unknown Relationship label
     * instead.
     */
    @Override
    public SmartList<String> getItems(Patient patient)
    {
        SmartList<String> items = new SmartList<String>();

        items.add(Localizer.formatTwoObjects("Relationship recorded with {0} ({1})",
                getName().getShortName(),
                getRelationshipType()));

        // isEnded returns true when endDate is empty, so the Ended on line is added only when an
        // end date is set.
        if (!isEnded())
        {
            items.add(Localizer.formatObject("Ended on {0}", DateTime.format(getEndDate(), 1)));
        }

        return items;
    }

    @Override
    public boolean getShouldBeDisplayed()
    {
        return true;
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new PatientRelationship();
    }

    @Override
    public String getTagName()
    {
        return "Relationship";
    }
    public boolean isEnded()
    {
        return endDate.isEmpty();
    }

    @Override
    public short getIcon()
    {
        return 9;
    }


    public long getCategory()
    {
        return category;
    }

    public DateTime getEndDate()
    {
        return endDate;
    }

    public PersonName2 getName()
    {
        return name;
    }

    /**
     * When the lookup gives null, this logs the type id, the record id and the patient id, then
     * falls back to the translated Unknown Relationship label.
     */
    public String getRelationshipType()
    {
        String value = lookupRelationshipType(relationshipTypeId);

        if (value == null)
        {
            AppLogger.logInfo("Tried to find a relationship type with relationshipTypeUniqueId=" +
                    relationshipTypeId + " and got a null result. Relationship UniqueId was " + getUniqueId() +
                    " for patient " + getPatientUniqueId() + ".");
            value = Localizer.translateSimple("Unknown Relationship");
        }

        return value;
    }

    public String getRelationshipTypeId()
    {
        return relationshipTypeId;
    }

    public boolean isCarer()
    {
        return carer;
    }

    public boolean isNextOfKin()
    {
        return nextOfKin;
    }
}
