package app.clinical;

import app.clinical.StyledText.TextStyle;
import app.clinical.IconWidget.IconColour;
import app.clinical.IconWidget.IconSize;
import java.util.ArrayList;

/**
 * Table widget that shows an ItemRegistry with a navigation bar, header row, row list and footer
 * row. It can page across the source columns one column at a time (mode 1) or by ColumnGroup (mode
 * 2).
 */
public class PagedScrollPanel extends AbstractCompoundWidget
{
	//
	// Members
	// 
	
	/** Table section holding the rows */
	private TableSection rowPanel = null;

	/** Model being displayed */ 
	private ItemRegistry _displayedModel = null;
	
	/** Full model supplied by the caller */
	private ItemRegistry _baseModel = null;

	/** Data model from the previous refresh cycle */
	private ItemRegistry _lastModel = null;
	
	/** Scroll mode - 0 for no scrolling, 1 to scroll one column at a time, 2 to scroll by column group */
	private int _scrollMode = 0;
	
	/** Option to always show the first column ahead of the scrolled columns */
	private boolean _includeLeadingSlot = false;
	
	/** Number of columns per page when scrolling one column at a time - defaults to unlimited */
	private int _pageSize = Integer.MAX_VALUE;
	
	/** Index of the first data column currently displayed */ 
	private int _columnOffset = 0;
	
	/** List of column groups when using scroll groups mode */
	private SmartList<ColumnGroup> _columnGroups = null;
	
	/** Currently displayed column group */
	private int _groupIndex = 0;

	/** The root layout within the container */
	private LayoutContainer _rootLayout = null;

	/** Pointer to the header row */
	private TableWidget _headerRow = null;
	
	/** List view for all the rows */
	private ListView2<SelectionList> _listView = null;

	/** Pointer to the footer row */
	private TableWidget _footerRow = null;
	
	/** The header section layout */
	private LayoutContainer _headerSection = null;

	/** The footer section layout */
	private LayoutContainer _footerSection = null;

	/** The navigation bar layout */
	private LayoutContainer navBar = null;
	
	/** Layout for the left button */
	private LayoutContainer leftButtonRow = null;
	
	/** Layout for the right button */
	private LayoutContainer rightButtonRow = null;

	/** Label for the left page button */
	private StyledText previousLabel = null;

	/** Label for the right page button */
	private StyledText nextLabel = null;

	/** Title for current page */
	private StyledText pageTitle = null;

	
	
	
	//
	// Constructors
	// 
	
	/**
	 * Constructor
	 * 
	 * @param screen The screen the panel will appear on
	 * @param model The model to display in the panel
	 */
	public PagedScrollPanel(Screen screen, ItemRegistry model)
	{
		// With an unlimited page size, setScrollMode(1) is refused later, so this panel can only
		// use group scrolling or none.
		this (screen, model, 0, false, Integer.MAX_VALUE);
		
	}
	
	
	/**
	 * Constructor allowing for page formatting by number of columns or grouped by tables
	 * 
	 * @param screen The screen the panel will appear on
	 * @param model The model to display in the panel
	 * @param scrollMode Scroll mode - 0 for no scrolling, 1 to scroll one column at a time, 2 to scroll by column group
	 * @param includeLeadingSlot Option to always show the first column ahead of the scrolled columns
	 * @param pageSize Number of columns per page when scrolling one column at a time
	 */
	public PagedScrollPanel(Screen screen, ItemRegistry model, int scrollMode, boolean includeLeadingSlot, int pageSize)
	{
		super (screen);
		
		// Use base model for initial display
		_displayedModel = model;
		// Both models start as the same object. refreshScrollControls derives the displayed model
		// from _baseModel, which is never replaced.
		_baseModel = model;
		
		_scrollMode = scrollMode;
		_includeLeadingSlot = includeLeadingSlot;
		_pageSize = pageSize;
		
		// Extract column groups (if supplied)
		_columnGroups = model.buildIndex();

		// Pre-build the row panel (from base data model)
		rowPanel = new TableSection (screen, model, _baseModel, this);
		
		// rowPanel must exist first, because createLayout hands it to the list view.
		initLayout();
		
	}


	
	
