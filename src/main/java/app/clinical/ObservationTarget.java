package app.clinical;

public class ObservationTarget extends ClinicalEntity {

    /**
     * A value of -1 means the bound is unset.
     */
    private double lower = -1;

    private double upper = -1;

    private String code = "";

    private String description = "";

    @Override
    public void readFields(XmlTag xml) {
        lower = xml.getDouble("Lower");
        upper = xml.getDouble("Upper");
        code = xml.getAttributeValue("Code");
        description = xml.getAttributeValue("Desc");
    }

    @Override
    public void writeFields(XmlTag xml, boolean full) {
        xml.setDouble("Lower", lower);
        xml.setDouble("Upper", upper);
        xml.setAttribute("Code", code);
        xml.setAttribute("Desc", description);
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new ObservationTarget();
    }

    @Override
    public String getTagName() {
        return "ObservationTarget";
    }

    /**
     * Both bounds unset gives "Target Desc: ". If only lower is set, the text is "≥" then lower. A
     * special-float upper shows lower alone. If only upper is set, the text is "≤" then upper.
     * Otherwise the text is "lower-upper".
     */
    public String getDescription() {
        String res = "";
        if (upper == -1 && lower == -1) {
            res = "";
        } else if (upper == -1) {
            res = "\u2265" + HospitalMedication.formatDouble(lower);
        } else if (NumericUtils.isSpecialFloat((float)upper)) {
            res = HospitalMedication.formatDouble(lower);
        } else if (lower == -1) {
            res = "\u2264" + HospitalMedication.formatDouble(upper);
        } else {
            res = HospitalMedication.formatDouble(lower) + "-" + HospitalMedication.formatDouble(upper);
        }

        return "Target " + description + ": " + res;
    }

}
