/*
 * Shows the observations for one source named by key: a fluid balance screen, or for a scoring
 * group a chart, graph or paged table chosen by viewMode. createLayout must run first, because it
 * creates the pager that rebuildScreen fills. The toolbar offers recording, filters, view
 * switching and, when allowSwap is set, swapping to another action item of the foreground patient;
 * handleUnknownAction maps those commands back to changes of key or mode. The view mode is loaded
 * from stored info record 16 on construction and saved there on every change.
 */
package app.clinical;

import java.util.ArrayList;

public class ObservationsScreen extends Screen
{
	private PxIdentifier key;
	/**
	 * 0 shows the chart (PatientGraphScreen), 1 the graph (GraphScreen), 2 the grid
	 * (PagedTablePanel); any other stored value also gives the chart.
	 */
	private long viewMode;
	private Screen currentScreen;
	private boolean editable;
	private boolean allowSwap;
	/**
	 * Set when Record Observations is chosen, so that the next hideFabButton call refreshes the
	 * current screen and the menu.
	 */
	private boolean pendingRecord;
	private ScreenContainer pager;

	public ObservationsScreen(PxIdentifier key, boolean editable, boolean allowSwap)
	{
		this.key = null;
		this.viewMode = 0;
		this.currentScreen = null;
		this.editable = false;
		this.allowSwap = false;
		this.pendingRecord = false;
		this.pager = null;

		this.key = key;
		this.editable = editable;
		this.allowSwap = allowSwap;
		MiscellaneousRecord info = AppState.findInfoByType(16L);
		if (info != null)
		{
			this.viewMode = info.getLong();
		}
		notifyTitleChanged();
	}

	private void notifyTitleChanged()
	{
		String how = ScheduledObsAction.describeAction(key);
		setTitle(how);
	}

	private void switchTemplate(PxIdentifier key)
	{
		this.key = key;
		rebuildScreen();
		notifyTitleChanged();
	}

	private void setViewMode(int mode)
	{
		viewMode = mode;
		rebuildScreen();
		MiscellaneousRecord info = AppState.findOrCreateInfo(16L);
		info.setLong(viewMode);
		AppState.saveInfo(info);
	}

	/**
	 * Lists the foreground patient's action items except templates and the item already shown; the
	 * list is empty when there is no patient or the patient is unlinked.
	 */
	private SmartList<TermRecord> getSwapTargets()
	{
		ClinicalNode patient = Session.getForegroundPatient();
		if (patient != null && !patient.isUnlinked())
		{
			SmartList<TermRecord> result = new SmartList<TermRecord>();
			ArrayList all = ObservationUtil.getActionItems(patient);
			for (int i = 0; i < SmartList.sizeOf(all); i++)
			{
				TermRecord action = (TermRecord)all.get(i);
				PxIdentifier source = action.getSource();
				if (source.matchesTagName("Template") == false && source.equals(key) == false)
				{
					result.add(action);
				}
			}
			return result;
		}
		return new SmartList<TermRecord>();
	}

	public static void openObservations(PxIdentifier key, String patientId, boolean editable, boolean allowSwap)
	{
		Screen screen = new ObservationsScreen(key, editable, allowSwap);
		screen.setPatientId(patientId);
		ScreenRouter.openScreen(screen);
	}

