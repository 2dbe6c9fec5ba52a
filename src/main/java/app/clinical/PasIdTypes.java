package app.clinical;

/**
 * Constants used for processing all kinds of PAS ID from patient records. Use the static methods.
 */
public final class PasIdTypes
{
    /** Table for looking up the type names given an ID type code. */
    public static final MultiValueMap<Short, String> pasIdNames = buildPasIdNames();

    /**
     * Build codes table.
     *
     * @return as described
     */
    private static MultiValueMap<Short, String> buildPasIdNames ()
    {
        MultiValueMap<Short, String> rc = new MultiValueMap<Short, String>();

        rc.putString(new Short((short) 0), "Primary PAS ID");
        rc.putString(new Short((short) 0), "Primary PAS ID");
        rc.putString(new Short((short) 1), "Secondary PAS ID");
        // Codes need not be in numeric order or contiguous; 26 has no entry.
        rc.putString(new Short((short) 14), "Personal Unique Code");
        rc.putString(new Short((short) 2), "Other");
        rc.putString(new Short((short) 3), "Health and Care Number");
        rc.putString(new Short((short) 4), "A and E Number");
        rc.putString(new Short((short) 9), "Public Health Code");
        rc.putString(new Short((short) 10), "Consultation Number");
        rc.putString(new Short((short) 11), "Outpatient Attendance ID");
        rc.putString(new Short((short) 12), "Insurance Card Number");
        rc.putString(new Short((short) 13), "Insurance Card Info Number");
        rc.putString(new Short((short) 15), "Membership ID");
        rc.putString(new Short((short) 16), "C Card Number");
        rc.putString(new Short((short) 17), "PID Number");
        rc.putString(new Short((short) 18), "Infectious Disease Report Card ID");
        rc.putString(new Short((short) 19), "Resident Health Card Number");
        rc.putString(new Short((short) 20), "Health ID");
        rc.putString(new Short((short) 21), "Employment ID");
        rc.putString(new Short((short) 22), "Passport ID");
        rc.putString(new Short((short) 23), "Healthcard ID");
        rc.putString(new Short((short) 24), "Policy Number");
        rc.putString(new Short((short) 25), "Membership Number");
        rc.putString(new Short((short) 27), "WeChat ID");
        rc.putString(new Short((short) 28), "Unverified NHS Number");
        rc.putString(new Short((short) 29), "Vacc Programme ID");


        return rc;
    }

    /** Get the human-readable name for an ID type.
     * @param idType Type to check
     * @return string as described
     */
    public static String getPasIdName (short idType)
    {
        return pasIdNames.getLocalised(new Short(idType));
    }

    /** Add a suffix to a patient ID to indicate the ID type.
     * @param idType Type of the ID
     * @param idText ID to add to
     * @return id + " (" + {@link PasIdTypes#getPasIdName(short)} + ")"
     */
    public static String withPasIdSuffix (short idType, String idText)
    {
        // Blank or null text is returned unchanged, with no suffix.
        if (!StringUtils.isBlank(idText))
        {
            String suffix = getPasIdName(idType);

            // A type with no name leaves the text without a suffix.
            if (suffix != null)
                idText += " (" + suffix + ")";
        }

        return idText;
    }

    /**
     * The patient's PAS id and its type.
     *
     * @param patient Patient to look up
     * @return idType and ID for patient, or -1 and "" if the patient has none
     */
    public static Pair<Short, String> getPasId (Patient patient)
    {
        String idText = patient.getHospitalNumber();

        if (StringUtils.isBlank(idText))
            return new Pair<Short, String>(new Short((short) -1), "");

        return new Pair<Short, String>(new Short(patient.getWard()), idText);
    }

    /** The ID types to try, in priority order, with their abbreviations.
     *
     * @return as described
     */
    public static SmartList<KeyValueItem<Short, String>> defaultIdTypes ()
    {
        // A new list on each call, so callers may change it. Order gives priority.
        SmartList rc = new SmartList();
        // -2 is not a table code; firstValidIdType reads the patient's title for it instead of a
        // label.
        rc.add (new KeyValueItem(new Short((short) -2), "N"));
        rc.add (new KeyValueItem(new Short((short) 22), "P"));
        rc.add (new KeyValueItem(new Short((short) 29), "G"));

        return rc;
    }

    /**
     * Return the first non-blank id for this patient, trying the types from {@link #defaultIdTypes()} in order.
     *
     * @param patient Patient to look up
     * @return idType and ID for patient, or -1 and "" if none is found
     */
    public static Pair<Short, String> firstValidIdType (ClinicalRecord patient)
    {
        SmartList<KeyValueItem<Short, String>> idTypes = defaultIdTypes();

        for (int index = 0, count = idTypes.size(); index < count; index++)
        {
            short idType = idTypes.get(index).getKey();
            String idText;

            // With a blank title and label "X1" for type 22, the result is (22, "X1").
            if (idType == -2)
                idText = patient.getTitle();
            else
                idText = patient.getLabel(idType);

            if (!StringUtils.isBlank(idText))
                return new Pair<Short, String>(new Short(idType), idText);
        }

        // -1 with "" means no listed type had a value.
        return new Pair<Short, String>(new Short((short) -1), "");
    }
}
// End of Class
