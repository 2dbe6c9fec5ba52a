/*
 * Lists invoice strings as cards. Each card shows placeholder title and caption text built around
 * the string. Tapping opens SampleItemsScreen for that string. The empty-list message depends on
 * the outstanding flag.
 */
package app.clinical;

/**
 * List adapter for displaying invoices.
 */
class InvoiceListAdapter extends ListAdapter<CardPanel, String>
{
    
    /**
     * Fixed at construction; it only changes which empty-list message getGhostText returns.
     */
    private boolean outstanding = false;
    
    public InvoiceListAdapter(final Screen s, boolean outstanding)
    {
        super(s);
        this.outstanding = outstanding;
    }

    @Override
    public CardPanel createLayout(Screen s, int viewType)
    {
        CardPanel card = new CardPanel(s, true, true, false);
        return card;
    }

    @Override
    public String getItemText(String itm)
    {
        // Text for an item is its string after a fixed prefix, e.g. "InvoiceSelected: 2023" for
        // "2023".
        return "InvoiceSelected: " + itm;
    }

    @Override
    public void bindItem(CardPanel card, String itm)
    {
        card.setTitleText("This will be invoice date - " + itm);
        card.setCaptionText("This will be invoice details including total");
    }

    @Override
    public void onPrimaryAction(String itm)
    {
        SampleItemsScreen.openScreen(itm);
    }

    @Override
    public String getGhostText()
    {
        if(outstanding)
        {
            return Localizer.translateSimple("There are no outstanding invoices.");
        }
        else
        {
            return Localizer.translateSimple("There are no historical invoices.");
        }
    }
    
}
