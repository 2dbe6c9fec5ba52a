/*
 * Arranges items in a grid of rows of fixed-width cells, centred in a vertical container made by
 * createLayout. The number of columns is derived from an available width that arrives through
 * setPadding. Each width change rebuilds every row through setItems. Until a width is known,
 * setItems only stores the items.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Formats the given items so that they appear in a grid, with a fixed width for
 * each item.
 */

public class ItemGridLayout extends AbstractCompoundWidget
{
   //Fields
   private SmartList<ViewItem> items = null;
   private boolean allowShortRows = true;
   private boolean useScrollLayout = false;
   /**
    * Stays -1 until setPadding supplies a width, and setItems lays nothing out while it is zero or
    * less.
    */
   private int availableWidth = -1;
   private int itemWidth = -1;
   private LayoutContainer container = null;
   
   public ItemGridLayout(Screen context, int itemWidth, boolean allowShortRows, boolean shouldScroll)
   {
      this(context, new SmartList<ViewItem>(), itemWidth, allowShortRows, shouldScroll);
   }
   
   private void addItemColumn(LayoutContainer row, ViewItem item)
   {
      LayoutContainer panel = getScreen().createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
      panel.addAligned(item, LayoutContainer.Alignment.CENTRED);
      // Each cell panel is inserted at position 1 of the row rather than appended.
      row.insertChild(panel, 1);
   }
   
   /**
    * Columns are the available width divided by the item width plus one small spacing, rounded
    * down. For example, taking the small spacing as 10, a width of 500 and items of 100 give 500 /
    * 110 = 4 columns. In scroll layout, two spacings are taken off first: 480 / 110 is still 4.
    */
   private int columnCount()
   {
      int result = 0;
      
      int available = availableWidth;
      
      if (useScrollLayout)
      {
         // Account for padding on the item grid in the scroll panel.
         available -= Spacing.SMALL.getDp() * 2;
      }
      
      int divisor = itemWidth + Spacing.SMALL.getDp();
      result = available / divisor;
      
      // The count is kept at one or more so that narrow widths still show one item per row and
      // batches gets a positive size.
      if (result < 1)
      {
         result = 1;
      }
      
      return result;
   }
   
   public void setItems(SmartList<ViewItem> items)
   {
      this.items = items;
      
      // The items are kept, so the later setPadding call that supplies the width can lay them out.
      if (availableWidth <= 0)
      {
         // Nothing to lay out until the available width is known.
         return;
      }
      
      int columnCount = columnCount();
      
      // Splits the items into consecutive lists of columnCount, so only the last list can be
      // shorter.
      ArrayList rows = SmartList.batches(items, columnCount);
      
      // Old rows are removed so that repeated calls rebuild the grid rather than add to it.
      container.removeAllChildren();
      
      for (int i = 0; i < rows.size(); i++)
      {
         LayoutContainer row = getScreen().createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
         container.addAligned(row, LayoutContainer.Alignment.CENTRED);
         
         SmartList<ViewItem> rowItems = (SmartList<ViewItem>)rows.get(i);
         int rowItemCount = rowItems.size();
         
         for (int iCol = 0; iCol < rowItemCount; iCol++)
         {
            addItemColumn(row, rowItems.get(iCol));
         }

         // Short rows are left as they are when allowed; otherwise they are padded below.
         if (allowShortRows)
         {
            continue;
         }
         
         // Fill the rest of the row with blank cells.
         for (; rowItemCount < columnCount; rowItemCount++)
         {
            // Blank widgets of itemWidth fill the row up to columnCount. For example, 7 items in 3
            // columns give rows of 3, 3 and 1, and the last row gets 2 blanks so its cells line up
            // with the full rows.
            addItemColumn(row, getScreen().getWidget(itemWidth));
         }
      }
   }
   
   @Override
   protected ActionContainer createLayout(Screen context)
   {
      if (useScrollLayout)
      {
         container = context.createPanel(LayoutContainer.Orientation.VERTICAL);
      }
      else
      {
         container = context.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
      }
      
      return container;
   }
   
   @Override
   public void setPadding(int lastHeight, int top, int bottom, int nextHeight)
   {
      // Rebuilds only when the value changes; bottom is taken as the new available width.
      if (lastHeight != bottom)
      {
         availableWidth = bottom;
         setItems(items);
      }
   }
   
   /**
    * All fields are assigned before initLayout(), and createLayout reads useScrollLayout to choose
    * which kind of container to make.
    */
   public ItemGridLayout(Screen context, SmartList<ViewItem> items, 
         int itemWidth, boolean allowShortRows, boolean shouldScroll)
   {
      super(context);
      this.items = items;
      this.itemWidth = itemWidth;
      this.allowShortRows = allowShortRows;
      useScrollLayout = shouldScroll;
      initLayout();
   }
}
