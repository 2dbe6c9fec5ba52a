/*
 * Adds access to a linked unique id on top of LabelledCode.
 */
package app.clinical;

public interface UniqueIdentifiable extends LabelledCode
{
    public String getLinkedUniqueId();
}
