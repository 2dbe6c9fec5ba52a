/*
 * Represents an alert indicator for a hospital patient, made of a description, an optional user
 * image id and a numeric type. The type selects a resource key through toIndicatorKey.
 * getShortCode returns the user image id when one is set and otherwise builds an icon name from
 * that key. The description also serves as both the code value and the alternate code.
 */
package app.clinical;

/**
 * Alert indicator shown for a hospital patient.
 */
public final class HospitalAlertIndicator extends ClinicalEntity implements UniqueIdentifiable {

    private String description = "";
    private String userImageId = "";
    /**
     * 0 allergy; 1 infection control; 2 comorbidities; 3 clinical alert; 4 care instructions
     */
    private int type = -1;


    /**
     * Any code outside 0 to 4, including the default -1, logs a warning and falls back to the
     * allergy key.
     */
    public static String toIndicatorKey(long type) {
        String key;
        if (type == 0) {
            key = "AlertIndicatorAllergy";
        } else if (type == 4) {
            key = "AlertIndicatorCareInstructions";
        } else if (type == 3) {
            key = "AlertIndicatorClinicalAlert";
        } else if (type == 2) {
            key = "AlertIndicatorComorbidities";
        } else if (type == 1) {
            key = "AlertIndicatorInfectionControl";
        } else {
            Logger.logWarning("Unexpected type: " + type);
            key = "AlertIndicatorAllergy";
        }
        return key;
    }


    @Override
    public void readFields(XmlTag xml) {
        this.description = xml.getAttribute("description", "");
        this.userImageId = xml.getAttribute("UserImageId", "");
        // A missing attribute leaves -1, which toIndicatorKey maps to the allergy key.
        this.type = xml.getIntOr("type", -1);
    }


    @Override
    public void writeFields(XmlTag xml, boolean full) {
        // All three attributes are written even when empty.
        xml.setAttribute("description", description);
        xml.setAttribute("UserImageId", userImageId);
        xml.setInt("type", type);
    }


    @Override
    public HospitalAlertIndicator newEmptyInstance() {
        return new HospitalAlertIndicator();
    }


    @Override
    public String getTagName() {
        return "HospitalPatientAlertIndicator";
    }


    @Override
    public String getDisplayName() {
        return getUniqueId();
    }


    /**
     * When isUniqueIdUnset reports the image id as unset, the name is built from the type; type 2
     * gives "ICON_HOSPITAL_AlertIndicatorComorbidities".
     */
    @Override
    public String getShortCode() {
        if (isUniqueIdUnset(this.userImageId)) {
            return "ICON_HOSPITAL_" + toIndicatorKey(this.type);
        } else {
            return this.userImageId;
        }
    }


    @Override
    public String getCodeValue() {
        return getAlternateCode();
    }


    @Override
    public String getAlternateCode() {
        return this.description;
    }


    @Override
    public String getLinkedUniqueId() {
        // Indicators carry no linked id, so this is always empty.
        return "";
    }

}
