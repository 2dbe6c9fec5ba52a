package app.clinical;

/**
 * Panel that lays out its children in a row or a column inside a card. The card starts flat and
 * clear, so a plain panel shows only its children; borders, corners, a background and a press
 * ripple are added through the card. The layout calls all go to the row inside.
 */
public class RowWrapper extends AbstractCompoundWidget implements LayoutContainer
{
    private LayoutContainer.Orientation orientation = null;
    private RoundedCardView card = null;
    private LayoutContainer row = null;

    public RowWrapper(Screen screen, LayoutContainer.Orientation orientation)
    {
        super(screen);
        this.orientation = orientation;
        initLayout();
    }

    @Override
    protected ActionContainer createLayout(Screen screen)
    {
        row = screen.createHorizontalPanel(orientation);
        card = screen.getPlatformImpl().createRoundedCard();
        card.setBackgroundColour(Colour.CLEAR_BLACK);
        card.setContent(row);
        return card;
    }

    /**
     * The children of the row, not the card around it.
     */
    @Override
    public SmartList<ViewItem> getChildren()
    {
        return row.getChildren();
    }

    public <E extends ViewItem> E addView(E child)
    {
        return row.addChild(child);
    }

    /**
     * Replaces the children of the row with the content.
     */
    public void setContent(ActionContainer content)
    {
        row.removeAllChildren();
        row.addChild(content);
    }

    /**
     * Removes all children.
     */
    public void clear()
    {
        row.removeAllChildren();
    }

    /**
     * Space between the card's edge and the row, in start, top, end, bottom order.
     */
    public void setMargins(Spacing start, Spacing top, Spacing end, Spacing bottom)
    {
        card.setBorders(top, end, bottom, start);
    }

    public void setBorders(Spacing top, Spacing right, Spacing bottom, Spacing left)
    {
        card.setBorders(top, right, bottom, left);
    }

    public void setRowPadding(Spacing start, Spacing top, Spacing end, Spacing bottom)
    {
        row.setPadding(start, top, end, bottom);
    }

    public void setCornerRadius(int radius)
    {
        card.setCornerRadius(radius);
    }

    /**
     * The look of Screen.createCard: a white card with small borders and rounded corners.
     */
    public void styleAsCard()
    {
        card.setBackgroundColour(Colour.WHITE);
        card.setBorders(Spacing.SMALL, Spacing.SMALL, Spacing.SMALL, Spacing.SMALL);
        card.setCornerRadius(10);
    }

    /**
     * The first child takes the free space of the row.
     */
    public void fillWidth()
    {
        row.setStretchColumn(1);
    }

    /**
     * Presses show a ripple.
     */
    public void reset()
    {
        card.reset();
    }

    public void makeClickable()
    {
        card.reset();
    }

    public void finishLayout()
    {
        card.reset();
    }

    /**
     * A press on the panel sends the command to the handler.
     */
    public void setClickAction(ButtonPressHandler handler, String command)
    {
        card.setActionAndLabel(handler, command);
    }

    // LayoutContainer, on the row

    @Override
    public <E extends ViewItem> E insertChild(E child, int preferredWeight)
    {
        return row.insertChild(child, preferredWeight);
    }

    @Override
    public <E extends ViewItem> E addChild(E view)
    {
        return row.addChild(view);
    }

    @Override
    public void removeAllChildren()
    {
        row.removeAllChildren();
    }

    @Override
    public <E extends ViewItem> E addAligned(E child, Alignment alignment)
    {
        return row.addAligned(child, alignment);
    }

    @Override
    public <E extends ViewItem> E setChildAt(int i, E child)
    {
        return row.setChildAt(i, child);
    }

    @Override
    public int getChildCount()
    {
        return row.getChildCount();
    }

    @Override
    public int getStretchColumn()
    {
        return row.getStretchColumn();
    }

    @Override
    public void setPadding(Spacing start, Spacing top, Spacing end, Spacing bottom)
    {
        row.setPadding(start, top, end, bottom);
    }

    @Override
    public void setBackgroundRect(String imageName, double left, double top, double right, double bottom)
    {
        row.setBackgroundRect(imageName, left, top, right, bottom);
    }

    @Override
    public void remove(int i)
    {
        row.remove(i);
    }

    @Override
    public <E extends ViewItem> E addAlignedAt(E child, Alignment alignment, int preferredWeight)
    {
        return row.addAlignedAt(child, alignment, preferredWeight);
    }

    /**
     * Colours the card, so the colour follows its corners.
     */
    @Override
    public void setBackgroundColour(Colour colour)
    {
        card.setBackgroundColour(colour);
    }

    @Override
    public void setBackgroundImage(String backgroundImagePath)
    {
        row.setBackgroundImage(backgroundImagePath);
    }

    @Override
    public void setBackgroundTint(Colour colour)
    {
        row.setBackgroundTint(colour);
    }

    @Override
    public void setBottomGap(Spacing gap)
    {
        row.setBottomGap(gap);
    }

    @Override
    public void setEndGap(Spacing gap)
    {
        row.setEndGap(gap);
    }

    @Override
    public void setHasDivider(boolean hasDivider)
    {
        row.setHasDivider(hasDivider);
    }

    @Override
    public void setItemGap(Spacing gap)
    {
        row.setItemGap(gap);
    }

    @Override
    public void setPxOrientation(Orientation orientation)
    {
        row.setPxOrientation(orientation);
    }

    @Override
    public void setStartGap(Spacing gap)
    {
        row.setStartGap(gap);
    }

    @Override
    public void setStretchColumn(int column)
    {
        row.setStretchColumn(column);
    }

    @Override
    public void setStretchComponentsVertically(boolean stretch)
    {
        row.setStretchComponentsVertically(stretch);
    }

    @Override
    public void setTopGap(Spacing gap)
    {
        row.setTopGap(gap);
    }

    @Override
    public void removeChild(ViewItem element)
    {
        row.removeChild(element);
    }
}
