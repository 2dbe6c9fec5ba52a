/*
 * Renders one row of a clinical action list as three columns: a left column with a title and
 * subtitle, a middle card with a title and caption, and a right column with a value and a note.
 * Callers bind either an Escalation through bindSummary or a TermRecord plus its patient through
 * updateEntry; both pass all six texts through setValues and then adjust label styles and one
 * column's background. updateEntry also pulls extra data from the patient: the active or recently
 * expired exception message, today's fluid balance totals and, for actions with no due time, when
 * the same action was last completed. Widgets are created once in createLayout, so each bind
 * overwrites every text but only the styles and background it sets itself.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Calendar;

class ActionEntryView extends AbstractCompoundWidget {
    /**
     * Left column holding the title and subtitle; bindSummary paints it with the escalation's
     * score colour.
     */
    private LayoutContainer container = null;
    /**
     * Right column holding the value and note; updateEntry paints it with a colour built from the
     * protocol version.
     */
    private LayoutContainer rowContainer = null;
    private StyledText titleLabel = null;
    private StyledText subtitleLabel = null;
    private CardPanel detailsBox = null;
    private StyledText valueLabel = null;
    private StyledText noteLabel = null;

    public ActionEntryView(Screen screen) {
        super(screen);
        initLayout();
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        // The order in which children are added here decides where setValues' arguments appear:
        // title and subtitle on the left, card in the middle, value and note on the right.
        LayoutContainer row = screen.createPanel(LayoutContainer.Orientation.HORIZONTAL);
        row.setItemGap(Spacing.NONE);

        container = screen.createPanel(LayoutContainer.Orientation.VERTICAL);
        container.setItemGap(Spacing.NONE);
        row.addAlignedAt(container, LayoutContainer.Alignment.CENTRED, 1);

        titleLabel = screen.createBodyText();
        titleLabel.setStyle(StyledText.TextStyle.BODY_MEDIUM);
        titleLabel.setAutosizeText(true);
        container.addAligned(titleLabel, LayoutContainer.Alignment.CENTRED);

        subtitleLabel = screen.createBodyText();
        subtitleLabel.setStyle(StyledText.TextStyle.BODY_MEDIUM);
        subtitleLabel.setAutosizeText(true);
        container.addAligned(subtitleLabel, LayoutContainer.Alignment.CENTRED);

        detailsBox = new CardPanel(screen, false, false, false);
        row.addAlignedAt(detailsBox, LayoutContainer.Alignment.CENTRED, 4);

        rowContainer = screen.createPanel(LayoutContainer.Orientation.VERTICAL);
        rowContainer.setItemGap(Spacing.NONE);
        row.addAlignedAt(rowContainer, LayoutContainer.Alignment.CENTRED, 1);

        valueLabel = screen.createBodyText();
        valueLabel.setBold(true);
        valueLabel.setAutosizeText(true);
        rowContainer.addAligned(valueLabel, LayoutContainer.Alignment.CENTRED);

        noteLabel = screen.createBodyText();
        noteLabel.setAutosizeText(true);
        rowContainer.addAligned(noteLabel, LayoutContainer.Alignment.CENTRED);

        return row;
    }

    /**
     * Only called with a result of findLastDoneObservation, so the completed date is always set. A
     * completion after relativeToNow(-1, Calendar.DATE) uses the recent format; anything older uses the full
     * display format.
     */
    private String formatLastDone(ScheduledObsAction observation) {
        DateTime lastDone = observation.getStaffCompleted().getDate();

        if (lastDone.isAfter(DateTime.relativeToNow(-1, Calendar.DATE))) {
            return lastDone.formatRecent();
        }

        return lastDone.formatDisplay();
    }

    /**
     * Maps positional arguments onto widgets: title and subtitle to the left labels, subtitle2 and
     * subtitle2Detail to the card's title and caption, timestamp and category to the right labels.
     * The labels go through setTextOrHide, while the card gets its plain setters.
     */
    private void setValues(String title, String subtitle, String subtitle2, String subtitle2Detail, String timestamp, String category) {
        titleLabel.setTextOrHide(title);
        subtitleLabel.setTextOrHide(subtitle);

        detailsBox.setTitleText(subtitle2);
        detailsBox.setCaptionText(subtitle2Detail);

        valueLabel.setTextOrHide(timestamp);
        noteLabel.setTextOrHide(category);
    }

    private String getExceptionMessage(ClinicalNode underlyingPatient, TermRecord entry) {
        // Looks up the patient's scoring items for the entry's scoring group and keeps only the
        // active ones. If any are active, the message names the earliest expiry by EXPIRY_ORDER,
        // or leaves out the date when that item's expiry is unset. Otherwise the full unfiltered
        // list is checked for recent expiries. A null result means neither case applies, and
        // updateEntry passes that null straight to the card caption.
        SmartList<PatientScoringGroupItem> items = underlyingPatient.getScoringItemsByName(entry.getScoringGroup(), true);
        SmartList<PatientScoringGroupItem> activeItems = PatientScoringGroupItem.excludeInactive(items);

        if ((SmartList.isNullOrEmpty(activeItems)) == false) {
            // minBy picks the single item whose expiry goes into the message; the other active
            // items are not mentioned.
            DateTime expiryDate = activeItems.minBy(PatientScoringGroupItem.EXPIRY_ORDER).getDtExpiry();

            if (DateTime.isNullOrUnset(expiryDate)) {
                return Localizer.translateSimple("This patient has active exceptions for these obs.");
            }
            else {
                return Localizer.formatObject("This patient has active exceptions for these obs, expiring at {0}.", expiryDate.formatDateTime());
            }
        }

        // Show the expired explanation only for exceptions that expired in the last 24 hours
        if ((SmartList.isNullOrEmpty(PatientScoringGroupItem.keepExpiringSoon(items))) == false) {
            return Localizer.translateSimple("This patient has exceptions for these obs that expired in the last 24 hours.");
        }

        return null;
    }

    /**
     * Collects each scheduled obs action that is neither deleted nor incomplete and whose target
     * matches the searched identifier, sorts them by BY_COMPLETED_DATE with the reverse flag set
     * and returns the first. Only completed actions pass the filter, so the formatLastDone
     * precondition holds for whatever this returns; updateEntry treats null as no earlier
     * completion.
     */
    private ScheduledObsAction findLastDoneObservation(PxIdentifier searchedItem, SmartList<ScheduledObsAction> observationList) {
        String searchUnique = searchedItem.getUniqueId();
        String searchTag = searchedItem.getTagName();
        SmartList<ScheduledObsAction> possibleObservations = new SmartList<>();

        for (int i = 0; i < observationList.size(); i++) {
            ScheduledObsAction obs = observationList.get(i);
            ContextValue deletedInfo = obs.getStaffDeleted();
            ContextValue completedInfo = obs.getStaffCompleted();

            // A deleted action is skipped even when it also carries a completion date.
            if (deletedInfo.hasDate()) {
                continue;
            }

            if (completedInfo.hasDate() == false) {
                continue;
            }

            PxIdentifier pointedTo = obs.getActionToPerform();

            // Both the unique id and the tag name must match, so an action with the same id but a
            // different tag name is not counted.
            if ((pointedTo.getUniqueId().equals(searchUnique)) && (pointedTo.getTagName().equals(searchTag))) {
                possibleObservations.add(obs);
            }
        }

        possibleObservations.sortAndMaybeReverse(ScheduledObsAction.BY_COMPLETED_DATE, true);
        return possibleObservations.first();
    }

    private String buildFluidBalanceTotal(ClinicalNode underlyingPatient) {
        SmartList<FluidBalanceEntry> fluids = underlyingPatient.getFluidBalanceEntries();
        DateTime MIN_DATE = DateTime.today();
        // Only entries whose date equals today under BY_CON_DATE_NULLS_LAST are totalled, so
        // earlier days never contribute.
        ArrayList<FluidBalanceEntry> today = SmartList.filterEquals(fluids, MIN_DATE, ConsultationRecord.BY_CON_DATE_NULLS_LAST);
        long amountIn = 0;
        long amountOut = 0;

        // Entries of any type other than 0 or 1 add to neither total.
        for (int i = 0; i < today.size(); i++) {
            FluidBalanceEntry entry = today.get(i);
            long quantity = entry.getQuantityMillilitres();
            int fluidType = entry.getType();

            // Type 0 is fluid in, type 1 is fluid out
            if (fluidType == 0) {
                amountIn += quantity;
            }
            else if (fluidType == 1) {
                amountOut += quantity;
            }
        }

        // The out total is shown negated: in entries of 500 and 250 ml and one out entry of 300 ml
        // give "750 / -300"; with no entries today the result is "0 / 0".
        return StringBuilders.concat(amountIn, " / ", -amountOut);
    }

    /**
     * Escalation rows leave the subtitle and note empty, put the scoring group label and task
     * update text in the card, show the created date on the right, and colour the left column with
     * getScore. The title style is set after setValues so it replaces whatever style an earlier
     * bind left.
     */
    public void bindSummary(Escalation entry) {
        setValues(entry.getScoreDisplayValue(), "", entry.getScoringGroupLabel(), entry.getTaskUpdateText(), entry.getCreatedDateDisplay(), "");
        titleLabel.setStyle(StyledText.TextStyle.BODY_LARGE);

        Colour colour = entry.getScore();
        container.setBackgroundColour(colour);
    }

    /**
     * Fills the row in stages: choose the category and value text by source code, build the
     * exception message, replace the title and right column for actions with no due time, then
     * style the left labels by due time and colour the right column. An unknown source code is
     * logged and keeps an empty category and value.
     */
    public void updateEntry(TermRecord entry, ClinicalNode underlyingPatient) {
        String title = entry.getDateText();
        String subtitle = entry.getDateDisplay();
        String tag = entry.getSourceCode();
        String scoringCategory = "";
        String value = "";
        String exceptionMessage = "";

        if (tag.equals("ScoringGroup")) {
            scoringCategory = entry.getStartDateText();
            value = entry.getStatusText();
        }
        else if (tag.equals("FluidBalanceEntry")) {
            scoringCategory = Localizer.translateInContext("In / Out", "Field labels - must be seperated by a slash");
            value = buildFluidBalanceTotal(underlyingPatient);
        }
        else if (tag.equals("Template")) {
            scoringCategory = entry.getStartDateText();
        }
        else {
            Logger.logWarning("Unexpected actionEntityTag [" + tag + "]");
        }

        // An unset sort date marks an entry with no due time; it drives both the last-done lookup
        // below and the title style at the end.
        DateTime timeUntilNext = entry.getSortDate();
        boolean hideExpiry = timeUntilNext.isUnset();
        String exceptionValue = entry.getComment();
        exceptionMessage = getExceptionMessage(underlyingPatient, entry);

        if (hideExpiry) {
            // The record's text is used as the unique id of its scheduled obs action, which is
            // looked up in the patient's full list.
            String uniqueId = entry.getText();
            SmartList<ScheduledObsAction> sourceList = underlyingPatient.getScheduledObsActions();
            ScheduledObsAction ob = ClinicalEntity.findByUniqueId(uniqueId, sourceList);

            if (ob != null) {
                // Not completed yet: show when the same action was last done
                if ((ob.getStaffCompleted().hasDate() == false)) {
                    ScheduledObsAction lastDone = findLastDoneObservation(ob.getActionToPerform(), sourceList);

                    // With an earlier completion, the right column shows its date and "Last Done",
                    // replacing anything the tag branch set; without one, only the title changes
                    // to "Ad-hoc".
                    if (lastDone != null) {
                        scoringCategory = formatLastDone(lastDone);
                        value = "Last Done";
                        title = "Ad-hoc";
                    }
                    else {
                        title = "Ad-hoc";
                    }
                }
            }
        }

        setValues(title, subtitle, exceptionValue, exceptionMessage, value, scoringCategory);

        // An unset sort date gives SUMMARY_MEDIUM to the title only and leaves the subtitle's
        // style from earlier binds; a future sort date gives body styles to both; a sort date now
        // or past gives warning styles to both.
        if (hideExpiry) {
            titleLabel.setStyle(StyledText.TextStyle.SUMMARY_MEDIUM);
        }
        else if (timeUntilNext.isInFuture()) {
            titleLabel.setStyle(StyledText.TextStyle.BODY_MEDIUM);
            subtitleLabel.setStyle(StyledText.TextStyle.BODY_MEDIUM);
        }
        else {
            titleLabel.setStyle(StyledText.TextStyle.WARNING_MEDIUM);
            subtitleLabel.setStyle(StyledText.TextStyle.WARNING_MEDIUM);
        }

        // The protocol version number returned by EscalationUtils is turned directly into a Colour
        // for the right column's background.
        int protocolVersion = EscalationUtils.getProtocolVersion(entry, ScoringGroup.findByUniqueId(entry.getScoringGroup()));
        Colour colour = new Colour(protocolVersion);
        rowContainer.setBackgroundColour(colour);
    }

}
