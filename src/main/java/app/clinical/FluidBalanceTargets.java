package app.clinical;

/**
 * Utility methods for fluid balance targets
 */
public final class FluidBalanceTargets {

    /**
     * Sort key for groupByType: the target's end time.
     */
    private final static KeyExtractor<DateTime, ProcessableItem> DATE_EXTRACTOR = new KeyExtractor<DateTime, ProcessableItem>() {
        @Override
        public DateTime keyOf(ProcessableItem target) {
            return target.getEndTime();
        }
    };

    private final static KeyExtractor<Integer, ProcessableItem> TYPE_EXTRACTOR = new KeyExtractor<Integer, ProcessableItem>() {
        @Override
        public Integer keyOf(ProcessableItem target) {
            return target.getType();
        }
    };

    /**
     * Separates the {@code targets} by their type.
     *
     * @param includeAll if true every target is included, otherwise only targets that are in insert
     *                   mode, open, or whose {@link ProcessableItem#getStartTime()} is set
     * @param targets the ordered set of targets
     * @return the {@code targets}, grouped by type
     */
    public static MultiValueMap<Integer, SmartList<ProcessableItem>> groupActiveByType(boolean includeAll, SmartList<ProcessableItem> targets) {
        // Each type maps to its kept targets in input order.
        final MultiValueMap fluidTargets = new MultiValueMap<>();
        for (int i = 0; i < targets.size(); i++) {
            final ProcessableItem target = targets.get(i);
            final DateTime start = target.getStartTime();
            final boolean insertMode = target.getInsertMode();
            final boolean isOpen = target.isOpen();
            // A target is kept if any one of the four conditions holds. includeAll keeps every
            // target.
            if (insertMode || isOpen || includeAll || start.isSet()) {
                fluidTargets.addValue(Integer.valueOf(target.getType()), target);
            }
        }
        return fluidTargets;
    }

    /**
     * Split {@code targets} into their types, each collection sorted by
     * {@link ProcessableItem#getEndTime()}.
     * @param targets the ordered set of targets
     * @return the {@code targets}, grouped by type
     */
    public static <E extends ProcessableItem> MultiValueMap<Integer, SmartList<E>> groupByType(SmartList<E> targets) {
        // Sorting a copy leaves the caller's list order alone. The sort runs before grouping, so
        // groups are built from end-time order.
        final SmartList<E> copy = new SmartList<>(targets);
        copy.sortBy(DATE_EXTRACTOR.comparator());
        return MultiValueMap.groupBy(copy, TYPE_EXTRACTOR);
    }

    /**
     * Find the first target in {@code targets} that applies at {@code searchDateTime}
     *
     * @param searchDateTime the date being searched for
     * @param targets an ordered list
     * @return the matching target, or null if there is none
     */
    public static <E extends ProcessableItem> E findActiveOn(DateTime searchDateTime, SmartList<E> targets) {
        // The first match in list order wins. The start is inclusive and the end exclusive: a
        // target from 08:00 to 12:00 matches at 08:00 but not at 12:00.
        for (int i = 0; i < targets.size(); i++) {
            final ProcessableItem target = targets.get(i);
            final DateTime endTime = target.getEndTime();
            final DateTime startTime = target.getStartTime();
            if (!endTime.isOnOrBefore(searchDateTime) && startTime.isOnOrBefore(searchDateTime)) {
                return (E) target;
            }
        }
        return null;
    }

    /**
     * Prefixes positive values with +
     * @param value a value
     * @return the {@code value} as a String
     */
    public static String formatSigned(long value) {
        // Only positive values gain a sign: 50 gives "+50", 0 gives "0", and -100 gives "-100",
        // where the minus comes from Long.toString.
        final String stringValue = Long.toString(value);
        return value > 0 ? ("+") + stringValue : stringValue;
    }

    /**
     * Produces a summary of a fluid balance target
     * @param target the target to be described
     * @return a summary of {@code target}
     */
    public static String describeTarget(ProcessableItem target) {
        final int type = target.getType();
        final DateTime startDateTime = target.getStartTime();
        final DateTime endDateTime = target.getEndTime();
        final String typeString = typeLabel(type);

        String description =
                Localizer.formatTwoObjectsInContext(
                        "Fluid balance target: {0} of {1}",
                        "A fluid balance target; 'Fluid balance target: [daily input/daily balance] of [quantity in ml]' e.g. 'Fluid balance target: daily input of 200ml'", 
                        typeString,
                        formatValue(target));
        if(endDateTime.isUnbounded()) {
            description += Localizer.formatObjectInContext(
                    " from {0}",
                    "start date that the fluid balance target applies from.",
                    startDateTime);
        }
        else {
            description += Localizer.formatTwoObjectsInContext(
                    " between {0} and {1}",
                    "date range that the fluid balance target applies between.",
                    startDateTime,
                    endDateTime);
        }
        return description;
    }

