/*
 * Reports selection state and accepts a Preference2 to act on selection.
 */
package app.clinical;

public interface Selectable
{
    public boolean isSelected();

    public void setOnSelect(Preference2 scanQr);
}
