/*
 * Read-only queries on an item's state flags and label, plus two matching checks: one by contained
 * value and one by code.
 */
package app.clinical;

public interface StatusQueries {
   boolean isEnabled();

   boolean isAvailable();

   boolean isRequired();

   boolean isLocked();

   boolean isVisible();

   boolean isActive();

   boolean isDeleted();

   boolean containsValue(String contains);

   boolean isReadOnly();

   boolean isSelected();

   boolean matchesCode(String imdCode);

   String getLabel();
}
