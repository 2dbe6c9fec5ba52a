package app.clinical;

/**
 * Asks for a reason when a scoring group item has no score. The chosen reason UID is bound through
 * the "ReasonMissingScoreUid" property.
 */
class MissingScoreItemWidget extends AbstractCompoundWidget implements Marker
{
    private String layoutKey = null;
    private ScoringGroupPerformItem performItem = null;
    /**
     * Empty until a reason is chosen.
     */
    private String reasonMissingScoreUid = "";

    private FormField reasonField = null;

    /**
     * Instantiates a new missing score group widget.
     *
     * @param p              the Screen
     * @param itemLayoutKey  the item layout key
     * @param performedItem  the performed item
     */
    public MissingScoreItemWidget(Screen p, String itemLayoutKey, ScoringGroupPerformItem performedItem)
    {
        super(p);

        layoutKey = itemLayoutKey;
        this.performItem = performedItem;

        // The item's unique id makes the key distinct for each item on a screen. performedItem
        // must not be null.
        setShadowMapKey("PxSMissingScoringGroupPerformItems_MissingItemWidget_" + performItem.getUniqueId());
    }


    /**
     * Gets the perform item.
     *
     * @return the perform item
     */
    public ScoringGroupPerformItem getPerformItem()
    {
        return performItem;
    }

    /**
     * Gets the reason missing score UID.
     *
     * @return the reason missing score UID
     */
    public String getReasonMissingScoreUid()
    {
        return reasonMissingScoreUid;
    }

    /**
     * Builds the layout.
     *
     * @param p  the Screen
     * @return   the action container
     */
    @Override
    protected ActionContainer createLayout(Screen p)
    {
        PairList<String> choices = PrunitChoice.getChoiceOptions("ObservationReasonNotRecorded", true);
        RowWrapper s = p.createTitledPanel(LayoutContainer.Orientation.VERTICAL, layoutKey);

        reasonField = p.createSwitchTx("Select a reason", false);
        // This property name must match getReasonMissingScoreUid and setReasonMissingScoreUid on
        // this class.
        reasonField.setSourceProperty("ReasonMissingScoreUid");
        reasonField.setMandatory(true);

        reasonField.setListData(choices);

        s.addChild(reasonField);
        return s;
    }

    /**
     * Sets the error text on the reason field.
     *
     */
    public void setErrorText(String errorText)
    {
        // Valid only after createLayout has built reasonField.
        reasonField.setErrorText(errorText);
    }

    /**
     * Sets the reason missing score UID.
     *
     * @param val  the new reason missing score UID
     */
    public void setReasonMissingScoreUid(String val)
    {
        reasonMissingScoreUid = val;
    }
}
