/*
 * List adapter that draws source registry rows as body-style table rows and, on a click, hands the
 * listener the target registry row at the same index. Row types come from the scroll panel's page
 * indices, and each row's view type is its own position.
 */
package app.clinical;

import com.google.j2objc.annotations.Weak;

class TableSection extends ListAdapter<TableWidget, SelectionList> {

  private ItemRegistry sourceList = null;
  private ItemRegistry targetList = null;
  /**
   * Weak under J2ObjC, so whoever owns the panel and the listener must keep them alive.
   */
  @Weak
  private PagedScrollPanel itemTypeProvider = null;
  @Weak
  private RowClickListener clickListener = null;


  @Override
  public final TableWidget createLayout(Screen screen, int rowType) {
    // rowType is ignored; every row uses the BODY style.
    return createRowOfType(TableWidget.SectionStyle.BODY);
  }


  public TableWidget createRowOfType(TableWidget.SectionStyle style) {
    return new TableWidget(getScreen(), sourceList.getSource(), style);
  }


  @Override
  public int getItemViewType(SelectionList row) {
    return row.getPosition();
  }


  @Override
  public String getItemText(SelectionList row) {
    // Rows get the click action text only once a listener is set; with no listener this returns
    // null.
    if (clickListener != null) return "TableRowClicked";
    return null;
  }


  @Override
  public final void bindItem(TableWidget presenter, SelectionList row) {
    presenter.setRowValues(row);
  }


  // Passes on the target row at the position of the clicked source row.
  @Override
  public void onPrimaryAction(SelectionList row) {
    // Relies on both registries listing rows in the same order: a click on source row 2 passes
    // target row 2 to the listener.
    int rowNo = sourceList.getItems().indexOf(row);
    SelectionList ir = targetList.getItems().get(rowNo);
    clickListener.onResult(ir);
  }


  public void setSource(ItemRegistry source) {
    this.sourceList = source;
  }


  public void setClickListener(RowClickListener clickListener) {
    this.clickListener = clickListener;
  }


  public TableSection(Screen screen, ItemRegistry sourceList, ItemRegistry targetList, PagedScrollPanel itemTypeProvider) {
    super(screen);
    this.sourceList = sourceList;
    this.targetList = targetList;
    this.itemTypeProvider = itemTypeProvider;
  }


  @Override
  public String getGhostText() {
    return Localizer.translateSimple("There is no data to display.");
  }


  @Override
  public int[] getItemTypes() {
    return itemTypeProvider.buildPageIndices();
  }

}
