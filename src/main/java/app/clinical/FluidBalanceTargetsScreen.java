package app.clinical;

/**
 * The foreground patient's fluid balance targets, by type. Pressing a target lets its end date be
 * changed; Add starts a new target of a chosen type with every field editable. Each change is
 * saved with the patient.
 */
public class FluidBalanceTargetsScreen extends Screen
{
	private LayoutContainer targetList = null;
	private SmartList<FluidBalanceTarget> shownTargets = new SmartList<>();

	public FluidBalanceTargetsScreen()
	{
		setTitleFormatted("Fluid Balance Targets");
	}

	public static void open()
	{
		ScreenRouter.openScreen(new FluidBalanceTargetsScreen());
	}

	@Override
	protected ViewItem createLayout()
	{
		targetList = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		targetList.setPadding(Spacing.MEDIUM, Spacing.MEDIUM, Spacing.MEDIUM, Spacing.MEDIUM);
		refreshTargets();
		setFloatingActionButtonTx("Add");
		return targetList;
	}

	/**
	 * One heading per type, then a row per target of that type in end date order. A row's command
	 * is "Target_" and its place in shownTargets.
	 */
	private void refreshTargets()
	{
		targetList.removeAllChildren();
		shownTargets = new SmartList<>();
		MultiValueMap<Integer, SmartList<FluidBalanceTarget>> byType = FluidBalanceTargets.groupByType(Session.getForegroundPatient().getFluidTargets());
		SmartList<Integer> types = byType.keyList();
		for (int i = 0; i < types.size(); i++)
		{
			StyledText heading = createTextLines(FluidBalanceTargets.typeLabel(types.get(i)), 0);
			heading.setStyle(StyledText.TextStyle.TITLE);
			targetList.addChild(heading);

			SmartList<FluidBalanceTarget> targets = byType.get(types.get(i));
			for (int j = 0; j < targets.size(); j++)
			{
				TextDisplayable row = createButton(TextDisplayable.Emphasis.LOW_EMPHASIS, targets.get(j).getDescription(), "Target_" + shownTargets.size());
				row.setMaxLineNumber(0);
				targetList.addChild(row);
				shownTargets.add(targets.get(j));
			}
		}
		if (shownTargets.isEmpty())
		{
			targetList.addChild(createTextWithLines("There are no fluid balance targets.", 0));
		}
	}

	private final Consumer<FluidBalanceTarget> onSaved = new Consumer<FluidBalanceTarget>()
	{
		@Override
		public void accept(FluidBalanceTarget target)
		{
			Patient patient = Session.getForegroundPatient();
			patient.getFluidTargets().upsert(target);
			// true: save (finish) the patient; false would discard the change.
			Session.savePatient(patient, true);
			refreshTargets();
		}
	};

	@Override
	public boolean handleUnknownAction(String action)
	{
		if (action.equals("Add"))
		{
			PairList<Integer> types = new PairList<>();
			types.addLabel(0, FluidBalanceTargets.typeLabel(0));
			types.addLabel(1, FluidBalanceTargets.typeLabel(1));
			AppFacade.getController().pickFromList(Localizer.translateSimple("Target type"), types, new Consumer<Integer>()
			{
				@Override
				public void accept(Integer type)
				{
					FluidBalanceTarget target = new FluidBalanceTarget();
					// A new entity takes an unsaved id, which the save replaces with the server's.
					target.markNew();
					target.setType(type);
					target.setEvent(Session.getForegroundPatient().getCurrentEventOrCreate());
					// Mode 0: value, start and end are all editable.
					FluidBalanceTargetScreen.openForEdit(target, onSaved);
				}
			});
			return true;
		}
		else if (action.startsWith("Target_"))
		{
			// The list may show the record as it was before its last save: the target is changed in
			// the record as it is now, whose new event is saved with it.
			FluidBalanceTarget target = ClinicalEntity.findByUniqueId(shownTargets.get(Integer.parseInt(action.substring(7))).getUniqueId(),
					Session.getForegroundPatient().getFluidTargets());
			// Mode 1: only the end date of an existing target can change.
			FluidBalanceTargetScreen.openForCreate(target, onSaved);
			return true;
		}
		return false;
	}
}
