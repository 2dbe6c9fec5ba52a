/*
 * A care plan entry linked to an event, holding a name, template id, position in its plan, a
 * deletion flag and reason, a response choice id and an optional nested care plan note. readFields
 * and writeFields map these fields to short XML attribute keys. A CarePlanNote child, when
 * present, is loaded and also added to the patient's care plan items, and it is written back as a
 * child except in diagnostic output. Instructions sort by position instead of event date.
 */
package app.clinical;

import java.util.HashMap;

public final class CarePlanInstruction extends AbstractEventLink implements ResultHandler
{
    /**
     * Attribute keys shared by readFields and writeFields, so a change here alters both
     * directions.
     */
    private static String nameKey = "Name";
    private static String templateIdKey = "DETemplId";
    private static String deletedKey = "Del";
    private static String positionKey = "Pos";
    private static String respChoiceIdKey = "RespChoiceId";
    private static String delReasonKey = "DelReason";
    private static String carePlanIdKey = "CPId";

    private String carePlanId = "";
    private String name = "";
    private String templateId = "";
    private boolean deleted = false;
    /**
     * Stays -1 until read; compareTo orders instructions by this value.
     */
    private long position = -1;
    private String respChoiceId = "";
    private String delReason = "";
    
    /**
     * Optional note attached to this care plan instruction.
     */
    private CarePlanNote carePlanNote = null;

    @Override
    public void readFields(XmlTag parent)
    {
        carePlanId = parent.getAttributeValue(carePlanIdKey);
        name = parent.getAttributeValue(nameKey);
        templateId = parent.getAttributeOrEmpty(templateIdKey);
        deleted = parent.getBooleanAttr(deletedKey);
        position = parent.getLong(positionKey);
        respChoiceId = parent.getAttributeValue(respChoiceIdKey);
        delReason = parent.getAttributeOrEmpty(delReasonKey);

        XmlTag cpNoteTag = parent.getSingleChildNamed("CarePlanNote");

        if (cpNoteTag != null)
        {
            Patient patient = getPatient();
            carePlanNote = new CarePlanNote(patient);
            carePlanNote.loadFromElement(cpNoteTag, patient);
            // The loaded note is also placed in the patient's care plan items list.
            patient.getCarePlanItems().add(carePlanNote);
        }
    }

    @Override
    public void substituteIds(HashMap<String,String> lookup)
    {
        super.substituteIds(lookup);
        
        // The care plan reference is remapped with the "CarePlan" type through the same lookup
        // table.
        carePlanId = substituteUniqueId("CarePlan",carePlanId,lookup);
    }
    
    @Override
    public void writeFields(XmlTag parent, boolean isForDiagnostics)
    {
        // The care plan id is written only when non-empty; template id, reason and response choice
        // are likewise left out when empty.
        if (!StringUtils.isNullOrEmpty(carePlanId))
        {
            parent.setAttribute(carePlanIdKey, carePlanId);
        }

        parent.setAttribute(nameKey, name);

        parent.setAttributeIfChanged(templateIdKey, templateId, "");
        parent.setYesFlag(deletedKey, deleted);
        parent.setLong(positionKey, position);
        
        parent.setStringIfNotEmpty(respChoiceIdKey, respChoiceId);
        parent.setAttributeIfChanged(delReasonKey, delReason, "");

        if ((carePlanNote != null) && !isForDiagnostics)
        {
            XmlTag cpiNote = carePlanNote.toElementWithNotes(isForDiagnostics);
            parent.addChildTag(cpiNote);
        }
    }

    @Override
    public int compareTo(AbstractEventLink other)
    {
        CarePlanInstruction otherCPI = (CarePlanInstruction)other;
        
        return ((int)(position - otherCPI.getPosition()));  // Note: this will be -ve, 0 or +ve depending on whether instruction's position is less than, equal to or greater than this other instruction.
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new CarePlanInstruction();
    }

    public String getCarePlanId()
    {
        return carePlanId;
    }
    
    public String getName()
    {
        return name;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * Empty string when no note is attached.
     */
    public String getCarePlanNoteText()
    {
        String result = "";

        if (carePlanNote != null)
        {
            result = carePlanNote.getNoteText();
        }

        return result;
    }

    public long getPosition()
    {
        return position;
    }

    @Override
    public void handleResult(EntityReferenceScanner erScanner)
    {    
        erScanner.addIgnoredKey(respChoiceId);
    }
    
    @Override
    public String getTagName() { return "CarePlanInstruction"; }
}
