/*
 * A vertical layout holding one PagedScrollPanel for the current ItemRegistry. setModel rebuilds
 * the panel only for a different registry object; otherwise it refreshes the panel's scroll
 * controls.
 */
package app.clinical;

/** Widget containing a paged scroll panel for an item registry */
class MedicationListView extends AbstractCompoundWidget
{
  public MedicationListView(Screen parent)
  {
    super(parent);
    initLayout();
  }

  private LayoutContainer layout = null;

  @Override
  protected ActionContainer createLayout(Screen screen)
  {
    layout = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    layout.setStretchColumn(1);
    return layout;
  }

  private PagedScrollPanel adapter = null;

  @Override
  public void setPadding(int left, int top, int right, int bottom)
  {
    // Only unequal left and right values have an effect: the right value becomes the column count
    // of the enclosing PagedTablePanel.
    if (left != right)
    {
      PagedTablePanel screen = (PagedTablePanel) getScreen();
      if (screen != null) screen.setColumns(right);
    }
  }

  private ItemRegistry model = null;

  public void setModel(ItemRegistry registry)
  {
    if (registry != this.model)
    {
      this.model = registry;
      this.adapter = new PagedScrollPanel(this.getScreen(), registry);
      layout.removeAllChildren();
      layout.addChild(this.adapter);
    }
    else
    {
      this.adapter.refreshScrollControls();
    }
  }
}
