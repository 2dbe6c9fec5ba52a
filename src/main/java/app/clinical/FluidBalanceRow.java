/*
 * Shows one date's fluid balance beside the matching target and a status icon comparing the two.
 * createLayout builds the row: two small labels stacked vertically, for balance and target, plus
 * an icon. updateBalance sums the entries it is given and chooses the figure to show from the
 * row's target type. It then finds the foreground patient's target of that type active on the
 * row's date, fills the labels and shows or hides the icon.
 */
package app.clinical;

/**
 * A row for a particular date in fluid balance screen.
 * Displays the fluid balance for a particular date, and the fluid balance target.
 */
class FluidBalanceRow
        extends AbstractCompoundWidget
{

    /**
     * Target date for this row, used by updateBalance to pick the target active on that day.
     */
    private DateTime date = null;
    /**
     * Selects both the figure shown and the target list consulted: 0 is the signed overall balance
     * and 1 is the input total.
     */
    private int targetType = -1;
    private StyledText balanceLabel = null;
    private StyledText targetLabel = null;
    private IconWidget statusIcon = null;

    /**
     * Creates new FluidBalanceRow.
     *
     * @param s The screen.
     * @param date The date for this row to display
     * @param targetType The type of fluid balance target to display
     */
    public FluidBalanceRow(final Screen s, final DateTime date, final int targetType)
    {
        super(s);
        this.date = date;
        this.targetType = targetType;
        initLayout();
    }

    /**
     * Calculates and displays the balance for this row's date.
     * @param items The fluid balance entries.
     */
    public void updateBalance(SmartList<FluidBalanceEntry> items)
    {
        // Type 0 entries go into both totals; type 1 entries go into the overall total only; other
        // types are ignored. Example: a type 0 entry of 500 and a type 1 entry of 200 give
        // totalInput 500 and total 700.
        long totalInput = 0;
        long total = 0;
        for (int i = 0; i < items.size(); i++)
        {
            FluidBalanceEntry item = items.get(i);
            long quantity = item.getQuantityMillilitres();
            int type = item.getType();
            if (type == 0)
            {
                totalInput += quantity;
                total += quantity;
            } else if (type == 1)
            {
                total += quantity;
            }
        }

        String totalS = "";
        switch (targetType)
        {
            case 0:
                totalS = FluidBalanceTargets.formatSigned(total);
                break;
            // For input targets, total is replaced so the icon comparison below uses the input
            // sum; in the example the label shows "500".
            case 1:
                total = totalInput;
                totalS = Long.toString(totalInput);
                break;
            default:
                Logger.logWarning("Unhandled fluid balance target type " + targetType);
                // With an unknown type, total is zeroed and totalS stays as initialised, so the
                // label gets no number.
                total = 0;
                break;
        }

        String totalDesc = Localizer.formatTwoObjectsInContext("{0}: {1}", "'{fluid balance type}: {value}'. E.g.'Daily Input: 2000'",
                FluidBalanceTargets.typeLabel(targetType), totalS);

        // Targets are grouped by type and only this row's type is searched; getListOrEmpty gives
        // an empty list when the patient has none of that type.
        SmartList<FluidBalanceTarget> targetsByType = FluidBalanceTargets.groupByType(Session.getForegroundPatient().getFluidTargets()).getListOrEmpty(targetType);

        FluidBalanceTarget target = FluidBalanceTargets.findActiveOn(date, targetsByType);
        String targetDesc = Localizer.translateInContext("No target", "You see this if" +
                "there is no fluid balance target set for the day you are looking at");
        String statusIconName = "";
        if (target != null)
        {

            targetDesc = Localizer.formatObjectInContext("Target: {0}", "Target for a fluid balance. E.g. 'Target: +200'",
                    FluidBalanceTargets.formatPlain(target));
            // The comparison amount comes from the target's getDuration value.
            long targetAmount = target.getDuration();

            // With the example total of 700 and an amount of 600 the icon is misc_up; 600 exactly
            // gives misc_tick; anything lower gives misc_down.
            if (total > targetAmount)
            {
                statusIconName = "misc_up";
            } else if (total == targetAmount)
            {
                statusIconName = "misc_tick";
            } else
            {
                statusIconName = "misc_down";
            }
        }
        balanceLabel.setText(totalDesc);
        targetLabel.setText(targetDesc);

        // The icon name stays blank only when no target was found, so the icon is hidden exactly
        // when the label reads "No target".
        if (!StringUtils.isBlank(statusIconName))
        {
            statusIcon.setImage(statusIconName);
            statusIcon.setVisible(true);
        } else
        {
            statusIcon.setVisible(false);
        }
    }

    /**
     * Assigns balanceLabel, targetLabel and statusIcon, which updateBalance writes to, so this
     * must run before any updateBalance call.
     */
    @Override
    protected ActionContainer createLayout(final Screen s)
    {
        LayoutContainer column = s.createPanel(LayoutContainer.Orientation.HORIZONTAL);
        column.setStretchColumn(1);
        column.setItemGap(Spacing.TINY);

        LayoutContainer labels = s.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        labels = column.addAligned(labels, LayoutContainer.Alignment.CENTRED);
        labels.setItemGap(Spacing.TINY);

        balanceLabel = s.createBodyText();
        balanceLabel.setStyle(StyledText.TextStyle.BODY_SMALL);
        balanceLabel.setAutosizeText(true);
        labels.addAligned(balanceLabel, LayoutContainer.Alignment.CENTRED);

        targetLabel = s.createBodyText();
        targetLabel.setStyle(StyledText.TextStyle.BODY_SMALL);
        targetLabel.setAutosizeText(true);
        labels.addAligned(targetLabel, LayoutContainer.Alignment.CENTRED);

        // The icon starts on the "transparent" image; updateBalance swaps it for a status image.
        statusIcon = s.createImageButton("transparent", IconWidget.IconSize.MEDIUM_LARGE, IconWidget.IconColour.PRIMARY);
        column.addAligned(statusIcon, LayoutContainer.Alignment.CENTRED);

        return column;
    }

}
