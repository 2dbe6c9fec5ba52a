/*
 * Shows a scoring group's chart data as a table that pages sideways. Each grid row is a table
 * column and each grid column is a table row. The window of grid rows shown is the half-open range
 * rowStart to rowEnd, moved by the Previous and Next actions. Records are built lazily from the
 * foreground patient and discarded by setOnSelect or onRefreshResult. The rebuild waits until
 * hideFabButton when the FAB is not hidden. createLayout must run before refreshTable, because
 * refreshTable uses the header panel, buttons and warning row built there. setColumns must also
 * run first, because it creates the table model.
 */
package app.clinical;

public class PagedTablePanel extends Screen implements Selectable {
	private ScoringGroup titleSource = null;
	/**
	 * Exclusive end of the window. It stays -1 until getRecords sets it to the row count, so the
	 * first page shows the last rows.
	 */
	private int rowEnd = -1;
	private int rowStart = -1;
	private ItemList table = null;
	private ItemRegistry tableModel = null;
	private ScoringGroupGrid records = null;
	private boolean refreshPending = false;
	private RowWrapper clockWarningButton = null;
	private MedicationListView headerPanel = null;
	private TextDisplayable previousButton = null;
	private TextDisplayable nextButton = null;

	public PagedTablePanel(ScoringGroup group) {
		this.setTitle(group.getName());
		this.titleSource = group;
		DatabaseService.getInstance().addPreferenceListenerWrapper(this, 48L);
		DatabaseService.getInstance().addPreferenceListenerWrapper(this, 49L);
		DatabaseService.getInstance().addPreferenceListenerWrapper(this, 50L);
	}

	/**
	 * Builds one table row from a single grid column: its name, then one cell per window row
	 * coloured by that cell's score. The row is dropped when every cell is blank. Otherwise it is
	 * padded with empty cells to the table width.
	 */
	private void addRow(int column) {
		ScoringGroupGrid grid = this.getRecords();
		SmartList cells = new SmartList();
		SelectionList row = new SelectionList(this.tableModel, cells);
		cells.add(grid.getColumnName(column));
		boolean hasValue = false;

		for (int index = this.rowStart; index < this.rowEnd; ++index) {
			String text = grid.getCellText(column, index);
			cells.add(text);
			int score = grid.getScoreValue(column, index);
			Colour colour = new Colour(score);
			row.setDecoration(cells.size() - 1, colour);
			if (!StringUtils.isBlank(text)) {
				hasValue = true;
			}
		}

		if (hasValue) {
			while (cells.size() < this.table.getItemCount()) {
				cells.add("");
			}

			this.tableModel.addItem(row);
		}

	}

	/**
	 * The Total row holds each window row's note, coloured by its row score. An empty grid adds no
	 * totals row.
	 */
	private void addTotalsRow(ScoringGroupGrid grid) {
		if (grid.getRowCount() != 0) {
			SmartList cells = new SmartList();
			SelectionList row = new SelectionList(this.tableModel, cells);
			cells.addLabel("Total");

			for (int index = 0; index < this.rowEnd - this.rowStart; ++index) {
				cells.add(grid.getRowNote(this.rowStart + index));
				int score = grid.getRowScore(this.rowStart + index);
				Colour colour = new Colour(score);
				// The index is offset by one because cell 0 holds the "Total" label.
				row.setDecoration(index + 1, colour);
			}

			while (cells.size() < this.table.getItemCount()) {
				cells.add("");
			}

			this.tableModel.addItem(row);
		}
	}

	/**
	 * Column 0 holds the start-aligned row labels in small text, and the remaining columns are
	 * centred data columns. For example, 4 columns give 3 visible grid rows.
	 */
	private ItemList createTableModel(int columnCount) {
		ItemList list = new ItemList();
		ComponentProperties firstColumn = list.createItem("", 1, false, LayoutContainer.Alignment.START);
		firstColumn.setMinWidth(0);
		firstColumn.setStyle(StyledText.TextStyle.BODY_SMALL);

		for (int column = 1; column < columnCount; ++column) {
			list.createItem("", 1, false, LayoutContainer.Alignment.CENTRED);
		}

		return list;
	}

	/**
	 * Rebuilding the records also moves rowEnd to the row count, so a refresh jumps back to the
	 * newest rows.
	 */
	private ScoringGroupGrid getRecords() {
		if (this.records == null) {
			Patient patient = Session.getForegroundPatient();
			this.records = ObservationUtil.buildChartRows(patient, this.titleSource);
			this.rowEnd = this.records.getRowCount();
		}

		return this.records;
	}