	/**
	 * Requires pager to exist. For a key that is neither a fluid balance entry nor a scoring
	 * group, only a warning is logged and currentScreen keeps its earlier value.
	 */
	@SuppressWarnings("synthetic-access")
	private void rebuildScreen()
	{
		String uid = key.getUniqueId();
		if (key.matchesTagName("FluidBalanceEntry"))
		{
			currentScreen = new FluidBalanceScreen3(editable);
		}
		else if (key.matchesTagName("ScoringGroup"))
		{
			ScoringGroup group = ScoringGroup.findByUniqueId(uid);
			if (viewMode == 1L)
			{
				currentScreen = new GraphScreen(group);
			}
			else if (viewMode == 2L)
			{
				currentScreen = new PagedTablePanel(group);
			}
			else
			{
				currentScreen = new PatientGraphScreen(group);
			}
		}
		else
		{
			Logger.logWarning("Unexpected action [" + key + "]");
		}
		// The first build adds the screen; later builds insert the new screen at index 0, ahead of
		// the screens already in the pager.
		if (pager.getScreenCount() == 0)
		{
			pager.addScreen(currentScreen, "");
		}
		else
		{
			pager.insertScreen(0, currentScreen, "");
		}
		updateMenu();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void hideFabButton()
	{
		super.hideFabButton();
		if (pendingRecord)
		{
			pendingRecord = false;
			currentScreen.onRefreshResult(null);
			updateMenuAsync();
		}
	}

	@Override
	protected SmartList<MenuEntry> getToolbarButtonsImpl()
	{
		SmartList<MenuEntry> menu = new SmartList<MenuEntry>();
		ClinicalNode patient = Session.getForegroundPatient();
		if (patient == null)
		{
			return new SmartList<MenuEntry>();
		}
		TermRecord action = ObservationUtil.findAction(patient, key);
		boolean canAdd = editable && action != null;
		String btn = ObservationUtil.getActionLabel(key);
		// The record button appears only when the screen is editable and the patient has an action
		// for key.
		menu.addIf(MenuEntry.create("pen_and_paper_icon", btn, "Record Observations", MenuEntry.Visibility.ALWAYS, false), canAdd);
		menu.add(MenuEntry.createFromName("filter", "Filters", MenuEntry.Visibility.ALWAYS, false));
		boolean isScoringGroup = key.matchesTagName("ScoringGroup");
		// Each view entry is shown only for scoring groups and only when it is not the current
		// mode; e.g. with viewMode 1, View chart and View grid are offered.
		menu.addIf(MenuEntry.createFromName("", "View chart", MenuEntry.Visibility.OVERFLOW_ONLY, false), viewMode != 0L && isScoringGroup);
		menu.addIf(MenuEntry.createFromName("", "View grid", MenuEntry.Visibility.OVERFLOW_ONLY, false), viewMode != 2L && isScoringGroup);
		menu.addIf(MenuEntry.createFromName("", "View graph", MenuEntry.Visibility.OVERFLOW_ONLY, false), viewMode != 1L && isScoringGroup);
		if (allowSwap)
		{
			ArrayList swap = getSwapTargets();
			for (int i = 0; i < SmartList.sizeOf(swap); i++)
			{
				TermRecord ref = (TermRecord)swap.get(i);
				String desc = Localizer.formatObject("Swap to {0}", ref.getComment());
				PxIdentifier target = ref.getSource();
				// Encodes the target as SwapTo_<tag>_<uid>; handleUnknownAction splits on
				// underscores and reads part 1 as the tag and part 2 as the uid.
				String swapCommand = "SwapTo_" + target.getTagName() + "_" + target.getUniqueId();
				menu.add(MenuEntry.create("", desc, swapCommand, MenuEntry.Visibility.OVERFLOW_ONLY, false));
			}
		}
		return menu;
	}

	@Override
	public boolean handleUnknownAction(String funcName)
	{
		if (funcName.equals("View grid"))
		{
			setViewMode(2);
		}
		else if (funcName.equals("View chart"))
		{
			setViewMode(0);
		}
		else if (funcName.equals("View graph"))
		{
			setViewMode(1);
		}
		else if (funcName.equals("Record Observations"))
		{
			// Flagged before the action starts, so the next hideFabButton call refreshes the data.
			pendingRecord = true;
			ClinicalNode patient = Session.getForegroundPatient();
			TermRecord action = ObservationUtil.findAction(patient, key);
			ObservationUtil.performAction(action, patient);
		}
		else if (funcName.startsWith("SwapTo_"))
		{ // Format: SwapTo_<tag>_<uid>
			ArrayList bits = StringUtils.split(funcName, "_");
			String tag = (String)bits.get(1);
			String uid = (String)bits.get(2);
			switchTemplate(new PxIdentifier(uid, tag));
		}
		else if (funcName.equals("Filters"))
		{
			FilterOptions.openFilters(Session.getForegroundPatient());
		}
		else
			return false;
		// Reached for every command handled above; false is returned only for unknown commands.
		return true;
	}

	@Override
	protected ViewItem createLayout()
	{
		// Tabs are hidden and swiping is off, so the pager shows one screen at a time.
		pager = createTabScreen(ScreenContainer.TabStyle.NO_TABS);
		pager.setSwipingEnabled(false);
		rebuildScreen();
		return pager;
	}
}
