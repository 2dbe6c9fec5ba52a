/*
 * Static helpers for an escalation workflow on clinical records: they score a scheduled entry,
 * pick the escalation rules its answers trigger and the due time that follows, build message trees
 * and warning texts, match score bands to responses, and handle the autumn clock change. The main
 * path starts at processEscalation, or at processEscalationWithBands when forceDst is set. That
 * path calls computeScore, then findTriggeredRule(s), which index answers by item and test each
 * rule through isRuleTriggered and its range and text checks, then applies child rules and
 * attaches the chosen rules. Band lookup runs from buildScoreResults through addResultsForItem to
 * the mergeSteps, filterByFilters and matchBand helpers. The three static flags are shared by
 * every caller in the process.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Stateless apart from the three static flags below; every member is static.
 */
public final class EscalationUtils {

    /**
     * When true, computeScore hands the summed score to entry.updateProgress; when false it goes
     * to result.setRatio instead.
     */
    private static boolean scoreFirst = true;
    /**
     * Only read, never assigned here. While true, both processing methods set the record status
     * after applyRules and only on the completed path; the false branch would set it before rule
     * lookup, on every call.
     */
    private static boolean notifyAfterRules = true;
    /**
     * Selects processEscalationWithBands inside processEscalation; toggled through setForceDst.
     */
    private static boolean forceDst;
    
    /**
     * Orders by getOrder narrowed to int, so values that differ only after the int cast compare
     * equal.
     */
    public static final Comparator<RecordItem> byRank = new Comparator<RecordItem>() {
        @Override
        public int compare(RecordItem o1, RecordItem o2) {
            return IntUtil.compareInts((int)o1.getOrder(), (int)o2.getOrder());
        }
    };
    /**
     * Orders by getWeight narrowed to int, the same truncation as byRank.
     */
    public static final Comparator<CodedItem> byWeight = new Comparator<CodedItem>() {
        @Override
        public int compare(CodedItem o1, CodedItem o2) {
            return IntUtil.compareInts((int)o1.getWeight(), (int)o2.getWeight());
        }
    };
    /**
     * Orders by start time using DateTime's own compareTo, so neither start time may be null.
     */
    public static final Comparator<TaskStatusProvider> byTime = new Comparator<TaskStatusProvider>() {
        @Override
        public int compare(TaskStatusProvider o1, TaskStatusProvider o2) {
            return o1.getStartTime().compareTo(o2.getStartTime());
        }
    };
    /**
     * Despite its name, this orders purely by id, narrowed to int; findTriggeredRule(s) sort rules
     * with it, so a lower id is tested first.
     */
    public static final Comparator<ManagedItem> byPriority = new Comparator<ManagedItem>() {
        @Override
        public int compare(ManagedItem o1, ManagedItem o2) {
            return IntUtil.compareInts((int)o1.getId(), (int)o2.getId());
        }
    };
    /**
     * Orders by the rule timestamp as a long without narrowing; processEscalationWithBands uses it
     * with minBy to take the earliest-offset rule.
     */
    public static final Comparator<ManagedItem> byDueTime = new Comparator<ManagedItem>() {
        @Override
        public int compare(ManagedItem o1, ManagedItem o2) {
            return LongUtil.compareLongs(o1.getTimestamp(), o2.getTimestamp());
        }
    };

    /**
     * Results whose isStopped is true; getPendingResults gives the complement from the same list.
     */
    public static SmartList<TaskStatusProvider> getDoneResults(ClinicalRecord relativeTo) {
        return EscalationUtils.filterResults(relativeTo, true);
    }
    
