/*
 * Protocol node for a heading whose text is the tag's value, loaded and saved unchanged. It is
 * shown through a HyperlinkWidget, has no title and always reports itself as required.
 */
package app.clinical;

public class HeadingItem extends ProtocolNode {
    private String text = null;

    @Override
    public void loadFields(XmlTag element) {
        text = element.getValue();
    }

    @Override
    public void saveFields(XmlTag element) {
        // Writes back the same text that loadFields read, so loading and then saving keeps the
        // text.
        element.setValueFlagged(text);
    }

    public String getText() {
        return text;
    }

    @Override
    public EntityWidget createWrapper() {
        return new HyperlinkWidget(this);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getTagName() {
        return "Heading";
    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
