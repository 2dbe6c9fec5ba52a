/*
 * Lists the background patient's developmental milestone records for one category, pairing each
 * milestone in that category with each matching record. buildItems does the grouping and
 * reloadItems pushes the result into the adapter. The screen registers with PatientUpdateListener
 * in hideFabButton and unregisters in showFabButton; while registered, onCompleted reloads so
 * patient updates refresh the list. Category 5 behaves differently: it lists only milestones that
 * have records and offers an "Add Other" button.
 */
package app.clinical;

import java.util.ArrayList;

public class CategoryScreen extends SearchableListScreen implements CompletionCallback {

    private int category = -1;

    public CategoryScreen(int category) {
        this.category = category;
        setTitle(Milestone.getCategoryName(category));
    }

    private SmartList<Pair<Milestone, ChildDevelopmentalFirst>> buildItems() {
        ArrayList<ChildDevelopmentalFirst> records = Session.getBackgroundPatient()
                .getChildDevelopmentalFirst();
        SmartList<Pair<Milestone, ChildDevelopmentalFirst>> ret = new SmartList<Pair<Milestone, ChildDevelopmentalFirst>>();

        // Group the patient records by type
        MultiValueMap<Long, SmartList<ChildDevelopmentalFirst>> recordsByType = new MultiValueMap<Long, SmartList<ChildDevelopmentalFirst>>();
        // Records are bucketed by type, so each milestone's records come from one lookup on its
        // code instead of a scan.
        for (int i = 0, s = records.size(); i < s; i++) {
            ChildDevelopmentalFirst record = records.get(i);
            recordsByType.addValue((long) record.getType(), record);
        }

        ArrayList<Milestone> milestones = Milestone.getAll();
        for (int i = 0, s = milestones.size(); i < s; i++) {
            Milestone milestone = milestones.get(i);
            if (milestone.getCategory() == category) {
                SmartList<ChildDevelopmentalFirst> matchingRecords = recordsByType
                        .get((long) milestone.getCode());

                // A milestone with records yields one pair per record, in sorted order. One
                // without records gets a single pair with a null record, except in category 5,
                // where it is left out. Example: code 3 with two records gives two rows; code 4
                // with none gives one empty row.
                if (!SmartList.isNullOrEmpty(matchingRecords)) {
                    matchingRecords.sortCaseInsensitive();
                    for (int j = 0, sj = matchingRecords.size(); j < sj; j++) {
                        ChildDevelopmentalFirst record = matchingRecords.get(j);
                        ret.add(new Pair<Milestone, ChildDevelopmentalFirst>(milestone, record));
                    }
                } else if (category != 5) {
                    ret.add(new Pair<Milestone, ChildDevelopmentalFirst>(milestone, null));
                }
            }
        }

        return ret;
    }

    private void reloadItems() {
        SmartList<Pair<Milestone, ChildDevelopmentalFirst>> items = buildItems();
        getListAdapter().setItems(items);
    }

    @Override
    public void hideFabButton() {
        super.hideFabButton();
        getListView().setHasDivider(false);
        PatientUpdateListener.getInstance().addListener(this);
        reloadItems();
    }

    @Override
    public void showFabButton() {
        super.showFabButton();
        PatientUpdateListener.getInstance().removeListener(this);
    }

    @Override
    public void onCompleted() {
        reloadItems();
    }

    @Override
    public boolean handleUnknownAction(String actionCommand) {
        if (actionCommand.equals("Add Other")) {
            // "Add Other" opens record entry for the milestone with code 0 and no existing record.
            Milestone milestone = Milestone.findByCode(0);
            RecordEntryScreen.open(milestone, null);
            return true;
        }
        return false;
    }

    @Override
    protected ListAdapter createAdapter() {
        return new RecordsAdapter(this, new SmartList<Pair<Milestone, ChildDevelopmentalFirst>>());
    }

    @Override
    public ViewItem createLayout() {
        // The "Add Other" button is shown only for category 5, matching the action handled in
        // handleUnknownAction.
        if (category == 5) {
            showSnackbarTx("Add Other", "fab_plus_no_padding");
        }
        return super.createLayout();
    }

    @Override
    public Object fetchRefreshData() {
        return null;
    }

    @Override
    public boolean getRefreshable() {
        return false;
    }

    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl() {
        return null;
    }

    @Override
    public void onRefreshResult(Object result) {
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }
}
