/*
 * A pharmacy entry loaded from an XML tag holding name, distance, ODS code and nominated
 * attributes plus an Address child. The entries build display strings with translated "Unknown"
 * fallbacks for a missing name or distance.
 */
package app.clinical;

import java.util.ArrayList;

public class Pharmacy {
    private String name;
    private String distance;
    private PostalAddress address;
    private String odsCode;
    private boolean nominated;

    /**
     * Appends one Pharmacy for each child tag named "Pharmacy", in document order, to the caller's
     * list. Existing items in the list are kept.
     */
    public static void loadAll(final XmlTag xmlTag, final SmartList<Pharmacy> list) {
        final ArrayList childrenNamed = xmlTag.getChildrenNamed("Pharmacy");
        for (int i = 0; i < childrenNamed.size(); ++i) {
            list.add(new Pharmacy((XmlTag)childrenNamed.get(i)));
        }
    }

    /**
     * Overwrites the defaults set by the constructor. The address comes from the single Address
     * child through PostalAddress.fromRecord.
     */
    private void load(final XmlTag xmlTag) {
        this.name = xmlTag.getAttributeValue("name");
        this.address = PostalAddress.fromRecord(xmlTag.getSingleChildNamed("Address"));
        this.distance = xmlTag.getAttributeValue("distance");
        this.odsCode = xmlTag.getAttributeValue("odsCode");
        this.nominated = xmlTag.getBooleanAttr("nominated");
    }

    public String getAddressText() {
        return this.address.toText();
    }

    public String getDistance() {
        return this.distance;
    }

    /**
     * A null or empty distance gives translated "Unknown"; otherwise the value is inserted as "{0}
     * miles". For example, "2.5" becomes "2.5 miles".
     */
    public String getDistanceText() {
        final StringBuilder sb = new StringBuilder();
        final String distance = this.getDistance();
        StringUtils.appendText(sb, StringUtils.isNullOrEmpty(distance) ? Localizer.translateSimple("Unknown") : Localizer.formatObject("{0} miles", distance), false);
        return sb.toString();
    }

    public boolean isNominated() {
        return this.nominated;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Falls back to translated "Unknown" when the name is null or empty. A nominated pharmacy gets
     * a space and "(Current)" appended, so "Riverside" becomes "Riverside (Current)".
     */
    public String getDisplayName() {
        final StringBuilder sb = new StringBuilder();
        String translateSimple;
        final String name = translateSimple = this.name;
        if (StringUtils.isNullOrEmpty(name)) {
            translateSimple = Localizer.translateSimple("Unknown");
        }
        sb.append(translateSimple);
        if (this.isNominated()) {
            sb.append(" ");
            sb.append(Localizer.translateSimple("(Current)"));
        }
        return sb.toString();
    }

    public String getOdsCode() {
        return this.odsCode;
    }

    /**
     * Sets every field to its default first, then lets load replace the values from the tag.
     */
    public Pharmacy(final XmlTag xmlTag) {
        this.name = "";
        this.distance = "";
        this.address = null;
        this.odsCode = "";
        this.nominated = false;
        this.load(xmlTag);
    }

    public Pharmacy() {
        this.name = "";
        this.distance = "";
        this.address = null;
        this.odsCode = "";
        this.nominated = false;
    }
}
