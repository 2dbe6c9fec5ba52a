/*
 * Abstract protocol node that keeps one long flags value in the XML "Flags" attribute. Loading
 * reads the flags first, defaulting to 0, and then calls readSubclassFields. Saving writes the
 * flags first and then calls writeSubclassFields.
 */
package app.clinical;

public abstract class FlaggedEntity extends ProtocolNode {
    private long flags = 0;

    @Override
    public void loadFields(XmlTag xmlTag) {
        this.flags = xmlTag.getLongOr("Flags", 0L);
        readSubclassFields(xmlTag);
    }

    @Override
    public void saveFields(XmlTag xmlTag) {
        xmlTag.setLongOffset("Flags", this.flags, 0);
        writeSubclassFields(xmlTag);
    }

    public abstract void readSubclassFields(XmlTag xmlTag);

    public abstract void writeSubclassFields(XmlTag xmlTag);

    @Override
    public FlaggedEntity getChildren() {
        return this;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
