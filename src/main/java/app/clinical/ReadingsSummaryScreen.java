/*
 * Shows the score bands of one scoring item, titled with its name, code description and units, in
 * two tables for exception and standard scores. createLayout builds the title and both tables and
 * keeps them in fields, so populateSections works only after the layout exists. populateSections
 * sets the title, sorts both lists and refills each table through addScoreRows.
 */
package app.clinical;

import java.util.Collections;
import java.util.Comparator;

class ReadingsSummaryScreen extends AbstractCompoundWidget {

    private StyledText titleText = null;
    private LayoutContainer contentTable = null;
    private LayoutContainer exceptionTable = null;
    private LayoutContainer standardTable = null;

    public ReadingsSummaryScreen(Screen screen) {
        super(screen);
        initLayout();
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        LayoutContainer mainTable = screen.createPanel(LayoutContainer.Orientation.VERTICAL);
        // Starts empty; populateSections sets its text and title style.
        titleText = screen.createTextLines("", 0);
        mainTable.addChild(titleText);

        contentTable = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        contentTable.setItemGap(Spacing.MEDIUM_SMALL);
        contentTable.setHasDivider(true);
        mainTable.addChild(contentTable);

        exceptionTable = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        contentTable.insertChild(exceptionTable, 1);

        standardTable = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        contentTable.insertChild(standardTable, 1);

        return mainTable;
    }

    /**
     * Adds a centred caption, then one row per item: its short description, and its score with no
     * decimals drawn on a rectangle tinted by a colour built from the item's priority. Rows are
     * added to whatever the table already holds.
     */
    public void addScoreRows(SmartList<? extends CodedItem> scoreList, LayoutContainer scoreTable, String caption) {
        StyledText batteryDescription = getScreen().createBodyLabel(caption);
        batteryDescription.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        scoreTable.addAligned(batteryDescription, LayoutContainer.Alignment.CENTRED);

        for (int i = 0; i < scoreList.size(); i++) {
            CodedItem codedItem = scoreList.get(i);
            LayoutContainer scoreRow = getScreen().createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
            scoreRow.setStretchColumn(1);

            String scoreRange = codedItem.getShortDescription();
            StyledText range = getScreen().createBodyLabel(scoreRange);
            scoreRow.addChild(range);

            String value = CachedDecimalFormat.formatFloat(false, 0,codedItem.getScore());
            StyledText score = getScreen().createBodyLabel(value);

            LayoutContainer pseudoCell = getScreen().createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);

            Colour scoreColour = new Colour(codedItem.getPriority());
            pseudoCell.setBackgroundImage("background_rectangle");
            pseudoCell.setBackgroundTint(scoreColour);
            pseudoCell.addAligned(score, LayoutContainer.Alignment.CENTRED);

            pseudoCell.setStartGap(Spacing.SMALL);
            pseudoCell.setEndGap(Spacing.SMALL);
            scoreRow.addAligned(pseudoCell, LayoutContainer.Alignment.END);

            scoreTable.addChild(scoreRow);
        }

    }

    /**
     * Handles updating the contents of the two score tables. These both share almost identical logic,
     * and so are handled together here.
     */
    public void populateSections(PatientScoringGroupItem patientScoringGroupItem,
                                 SmartList<PatientScoringGroupItemScore> exceptionScores,
                                 ScoringGroupItem scoringGroupItem,
                                 SmartList<ScoringGroupItemScore> standardScores) {
        // The display name comes from scoringGroupItem, while the code behind the description and
        // units comes from patientScoringGroupItem.
        String displayName = scoringGroupItem.getName();
        String code = patientScoringGroupItem.getReadCode();
        String codeDescription = ReadCode.getDescription(code);
        String units = NumberValidator.getUnitLabel(code);

        // For name Pulse, description Heart rate and units bpm, the title reads "Pulse - Heart
        // rate (bpm)"; empty or null units drop the bracket.
        StringBuilder name = new StringBuilder(displayName + " - "
                + codeDescription);
        if (!StringUtils.isNullOrEmpty(units)) {
            name.append(" (").append(units).append(")");
        }

        String combinedName = name.toString();
        titleText.setText(combinedName);
        titleText.setStyle(StyledText.TextStyle.TITLE);

        // Sorts the caller's lists in place by weight.
        Collections.sort(exceptionScores,EscalationUtils.byWeight);
        Collections.sort(standardScores,EscalationUtils.byWeight);

        // Cleared first, so a repeat call replaces the rows instead of adding to them.
        exceptionTable.removeAllChildren();
        standardTable.removeAllChildren();

        addScoreRows(exceptionScores, exceptionTable, Localizer.translateSimple("Exception"));
        addScoreRows(standardScores, standardTable, Localizer.translateSimple("Standard"));
    }
}
