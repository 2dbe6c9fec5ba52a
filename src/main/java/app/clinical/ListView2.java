package app.clinical;

/**
 * Interface for list views.
 */

public interface ListView2<T> extends ViewItem {

  /**
   * Specifies position of a card.
   */
  enum CardPosition {
    /**
     * Spacing is given as left, top, right, bottom. Adjacent cards have no vertical spacing
     * between them, so a top, middle and bottom run forms one block.
     */
    CARD_TOP(Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.NONE),
    CARD_MIDDLE(Spacing.MEDIUM_SMALL, Spacing.NONE, Spacing.MEDIUM_SMALL, Spacing.NONE),
    CARD_BOTTOM(Spacing.MEDIUM_SMALL, Spacing.NONE, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL);

    private Spacing left = null;
    private Spacing top = null;
    private Spacing right = null;
    private Spacing bottom = null;

    CardPosition(Spacing l, Spacing t, Spacing r, Spacing b) {
      this.left = l;
      this.top = t;
      this.right = r;
      this.bottom = b;
    }

    public Spacing getBottom() {
      return this.bottom;
    }

    public Spacing getLeft() {
      return this.left;
    }

    public Spacing getRight() {
      return this.right;
    }

    public Spacing getTop() {
      return this.top;
    }
  }


  /**
   * Fired when items are inserted.
   * @param position - position of first new item
   * @param insertedItemCount - number of new items inserted
   */
  void onItemsInserted(final int position, final int insertedItemCount);

  void clearItems();

  void removeItem(final int position);
  void moveItem(int fromPosition, int toPosition);

  /**
   * Update existing items in the list view without changing their position.
   *
   * @param startPosition - position of first changed item
   * @param itemCount - number of changed items
   */
  void changeItems(final int startPosition, final int itemCount);

  void setLoading(boolean value);

  boolean getHasUniformInterItemPadding();

  /**
   * Returns the adapter backing the list, which holds items of type T.
   */
  ListAdapter<? extends ViewItem, T> getListAdapter();

  void setGhostText(String noResults);

  void setHasDivider(boolean value);

  /**
   * Sets option to add uniform padding between list items.
   */
  void setHasUniformInterItemPadding(boolean value);

  void refresh();
}
