/*
 * A read-only view of a quantity item: category description, estimated flag, note text, amount in
 * millilitres and an integer type.
 */
package app.clinical;

public interface ItemQuantity
{
    String getCategoryDesc();
    boolean getEstimated();
    String getNoteText();
    long getQuantityMillilitres();
    int getType();
}