    // 02:00 on the last Sunday of October of the given year
    private static Date lastSundayOfOctober(int year) {
        // The calendar is borrowed from DateTime and handed back at the end; getTime is read
        // before releaseCalendar so the returned Date is taken while the calendar is still held.
        Calendar date = DateTime.getCalendar();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, Calendar.OCTOBER);
        date.set(Calendar.DAY_OF_MONTH, 31);
        date.set(Calendar.HOUR_OF_DAY, 2);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        // Starts at the 31st and steps back one day until Sunday, so at most six steps; if the
        // 31st is a Wednesday, three days are subtracted.
        while (date.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            date.add(Calendar.DATE, -1);
        }
        Date result = date.getTime();
        DateTime.releaseCalendar(date);
        return result;
    }
    
    /**
     * Always uses the current year, even if that change has already passed; nextClockChange rolls
     * forward instead.
     */
    private static DateTime thisYearClockChange() {
        return DateTime.fromDate(lastSundayOfOctober(DateTime.today().getYear()));
    }

    /**
     * Walks the items in sort-key order, starting from the trigger's key, and extends the window
     * while same-key items stay close together. Visible items are skipped. For each hidden item
     * whose key isSameAs the current result, a gap under six hours moves result to that item's
     * key; a larger gap stops the walk. For example, gaps of 3h then 7h advance once and then
     * return. With no items, the trigger's own key is returned. The cast to T is unchecked.
     */
    public static <T extends TreeNode> T findLatestWindow(SortableItem trigger, List<? extends SortableItem> items) {
        TreeNode result = trigger.getSortKey();
        SmartList<SortableItem> sorted = new SmartList<SortableItem>(items);
        sorted.sortBy(SortableItem.BY_SORT_KEY);
        for (int i = 0; i < sorted.size(); i++) {
            SortableItem item = sorted.get(i);
            if (item.isVisible()) {
                continue;
            }
            TreeNode sk = item.getSortKey();
            // Items with a different key neither advance nor end the window.
            if (sk.isSameAs(result)) {
                long diff = DateTime.millisBetween(item.getSortValue(), result);
                // more than six hours apart
                if (diff > 21600000L) {
                    return (T) result;
                }
                result = sk;
            }
        }
        return (T) result;
    }
    
    /**
     * Returns this year's change while today is still before it; from that day on it returns next
     * year's. On the change day itself, isOnOrAfter is true, so next year is chosen.
     */
    private static DateTime nextClockChange() {
        DateTime today = DateTime.today();
        int year = today.getYear();
        DateTime clockChange = DateTime.fromDate(lastSundayOfOctober(year));
        if (today.isOnOrAfter(clockChange)) {
            clockChange = DateTime.fromDate(lastSundayOfOctober(++year));
        }
        return clockChange;
    }

    /**
     * Localized text with the given reason filled in at {0}.
     */
    public static String notRequiredMessage(String reason) {
        return Localizer.formatObject("This escalation was marked as not requiring an action. Reason: {0}", reason);
    }
    
    public static String completedMessage() {
        return Localizer.translateSimple("This escalation was marked as already completed.");
    }
    
    public static String manualEscalationMessage() {
        return Localizer.translateSimple("Manual escalation");
    }

    /**
     * Root node labelled with the reportable's name and the result message. The rule's owner
     * record is added as the single child only when it is not empty, with the count set to 1 to
     * match.
     */
    private static RecordSink buildScoreMessage(TaskStatusProvider result, ManagedItem action) {
        RecordSink scoreMessage = RecordFactory.createEmptyRecord();
        String scoreText = result.getMessage();
        scoreMessage.setLabel(Localizer.formatTwoObjects("This patient's {0} score is {1}.", 
                result.getReportable().getName(), scoreText));
        RecordSink ruleMessage = action.getOwner();
        if (!ruleMessage.isEmpty()) {
            scoreMessage.setCount(1);
            scoreMessage.addChild(ruleMessage);
        }
        return scoreMessage;
    }

    /**
     * Starts from the score message and appends the rule messages of each direct child step of the
     * entry; deeper descendants are not visited.
     */
    public static RecordSink buildEscalationMessage(ManagedItem action, ScheduledItem entry, TaskStatusProvider result) {
        RecordSink scoreMessage = buildScoreMessage(result, action);
        ArrayList<ScheduledItem> children = entry.getChildren();
        for (int i = 0; i < children.size(); i++) {
            addStepMessages(scoreMessage, children.get(i));
        }
        return scoreMessage;
    }

    /**
     * Eligible items of the reportable with bit 2L set in their flags (filterItems), minus those
     * already answered in the result or, failing that, in the current scheduled entry. Answers are
     * matched on the item's unique id.
     */
    public static <T extends Observation, U extends RecordItem> SmartList<U> getAddableItems(Reportable reportable, HashSet<String> displayText, TaskStatusProvider result, ScheduledItem current, ClinicalRecord record) {
        HashSet<String> scheduledIds = getAnsweredItemIds(result, current);
        ArrayList<U> all = EscalationUtils.filterItems(reportable.<U>getItems(), displayText, record);
        SmartList<U> addable = new SmartList<U>();
        for (int i = 0; i < all.size(); i++) {
            U item = all.get(i);
            // addIf adds only when the condition holds, so answered items are dropped.
            addable.addIf(item, !scheduledIds.contains(item.getUniqueId()));
        }
        return addable;
    }
    
    /**
     * Reads only the owner's status colour; the reportable argument plays no part in the result.
     */
    public static int getProtocolVersion(TermRecord owner, Reportable reportable) {
        return owner.getStatus().getColour();
    }

    /**
     * Keeps an item only when it is eligible for the record (isItemEligible) and its flags have
     * bit 2L set. Input order is preserved.
     */
    public static <U extends RecordItem> SmartList<U> filterItems(List<U> items, HashSet<String> displayText, ClinicalRecord record) {
        SmartList<U> filteredItems = new SmartList<U>();
        for (int i = 0; i < items.size(); i++) {
            U item = items.get(i);
            long flags = item.getFlags();
            // Computed for every item, but it only matters once eligibility has passed.
            boolean isObservation = NumericUtils.hasAnyFlag(flags, 2L);
            if (isItemEligible(record, displayText, item)) {
                filteredItems.addIf(item, isObservation);
            }
        }
        return filteredItems;
    }

    public static SmartList<TaskStatusProvider> getPendingResults(ClinicalRecord relativeTo) {
        return EscalationUtils.filterResults(relativeTo, false);
    }

    /**
     * Keeps only the actions for which matchesAll over the whole list is false; the list passed to
     * matchesAll includes the action itself.
     */
    private static SmartList<ManagedItem> removeOverridden(SmartList<ManagedItem> actions) {
        SmartList<ManagedItem> filteredActions = new SmartList<ManagedItem>();
        for (int i = 0; i < actions.size(); i++) {
            ManagedItem action = actions.get(i);
            if (!action.matchesAll(actions)) {
                filteredActions.add(action);
            }
        }
        return filteredActions;
    }

    public static String scheduledObsMessage() {
        return Localizer.translateSimple("Scheduled Obs");
    }

    public static boolean isScoreFirst() {
        return scoreFirst;
    }

    /**
     * Linear search over the record's checks, returning the first whose key-table unique id equals
     * id, or null. Every check is cast, so a check of any other type throws ClassCastException
     * before the search ends. id must not be null.
     */
    public static ScoringGroupPerformItem findScoringItem(ClinicalRecord from, String id) {
        List<?> reportables = from.getChecks();
        for (int i = 0; i < reportables.size(); i++) {
            ScoringGroupPerformItem check = (ScoringGroupPerformItem) reportables.get(i);
            if (id.equals(check.getKeyTableUniqueId())) {
                return check;
            }
        }
        return null;
    }

    /**
     * The item's own score bands, with the record's filtered items for it (second argument false)
     * taking precedence by code through mergeSteps.
     */
    private static <U extends CodedItem> List<U> getBandsForItem(ClinicalRecord relativeTo, RecordItem item) {
        List<U> steps = item.<U>getScores();
        return mergeSteps(steps, relativeTo.<U>getFilteredItems(item, false));
    }

    /**
     * Ids of items already answered. The result's sections are used first; the scheduled entry's
     * records are used only when there are none and the entry is not null.
     */
    private static ExtendedHashSet<String> getAnsweredItemIds(TaskStatusProvider result, ScheduledItem scheduled) {
        ExtendedHashSet<String> skipIds = new ExtendedHashSet<String>();
        List<EntityView> answered = result.getSections();
        if (answered.isEmpty() && scheduled != null) {
            answered = scheduled.getRecords();
        }
        for (int i = 0; i < answered.size(); i++) {
            // The key is the answered child item's unique id, the same id getAddableItems compares
            // against.
            skipIds.add(answered.get(i).getChild().getUniqueId());
        }
        return skipIds;
    }

    /**
     * show=true collects stopped results and show=false collects the rest, so the two public
     * wrappers split getTimedRecords between them with nothing lost.
     */
    private static SmartList<TaskStatusProvider> filterResults(ClinicalRecord relativeTo, boolean show) {
        SmartList<TaskStatusProvider> results = new SmartList<TaskStatusProvider>();
        List<TaskStatusProvider> recent = relativeTo.getTimedRecords();
        for (int i = 0; i < recent.size(); i++) {
            TaskStatusProvider result = recent.get(i);
            if (show == result.isStopped()) {
                results.add(result);
            }
        }
        return results;
    }

    public static boolean isForceDst() {
        return forceDst;
    }

    /**
     * Builds a root message with the score message as its first child, then, in this order,
     * applies the header, the skipped message and the details-specific text. Each applies
     * setCount(2) and setLabel when its condition holds. details is compared to fixed English
     * strings, so it must not be null and must match exactly.
     */
    public static RecordSink buildEscalationMessages(String skippedMessage, RecordSink scoreMessage, String notes, String details, String result, String headerMsg) {
        RecordSink allMessages = RecordFactory.createEmptyRecord();
        allMessages.addChild(scoreMessage);
        if (!StringUtils.isBlank(headerMsg)) {
            allMessages.setCount(2);
            allMessages.setLabel(headerMsg);
        }
        if (!StringUtils.isBlank(skippedMessage)) {
            allMessages.setCount(2);
            allMessages.setLabel(skippedMessage);
        }
        // For "Action already completed", the completed text and then the notes are labelled in
        // turn; for "Action not required", the result string is used as the reason.
        if (details.equals("Action already completed")) {
            allMessages.setCount(2);
            allMessages.setLabel(completedMessage());
            allMessages.setCount(2);
            allMessages.setLabel(notes);
        } else if (details.equals("Action not required")) {
            allMessages.setCount(2);
            allMessages.setLabel(notRequiredMessage(result));
        }
        return allMessages;
    }

    /**
     * Header, a blank line, one bullet per restriction, an extra line break, then the confirmation
     * question. With two restrictions, the text reads header, CRLF CRLF, two bullet lines each
     * ending CRLF, CRLF, question. The builder is wiped once it has been turned into a string.
     */
    public static String buildRestrictionsMessage(SmartList<String> restrictions) {
        StringBuilder message = StringBuilders.newBuilder();
        message.append(Localizer.translateSimple("These obs have the following restrictions:"));
        message.append("\r\n\r\n");
        appendBullets(message, restrictions);
        message = message.append("\r\n");
        message.append(Localizer.translateSimple("Are you sure you want to continue?"));
        return StringBuilders.toStringAndWipe(message);
    }

    /**
     * Holds at most one entry: an age-range message when AgeRangeHelper reports the record outside
     * the observation's range. An empty list means no restriction applies.
     */
    public static SmartList<String> getAgeRestrictions(ClinicalRecord patient, Reportable observation) {
        SmartList<String> ageRestrictions = new SmartList<String>();
        if (!AgeRangeHelper.isDateInRange(patient, observation, true)) {
            ageRestrictions.add(Localizer.formatObjectInContext("The patient's age is not {0}", "e.g., the patient's age is not between 3 and 5 years", AgeRangeHelper.describeAgeRange(observation)));
        }
        return ageRestrictions;
    }

    /**
     * Items with a blank description pass every filter; the others must appear exactly in
     * displayText.
     */
    private static <T extends Observation> boolean isItemAllowed(RecordItem item, Collection<String> displayText) {
        String item1Text = item.getDescription();
        if (StringUtils.isBlank(item1Text)) {
            return true;
        }
        return displayText.contains(item1Text);
    }

    /**
     * Depth-first: the entry's own actions come first, then each child subtree in order, all
     * appended to the caller's list.
     */
    private static void collectEscalations(SmartList<ManagedItem> all, ScheduledItem entry) {
        all.addAll(entry.getActions());
        ArrayList<ScheduledItem> childSteps = entry.getChildren();
        for (int i = 0; i < childSteps.size(); i++) {
            collectEscalations(all, childSteps.get(i));
        }
    }

    /**
     * A band with an empty item source matches everything; otherwise it matches when its source
     * accepts any of the given names.
     */
    private static <T extends Observation> boolean matchesAnyFilter(CodedItem item, SmartList<String> displayText) {
        ItemSource source = item.getItemSource();
        if (source.isEmpty()) {
            return true;
        }
        for (int i = 0; i < displayText.size(); i++) {
            if (source.isValidName(displayText.get(i))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds the rule owner's record as a child only when it is not empty, setting the count to 2
     * each time.
     */
    private static void addRuleMessage(RecordSink allMessages, ManagedItem action) {
        RecordSink message = action.getOwner();
        if (!message.isEmpty()) {
            allMessages.setCount(2);
            allMessages.addChild(message);
        }
    }

    /**
     * Despite its name, the key is each observation's display text, not a unique id; observations
     * that share display text are stored under the same key.
     */
    private static <T extends Observation> MultiValueMap<String, T> indexByUniqueId(List<T> observations) {
        MultiValueMap<String, T> indexedObservations = new MultiValueMap<String, T>();
        for (int i = 0; i < observations.size(); i++) {
            T observation = observations.get(i);
            indexedObservations.put(observation.getDisplayText(), observation);
        }
        return indexedObservations;
    }

    /**
     * A step with a primary action contributes only that rule's message; otherwise every action of
     * the step contributes one, in list order.
     */
    private static void addStepMessages(RecordSink allMessages, ScheduledItem entry) {
        ManagedItem ruleWithStep = entry.getPrimaryAction();
        if (ruleWithStep != null) {
            addRuleMessage(allMessages, ruleWithStep);
        } else {
            SmartList<ManagedItem> allActions = entry.getActions();
            allActions.first();
            for (int i = 0; i < allActions.size(); i++) {
                addRuleMessage(allMessages, allActions.get(i));
            }
        }
    }

    /**
     * Groups questions by their OQ section value, which becomes the map key.
     */
    public static MultiValueMap<CodedItem, SmartList<RecordSectionProvider>> groupByKey(
            List<RecordSectionProvider> questions) {
        return MultiValueMap.groupBy(questions, new KeyExtractor<CodedItem, RecordSectionProvider>() {
            @Override
            public CodedItem keyOf(RecordSectionProvider value) {
                return value.getOqSection();
            }
        });
    }

    /**
     * Appends a bullet, the text and CRLF per restriction; an empty list appends nothing.
     */
    public static void appendBullets(StringBuilder message, SmartList<String> restrictions) {
        for (int i = 0; i < restrictions.size(); i++) {
            String restriction = restrictions.get(i);
            message.append("\u2022 ");
            message.append(restriction);
            message.append("\r\n");
        }
    }

    /**
     * Indexes answer records by their child item, which is the key the rule checks look up with
     * answers.get(item).
     */
    private static MultiValueMap<RecordItem, EntityView> indexByItem(List<EntityView> records) {
        return MultiValueMap.<RecordItem, EntityView, EntityView>indexBy(records, new KeyExtractor<RecordItem, EntityView>() {
            @Override
            public RecordItem keyOf(EntityView value) {
                return value.getChild();
            }
        });
    }

    /**
     * findScoreBand with bandRole 1, so the band must also contain the value of diagnosisX.
     */
    public static <T extends Observation, U extends CodedItem> U findBand(T diagnosisX, T diagnosisY, List<U> steps) {
        return EscalationUtils.findScoreBand(diagnosisX, diagnosisY, steps, 1L);
    }
    
    /**
     * An item passes when its description filter allows it and its own matches test accepts the
     * record; the filter runs first.
     */
    public static <T extends Observation> boolean isItemEligible(ClinicalRecord relativeTo, 
            Collection<String> displayText, RecordItem item) {
        return isItemAllowed(item, displayText) && item.matches(relativeTo);
    }
    
    /**
     * Returns the single band whose code matches diagnosisY for the given role. When nothing
     * matches, it logs both diagnoses, using string concatenation so a null diagnosis prints as
     * "null", and returns null.
     */
    public static <T extends Observation, U extends CodedItem> U findScoreBand(T diagnosisX, T diagnosisY, List<U> steps, long bandRole) {
        SmartList<U> matchingBands = getBandsMatching(diagnosisX, diagnosisY, steps, bandRole);
        if (CollectionUtils.isNullOrEmpty(matchingBands)) {
            String diagnosisXText = diagnosisX + "";
            String diagnosisYText = diagnosisY + "";
            Logger.log("Not assigning a score to this diagnosis, as there's no score set up for it. DiagnosisX: [" + diagnosisXText + "], DiagnosisY: [" + diagnosisYText + "]");
            return null;
        }
        return matchingBands.getSingle();
    }
    
    /**
     * True only when the time-label delegate is active, the date is set, today is before the next
     * change, and the date falls after 01:00 on the change day (the change minus one hour). For
     * example, a date at 01:30 that day, or any later date, returns true.
     */
    public static boolean isInOverlapPeriod(DateTime date) {
        if(!TimeLabels.isDelegateActive()){
        	return false;
        }
    	if (DateTime.isUnset(date)) {
            return false;
        }
        DateTime today = DateTime.today();
        DateTime clockChange = nextClockChange();
        // Copied so that subtracting an hour does not move clockChange, which the comparison below
        // still needs.
        DateTime secondChange = DateTime.copyOf(clockChange);
        secondChange.addHours(-1);
        return today.isBefore(clockChange) && date.isAfter(secondChange);
    }

    /**
     * Indexes the responses by display text, then, for every item eligible against those texts,
     * adds (response or source, band) pairs through addResultsForItem. Items are visited in
     * reportable order.
     */
    public static <T extends Observation, U extends CodedItem, V extends EntityNameProvider> SmartList<Pair<V, U>> buildScoreResults(List<T> records, Reportable reportable, ClinicalRecord relativeTo) {
        SmartList<Pair<V, U>> scoredResults = new SmartList<Pair<V, U>>();
        MultiValueMap<String, T> responses = EscalationUtils.indexByUniqueId(records);
        List<RecordItem> items = reportable.getItems();
        for (int i = 0; i < items.size(); i++) {
            RecordItem item = items.get(i);
            // The response texts stand in for the display-text filter here, so an item with a
            // description is kept only if some response has that text.
            if (!isItemEligible(relativeTo, responses.keyList(), item)) {
                continue;
            }
            addResultsForItem(scoredResults, responses, item, relativeTo);
        }
        return scoredResults;
    }

    private static boolean isSatisfied(EntityView record) {
        if (!record.isActive()) {
            return false;
        }
        return true;
    }

    /**
     * Merged bands are first cut down to those whose source accepts a response text, then paired
     * in the way set by the item type: 0 pairs every band that has a response, 1 also needs the
     * response value within the band, and 2 uses bands that apply to the record. Any other type
     * only logs a warning.
     */
    private static <T extends Observation, U extends CodedItem, V extends EntityNameProvider> void addResultsForItem(SmartList<Pair<V, U>> scoredResults, MultiValueMap<String, T> responses, RecordItem item, ClinicalRecord relativeTo) {
        List<U> steps = getBandsForItem(relativeTo, item);
        List<U> filteredSteps = filterByFilters(steps, responses);
        long itemType = item.getType();
        if (itemType == 0L) {
            addBandsWithDiagnosis(scoredResults, responses, filteredSteps);
        } else if (itemType == 1L) {
            addBandsByDiagnosis(scoredResults, responses, filteredSteps);
        } else if (itemType == 2L) {
            addBandsFromItems(scoredResults, filteredSteps, relativeTo);
        } else {
            Logger.logWarning("Unexpected itemType:" + itemType);
        }
    }

    /**
     * Checks are tried in a fixed order, and the first flag that holds decides the outcome. An
     * enabled rule tests the overall result, a read-only rule tests any eligible item's value, and
     * a valid rule tests any eligible active item. Otherwise only the rule's sub item counts, and
     * it must itself be eligible.
     */
    private static boolean isRuleTriggered(TaskStatusProvider result, MultiValueMap<RecordItem, EntityView> answers, 
            ManagedItem rule, ClinicalRecord relativeTo, HashSet<String> displayText) {
        SmartList<RecordItem> items = getApplicableItems(result.getReportable(), relativeTo, displayText);
        if (rule.isEnabled()) {
            return isResultMatch(rule, result);
        }
        if (rule.isReadOnly()) {
            return anyItemValueTriggers(rule, items, answers);
        } else if (rule.isValid()) {
            return anyItemTriggers(rule, items, answers);
        }
        RecordItem item = rule.getSubItem();
        if (!isItemEligible(relativeTo, displayText, item)) {
            return false;
        }
        return isValueTriggered(rule, answers.get(item));
    }

    /**
     * Pairs each band that applies to the record with its identity source, cast unchecked to V.
     * addNonNull is used to add the pair.
     */
    private static <U extends CodedItem, V extends EntityNameProvider> void addBandsFromItems(
            SmartList<Pair<V, U>> scoredResults, List<U> bands, ClinicalRecord relativeTo) {
        for (int i = 0; i < bands.size(); i++) {
            U band = bands.get(i);
            if (band.appliesTo(relativeTo)) {
                EntityListSource item = band.getUniqueIdentity().getSource();
                scoredResults.addNonNull(new Pair<V, U>((V)item, band));
            }
        }

    }

    /**
     * Items whose isActive5 is false are skipped; the first active item whose answer triggers the
     * rule returns true.
     */
    private static boolean anyItemTriggers(ManagedItem rule, List<RecordItem> items, MultiValueMap<RecordItem, EntityView> answers) {
        for (int i = 0; i < items.size(); i++) {
            RecordItem item = items.get(i);
            EntityView record = answers.get(item);
            if (!item.isActive5()) {
                continue;
            }
            if (isValueTriggered(rule, record)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a removable rule, the result must be recorded and its value within the rule's inclusive
     * range. For any other rule, the match is the opposite: true only when nothing is recorded.
     */
    private static boolean isResultInRange(ManagedItem rule, Score result) {
        if (rule.isRemovable()) {
            if (!result.isRecorded()) {
                return false;
            } else if (!isValueInRange(rule, result.getValue())) {
                return false;
            }
            return true;
        }
        return !result.isRecorded();
    }

    /**
     * Like addBandsWithDiagnosis, but the response value must lie within the band's range;
     * out-of-range bands yield null from matchBand and are dropped.
     */
    private static <T extends Observation, U extends CodedItem, V extends EntityNameProvider> void addBandsByDiagnosis(SmartList<Pair<V, U>> scoredResults, MultiValueMap<String, T> responses, List<U> bands) {
        for (int i = 0; i < bands.size(); i++) {
            U band = bands.get(i);
            T response = responses.get(band.getCode());
            if (response != null) {
                scoredResults.addNonNull((Pair) matchBand(band, response));
            }
        }
    }

    /**
     * Bands whose code equals diagnosisY's display text. With role 1 a band must also contain
     * diagnosisX's value; role 0 accepts every code match; any other role yields nothing. Example
     * for role 1: weight 3, max 5 and a value of 4 keeps the band, while 6 drops it.
     */
    public static <T extends Observation, U extends CodedItem> SmartList<U> getBandsMatching(T diagnosisX, T diagnosisY, List<U> steps, long bandRole) {
        SmartList<Pair<T, U>> matchingBands = new SmartList<Pair<T, U>>();
        String diagnosisYText = diagnosisY.getDisplayText();
        for (int i = 0; i < steps.size(); i++) {
            U band = steps.get(i);
            if (diagnosisYText.equals(band.getCode())) {
                if (bandRole == 1L) {
                    Pair<T, U> validBand = matchBand(band, diagnosisX);
                    matchingBands.addNonNull(validBand);
                } else if (bandRole == 0L) {
                    matchingBands.add(new Pair<T, U>(diagnosisX, band));
                }
            }
        }
        SmartList<U> result = new SmartList<U>();
        for (int i = 0; i < matchingBands.size(); i++) {
            result.add(matchingBands.get(i).getSecond());
        }
        return result;
    }

    /**
     * Tests the whole result's score rather than any single answer.
     */
    private static boolean isResultMatch(ManagedItem rule, TaskStatusProvider result) {
        return isResultInRange(rule, result.getResult());
    }

    /**
     * Pairs every band that has a response under its code, with no range check; the response is
     * cast unchecked to V.
     */
    private static <T extends Observation, U extends CodedItem, V extends EntityNameProvider> void addBandsWithDiagnosis(SmartList<Pair<V, U>> scoredResults, MultiValueMap<String, T> responses, List<U> bands) {
        for (int i = 0; i < bands.size(); i++) {
            U band = bands.get(i);
            V response = (V)responses.get(band.getCode());
            if (response != null) {
                scoredResults.add(new Pair<V, U>(response, band));
            }
        }
    }

    /**
     * Removable rules are numeric: an answer must exist and its score must lie within the rule's
     * range. Other rules compare text through matchesText.
     */
    private static boolean isValueTriggered(ManagedItem rule, EntityView data) {
        if (rule.isRemovable()) {
            return data != null && isValueInRange(rule, data.getScore());
        }
        return matchesText(rule, data);
    }

    /**
     * Plain float sum of the scores; an empty list gives 0.
     */
    private static float sumScores(List<EntityView> items) {
        float score = 0.0f;
        for (int i = 0; i < items.size(); i++) {
            EntityView item = items.get(i);
            score += item.getScore();
        }
        return score;
    }

    /**
     * Unlike anyItemTriggers, there is no isActive5 filter, and an item with no answer is still
     * tested with null data.
     */
    private static boolean anyItemValueTriggers(ManagedItem rule, List<RecordItem> items, MultiValueMap<RecordItem, EntityView> answers) {
        for (int i = 0; i < items.size(); i++) {
            RecordItem item = items.get(i);
            EntityView record = answers.get(item);
            if (isValueTriggered(rule, record)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless the result's score is skipped. For each reportable item, every score
     * band plus the record's filtered bands (second argument true) gets a binding that carries the
     * skipped label. Each binding also has the result as context.
     */
    public static void addEscalationsForResult(SmartList<Binding> messages, TaskStatusProvider result, ClinicalRecord relativeTo) {
        Score score = result.getResult();
        if (!score.isSkipped()) {
            return;
        }
        String skippedLabel = score.getSkippedLabel();
        List<RecordItem> items = result.getReportable().getItems();
        for (int i = 0; i < items.size(); i++) {
            RecordItem item = items.get(i);
            List<CodedItem> subItems = item.getScores();
            List<CodedItem> filteredItems = relativeTo.getFilteredItems(item, true);
            // Filtered bands are appended after the item's own bands, so one code can appear twice
            // here; there is no merge by code as in mergeSteps.
            if (filteredItems != null) {
                subItems.addAll(filteredItems);
            }
            for (int j = 0; j < subItems.size(); j++) {
                CodedItem subItem = subItems.get(j);
                Binding<NullNoteValue, CodedItem> message = new Binding<NullNoteValue, CodedItem>(new NullNoteValue(skippedLabel), subItem);
                message.setContext(result);
                messages.add(message);
            }
        }
    }

    /**
     * Uses the rule's width as the lower bound and its height as the upper bound, both inclusive;
     * with width 2 and height 4, a value of 4 is in range and 4.5 is not.
     */
    private static boolean isValueInRange(ManagedItem rule, float value) {
        float lowerBound = rule.getWidth();
        float upperBound = rule.getHeight();
        return lowerBound <= value && value <= upperBound;
    }

    /**
     * Lets each child reportable apply itself to the current entry. The return value is always
     * true and callers ignore it.
     */
    private static boolean applyRules(Reportable reportable, ScheduledItem current, ClinicalRecord relativeTo) {
        List<Reportable> children = reportable.getChildReportables();
        for (int i = 0; i < children.size(); i++) {
            Reportable observation = children.get(i);
            observation.applyChild(current, relativeTo);
        }
        return true;
    }

    /**
     * Replacements come first, followed by the original steps whose code is not among the
     * replacement codes. For codes A, B, C and a replacement coded B, the result is B', A, C. With
     * null or empty replacements, the steps list itself is returned rather than a new list.
     */
    public static <U extends CodedItem> List<U> mergeSteps(List<U> steps, List<U> replacements) {
        if (replacements == null || replacements.isEmpty()) {
            return steps;
        }
        // A SmartList is built here, while the declared type is ArrayList.
        ArrayList<U> mergedSteps = new SmartList<U>(replacements);
        List<String> ids = SmartList.mapSized(replacements, CodedItem.codeKey);
        for (int i = 0; i < steps.size(); i++) {
            U step = steps.get(i);
            if (!ids.contains(step.getCode())) {
                mergedSteps.add(step);
            }
        }
        return mergedSteps;
    }

    /**
     * Single-rule path. It scores the entry, takes the first triggered rule in id order and makes
     * it the entry's primary action. The due time is now, or the record start plus the rule
     * timestamp in milliseconds. Rules are applied, and true returned, only when the result is
     * complete. Without a triggered rule, pending work is cleared and false is returned.
     */
    public static boolean processEscalation(ScheduledItem entry, Reportable reportable, ClinicalRecord relativeTo, HashSet<String> displayText) {
        if (EscalationUtils.isForceDst()) {
            return processEscalationWithBands(entry, reportable, relativeTo, displayText);
        }
        EscalationUtils.computeScore(entry, reportable);
        if (!EscalationUtils.notifyAfterRules) {
            relativeTo.setStatus(entry.getUniqueId());
        }
        TaskStatusProvider result = entry.getOwner();
        ManagedItem rule = findTriggeredRule(result, entry, displayText, relativeTo);
        if (rule == null) {
            reportable.clearPending();
            return false;
        }
        entry.setPrimaryAction(rule);
        DateTime due = DateTime.now();
        long timestamp = rule.getTimestamp();
        // A timestamp of -1 means no offset. Other values are narrowed to int milliseconds, so
        // they must fit the int range, roughly 24.8 days.
        if (timestamp > -1L) {
            due = DateTime.addUnits(relativeTo.getStartTime(), (int)timestamp, Calendar.MILLISECOND);
        }
        result.setProgress(rule.getStatus());
        entry.setDtDue(due);
        // An incomplete result still keeps the new due time and progress; only the rule
        // application below is skipped.
        if (!result.isComplete()) {
            return false;
        }
        EscalationUtils.applyRules(reportable, entry, relativeTo);
        if (EscalationUtils.notifyAfterRules) {
            relativeTo.setStatus(entry.getUniqueId());
        }
        // Only a nested reportable lets the rule act on the entry itself; attach runs for both.
        if (!reportable.isTopLevel()) {
            rule.applyTo(entry, relativeTo);
        }
        rule.attach(relativeTo);
        return true;
    }

    /**
     * A rule with a blank display name fires when there is no answer or the answer is inactive.
     * Otherwise an answer must exist and its label must equal the name exactly.
     */
    private static boolean matchesText(ManagedItem rule, EntityView data) {
        String dataText = rule.getDisplayName();
        if (StringUtils.isBlank(dataText)) {
            if (data == null) {
                return true;
            }
            return !isSatisfied(data);
        }
        if (data == null) {
            return false;
        }
        return dataText.equals(data.getLabel());
    }
    
    /**
     * Multi-rule path. Every triggered rule is collected; unless the entry is flagged, the
     * earliest rule by timestamp sets the due time and progress, capped by the entry's action
     * interval. When the result is complete, the entry's actions become the triggered rules plus
     * every action in its step tree, and overridden actions are removed for nested reportables.
     * The return value is true for top-level reportables or when the entry is recordable.
     */
    public static boolean processEscalationWithBands(ScheduledItem entry, Reportable reportable, ClinicalRecord relativeTo, HashSet<String> displayText) {
        EscalationUtils.computeScore(entry, reportable);
        if (!EscalationUtils.notifyAfterRules) {
            relativeTo.setStatus(entry.getUniqueId());
        }
        TaskStatusProvider result = entry.getOwner();
        SmartList<ManagedItem> rules = EscalationUtils.findTriggeredRules(result, entry, displayText, relativeTo);
        if (CollectionUtils.isNullOrEmpty(rules)) {
            reportable.clearPending();
            return false;
        }
        DateTime due = DateTime.now();
        // A flagged entry keeps due at now and leaves progress untouched.
        if (!entry.isFlagged()) {
            ManagedItem rule = rules.minBy(EscalationUtils.byDueTime);
            long timestamp = rule.getTimestamp();
            if (timestamp > -1L) {
                due = DateTime.addUnits(relativeTo.getStartTime(), (int)timestamp, Calendar.MILLISECOND);
            }
            long interval = entry.getActionTime((ClinicalEntity) relativeTo);
            if (interval > -1L) {
                DateTime start = relativeTo.getStartTime();
                // Minutes from start to due, truncated. Example: a 90-minute timestamp with a
                // 60-minute interval gives 90 ≥ 60, so due moves to start plus 60 minutes. With a
                // 120-minute interval, the 90-minute due stays and the entry is marked as
                // frequency-overridden.
                long diff = DateTime.millisBetweenTruncated(start, due, 60000L);
                if (diff >= interval) {
                    due = DateTime.addUnits(start, (int)interval, Calendar.MINUTE);
                } else {
                    entry.setFrequencyOverridden(true);
                }
            }
            result.setProgress(rule.getStatus());
        }
        entry.setDtDue(due);
        if (!result.isComplete()) {
            return false;
        }
        EscalationUtils.applyRules(reportable, entry, relativeTo);
        if (EscalationUtils.notifyAfterRules) {
            relativeTo.setStatus(entry.getUniqueId());
        }
        // The triggered rules are copied first so that collectEscalations appends the entry tree's
        // actions to this copy rather than to rules.
        SmartList<ManagedItem> originalRules = new SmartList<ManagedItem>();
        originalRules.addAll(rules);
        EscalationUtils.collectEscalations(originalRules, entry);
        if (!reportable.isTopLevel()) {
            originalRules = EscalationUtils.removeOverridden(originalRules);
        }
        entry.setActions(originalRules);
        // While the result is running, one locked action is enough to enable the result; the loop
        // stops at the first one.
        if (result.isRunning()) {
            for (int i = 0; i < originalRules.size(); i++) {
                ManagedItem action = originalRules.get(i);
                if (action.isLocked()) {
                    result.setEnabled(true);
                    break;
                }
            }
        }
        return reportable.isTopLevel() || reportable.isRecordable(entry, relativeTo);
    }

    /**
     * Changes the shared flag for every later computeScore call in the process.
     */
    public static void setScoreFirst(boolean scoreFirst) {
        EscalationUtils.scoreFirst = scoreFirst;
    }

    /**
     * Keeps the steps whose item source accepts at least one response text, in their original
     * order.
     */
    private static <T extends Observation, U extends CodedItem, V extends EntityNameProvider> List<U> filterByFilters(List<U> steps, MultiValueMap<String, T> responses) {
        ArrayList<U> stepsToScore = new SmartList<U>();
        SmartList<String> filters = responses.keyList();
        for (int i = 0; i < steps.size(); i++) {
            U step = steps.get(i);
            if (matchesAnyFilter(step, filters)) {
                stepsToScore.add(step);
            }
        }
        return stepsToScore;
    }

    /**
     * Changes the shared flag for every later processEscalation call, switching it to the band
     * path.
     */
    public static void setForceDst(boolean forceDst) {
        EscalationUtils.forceDst = forceDst;
    }

    /**
     * Sorts the list returned by getRules by id, indexes answers (result sections, or the entry's
     * records if there are none and entry is not null), and returns the first triggered rule, or
     * null. The cast to T is unchecked.
     */
    public static <T extends ManagedItem> T findTriggeredRule(TaskStatusProvider result, ScheduledItem entry, HashSet<String> displayText, ClinicalRecord relativeTo) {
        List<ManagedItem> rules = result.getReportable().getRules();
        Collections.sort(rules, EscalationUtils.byPriority);
        List<EntityView> records = result.getSections();
        if (records.isEmpty() && entry != null) {
            records = entry.getRecords();
        }
        MultiValueMap<RecordItem, EntityView> answers = EscalationUtils.indexByItem(records);
        for (int i = 0; i < rules.size(); i++) {
            T rule = (T)rules.get(i);
            if (EscalationUtils.isRuleTriggered(result, answers, rule, relativeTo, displayText)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * True when any result starts within the hour ending at this year's change, both ends
     * inclusive. A start at 01:15 counts, while 00:59 and 02:30 do not. This year's date is used
     * even after the change has passed.
     */
    public static boolean hasRecentResult(CapacityList<? extends TaskStatusProvider> results) {
        DateTime clockChange = thisYearClockChange();
        DateTime start = DateTime.addUnits(clockChange, -1, Calendar.HOUR);
        for (int i = 0; i < results.size(); i++) {
            DateTime result = results.get(i).getStartTime();
            if (result.isBefore(start)) {
                continue;
            }
            if (result.isOnOrBefore(clockChange)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same sort and answer index as findTriggeredRule, but it keeps every triggered rule in id
     * order; the list is empty when none fire.
     */
    public static <T extends ManagedItem> SmartList<T> findTriggeredRules(TaskStatusProvider result, ScheduledItem entry, HashSet<String> displayText, ClinicalRecord relativeTo) {
        List<ManagedItem> rules = result.getReportable().getRules();
        Collections.sort(rules, EscalationUtils.byPriority);
        List<EntityView> records = result.getSections();
        if (records.isEmpty() && entry != null) {
            records = entry.getRecords();
        }
        MultiValueMap<RecordItem, EntityView> answers = EscalationUtils.indexByItem(records);
        SmartList<T> triggeredRules = new SmartList<T>();
        for (int i = 0; i < rules.size(); i++) {
            T rule = (T)rules.get(i);
            if (EscalationUtils.isRuleTriggered(result, answers, rule, relativeTo, displayText)) {
                triggeredRules.add(rule);
            }
        }
        return triggeredRules;
    }

    /**
     * If the reportable uses flags and any entry item has isActive5 set, the result is reset
     * instead of scored. Otherwise the answer scores are summed (result sections, or the entry's
     * records when there are none) and stored as set by scoreFirst. entry must not be null here.
     */
    private static void computeScore(ScheduledItem entry, Reportable reportable) {
        TaskStatusProvider result = entry.getOwner();
        ArrayList<RecordItem> items = entry.getEntries();
        boolean hasConfirm = false;
        if (reportable.usesFlags()) {
            for (int i = 0; i < items.size(); i++) {
                RecordItem item = items.get(i);
                hasConfirm |= item.isActive5();
            }
        }
        if (hasConfirm) {
            result.reset();
        } else {
            List<EntityView> records = result.getSections();
            if (records.isEmpty()) {
                records = entry.getRecords();
            }
            float score = EscalationUtils.sumScores(records);
            if (EscalationUtils.scoreFirst) {
                entry.updateProgress(score);
            } else {
                result.setRatio(score);
            }
        }
    }

    /**
     * Eligible items of the reportable, in reportable order.
     */
    private static SmartList<RecordItem> getApplicableItems(Reportable reportable, ClinicalRecord relativeTo, HashSet<String> displayText){
        SmartList<RecordItem> applicableItems = new SmartList<RecordItem>();
        List<RecordItem> items = reportable.getItems();
        for (int i = 0; i < items.size(); i++) {
            RecordItem item = items.get(i);
            if (!isItemEligible(relativeTo, displayText, item)){
                continue;
            }
            applicableItems.add(item);
        }
        return applicableItems;
    }
    
    /**
     * The patient's stored scheduled action with the given unique id, or null when it has none.
     */
    public static ScheduledObsAction findActionById(ClinicalEntity patient, String uniqueId) {
        return ClinicalEntity.findByUniqueId(uniqueId, ScheduledObsAction.loadByPatientUid(patient.getUniqueId()));
    }

    /**
     * Only a top-level target is searched: it returns the first direct child whose owner's
     * reportable equals the target, or null. Nested targets always give null.
     */
    public static ScheduledItem findSubStep(Reportable target, ScheduledItem entry) {
        if (target.isTopLevel()) {
            ArrayList<ScheduledItem> children = entry.getChildren();
            for (int i = 0; i < children.size(); i++) {
                ScheduledItem child = children.get(i);
                TaskStatusProvider result = child.getOwner();
                Reportable reportable = result.getReportable();
                if (reportable.equals(target)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Warning text for the upcoming change, which is next year's once this year's date has
     * arrived.
     */
    public static String getNextClockChangeWarning() {
        String warning = buildClockChangeWarning(nextClockChange());
        return warning;
    }

    /**
     * Fixed English text, not passed through Localizer; only the formatted date varies.
     */
    private static String buildClockChangeWarning(DateTime date) {
        String warning = 
                "British Summer Time ends and the clocks go back one hour at exactly 02:00 on "
                + date.formatDate()
                + ". Any observations scheduled prior to the clock change will not be automatically "
                + "corrected for the change."
                + "\n\n"
                + "Effectively this means that the period 01:00 - 02:00 is repeated, so if "
                + "observations are scheduled prior to the clock change, with a due time set to "
                + "after the clock change or during the overlap period of 01:00 - 02:00, the due "
                + "time indicated will be an hour more than the interval scheduled."
                + "\n\n"
                + "For example, observations scheduled for 02:30 will not be automatically "
                + "corrected to be due at 01:30 after the clocks have gone back and so will, "
                + "in effect, be scheduled an hour late."
                + "\n\n"
                + "You will need to take this into account when viewing or scheduling any "
                + "observations during the overlap period of 01:00 - 02:00, or when observations "
                + "have been scheduled before the overlap period to occur after the overlap period.";
        return warning;
    }
    
    /**
     * Warning for this year's change, even if it has already passed.
     */
    public static String getCurrentClockChangeWarning() {
        String warning = buildClockChangeWarning(thisYearClockChange());
        return warning;
    }

    /**
     * Pairs the band with the observation only when the observation's value lies within the band's
     * weight and max value, both inclusive; otherwise it returns null, which callers drop through
     * addNonNull.
     */
    private static <U extends CodedItem, T extends Observation> Pair<T, U> matchBand(U band, T diagnosisX) {
        float lowerBound = band.getWeight();
        float upperBound = band.getMaxValue();
        float patientScore = diagnosisX.getValue();
        if (lowerBound <= patientScore && upperBound >= patientScore) {
            return new Pair<T, U>(diagnosisX, band);
        }
        return null;
    }

}
