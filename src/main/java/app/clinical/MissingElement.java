package app.clinical;

/**
 * Placeholder element used where a questionnaire element is missing.
 * @see QuestionItem2
 */
public class MissingElement extends QuestionItem2 {

    /**
     * Not supported; reports an invalid call.
     * @param tag  data object containing element information.
     */
    @Override
    public void readSubclassFields(XmlTag tag)
    {
        AppLogger.reportMessage("Invalid method");
    }

    /**
     * Returns the data object representing the element contents.
     * @return data object representing the element contents.
     */
    @Override
    public XmlTag toDataObject()
    {
        // Always returns an empty tag named "MissingElement" that carries no element data.
        return new XmlTag("MissingElement");
    }

    /**
     * Not supported; reports an invalid call.
     * @param tag  data object containing element information.
     */
    @Override
    public void writeSubclassFields(XmlTag tag)
    {
        AppLogger.reportMessage("Invalid method");
    }

    /**
     * Reads nothing and, unlike readSubclassFields, reports nothing.
     */
    @Override
    public void readFrom(XmlTag tag)
    {
    }

    /**
     * Returns the XML tag name.
     * @return The tag name for the entity.
     */
    @Override
    public String getTagName()
    {
        return "MissingElement";
    }
    @Override
    public SmartList<QuestionAnswer> getAnswers() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

}
