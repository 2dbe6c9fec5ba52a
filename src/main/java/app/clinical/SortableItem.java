/*
 * Items with a title, a visibility flag and two TreeNode values, plus shared comparators that
 * order them by sort value or by sort key.
 */
package app.clinical;

public interface SortableItem extends EntityNameProvider {
   SortKeyComparator<SortableItem> SORT_VALUE_COMPARATOR = new SortKeyComparator<SortableItem>(true) {
      @Override
      public Comparable primaryKey(SortableItem sortableItem) {
         // The cast throws ClassCastException if the sort value does not implement Comparable.
         return (Comparable)sortableItem.getSortValue();
      }
   };

   /**
    * Items in ascending order of getSortKey, which must return a Comparable.
    */
   SortKeyComparator<SortableItem> BY_SORT_KEY = new SortKeyComparator<SortableItem>() {
      @Override
      public Comparable primaryKey(SortableItem sortableItem) {
         return (Comparable)sortableItem.getSortKey();
      }
   };

   String getTitle();

   TreeNode getSortKey();

   boolean isVisible();

   TreeNode getSortValue();
}
