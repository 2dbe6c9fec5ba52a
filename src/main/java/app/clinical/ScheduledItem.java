/*
 * Groups a scheduled observation action with its owning status provider, entry list, child items
 * and progress tracker, and builds display text and a schedule record from them. getText and
 * getSchedule each take one of two paths. When EscalationUtils forces the combined mode they merge
 * every entry of the actions list; otherwise they start from the primary action and recurse into
 * the child items. primaryAction and actions both start null, so setPrimaryAction or setActions
 * must be called before the matching path runs. updateProgress writes the same value to both the
 * owner and the tracker.
 */
package app.clinical;

/**
 * A scheduled item with its actions, child items and records.
 */
public final class ScheduledItem<T extends RecordItem, K extends EntityView, U extends RecordSectionProvider> {

	public ScheduledItem(){

	}

	public ScheduledItem(final TaskStatusProvider owner, final String uniqueId, final SmartList<T> entries){
		this.owner = owner;
		this.uniqueId = uniqueId;
		this.entries = entries;
	}

	/**
	 * Only owner, uniqueId, the entries reference and progressTracker are carried over. Children,
	 * actions, the primary action, the due date, flags and records start at their defaults in the
	 * new item.
	 */
	public static ScheduledItem copyOf(final ScheduledItem item){
		final ScheduledItem ret = new ScheduledItem();
		ret.owner = item.owner;
		ret.uniqueId = item.uniqueId;
		ret.entries = item.entries;
		ret.progressTracker = item.progressTracker;
		return ret;
	}

	public void addChild(final ScheduledItem item){
		children.add(item);
	}

	public SmartList<ScheduledItem> getChildren(){
		return children;
	}

	/**
	 * Returns the action's table id, or -1 when no action is found, which includes an invalid
	 * uniqueId.
	 */
	public long getActionTime(final ClinicalEntity keyItem){
		final ScheduledObsAction action = findScheduledAction(keyItem);
		long ret;
		if( action == null ) {
			ret = -1;
		} else{
			ret = action.getTableId();
		}
		return ret;
	}

	public SmartList<T> getEntries(){
		return entries;
	}

	public String getText(){
		
		String ret;
		
		if( EscalationUtils.isForceDst() ) {
			ret = buildCombinedText();
		} else {
		
			final SmartList<String> arr = new SmartList<String>();
			// Blank texts are skipped, so a child without text adds no empty line. The primary
			// text comes first, then the children in the order they were added.
			arr.addNonBlank( primaryAction.getMessageText() );
			final int children = this.children.size();
			for( int loop = 0; loop < children; loop++ ) {
				arr.addNonBlank( this.children.get(loop).getText() );
			}
			ret = SmartList.join(arr, "\n");
		}
		return ret;
	}

	public RecordSink getSchedule(){
		
		RecordSink ret;
		
		if( EscalationUtils.isForceDst() ) {
			ret = buildCombinedSchedule();
		} else {
			// Child schedules and the count are applied to the record returned by the primary
			// action's getOwner.
			ret = primaryAction.getOwner();
			
			final int children = this.children.size();
			for( int loop = 0; loop < children; loop++ ) {
				final ScheduledItem child = this.children.get(loop);
				final RecordSink schedule = child.getSchedule();
				if( !schedule.isEmpty() ) {
					// Each non-empty child schedule raises the count to 2 and is nested under this
					// record; empty child schedules are dropped.
					ret.setCount( 2 );
					ret.addChild( schedule );
				}
			}
			
			// The explanatory detail is added even to an empty record, but the count is raised
			// only when the record is non-empty.
			if( frequencyOverridden ) {
				if( !ret.isEmpty() ) {
					ret.setCount(2);
				}
				ret.setDetails(Localizer.translateSimple("Frequency overridden by the system default observations schedule as this results in a sooner next due time."), true, false, false, -1);
			}
		}
		return ret;
	}

	private RecordSink buildCombinedSchedule() {
		
		// Starts from a new empty record and nests each non-empty action record under it.
		final RecordSink ret = RecordFactory.createEmptyRecord();
		final int count = actions.size();		
		for( int loop = 0; loop < count; loop++ ) {
			final ManagedItem action = actions.get(loop);
			final RecordSink actionRecord = action.getOwner();
			if( !actionRecord.isEmpty() ) {
				ret.setCount( 2 );
				ret.addChild( actionRecord );
			}
		}
		
		if( frequencyOverridden ) {
			if( !ret.isEmpty() ) {
				ret.setCount(2);
			}
			ret.setDetails(Localizer.translateSimple("Frequency overridden by the system default observations schedule as this results in a sooner next due time."), true, false, false, -1);
		}
		
		return ret;
	}

	private String buildCombinedText() {
		
		final SmartList<String> texts = new SmartList<String>();
		final int count = actions.size();
		
		for( int loop = 0; loop < count; loop++ ) {
			final ManagedItem action = actions.get(loop);
			texts.addNonBlank( action.getMessageText() );			
		}
		
		return SmartList.join(texts, "\n");
	}

	public DateTime getDtDue(){
		return dtDue;
	}

	public ManagedItem getPrimaryAction(){
		return primaryAction;
	}

	public int getOrder(){
		// The owner may be null.
		int ret;
		// Items without an owner are ordered by ManagedItem.defaultValue.
		if( owner == null ) {
			ret = ManagedItem.defaultValue;
		} else {
			ret = owner.getCount();
		} 
		return ret;
	}

	public SmartList<ManagedItem> getActions(){
		return actions;
	}

	private boolean flagged = false;

	private String uniqueId = "";
	private SmartList<T> entries = null;

	public TaskStatusProvider getOwner(){
		return owner;
	}

	public SmartList<K> getRecords(){
		return records;
	}

	public ScheduledObsAction findScheduledAction(final ClinicalEntity keyItem){
		ScheduledObsAction ret;
		// An invalid id returns null without logging. A valid id that finds no action is logged
		// with the patient's key table id and also returns null.
		if (!NavigationUtils.isValidId(uniqueId)){
			ret = null;
		} else{
			ret = EscalationUtils.findActionById(keyItem, uniqueId);
			if (ret == null){
				Logger.logWarning("Can't find scheduled action for id " + uniqueId + " on patient " + keyItem.getKeyTableUniqueId());
			}
		}
		return ret;
	}

	public String getUniqueId(){
		return uniqueId;
	}

	public boolean isFlagged(){
		return flagged;
	}

	/**
	 * Needs both owner and progressTracker to be set before it is called.
	 */
	public void updateProgress(final float progress){
		owner.setRatio(progress);
		progressTracker.setValue(progress);
	}

	public void setFlagged(final boolean flagged){
		this.flagged = flagged;
	}

	public void setDtDue(final DateTime date){
		dtDue = date;
	}

	public void setPrimaryAction(final ManagedItem primaryAction){
		this.primaryAction = primaryAction;
	}

	public void setActions(final SmartList<ManagedItem> actions){
		this.actions = actions;
	}

	public void setFrequencyOverridden(final boolean frequencyOverridden){
		this.frequencyOverridden = frequencyOverridden;
	}

	public void setProgressTracker(final Observation progressTracker){
		this.progressTracker = progressTracker;
	}

	private TaskStatusProvider owner = null;
	private SmartList<K> records = new SmartList<K>();
	private ManagedItem primaryAction = null;
	private SmartList<ManagedItem> actions = null;
	private SmartList<ScheduledItem> children = new SmartList<ScheduledItem>();
	private DateTime dtDue = DateTime.defaultValue();
	private Observation progressTracker = null;
	private boolean frequencyOverridden = false;
}
