/*
 * Lets an item report both whether it can be selected and whether it currently is selected.
 */
package app.clinical;

public interface Selectable2 {
    boolean isSelectable();

    boolean isSelected();
}
