/*
 * Shows a 24-hour fluid balance grid for the foreground patient, with one row per hour from the
 * start time held in the patient field up to the present, plus a totals row. The constructor
 * defines the columns once through buildTable. loadData, run from hideFabButton, fills the rows
 * and so relies on createLayout having already created balanceTable and the two FluidBalanceRow
 * panels. Each row carries its raw entries after the visible cells, and onResult reads them back
 * to list the entries behind a tapped hour. The toolbar and handleUnknownAction switch the table
 * between scroll modes 0, 1 and 2, and can launch the recording action.
 */
package app.clinical;

import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;
import app.clinical.MenuEntry.Visibility;
import java.util.Calendar;

public class FluidBalanceScreen2 extends Screen implements RowClickListener
{
   /**
    * Start of the 24-hour window. loadData adds whole hours to it for each row and uses it as the
    * key when picking this screen's entries, and its display form becomes the title.
    */
   private DateTime patient = null;   
   /**
    * Column definitions built by buildTable; loadData clears and refills its rows.
    */
   private ItemRegistry table = null;   
   /**
    * Item index that the Time column receives in buildTable; onResult uses it to read the tapped
    * row's time label.
    */
   private int timeColumnIndex = -1;
   /**
    * Index just past the last defined column, where buildRow stores each row's entry list;
    * onResult casts that item back to the list.
    */
   private int entriesIndex = -1;
      
   /**
    * Fixed for the life of the screen so that buildTable and buildRow agree on whether the offered
    * columns exist; if they disagreed, every cell after the outputs would sit under the wrong
    * header.
    */
   private final boolean showOffered = FluidBalanceEntry.hasIncomingPresets();

   private boolean editable = false;   
      
   // Layout
   
   private LayoutContainer layout = null;
   /**
    * Assigned in createLayout and null before that, which getToolbarButtonsImpl checks for.
    */
   private PagedScrollPanel balanceTable = null;
   private FluidBalanceRow inputsPanel = null;
   private FluidBalanceRow outputsPanel = null;

   public FluidBalanceScreen2(DateTime patient, boolean editable)
   {
      this.patient = patient;
      this.editable = editable;
      setTitle(patient.formatDisplay());      
      buildTable();
   }

   /**
    * Appends the Notes cell. It holds the localised "Y" token as soon as any entry has a non-empty
    * notes list, and an empty string otherwise; an empty entries list also gives an empty cell.
    */
   private void addNotesFlag(SmartList<Object> row, SmartList<FluidBalanceEntry> entries)
   {      
      boolean hasNotes = false;
      String flag = ""; 
      
      for (int index = 0; index < entries.size(); index++)
      {
         FluidBalanceEntry entry = entries.get(index);
         if (!SmartList.isNullOrEmptyList(entry.getNotes()))
         {
            hasNotes = true;
            break;
         }
      }
      
      if (hasNotes)
      {
         String noteToken = Localizer.translateInContext("Y", "Y - short for Yes. Used to indicate that there are some textual notes.");
         row.add(noteToken);
      }
      else
      {
         row.add(flag);
      }
   }

   /**
    * Appends one cell per category, in the order of columns, then a total cell. Entries are
    * matched to a column by category unique id and summed. A non-zero sum is shown as its absolute
    * value, flagged as estimated if any matched entry is, and a zero sum leaves the cell blank.
    * The total adds the signed sums, so columns of 200 and -50 show 200 and 50 but total 150. The
    * total cell is always added, even at zero, and is estimated if any non-zero column was.
    */
   private static void addQuantityColumns(SmartList<Object> row, SmartList<FluidBalanceEntry> entries, SmartList<PrunitChoice> columns)
   {
      long totalValue = 0;
      boolean anyEstimates = false;
      
      for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++)
      {
         PrunitChoice category = columns.get(columnIndex);
         
         SmartList<FluidBalanceEntry> matches = SmartList.filterEquals(entries, category.getUniqueId(), FluidBalanceEntry.categoryIdExtractor);         
         long quantityMl = sumMillilitres(matches);
         if (quantityMl != 0)
         {
            boolean estimated = anyEstimated(matches);
            row.add(FluidBalanceText.formatVolume(estimated, Math.abs(quantityMl)));
            
            if (estimated)
               anyEstimates = true;
         }
         else
         {
            row.add("");
         }
         
         totalValue += quantityMl;
      }
      