	//
	// Interface methods
	// 

	/**
	 * Builds the full set of scroll offsets that can be displayed
	 * 
	 * @return Array of all possible scroll offsets
	 */
	public int[] buildPageIndices()
	{
		// These values match what scrollOffset() stamps on rows: 0 for no scrolling,
		// columnOffset+1 for column mode, and 1000000+groupIndex for group mode. For example, 3
		// items and 2 groups give [0,1,2,3,1000000,1000001]. The two ranges only stay apart while
		// the item count is below 1000000.
		SmartList<Integer> ans = new SmartList<Integer>();
		ans.add(0);
		
		// Offsets for per-column scrolling
		ItemList source = _baseModel.getSource();
		for (int i=0; i<source.getItemCount(); ++i) 
		{
			ans.add(i+1);
		}
		
		// Offsets for column group scrolling
		if (_columnGroups != null)
		{
			for (int i = 0; i < _columnGroups.size(); ++i) {
				ans.add (1000000+i);
			}
		}
		
		return ans.toIntArray();
	}

	/**
	 * Returns the scrolling mode currently in use
	 * 
	 * @return Scrolling mode currently in use
	 */
	public int getScrollMode()
	{
		return _scrollMode;
	}
	
	/**
	 * Allows the caller to define the scrolling mode
	 * 
	 * @param scrollMode The scrolling mode to use
	 */
	public void setScrollMode(int scrollMode)
	{
		// Mode 1 needs a finite page size and mode 2 needs column groups. A refused mode leaves
		// the current mode and offsets unchanged. This method does not refresh, so callers follow
		// it with refreshScrollControls().
		if (scrollMode == 1)
		{
			// Check there is a paging size to work with
			if (_pageSize == Integer.MAX_VALUE)
			{
				Logger.logWarning("invalid mode - not configured for per-column scrolling");
				return;
			}
			
			// Use the first column of the model as the 'left' column
			_columnOffset = 0;
		}
		
		if (scrollMode == 2)
		{
			// Double-check we have a set of column groups to work with
			if (_columnGroups == null)
			{
				Logger.logWarning("invalid mode - no column groups configured");
				return;
			}
			
			// Reset group index
			_groupIndex = 0;
		}
		
		// Store the new scroll mode
		_scrollMode = scrollMode;
	}
	
	
	/**
	 * Allows caller to set the row style handler
	 * 
	 * @param handler The row style handler
	 */
	public void setRowStyle(RowClickListener handler)
	{
		rowPanel.setClickListener(handler);
	}
	
	
	/**
	 * Force an immediate refresh of the scroll controls
	 */
	public void refreshScrollControls()
	{
		// Are the scroll controls active?
		boolean active = false;

		// Modes 0 and unrecognised modes leave the controls hidden and show the base model
		// unchanged.
		if (_scrollMode != 0)
		{		
			// Extract the base data model
			ItemList source = _baseModel.getSource();
			_baseModel.getItems();
			
			// Are we in column or group scroll mode?
			if (_scrollMode == 1)
			{
				// Column mode shows controls only when columns overflow one page. For example, a
				// page size of 4 with 10 items turns them on.
				active = (_pageSize < source.getItemCount());
			}
			else if (_scrollMode == 2)
			{
				// Group mode always shows the controls
				active = true;
			}
			else
			{
				Logger.logWarning("Unhandled scroll mode " + _scrollMode);
			}
			
		}
		
		// Ensure visibility matches current context
		navBar.setVisible (active);
		
		// Are the scroll controls active?
		if (active)
		{
			
			// Extract the base data model data
			ItemList source = _baseModel.getSource();
			
			// Update the data model with column details for this page
			SmartList<Integer> columns = new SmartList<Integer>();
			
			// columns collects source indices in display order. The subset model below is built in
			// exactly this order.
			if (_scrollMode == 1)
			{
				// Make sure have a reasonable starting column (i.e. truly on first column of a new page)
				int pageSize = _pageSize;
				// Column 0 is pinned, so only pageSize-1 data columns fit. The offset is kept at 1
				// or more so column 0 is not shown twice. With a page size of 4 and offset 0, the
				// columns are [0,1,2,3].
				if (_includeLeadingSlot)
				{
					columns.add (0);
					
					// Reduce real data capacity by one column
					--pageSize;
					
					// Force current starting location to real data if at left edge
					if (_columnOffset == 0)
					{
						_columnOffset = 1;
					}
				}

				// Load up the next block of real data columns
				for (int i=_columnOffset; i<_columnOffset+pageSize; ++i)
				{
					// Scroll right is only enabled while offset+pageSize is below the item count,
					// so button-driven offsets keep these indices inside the source.
					columns.add (i);
				}

				// Enable the left button only if there are earlier data columns
				if (_includeLeadingSlot)
				{
					// With the leading slot, offset 1 is the left edge.
					leftButtonRow.setPxEnabled (_columnOffset > 1);
				}
				else
				{
					leftButtonRow.setPxEnabled (_columnOffset > 0);				
				}

				// Enable the right button only if there are later data columns
				rightButtonRow.setPxEnabled (_columnOffset+pageSize >= source.getItemCount() ? false : true);
				
				// For paging-by-ones mode we don't need this
				previousLabel.setVisible(false);
				nextLabel.setVisible (false);
				pageTitle.setText("");
			}
			else if (_scrollMode == 2)
			{
				// Identify the current set of columns to show
				ColumnGroup cg = _columnGroups.get (_groupIndex);
				// Group mode shows exactly the group's indices, with no leading slot.
				columns.addAll (cg.getColumnIndices());
				
				// Identify button state and associated text
				ColumnGroup prevCg = _columnGroups.getOrNull (_groupIndex-1);
				ColumnGroup nextCg = _columnGroups.getOrNull (_groupIndex+1);
				
				// At either end getOrNull yields null, which disables that button and hides its
				// label.
				if (prevCg != null)
				{
					leftButtonRow.setPxEnabled (true);
					previousLabel.setTextOrHide (prevCg.getTitle());
				}
				else
				{
					leftButtonRow.setPxEnabled (false);
					previousLabel.setTextOrHide ("");
				}
				
				if (nextCg != null)
				{
					rightButtonRow.setPxEnabled (true);
					nextLabel.setTextOrHide (nextCg.getTitle());
				}
				else
				{
					rightButtonRow.setPxEnabled (false);
					nextLabel.setTextOrHide ("");
				}
				
				// Assign title of current page
				pageTitle.setText (cg.getTitle());
			}
			else
			{
				Logger.logWarning("Unhandled scroll mode " + _scrollMode);
			}

			
			// Reconstruct a subset model
			ItemList ans = new ItemList();
			for (int i=0; i<columns.size(); ++i)
			{
				Integer col = columns.get(i);
				ans.addItem(source.getItem(col));
			}
			
			// Attach a registry to the new source records
			ItemRegistry subsetModel = new ItemRegistry(ans);

			// Load up rows
			ArrayList<SelectionList> rows = _baseModel.getItems();
			// Every base row is cut down to the same columns and bound to the subset registry.
			for (int i=0; i<rows.size(); ++i)
			{
				SelectionList src = rows.get(i);
				SelectionList subsetModelRow = src.subset(columns, subsetModel);
				subsetModel.addItem (subsetModelRow);
			}

			// Preserve selected row
			SelectionList selectedData = _baseModel.getCurrent();
			// The selected row is carried into the subset so the footer can still show it.
			if (selectedData != null)
			{
				SelectionList subsetSelectedData = selectedData.subset(columns, subsetModel);
				subsetModel.setCurrent (subsetSelectedData);
			}
			
			
			// A new subset model is created on every active refresh, so the block below reruns
			// each time. With the base model, it only runs on the first refresh.
			_displayedModel = subsetModel; 
		}
		
		
		else
		{
			_displayedModel = _baseModel;
		}
		
		// Are we setting up a brand new data model for display
		if (_displayedModel != _lastModel)
		{			
			// Assign the current scroll offset to every row
			int pos = scrollOffset();
			// Rows are stamped with the same offset values that buildPageIndices() produces.
			ArrayList<SelectionList> rows = _displayedModel.getItems();
			for (int i=0; i<rows.size(); ++i)
			{
				rows.get(i).setPosition(pos);
			}
			
			// The row section's source is only replaced when the model object changes.
			rowPanel.setSource(_displayedModel);
		}

		// Finally, extract the records to display in the table section
		SmartList<SelectionList> rows = _displayedModel.getItems();
		rowPanel.setItems (rows);
		
		// Kept for the identity comparison on the next refresh.
		_lastModel = _displayedModel;
		
		// Header and footer are rebuilt after the displayed model is chosen, because both read
		// from it.
		updateHeader();
		updateFooter();
	}
	
	
	
