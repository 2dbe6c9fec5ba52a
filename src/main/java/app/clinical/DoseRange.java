/*
 * Holds one dose range that is read from and written to XmlTag attributes, with -1 for unset
 * bounds and Double.MAX_VALUE for an unset numeric dose. readFrom reads attributes straight from
 * the tag it is given, while writeTo writes into a new DoseMeasurementRange child, so reading back
 * means passing that child.
 */
package app.clinical;

public class DoseRange {
    private static String lowerKey = "Lower";
    private static String upperKey = "Upper";
    private static String doseKey = "Dose";
    private static String uomKey = "UoM";
    private static String freeTextDoseKey = "FreeTextDose";
    private static String doseTypeKey = "DoseType";
    private double lower = -1.0D;
    private double upper = -1.0D;
    private double dose = Double.MAX_VALUE;
    private String uom = "";
    private String freeTextDose = "";
    private short doseType = -1;

    public DoseRange() {
    }

    public void readFrom(XmlTag tag) {
        this.lower = tag.getDoubleOr(lowerKey, -1.0D);
        this.upper = tag.getDoubleOr(upperKey, -1.0D);
        this.dose = tag.getDoubleOr(doseKey, Double.MAX_VALUE);
        this.uom = tag.getAttributeValue(uomKey);
        this.freeTextDose = tag.getAttributeValue(freeTextDoseKey);
        this.doseType = tag.getShort(doseTypeKey);
    }

    public void writeTo(XmlTag tag) {
        XmlTag doseRangeTag = new XmlTag("DoseMeasurementRange");
        tag.addChildTag(doseRangeTag);
        doseRangeTag.setDouble(lowerKey, this.lower);
        doseRangeTag.setDouble(upperKey, this.upper);
        // A dose still at Double.MAX_VALUE means the free-text form, so only FreeTextDose is
        // written; on reading, a missing Dose gives MAX_VALUE again, which keeps the choice across
        // a round trip.
        if(this.dose == Double.MAX_VALUE) {
            doseRangeTag.setAttribute(freeTextDoseKey, this.freeTextDose);
        } else {
            doseRangeTag.setDouble(doseKey, this.dose);
            doseRangeTag.setAttribute(uomKey, this.uom);
        }

        doseRangeTag.setShort(doseTypeKey, this.doseType);
    }
}
