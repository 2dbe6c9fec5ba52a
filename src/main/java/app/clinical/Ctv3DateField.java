/*
 * A coded entry for a date, tagged "CTV3Date", that adds three flags: whether past dates are
 * allowed, whether future dates are allowed, and whether a time part is shown. The flags are
 * loaded and saved after the base class fields, and display is handed to a DateEventControl
 * wrapping this field.
 */
package app.clinical;

public class Ctv3DateField extends CodedEntry {
    private boolean allowPast;
    private boolean allowFuture;
    private boolean showTimeComponent;

    public Ctv3DateField() {
        super();

        // Past dates are allowed and future dates are not, with no time part. loadFields falls
        // back to these same values when an attribute is missing.
        allowPast = true;
        allowFuture = false;
        showTimeComponent = false;
    }

    @Override
    public void loadFields(XmlTag rootTag) {
        // The base class fields are loaded first, then the three flags are read from the same tag.
        super.loadFields(rootTag);

        allowPast = rootTag.getBooleanOr("AllowPast", true);
        allowFuture = rootTag.getBooleanOr("AllowFuture", false);
        showTimeComponent = rootTag.getBooleanOr("ShowTimeComponent", false);
    }

    @Override
    public void saveFields(XmlTag recordElement) {
        super.saveFields(recordElement);

        // The flags are written under the same names loadFields reads, so a save followed by a
        // load keeps them.
        recordElement.setYesNo("AllowPast", allowPast);
        recordElement.setYesNo("AllowFuture", allowFuture);
        recordElement.setYesNo("ShowTimeComponent", showTimeComponent);
    }

    public boolean isAllowPast() {
        return allowPast;
    }

    public boolean isAllowFuture() {
        return allowFuture;
    }

    public boolean isShowTimeComponent() {
        return showTimeComponent;
    }

    @Override
    public String getTagName() {
        return "CTV3Date";
    }

    @Override
    public EntityWidget createWrapper() {
        return new DateEventControl(this);
    }
}