	/**
	 * The window ends at rowEnd and is one column short of the table width, because the first
	 * column holds labels. For example, with 4 columns and rowEnd 10, it shows rows 7 to 9.
	 */
	private void refreshTable() {
		ScoringGroupGrid grid = this.getRecords();
		int visibleRows = this.table.getItemCount() - 1;
		int start = this.rowEnd - visibleRows;
		this.rowStart = start;
		// Keep a full page when the window would start before the first row
		if (start < 0) {
			this.rowStart = 0;
			this.rowEnd += -start;
		}

		int rowCount = grid.getRowCount();
		// The window is clamped after the shift above. For example, with 2 rows and 3 visible,
		// start is -1, so rowStart becomes 0 and rowEnd becomes 3, then 2 after the clamp.
		this.rowEnd = Math.min(this.rowEnd, rowCount);
		this.tableModel.clearItems();
		Reportable group = grid.getScoringGroup();
		if (!group.isTableLess()) {
			this.addTotalsRow(grid);
		}

		for (int column = 0; column < grid.getColumnCount(); ++column) {
			this.addRow(column);
		}

		// Header labels are set only for columns that hold data, so a short grid leaves the later
		// headers untouched.
		int headerCount = Math.min(this.table.getItemCount() - 1, this.rowEnd - this.rowStart);

		for (int index = 0; index < headerCount; ++index) {
			this.table.getItem(index + 1).setLabel(grid.getRowLabel(this.rowStart + index));
		}

		this.headerPanel.setModel(this.tableModel);
		this.updatePagingButtons(rowCount);
		// The clock-change warning is shown only when EscalationUtils finds a recent result among
		// the rows in the current window.
		boolean showWarning = EscalationUtils.hasRecentResult(((SmartList) grid.getRows()).subListCopy(this.rowStart, this.rowEnd));
		this.clockWarningButton.setVisible(showWarning);
	}

	private void updatePagingButtons(int rowCount) {
		this.previousButton.setPxEnabled(this.rowStart > 0);
		this.nextButton.setPxEnabled(this.rowEnd < rowCount);
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		if (this.refreshPending) {
			this.refreshTable();
		}

	}

	@Override
	public boolean isSelected() {
		return true;
	}

	/**
	 * Data has changed, so the cached records are dropped and the table is rebuilt now or, if the
	 * FAB is showing, once hideFabButton runs.
	 */
	@Override
	public void setOnSelect(Preference2 preference) {
		this.records = null;
		if (this.isFabHidden()) {
			this.refreshTable();
		} else {
			this.refreshPending = true;
		}

	}

	@Override
	public boolean isStaticTree(ViewItem item) {
		return false;
	}

	@Override
	public boolean isSimpleTree(ViewItem item) {
		return false;
	}

	@Override
	public Colour resolveBackground(ViewItem item) {
		return Colour.OFF_WHITE;
	}

	public void setColumns(int width) {
		// One column per 100 units of width, using integer division, so a width of 450 gives 4
		// columns. The model is rebuilt only when that count changes, but the table is refreshed
		// on every call.
		int columnCount = width / 100;
		if (this.table == null || this.table.getItemCount() != columnCount) {
			this.table = this.createTableModel(columnCount);
			this.tableModel = new ItemRegistry(this.table);
		}

		this.refreshTable();
	}

	@Override
	public boolean handleUnknownAction(String action) {
		// Each step moves rowEnd by one and lets refreshTable work out rowStart. At the first
		// page, Previous leaves the window unchanged, because the shift back to 0 restores rowEnd.
		// For example, rowEnd 3 drops to 2, start becomes -1, and the window goes back to rows 0
		// to 2.
		if (action.equals("Previous")) {
			--this.rowEnd;
			this.refreshTable();
		} else if (action.equals("Next")) {
			++this.rowEnd;
			this.refreshTable();
		} else {
			if (!action.equals("ClockChangeWarning")) {
				return false;
			}

			Dialogs.showWarning(EscalationUtils.getCurrentClockChangeWarning());
		}

		return true;
	}

	@Override
	protected ViewItem createLayout() {
		LayoutContainer layout = this.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		layout.setStretchColumn(2);
		this.clockWarningButton = ScheduleObsScreen.buildWarningRow(this);
		layout.addChild(this.clockWarningButton);
		this.clockWarningButton.setActionCommand("ClockChangeWarning");
		this.headerPanel = new MedicationListView(this);
		layout.addChild(this.headerPanel);
		LayoutContainer pager = this.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		pager.setStretchColumn(2);
		String previousLabel = Character.toString('\u2190');
		TextDisplayable.Emphasis emphasis = TextDisplayable.Emphasis.LOW_EMPHASIS;
		this.previousButton = this.createButton(emphasis, previousLabel, "Previous");
		pager.addChild(this.previousButton);
		StyledText spacer = this.createBodyLabel("");
		pager.addChild(spacer);
		String nextLabel = Character.toString('\u2192');
		this.nextButton = this.createButton(emphasis, nextLabel, "Next");
		pager.addChild(this.nextButton);
		layout.addChild(pager);
		return layout;
	}

	@Override
	public void onRefreshResult(Object result) {
		this.records = null;
		if (this.isFabHidden()) {
			this.refreshTable();
		} else if (this.table != null) {
			this.refreshPending = true;
		}

	}

	@Override
	public boolean isHorizontallyScrollable() {
		return true;
	}
}
