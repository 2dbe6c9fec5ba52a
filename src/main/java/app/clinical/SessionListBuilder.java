package app.clinical;

import java.util.Calendar;

public final class SessionListBuilder {
    /**
     * A node with no items of its own searches from the query's root. A null root gives null,
     * which buildEntries treats as an empty list.
     */
    private static SmartList<Object> loadEntries(RecordQuery recordQuery, TreeNode5 treeNode) {
        if (treeNode.isEmpty()) {
            final SortableItem sortableItem = recordQuery.getRootNode();
            if (sortableItem == null) {
                return null;
            }
            return treeNode.findItems(recordQuery, sortableItem);
        }
        return treeNode.findItemsFor(recordQuery);
    }

    /**
     * Produces a description of the {@code team} for showing in a list.
     *
     * @param team the team
     * @param includeLabel if set to true include the label
     * @return the description of {@code team} for showing in a list
     */
    public static String describeTeam(TreeNode5 team, boolean includeLabel) {
        final String label = team.getNodeLabel();
        final String labelString;
        // The label prefix is added only when asked for and when it is not blank, giving "Label -
        // Name".
        if (!StringUtils.isBlank(label) && includeLabel) {
            labelString = label + " - ";
        }
        else {
            labelString = "";
        }
        final Describable2 status = team.getStatus();
        final String teamName;
        if (status != null) {
            teamName = labelString + status.describe();
        }
        else {
            teamName = labelString + Localizer.translateSimple("Unknown team");
        }

        final MedicationListSource view = team.getView();
        // Nodes with a view get the suffix saying the team applies only at certain times.
        if (view == null) {
            return teamName;
        }
        return Localizer.formatObject("{0} (Only applies at certain times)", teamName);
    }

    /**
     * Expand the {@code TreeNodes} into entries, descending into children of nodes that have no items.
     * @param team the node used when there are no child nodes
     * @param sessionEntries the child nodes to expand
     * @param recordQuery the query used to find the items of a node
     * @param recordSink passed on to each entry
     * @return the list of entries
     */
    public static SmartList<FieldSpec> buildEntries(final TreeNode5 team, final SmartList<TreeNode5> sessionEntries, final RecordQuery recordQuery, final RecordSink recordSink) {
        final SmartList<FieldSpec> entries = new SmartList<>();
        // With no child nodes, the result is one entry for team itself, carrying the true flag and
        // no items.
        if (SmartList.isNullOrEmptyList(sessionEntries)) {
            entries.add(new FieldSpec(team, true, null, recordSink));
        }
        else {
            for (int i = 0; i < sessionEntries.size(); i++) {
                final TreeNode5 sessionEntry = sessionEntries.get(i);
                final MedicationListSource view = sessionEntry.getView();
                // A child with no view is always taken. A child with a view is taken only if one
                // of its schedules for that weekday covers its date.
                boolean foundSchedules = view == null ? true : anyMatches(sessionEntry, filterByDay(sessionEntry, view.getMedications()));
                if (foundSchedules) {
                    final SmartList<Object> sortableItems = loadEntries(recordQuery, sessionEntry);
                    if (!SmartList.isNullOrEmptyList(sortableItems)) {
                        entries.add(new FieldSpec(sessionEntry, false, sortableItems, recordSink));
                    }
                    else {
                        final SmartList<TreeNode5> children = sessionEntry.getChildNodes();
                        // A child with no items is replaced by its own children, one level deeper.
                        // If it has no children, it gets its own entry through the empty-list
                        // branch.
                        entries.addAll(buildEntries(sessionEntry, children, recordQuery, recordSink));
                    }
                }
            }
        }
        return entries;
    }

    private static SmartList<TimeRange> filterByDay(TreeNode5 task, SmartList<TimeRange> schedules) {
        // Keeps only the schedules whose type matches this node's day mask.
        final short dotwType = dayOfWeekMask(task);
        final SmartList<TimeRange> times = new SmartList<>();
        for(int i = 0; i < schedules.size(); i++) {
            final TimeRange node = schedules.get(i);
            if (node.matchesType(dotwType)) {
                times.add(node);
            }
        }
        return times;
    }

    /**
     * Describes the a task node
     * @param teamTask the task to be described
     * @return a description of {@code task}
     */
    public static String describe(TreeNode5 teamTask) {
        return describeFull(teamTask, false);
    }

    /**
     * Describes the a task node
     * @param teamTask the task to be described
     * @param includeLabel if set to true include the label
     * @return a description of {@code task}
     */
    public static String describeFull(TreeNode5 teamTask, boolean includeLabel) {
        final String teamName = describeTeam(teamTask, includeLabel);
        final TreeNode5 parent = teamTask.getParent();
        if (parent != null) {
            // Works up the parent chain, giving "Grandparent > Parent > Name". Ancestors go
            // through describe, so their labels are always left out, even when includeLabel is
            // true.
            return StringBuilders.concatAll(describe(parent), " > ", teamName);
        }
        return teamName;
    }

    // One bit per day of the week; 128 when the node is active on its date.
    private static short dayOfWeekMask(TreeNode5 treeNode) {
        final DateTime date = treeNode.getDate();
        if (treeNode.isActiveOn(date)) {
            return 128;
        }
        // Maps day 1 to 64 and days 2 to 7 to 1 through 32. Any other value is logged and given
        // mask 1, the same as day 2.
        final int dayOfWeek = date.getDayOfWeek(Calendar.DAY_OF_WEEK);
        switch(dayOfWeek) {
            case 1:
                return 64;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 4;
            case 5:
                return 8;
            case 6:
                return 16;
            case 7:
                return 32;
            default:
                Logger.logWarning("What day of the week is this? [" + dayOfWeek
                        + "] isn't Monday - Sunday! Pretending it's a Monday but it's going to be wrong.");
                return 1;
        }
    }

    private static boolean anyMatches(TreeNode5 task, SmartList<TimeRange> times) {
        for (int i = 0; i < times.size(); i++) {
            final boolean matchesAny = overlapsDay(task, times.get(i));
            if (matchesAny) {
                return true;
            }
        }
        return false;
    }

    private static boolean overlapsDay(TreeNode5 task, TimeRange time) {
        // Compares against the start of the task's day. A schedule matches only if it starts on or
        // before that midnight and ends after it, so one starting at 09:00 that same day does not
        // match.
        final DateTime taskDate = task.getDate().toDayStart();
        final DateTime endTime = time.getEndTime();
        final DateTime startTime = time.getStartTime();
        return endTime.isAfter(taskDate) && startTime.isOnOrBefore(taskDate);
    }
}
