/*
 * Shows a day-by-day fluid balance table for the foreground patient, with one row for each date in
 * the patient's observation date range. The constructor builds the column headings. Each time the
 * FAB is hidden, the rows are rebuilt from the patient's fluid entries and weight readings, both
 * grouped by calendar day. Each row carries its date and that day's entries as two trailing items
 * after the visible columns. Tapping a row reads those items back to open the day's detail screen
 * or to report that the day has no entries.
 */
package app.clinical;

import java.util.Calendar;

public class FluidBalanceScreen3 extends Screen implements RowClickListener
{
	private ItemRegistry table = null;
	/**
	 * Field initialisers run before the constructor body, so buildTable already sees this flag; it
	 * adds the Offered heading and the matching row value together.
	 */
	private boolean includeOffered = FluidBalanceEntry.hasIncomingPresets(), editable = false;
	private PagedScrollPanel view = null;
	private MultiValueMap<DateTime, SmartList<Diagnosis>> weightEntries = null;

	public FluidBalanceScreen3(boolean editable)
	{
		this.editable = editable;
		setTitleFormatted("Fluid Balance");
		buildTable();
	}

	private void buildTable()
	{
		ItemList headings = new ItemList();
		headings.createLocalisedItemFull("Date", 1, false, LayoutContainer.Alignment.START, 1);
		headings.createLocalisedItemFull("Total\nInput", 1, false, LayoutContainer.Alignment.END, 2);
		headings.createLocalisedItemFull("Total\nOutput", 1, false, LayoutContainer.Alignment.END, 2);
		headings.createLocalisedItemFull("Daily\nBalance", 1, false, LayoutContainer.Alignment.END, 2);
		headings.createLocalisedItemFull("Cumul.\nBalance", 1, false, LayoutContainer.Alignment.END, 2);

		if(includeOffered)
			headings.createLocalisedItemFull("Total\nOffered", 1, false, LayoutContainer.Alignment.END, 2);

		headings.createLocalisedItemFull("Weight", 1, false, LayoutContainer.Alignment.END, 1);
		table = new ItemRegistry(headings);
	}

	/**
	 * Sums the day's quantities by entry type (type 0 into input, 1 into output, 2 into offered;
	 * any other type is skipped). A category is marked estimated if any of its entries is. The
	 * method appends one row and returns the running total for the next day.
	 */
	private long addDayTotals(ItemRegistry table, MultiValueMap<DateTime, SmartList<FluidBalanceEntry>> entries,
			MultiValueMap<DateTime, SmartList<Diagnosis>> weightEntries, long cumulativeBalance, DateTime now)
	{
		SmartList<FluidBalanceEntry> dayEntries = entries.getListOrEmpty(now);
		long totalIn = 0, totalOut = 0, offered = 0;
		boolean inEstimated = false, outEstimated = false, offEstimated = false;

		for(int i = 0; i < dayEntries.size(); i++)
		{
			FluidBalanceEntry entry = dayEntries.get(i);
			long quantity = entry.getQuantityMillilitres();
			int type = entry.getType();

			if(type == 0)
			{
				totalIn += quantity;

				if(entry.getEstimated())
					inEstimated = true;
			}
			else if(type == 1)
			{
				totalOut += quantity;

				if(entry.getEstimated())
					outEstimated = true;
			}
			else if(type == 2)
			{
				offered += quantity;

				if(entry.getEstimated())
					offEstimated = true;
			}
		}
		long dailyBalance = totalIn + totalOut;
		// For example, daily balances of 300 and then -100 give cumulative values of 300 and 200.
		cumulativeBalance += dailyBalance;
		SmartList<Object> cols = new SmartList<Object>();
		cols.add(now.toDateText());
		cols.add(FluidBalanceText.formatVolume(inEstimated, totalIn));
		cols.add(FluidBalanceText.formatVolume(outEstimated, -totalOut));
		cols.add(FluidBalanceTargets.formatSigned(dailyBalance));
		cols.addLong(cumulativeBalance);

		if(includeOffered)
			cols.add(FluidBalanceText.formatVolume(offEstimated, offered));

		cols.add(getWeightNote(weightEntries, now));
		// These two trailing items must stay last, because onResult reads the date at size-2 and
		// the entry list at size-1.
		cols.add(now);
		cols.add(dayEntries);
		table.addGroup(cols);
		return cumulativeBalance;
	}

