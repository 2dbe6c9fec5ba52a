/*
 * Lays out milestone and developmental-first pairs as a timeline whose items alternate sides.
 * Tapping an item opens RecordEntryScreen with the pair's two parts.
 */
package app.clinical;

class RecordsAdapter extends ListAdapter<TimelineItem, Pair<Milestone, ChildDevelopmentalFirst>> {
    public RecordsAdapter(Screen screen, SmartList items) {
        super(screen, items);
    }

    @Override
    public TimelineItem createLayout(Screen screen, int itemType) {
        // Type 1 gives a left-hand item and any other type a right-hand one.
        boolean left = true;
        if (itemType != 1) {
            left = false;
        }
        return new TimelineItem(screen, left);
    }

    @Override
    protected int getItemViewType(Pair<Milestone, ChildDevelopmentalFirst> item) {
        // The side follows list position: index 0 gives type 1 (left), index 1 gives type 2
        // (right), and index 2 is left again. indexOf finds the first equal entry, so equal pairs
        // share that entry's side.
        int index = getItems().indexOf(item);
        return index % 2 == 0 ? 1 : 2;
    }

    @Override
    public void bindItem(TimelineItem itemView, Pair<Milestone, ChildDevelopmentalFirst> item) {
        itemView.bind(item.getFirst(), item.getSecond());
    }

    @Override
    public void onPrimaryAction(Pair<Milestone, ChildDevelopmentalFirst> item) {
        RecordEntryScreen.open(item.getFirst(), item.getSecond());
    }

    @Override
    public int[] getItemTypes() {
        return new int[]{1, 2};
    }

    @Override
    public String getItemText(Pair<Milestone, ChildDevelopmentalFirst> item) {
        return "Record";
    }

    @Override
    public String getGhostText() {
        return null;
    }

    @Override
    protected SmartList<String> getItemTags(Object item) {
        return null;
    }
}