      row.add(FluidBalanceText.formatVolume(anyEstimates, Math.abs(totalValue)));
   }
   
   /**
    * True when the table source's item count is at most rowLimit(). It decides both the two-column
    * setting in createLayout and whether Zoom In is offered.
    */
   private boolean fitsOnScreen()
   {
      if (table.getSource().getItemCount() <= rowLimit())
         return true;
      else
         return false;
   }
   
   private static boolean anyEstimated(SmartList<FluidBalanceEntry> entries)
   {
      for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++)
      {
         if (entries.get(entryIndex).getEstimated())
            return true;
      }
      
      return false;
   }

   /**
    * Defines the columns in the order buildRow fills them: Time; each input category, then Total
    * Input; each output category, then Total Output; optionally each offered category, then Total
    * Offered; then Weight and Notes. Each column is tagged with group names through addValues, and
    * category titles that StringUtils.isLongName judges long get a span of 2. Categories are
    * sorted case-insensitively here and again in loadData, and the two orders must match for cells
    * to sit under their headers.
    */
   private void buildTable()
   {
      ItemList content = new ItemList();
      ComponentProperties properties = null;
      
      timeColumnIndex = content.getItemCount();
      properties = content.createLocalisedItem("Time", 1, Alignment.START);
      properties.addValues("Summary", "Inputs", "Outputs");
      if (showOffered)
         properties.addValues("Offered");
      
      
      // Choice lists are fetched by these numeric ids passed as strings; loadData fetches the same
      // three ids.
      SmartList<PrunitChoice> inputs = PrunitChoice.getChoices(Long.toString(327L));
      inputs.sortCaseInsensitive();
      for (int index = 0; index < inputs.size(); index++)
      {
         PrunitChoice category = inputs.get(index);
         
         String title = category.getName();
         properties = content.createItem(title, 1, false, Alignment.END);
         if (StringUtils.isLongName(title))
            properties.setSpan(2);         
         properties.addValues("Inputs");
      }
      
      properties = content.createLocalisedItemFull("Total\nInput", 1, false, Alignment.END, 2);
      properties.setBold(true);
      properties.addValues("Summary", "Inputs");
      
      SmartList<PrunitChoice> outputs = PrunitChoice.getChoices(Long.toString(328L));
      outputs.sortCaseInsensitive();
      for (int index = 0; index < outputs.size(); index++)
      {
         PrunitChoice category = outputs.get(index);
         
         String title = category.getName();
         properties = content.createItem(title, 1, false, Alignment.END);     
         if (StringUtils.isLongName(title))
            properties.setSpan(2);         
         properties.addValues("Outputs");
      }
      
      properties = content.createLocalisedItemFull("Total\nOutput", 1, false, Alignment.END, 2);
      properties.setBold(true);      
      properties.addValues("Summary", "Outputs");
      
      // Fetched even when showOffered is false, but sorted and used only when it is true.
      SmartList<PrunitChoice> offered = PrunitChoice.getChoices(Long.toString(338L));
      if (showOffered)
      {
         offered.sortCaseInsensitive();
         for (int index = 0; index < offered.size(); index++)
         {
            PrunitChoice category = offered.get(index);
            
            String title = category.getName();
            properties = content.createItem(title, 1, false, Alignment.END);
            if (StringUtils.isLongName(title))
               properties.setSpan(2);
            properties.addValues("Offered");
         }
         
         properties = content.createLocalisedItemFull("Total\nOffered", 1, false, Alignment.END, 2);
         properties.setBold(true);
         properties.addValues("Summary", "Offered");
      }
      
      properties = content.createLocalisedItem("Weight", 1, Alignment.END);
      properties.addValues("Summary");

      properties = content.createLocalisedItem("Notes", 1, Alignment.END);
      properties.addValues("Summary");
      
      // Read after every column is created, so it points one past the last column, where buildRow
      // puts the entries list.
      entriesIndex = content.getItemCount();
      table = new ItemRegistry(content);
   }   
   
   /**
    * Builds one row in this order: the time label, the input cells, the output cells, the offered
    * cells when showOffered, the weight note, and the notes flag (blank for the totals row). The
    * entries list itself goes last, at entriesIndex. The cell order must track buildTable's column
    * order.
    */
   private SmartList<Object> buildRow(boolean totals, String time, SmartList<FluidBalanceEntry> entries, 
      SmartList<PrunitChoice> inputs, SmartList<PrunitChoice> outputs, SmartList<PrunitChoice> offered, String weightNote)
   {
      SmartList<Object> row = new SmartList<Object>();
      row.add(time);

      addQuantityColumns(row, entries, inputs);
      addQuantityColumns(row, entries, outputs);
      
      if (showOffered)
         addQuantityColumns(row, entries, offered);
      
      // Weight column.
      row.add(weightNote);
      
      if (!totals)
         addNotesFlag(row, entries);
      else
         row.add("");

      row.add(entries);
      return row;
   }
   
   /**
    * Number of rows that fit at once: the router depth divided by 50 with integer division. A
    * depth of 1000 gives 20, and any depth below 50 gives 0.
    */
   private int rowLimit()
   {
      return ScreenRouter.getDepth() / 50;
   }

   public static void open(DateTime date, boolean editable)
   {
      FluidBalanceScreen2 screen =new FluidBalanceScreen2(date, editable);
      ScreenRouter.openScreen(screen);
   }

   private void loadData()
   {
      Patient patient = Session.getForegroundPatient();
      SmartList<FluidBalanceEntry> allFluid = FluidBalanceScreen3.loadFluidEntries(patient).getListOrEmpty(this.patient);

      
      // Fluid and weight records are grouped by a key built from each record's date via DATE_KEY.
      // Each hour slot looks itself up with the same key, so an hour with no records gets an empty
      // list.
      KeyExtractor<String, ConsultationRecord> hourKeyBuilder = KeyExtractor.compose(ConsultationRecord.BY_CON_DATE, DateTime.DATE_KEY);
      MultiValueMap<String, SmartList<FluidBalanceEntry>> entriesByTime = MultiValueMap.groupBy(allFluid, hourKeyBuilder);
      
      MultiValueMap<String, SmartList<Diagnosis>> weightByTime = MultiValueMap.<String, Diagnosis>groupBy(
         FluidBalanceScreen3.loadWeightEntries(patient).<Diagnosis>getListOrEmpty(this.patient), hourKeyBuilder);
      
      SmartList<PrunitChoice> inputs = PrunitChoice.getChoices(Long.toString(327L));
      inputs.sortCaseInsensitive();

      SmartList<PrunitChoice> outputs = PrunitChoice.getChoices(Long.toString(328L));
      outputs.sortCaseInsensitive();
      
      SmartList<PrunitChoice> offered = PrunitChoice.getChoices(Long.toString(338L));
      offered.sortCaseInsensitive();
      
      // Repopulate the table      
      table.clearItems();      
      // Walks the 24 slots forward from the start time, one hour each, and stops at the first slot
      // in the future. With a midnight start at 09:30, slots 00:00 to 09:00 give ten rows.
      for (int hour = 24; hour > 0; hour--)
      {
         int localHourIndex = 24 - hour;
         DateTime localHour = DateTime.addUnits(this.patient, localHourIndex, Calendar.HOUR);

         if (localHour.isFuture())
            break;
         
         SmartList<Object> row = buildRow(false, localHour.formatTime(), entriesByTime.getListOrEmpty(DateTime.DATE_KEY.keyOf(localHour)), inputs, outputs, offered, FluidBalanceScreen3.getWeightNote(weightByTime, DateTime.DATE_KEY.keyOf(localHour)));
         table.addGroup(row);
      }
      
      // Column totals.
      SmartList<Object> totalsRow = buildRow(true, Localizer.translateSimple("Total"), allFluid, inputs, outputs, offered, "");
      table.setCurrent(new SelectionList(table, totalsRow));
      // Runs after the rows are rebuilt, so the scroll controls are refreshed against the new
      // content.
      balanceTable.refreshScrollControls();

      inputsPanel.updateBalance(allFluid);
      outputsPanel.updateBalance(allFluid);
   }
   
   /**
    * Applies scroll mode 0 (Zoom Out), 1 (Zoom In) or 2 (Summary). It then rebuilds the menu,
    * because getToolbarButtonsImpl hides the entry for the current mode.
    */
   private void setZoom(int zoomState)
   {
      balanceTable.setScrollMode(zoomState);
      balanceTable.refreshScrollControls();
      updateMenu();
   }

   /**
    * Signed sum, so negative quantities reduce it; an empty list gives 0.
    */
   private static long sumMillilitres(SmartList<FluidBalanceEntry> entries)
   {      
      long sum = 0;
      for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++)
      {
         FluidBalanceEntry entry = entries.get(entryIndex);
         sum += entry.getQuantityMillilitres();
      }
      
      return sum;
   }

   /**
    * Passes this screen to setRowStyle, then loads the data. Both calls dereference balanceTable,
    * so createLayout must have run first.
    */
   @Override
   public void hideFabButton()
   {
      super.hideFabButton();
      balanceTable.setRowStyle(this);
      loadData();
   }

   /**
    * The entries list stored at entriesIndex is read back from the tapped row. If it is null or
    * empty, a message is shown and nothing opens. Otherwise a Time/Details table lists each entry
    * with its description and who recorded it, and appends the owning organisation when the event
    * is not owned by the current user. Its title joins the screen title and the row's time label.
    */
   @Override
   public void onResult(SelectionList selection)
   {
      SmartList<FluidBalanceEntry> entries = (SmartList<FluidBalanceEntry>)selection.getItem(entriesIndex);
      if (CollectionUtils.isNullOrEmpty(entries) == true)
      {
         String message = Localizer.translateSimple("There are no entries recorded at this time.");
         Dialogs.showLongMessage(message);
         return;
      }

      String contributorLabel = (String)selection.getItem(timeColumnIndex);
      String title = Localizer.formatTwoObjectsInContext("{0} {1}", "0=date, 1=time, e.g. '{18 Jun} {13:00}'", 
         getTitle(), contributorLabel);
      
      // Define the table columns
      ItemList content = new ItemList();
      
      content.createLocalisedSingle("Time", false, Alignment.START);
      
      ComponentProperties properties = content.createLocalisedSingle("Details", true, Alignment.START);
      properties.setWrapText(false);
      properties.setMinWidth(0);      
      ItemRegistry registry = new ItemRegistry(content);
      
      for (int entry = 0; entry < entries.size(); entry++)
      {
         FluidBalanceEntry fluidEntry = entries.get(entry);
         
         DateTime time = fluidEntry.getDtEvent();
         String description = fluidEntry.getDescription();
         
         Event event = fluidEntry.getEvent();
         String recordedBy = Localizer.formatObject("Recorded by {0}", event.getDoneByName());
         if (event.isOwnedByCurrentUser() == false)
         {
            Organisation organisation = event.getCareEpisode().getOwningOrganisation();
            recordedBy = StringBuilders.concatAll(recordedBy, " ", Localizer.formatObjectInContext("(at {0})", "0 = organisation name", organisation.getName()));
         }
         
         SmartList<Object> row = new SmartList<Object>();
         row.add(time.formatTime());
         row.add(StringBuilders.concatAll(description, "\n", recordedBy));
         registry.addGroup(row);
      }
      
      TitledScreen.showScreen(title, registry);

   }
   
   /**
    * Record Fluid Balance appears only when editable. Zoom Out is listed in any mode but 0, Zoom
    * In outside mode 1 only while the rows do not fit, and Summary outside mode 2.
    */
   @Override
   protected SmartList<MenuEntry> getToolbarButtonsImpl()
   {
      SmartList<MenuEntry> menuItems = new SmartList<MenuEntry>();
      // The toolbar can be requested before the balance table is constructed
      if(balanceTable == null)
         return menuItems;
            
      MenuEntry pandPIcon = MenuEntry.create("pen_and_paper_icon", Localizer.translateSimple("Record Fluid Balance"),
         "Record Observations", Visibility.ALWAYS, false);
      
      menuItems.addIf(pandPIcon, editable);
      
      int zoomMode = balanceTable.getScrollMode();
      
      if (zoomMode != 0)
         menuItems.add(MenuEntry.createFromName("", "Zoom Out", Visibility.OVERFLOW_ONLY, false));
      
      if (!(zoomMode == 1) && !fitsOnScreen())
         menuItems.add(MenuEntry.createFromName("", "Zoom In", Visibility.OVERFLOW_ONLY, false));

      if (!(zoomMode == 2))
         menuItems.add(MenuEntry.createFromName("", "Summary", Visibility.OVERFLOW_ONLY, false));
               
      return menuItems;
   }
   
   /**
    * The zoom actions set modes 0, 1 and 2. Record Observations looks up the action for a fixed
    * identifier on the foreground patient and performs it. Every handled action returns true, and
    * any other action is passed to the superclass.
    */
   @Override
   public boolean handleUnknownAction(String action)
   {
      if (action.equals("Zoom Out"))
         setZoom(0);
      else if (action.equals("Zoom In"))
         setZoom(1);
      else if (action.equals("Summary"))
         setZoom(2);
      else if (action.equals("Record Observations"))
      {
         Patient patient = Session.getForegroundPatient();
         PxIdentifier identifier = new PxIdentifier("ffffffffffffffff", "FluidBalanceEntry");
         TermRecord caseAction = ObservationUtil.findAction(patient, identifier);
         ObservationUtil.performAction(caseAction, patient);

         return true;
      }
      
      else
         return super.handleUnknownAction(action);
      
      return true;
   }

   /**
    * Builds a vertical panel. The paged table gets 2 columns when the rows exceed rowLimit() and 0
    * otherwise, and its list is enabled only when the start time is set. Below it, a horizontal
    * panel holds the two balance rows, created with 1 for inputs and 0 for outputs.
    */
   @Override
   public ViewItem createLayout()
   {
      layout = createHorizontalPanel(Orientation.VERTICAL);
      layout.setStretchColumn(1);

      int columns = 0;
      if (fitsOnScreen() == false)
         columns = 2;
      
      this.balanceTable = layout.addChild(new PagedScrollPanel(this, this.table, columns, true, rowLimit()));
      if (this.patient.isSet() == true)
         this.balanceTable.setListEnabled(true);
      
      LayoutContainer lowerContent = layout.addChild(createHorizontalPanel(Orientation.HORIZONTAL));
      inputsPanel = new FluidBalanceRow(this, this.patient, 1);
      lowerContent.insertChild(inputsPanel, 1);

      outputsPanel = new FluidBalanceRow(this, this.patient, 0);
      lowerContent.insertChild(outputsPanel, 1);
      
      return layout;
   }

   @Override
   public boolean isSimpleTree(ViewItem item)
   {
      return true;
   }
}
