package app.clinical;

/**
 * The last text reader tried for a document: it takes plain text files as they are.
 */
public class DefaultBinaryPayload extends BinaryPayload
{
    /**
     * The text of the document.
     */
    @Override
    public String getKind()
    {
        return new String(getData());
    }

    /**
     * The payload name is the file extension.
     */
    @Override
    public boolean isValid()
    {
        return "txt".equalsIgnoreCase(getExtension());
    }
}
