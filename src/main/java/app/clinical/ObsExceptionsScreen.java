/*
 * List adapter that shows one ReadingsSummaryScreen per patient scoring group item, reading the
 * patient from the session once, at construction. bindItem gathers the patient's scores for that
 * single item, the item's scoring group and the group's scores matching the item's read code, then
 * passes them all to populateSections.
 */
package app.clinical;

class ObsExceptionsScreen extends ListAdapter<ReadingsSummaryScreen, PatientScoringGroupItem> {

	private Patient repository = null;

	public ObsExceptionsScreen(Screen screen, SmartList items) {
		super(screen, items);
		this.repository = Session.getCurrentPatient();
	}

	@Override
	public ReadingsSummaryScreen createLayout(Screen screen, int requestCode) {
		return new ReadingsSummaryScreen(screen);
	}

	private SmartList<PatientScoringGroupItemScore> loadExceptions(PatientScoringGroupItem item) {
		// Wraps the one item in a list because filterScoringItems takes a list.
		SmartList<PatientScoringGroupItem> list = SmartList.singleton(item);
		return repository.filterScoringItems(list);
	}

	private SmartList<ScoringGroupItemScore> buildEntries(ScoringGroupItem group, PatientScoringGroupItem item) {
		// Keeps only the group's child scores whose code equals the item's read code.
		return SmartList.filterEquals(group.getScores(), item.getReadCode(), new KeyExtractor<String, ScoringGroupItemScore>() {
			@Override
			public String keyOf(ScoringGroupItemScore score) {
				return score.getCode();
			}
		});
	}

	private ScoringGroupItem requestFor(PatientScoringGroupItem item) {
		return item.getScoringGroup();
	}

	@Override
	public void bindItem(ReadingsSummaryScreen view, PatientScoringGroupItem data) {
		SmartList<PatientScoringGroupItemScore> items = loadExceptions(data);
		ScoringGroupItem group = requestFor(data);
		view.populateSections(data,items,group,buildEntries(group,data));
	}

	@Override
	public String getGhostText() {
		return Localizer.translateSimple("No scheduled obs exceptions");
	}
}