	//
	// Non-recycle code
	// 

	/**
	 * Works out the position value for the current scroll state
	 * 
	 * @return The scroll offset for the current mode
	 */
	private int scrollOffset()
	{
		// Mode 1 adds 1 so that offset 0 stays distinct from the no-scroll value 0. Mode 2 with
		// group 2 gives 1000002.
		int ans = 0;
		
		if (_scrollMode == 1)
		{
			ans = _columnOffset + 1;
		}
		else if (_scrollMode == 2)
		{
			ans = _groupIndex + 1000000;
		}
		else if (_scrollMode == 0)
		{
			// Do nothing
		}
		else
		{
			Logger.logWarning("Unhandled scroll mode " + _scrollMode);
		}
		
		return ans;
	}
	
	
	/**
	 * Rebuilds the footer row based on the current selected record
	 */
	private void updateFooter()
	{
		// Tear down any existing row controls
		if (_footerRow != null)
		{
			// The old footer is always removed. A new one is added only when there is a current
			// record.
			_footerSection.removeChild(_footerRow);
			_footerRow = null;
		}
		
		// Extract the current record - if there is none then there'll be nothing to display
		SelectionList rec = _displayedModel.getCurrent();
		if (rec != null)
		{
			// Synchronise content
			_footerRow = rowPanel.createRowOfType (TableWidget.SectionStyle.FOOTER);
			_footerSection.addChild(_footerRow);
			_footerRow.setRowValues (rec);
		}
	}
	
	
	/**
	 * Rebuilds the header row based on the displayed model
	 */
	private void updateHeader()
	{
		// Tear down any existing row controls
		if (_headerRow != null)
		{
			_headerSection.removeChild(_headerRow);
			_headerRow = null;
		}

		// The header is rebuilt on every refresh from the displayed model's item names.
		_headerRow = rowPanel.createRowOfType(TableWidget.SectionStyle.HEADER);
		_headerSection.addChild(_headerRow);
		
		// Use a selection list as the data source
		ItemList source = _displayedModel.getSource();
		SelectionList headers = new SelectionList(_displayedModel, source.getItemNames());
		_headerRow.setRowValues (headers);
		
	}	
	

	
	/**
	 * Handles the scroll left and scroll right commands
	 */
	@Override
	public boolean onButtonPressed(String action)
	{
		// Are we scrolling the table to the left?
		if (action.equals ("Scroll Left"))
		{
			// Offsets are not clamped here. The edges are held by refreshScrollControls disabling
			// the matching button.
			if (_scrollMode == 1)
			{
				--_columnOffset;
			}
			else if (_scrollMode == 2)
			{
				--_groupIndex;
			}
			else
			{
				Logger.logWarning("Unhandled scroll mode " + _scrollMode);
			}

			refreshScrollControls();
		}
		else if (action.equals ("Scroll Right"))
		{
			if (_scrollMode == 1)
			{
				++_columnOffset;
			}
			else if (_scrollMode == 2)
			{
				++_groupIndex;
			}
			else
			{
				Logger.logWarning("Unhandled scroll mode " + _scrollMode);
			}

			refreshScrollControls();
		}
		else
		{
			// Only the two scroll actions are consumed here. Anything else goes to the parent.
			return super.onButtonPressed(action);
		}
		
		return true;
	}
	
	
	/**
	 * Allows the caller to control the loading state of the grid
	 * 
	 * @param enabled The state passed on to the list view
	 */
	public void setListEnabled(boolean enabled)
	{
		_listView.setLoading (enabled);
	}
	