	public static MultiValueMap<DateTime, SmartList<FluidBalanceEntry>> loadFluidEntries(Patient patient)
	{
		// Keys are the date part of each entry's consultation date, which matches the date-only
		// days that loadData steps through.
		return MultiValueMap.groupBy(patient.getFluidBalanceEntries(), KeyExtractor.compose(ConsultationRecord.BY_CON_DATE, DateTime.DATE_PART));
	}

	public static MultiValueMap<DateTime, SmartList<Diagnosis>> loadWeightEntries(Patient patient)
	{
		return MultiValueMap.groupBy(patient.getReadCodeEvents("WEIGHT_ON_EXAM_SNOMED"), KeyExtractor.compose(ConsultationRecord.BY_CON_DATE, DateTime.DATE_PART));
	}

	public static <K> String getWeightNote(MultiValueMap<K, SmartList<Diagnosis>> entries, K now)
	{
		// Takes the entry that comes first by DATE_ORDER2 among that day's readings; a day without
		// readings gives an empty cell.
		Diagnosis weightEntry = entries.<Diagnosis>getListOrEmpty(now).minBy(NoteContent.DATE_ORDER2);
		return weightEntry == null ? "" : weightEntry.getValueRangeText();
	}

	private void loadData()
	{
		Patient patient = Session.getForegroundPatient();
		Pair<DateTime,DateTime> dateRange = ObservationUtil.getDateRange(patient);
		DateTime startDate = DateTime.dateOnly(dateRange.getFirst());
		// With no start date the table falls back to one month ago, and with no end date it runs
		// to tomorrow.
		if(startDate.isNull())
			startDate = DateTime.offsetFromNow(-1, Calendar.MONTH);

		DateTime endDate = DateTime.dateOnly(dateRange.getSecond());
		if(endDate.isEmpty())
			endDate = DateTime.offsetFromNow(1, Calendar.DATE);

		MultiValueMap<DateTime, SmartList<FluidBalanceEntry>> entries = loadFluidEntries(patient);
		weightEntries = loadWeightEntries(patient);
		table.clearItems();
		long cumulativeBalance = 0;

		// The loop includes endDate. The running total is passed through each call, so the days
		// must be visited in order.
		for(DateTime now = startDate; now.notAfter(endDate); now = DateTime.offset(now, 1, Calendar.DATE))
			cumulativeBalance = addDayTotals(table, entries, weightEntries, cumulativeBalance, now);
	}

	@Override public void hideFabButton()
	{
		super.hideFabButton();
		view.setRowStyle(this);
		loadData();
		view.refreshScrollControls();
		updateMenuAsync();
	}

	@Override public void onResult(SelectionList event)
	{
		int childCount = event.size();
		DateTime dateTime = (DateTime) event.getItem(childCount - 2);
		SmartList<FluidBalanceEntry> dayEntries = (SmartList<FluidBalanceEntry>) event.getItem(childCount - 1);
		// Every day in the range gets a row even without entries, so an empty list can arrive
		// here.
		if(CollectionUtils.isNullOrEmpty(dayEntries))
			Dialogs.showLongMessage(Localizer.formatObject("There are no fluid balance entries on {0}.", dateTime));
		else
			FluidBalanceScreen2.open(dateTime, editable);
	}

	@Override public boolean isSimpleTree(ViewItem item)
	{
		return true;
	}

	@Override public ViewItem createLayout()
	{
		view = new PagedScrollPanel(this, table);
		view.setListEnabled(true);
		return view;
	}
}