    /**
     * Formats {@code target} in ml, i.e. {@code 500ml} or {@code +50ml}
     * @param target the target to be formatted
     * @return {@code target} as a String including the volume unit of measurement
     */
    public static String formatValue(ProcessableItem target) {
        // The volume is held in getDuration. Type 0 is shown signed and type 1 unsigned. Any other
        // type is logged and given an "ml" suffix that is not localised.
        final int type = target.getType();
        final long value = target.getDuration();
        if (type == 0) { //BALANCE
            return Localizer.formatObjectInContext(
                    "{0}ml",
                    "Target difference of fluid in millilitres, e.g. '+50ml', or '-100ml'",
                    formatSigned(value)); // + value is NOT localised 
        }
        else if (type == 1) { //INPUT
            return Localizer.formatLongInContext(
                    "{0}ml",
                    "Target volumne of fluids to be consumed in a day, in millilitres, e.g. '2000ml'",
                    value);
        }
        else {
            Logger.logWarning("Unhandled type " + type);
            return value + "ml"; //not localised
        }
    }

    /**
     * Get the value of a Fluid Balance Target
     * @param target the target to be taken from
     * @return the target's value as a String without a volume unit of measurement
     */
    public static String formatPlain(ProcessableItem target) {
        // Same branching as formatValue but with no unit, so 50 on a balance target gives "+50".
        final int type = target.getType();
        final long value = target.getDuration();
        if (type == 0) { //BALANCE
            return formatSigned(value); // + value is NOT localised 
        }
        else if (type == 1) { //INPUT
            return value + "";
        }
        else {
            Logger.logWarning("Unhandled type " + type);
            return value + ""; //not localised
        }
    }

    /**
     * Get a label for the type
     * @param type an integer representing the type of fluid balance target
     * @return a label for the {@code type}
     */
    public static String typeLabel(int type) {
        // An unknown type is logged and gives an empty label, not an exception, so callers may
        // show a blank type.
        if (type == 0) {
            return Localizer.translateInContext(
                    "Daily Balance",
                    "Type of fluid balance target. Daily balance = liquid into the body - liquid out of the body, e.g. +50ml"
            );
        }
        else if (type == 1) {
            return Localizer.translateInContext(
                    "Daily Input",
                    "Type of fluid balance target. Daily Input = liquid you wnt to patient to take into body e.g. drink 2 litres of water"
            );
        }
        else {
            Logger.logWarning("Unhandled type " + type);
            return "";
        }
    }

    /**
     * Iterates through {@code targets} until it finds two targets that overlap. If
     * it does, a message describing the overlapping is built and returned, otherwise null is
     * returned. Note that it does no type checking.
     *
     * @param targets a list of targets to be checked for overlaps
     * @return a message describing the overlap, or null if no overlaps are found
     */
    public static String findOverlap(final SmartList<ProcessableItem> targets) {
        // A null list is treated like a list with no overlap.
        if (targets == null) {
            return null;
        }
        // Every ordered pair is compared, which takes n² steps. The first overlap found ends the
        // search.
        for (int sourceIndex = 0; sourceIndex < targets.size(); sourceIndex++) {
            final ProcessableItem source = targets.get(sourceIndex);
            for (int targetIndex = 0; targetIndex < targets.size(); targetIndex++) {
                if (sourceIndex == targetIndex) {
                    continue;
                }
                final ProcessableItem target = targets.get(targetIndex);
                final DateTime sourceEndTime = source.getEndTime();
                final DateTime sourceStartTime = source.getStartTime();
                final DateTime targetEndTime = target.getEndTime();
                final DateTime targetStartTime = target.getStartTime();
                if (DateTime.overlaps(new Pair<DateTime, DateTime>(sourceEndTime, sourceStartTime),
                        new Pair<DateTime, DateTime>(targetEndTime, targetStartTime))) {
                    // The message uses the source's type label and does not check that both
                    // targets share a type. Pass a single type group, such as one from
                    // groupByType, to keep the label right.
                    String message = Localizer.formatObjectInContext(
                            "There are overlapping targets for {0}:",
                            "{0} is the type description, either 'daily balance' or 'daily input'.",
                            typeLabel(source.getType()));
                    message = message + "\n\n" + source.getDescription() +
                            "\n\n" + target.getDescription();
                    return message;
                }
            }
        }
        return null;
    }

}