	/**
	 * Generates the layout for the object which includes the navigation bar,
	 * header, row list and footer
	 * 
	 * @return The root layout container
	 */
	@Override
	protected ActionContainer createLayout(Screen screen)
	{
		// Add the top-level layout
		_rootLayout = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		
		_rootLayout.setItemGap(Spacing.NONE);
		_rootLayout.setStretchColumn(3);
		
		// Add the page buttons and information
		navBar = _rootLayout.addChild(screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL));
		
		leftButtonRow = navBar.addAlignedAt(screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL), LayoutContainer.Alignment.CENTRED, 1);
		// leftButtonRow now refers to the inner horizontal row. The action command and enabled
		// state apply to that row, not to the outer panel.
		leftButtonRow = leftButtonRow.addAligned(screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL), LayoutContainer.Alignment.START);

		leftButtonRow.setItemGap(Spacing.NONE);
		leftButtonRow.setActionCommand ("Scroll Left");
		leftButtonRow.addAligned(screen.createImageButton ("left_chevron", IconSize.MEDIUM, IconColour.ACCENT), LayoutContainer.Alignment.CENTRED);
		previousLabel = leftButtonRow.addAligned(screen.createBodyLabel(""), LayoutContainer.Alignment.CENTRED);
		previousLabel.setStyle (TextStyle.BODY_SMALL);

		// Add the title
		LayoutContainer firstLabel = navBar.addAlignedAt(screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL), LayoutContainer.Alignment.CENTRED, 1);
		pageTitle = firstLabel.addAligned (screen.createBodyText(), LayoutContainer.Alignment.CENTRED);
		pageTitle.setStyle (TextStyle.TITLE_SMALL);
		pageTitle.setBold(true);

		
		
		// Add the right hand side
		rightButtonRow = navBar.addAlignedAt(screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL), LayoutContainer.Alignment.CENTRED, 1);
		// As on the left, rightButtonRow ends up as the inner horizontal row.
		rightButtonRow = rightButtonRow.addAligned(screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL), LayoutContainer.Alignment.END);

		rightButtonRow.setItemGap(Spacing.NONE);
		rightButtonRow.setActionCommand ("Scroll Right");
		nextLabel = rightButtonRow.addAligned(screen.createBodyLabel(""), LayoutContainer.Alignment.CENTRED);
		nextLabel.setStyle (TextStyle.BODY_SMALL);
		rightButtonRow.addAligned(screen.createImageButton ("right_chevron", IconSize.MEDIUM, IconColour.ACCENT), LayoutContainer.Alignment.CENTRED);
		
		// Add the header area
		_headerSection = _rootLayout.addChild(screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL));
		
		// Add the list of rows
		_listView = screen.createList (rowPanel);
		_listView.setHasDivider (false);
		_rootLayout.addChild (_listView);
		
		// Add the footer area
		_footerSection = _rootLayout.addChild(screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL));
		
		return _rootLayout;
	}

	
	/**
	 * Implementation of the initialisation process at start-up
	 */
	@Override
	public void init()
	{
		super.init();
		
		// The first refresh sets nav bar visibility, rows, header and footer.
		refreshScrollControls();
		
	}
	
	
	/**
	 * A titled list of source column indices. The indices are passed straight to source.getItem,
	 * so they must be valid for the base model.
	 */
	public static class ColumnGroup {

		/** Title of group for display */ 
		private String title = null;
		
		/** Table columns associated with group */
		private SmartList<Integer> columnIndices = new SmartList<Integer>();

		/**
		 * Constructor
		 * 
		 * @param title The title of the group - to display in the header
		 */
		public ColumnGroup(String title)
		{
			this.title = title;
		}

		public void addColumnIndex (int colId)
		{
			columnIndices.addInt (colId);
		}
		
		public SmartList<Integer> getColumnIndices()
		{
			return columnIndices; 
		}
		
		public String getTitle()
		{
			return title;
		}
	}

}
