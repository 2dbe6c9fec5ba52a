/*
 * Gives an item a tag and a separate name for debug output.
 */
package app.clinical;

public interface TaggedItem
{
    public String getTag();

    public String getDebugName();
}
