package app.clinical;

/**
 * One row of a {@link SearchableTree}. The row is indented by its view type, which is the node
 * depth. A node's checked flag means its children are shown beneath it.
 *
 * @param <T> the type of the node values
 */
class TreeRow<T> extends AbstractCompoundWidget implements Marker
{
    private SearchableTree<T> tree = null;
    private int depth = 0;
    private CheckableNode<T> node = null;
    private LabelledView expander = null;
    private LabelledView nameLabel = null;
    private LabelledView checkBox = null;

    public TreeRow(Screen screen, SearchableTree<T> tree, int depth)
    {
        super(screen);

        this.tree = tree;
        this.depth = depth;
        // createLayout reads depth, so the layout is built last.
        initLayout();
    }

    @Override
    protected LayoutContainer createLayout(Screen parent)
    {
        LayoutContainer panel = parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);

        // One empty icon per level of depth.
        for (int i = 0; i < depth; i++)
        {
            panel.addChild(parent.createEmptyIcon());
        }

        LayoutContainer expandPanel = parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        expandPanel.setActionAndLabel(this, "Expand");
        expander = parent.createRawLabel("");
        expandPanel.addAligned(expander, LayoutContainer.Alignment.CENTRED);
        panel.addAligned(expandPanel, LayoutContainer.Alignment.CENTRED);

        LayoutContainer namePanel = parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        namePanel.setActionAndLabel(this, "Select");
        nameLabel = parent.createLabel("");
        namePanel.addAligned(nameLabel, LayoutContainer.Alignment.CENTRED);
        panel.addAligned(namePanel, LayoutContainer.Alignment.CENTRED);

        // The check box is bound to this row's Selected property, like SelectableListItem.
        checkBox = parent.createRawLabel("");
        checkBox.setSourceProperty("Selected");
        checkBox.setSourceObject(this);
        panel.addAligned(checkBox, LayoutContainer.Alignment.CENTRED);
        // Stretch columns are numbered from 1; the name panel comes after the indent and the expander.
        panel.setStretchColumn(depth + 2);

        return panel;
    }

    @Override
    public boolean onButtonPressed(String action)
    {
        boolean hasChildren = !SmartList.isNullOrEmpty(node.getChildren());

        // A parent that is not selectable expands on a tap on its name as well.
        if (action.equals("Expand") || (action.equals("Select") && hasChildren && !tree.getParentsSelectable()))
        {
            if (hasChildren)
            {
                boolean show = !node.isChecked();
                tree.setChildrenExpanded(node, show);
                node.setChecked(show);
                bindNode(node);
            }
        }
        else if (action.equals("Select"))
        {
            if (tree.getMultiSelect())
            {
                tree.toggleSelected(node);
                checkBox.loadChoiceFromSource();
            }
            else
            {
                tree.notifyListener(node, this);
            }
        }
        else
        {
            return super.onButtonPressed(action);
        }
        return true;
    }

    public void bindNode(CheckableNode<T> item)
    {
        node = item;
        boolean hasChildren = !SmartList.isNullOrEmpty(item.getChildren());

        nameLabel.setLabelText(item.getName());
        if (hasChildren)
        {
            expander.setLabelText(item.isChecked() ? "-" : "+");
        }
        else
        {
            expander.setLabelText("");
        }
        checkBox.setVisible(tree.getMultiSelect() && (!hasChildren || tree.getParentsSelectable()));
        checkBox.loadChoiceFromSource();
    }

    public boolean getSelected()
    {
        return tree.isSelected(node);
    }

    public void setSelected(boolean selected)
    {
        tree.setItemSelected(node, selected);
    }
}
