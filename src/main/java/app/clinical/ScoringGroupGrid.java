package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

import java.util.Collections;
import java.util.List;

/**
 * Grid of scoring group links, with a column per record and a row per observation.
 */
public class ScoringGroupGrid
{
	/**
	 * The scoring group that the grid represents.
	 */
	private Reportable scoringGroup = null;

	/**
	 * All observations for the scoring group.
	 * These are displayed in rows.
	 */
	private CapacityList<TaskStatusProvider> rows = null;

	/**
	 * Columns for the grid. These are clinical records to which outcomes are already linked.
	 */
	private SmartList<RecordItem> columns = new SmartList<RecordItem>();

	/**
	 * Cells for the grid. Each entry is a column. Each entry in that column is a link.
	 */
	private SmartList<SmartList<RecordSectionProvider>> cells = new SmartList<SmartList<RecordSectionProvider>>();

	/**
	 * Score and note for each row.
	 */
	private SmartList<Integer> scores = new SmartList<Integer>();
	private SmartList<String> labels = new SmartList<String>();

	/**
	 * Index for outcome-based lookups.
	 */
	private MultiValueMap<CodedItem,SmartList<RecordSectionProvider>> linksByOutcome = null;

	/**
	 * Row for each link.
	 */
	private MultiValueMap<RecordSectionProvider,TaskStatusProvider> rowByLink = null;

	/**
	 * Index for finding records by code.
	 */
	private MultiValueMap<String,SmartList<RecordItem>> columnsByUid = null;

	/**
	 * Result for each link.
	 */
	private MultiValueMap<RecordSectionProvider,Observation> resultByLink = null;

	/**
	 * Index with a pair result by the primary result.
	 */
	private MultiValueMap<Observation,Observation> resultPairs = null;

	/**
	 * Private so grids come only from create, which fills every index before buildGrid runs.
	 */
	private ScoringGroupGrid()
	{
	}

	/**
	 * Adds the links for the outcomes of a column to the rows they belong to.
	 */
	@AutoreleasePool
	private void addLinksForColumn(SmartList<SmartList<RecordSectionProvider>> rows, RecordItem column)
	{
		// Fetch links and order by section sort order.
		SmartList<CodedItem> sections = new SmartList<CodedItem>(column.getScores());
		sections.sortBy(EscalationUtils.byWeight);
		for(int n = 0; n < sections.size(); n++)
		{
			CodedItem outcome = sections.get(n);
			SmartList<RecordSectionProvider> links = linksByOutcome.get(outcome);
			if(links != null)
			{
				for(int l = 0; l < links.size(); l++)
				{
					RecordSectionProvider link = links.get(l);
					int rowIndex = rowIndexOf(link);
					if(rowIndex != -1)
					{
						SmartList<RecordSectionProvider> row = rows.get(rowIndex);
						if(!hasDuplicateKey(link,row))
							row.add(link);
					}
				}
			}
		}
	}

	private void buildGrid()
	{
		// Base columns.
		columns = new SmartList<RecordItem>(scoringGroup.getRecordItems());
		columns.sortBy(EscalationUtils.byRank);
		
		// Columns can have multiple rows highlighted.
		// If multiple rows are highlighted in the same column, they list them in one vertical cell.
		for(int n = columns.size() - 1; n >= 0; n--)
		{
			expandColumn(n);
		}
		
		// Output rows.
		scoringGroup.reset();
		for(int n = 0; n < rows.size(); n++)
		{
			TaskStatusProvider result = rows.get(n);
				
			// Placeholder rows still add a score and a label, so scores and labels stay one entry
			// per row.
			if(result instanceof PlaceholderSession)
			{
				scores.addInt(ColorUtil.TRANSPARENT_WHITE);
				labels.add("");
			}
			else
			{
				// Color and note.
				Score score = result.getResult();
				int colour = score.getColour();
				scores.addInt(colour);
					
				String label = score.getDisplayText();
				labels.add(label);
			}
		}
	}

	/**
	 * Ensures that each column only has one observation per date.
	 * @param columnIndex Column to duplicate.
	 */
	private void expandColumn(int columnIndex)
	{
		// Fetch all the links in this base column.
		SmartList<SmartList<RecordSectionProvider>> links = new SmartList<SmartList<RecordSectionProvider>>();
		for(int n = 0; n < rows.size(); n++)
		{
			SmartList<RecordSectionProvider> row = new SmartList<RecordSectionProvider>();
			links.add(row);
		}
		RecordItem baseColumn = columns.get(columnIndex);
		addLinksForColumn(links,baseColumn);
		
		// Add any links to the same bucket.
		String code = baseColumn.getUniqueId();
		// Records indexed under the base column's ID add their links to the same rows, so they
		// display in this column.
		SmartList<RecordItem> alternatives = columnsByUid.getListOrEmpty(code);
		for(int n = 0; n < alternatives.size(); n++)
		{
			RecordItem alternative = alternatives.get(n);
			addLinksForColumn(links,alternative);
		}
		
		// There can be 0..n links for a column.
		SmartList<SmartList<RecordSectionProvider>> expanded = SmartList.transpose(links);
		int linkCount = expanded.size();
		if(linkCount == 0)
		{
			// Base column contains no links.
			columns.remove(columnIndex);
		}
		else
		{
			// The first link goes in the base column.
			cells.addAll(0,expanded);
				
			// All the other links must be added inline.
			for(int n = 1; n < linkCount; n++)
			{
				// One copy of the base column is added per extra link, keeping columns the same
				// length as cells. Every copy shows the same name.
				columns.add(columnIndex,baseColumn);
			}
		}
	}
	
	/**
	 * Instantiates the grid view.
	 * 
	 * @param scoringGroup The Scoring Group this grid represents.
	 * @param scoringGroupObservations The observations for the scoring group.
	 * @param scoringGroupRecords The Scoring Group records
	 * @param pairedObservations The second result of each paired result.
	 * @param fileContext The clinical record.
	 * @return The grid to display.
	 */
	public static ScoringGroupGrid create(Reportable scoringGroup, CapacityList<? extends TaskStatusProvider> scoringGroupObservations
		, CapacityList<? extends RecordSectionProvider> scoringGroupRecords
		, MultiValueMap<? extends Observation,? extends Observation> pairedObservations, ClinicalRecord fileContext)
	{
		// Find all the Observations for the scoring group.
		SmartList<TaskStatusProvider> rows = new SmartList<TaskStatusProvider>(scoringGroupObservations);
		// DateCodedValue entries never become rows. Sorting by time fixes the row order that
		// rowIndexOf and the scores and labels rely on.
		rows.removeInstances(DateCodedValue.class);
		Collections.sort(rows,EscalationUtils.byTime);
		MultiValueMap<RecordSectionProvider,TaskStatusProvider> rowsByRecord = TimelineEvents.recordMap((CapacityList<RecordSectionProvider>)scoringGroupRecords);
		MultiValueMap<RecordSectionProvider,Observation> resultsByRecord = TimelineEvents.scoreMap((CapacityList<RecordSectionProvider>)scoringGroupRecords);
		MultiValueMap<CodedItem,SmartList<RecordSectionProvider>> linksByOutcome = EscalationUtils.groupByKey((List<RecordSectionProvider>)scoringGroupRecords);
		MultiValueMap<String,SmartList<RecordItem>> columnsByUid = indexColumns(scoringGroup,fileContext);

		// Add our pair of secondary result (e.g. BP).
		ScoringGroupGrid grid = new ScoringGroupGrid();
		grid.scoringGroup = scoringGroup;
		grid.rows = rows;
		grid.linksByOutcome = linksByOutcome;
		grid.rowByLink = rowsByRecord;
		grid.columnsByUid = columnsByUid;
		grid.resultByLink = resultsByRecord;
		grid.resultPairs = (MultiValueMap<Observation,Observation>)pairedObservations;
		grid.buildGrid();
		return grid;
	}

	/**
	 * @param link Scoring group link.
	 * @return Index of the row associated with this scoring group link. -1 if not present.
	 */
	private int rowIndexOf(RecordSectionProvider link)
	{
		// Gives -1 when the link's row is not among rows, for example one removed in create.
		TaskStatusProvider row = rowByLink.get(link);
		return rows.indexOf(row);
	}
	
	/**
	 * @param column Column reference.
	 * @param row Row reference.
	 * @return Link for the cell at this position, or null if not specified.
	 */
	private RecordSectionProvider getLink(int column, int row)
	{
		SmartList<RecordSectionProvider> columnCells = cells.get(column);
		// A transposed column can be shorter than the row count, so missing cells read as null.
		return columnCells.getOrNull(row);
	}
	
	/**
	 * Finds only the outcome if a NullNoteValue is present.
	 */
	private String getOutcomeKey(RecordSectionProvider link)
	{
		// Only Binding links whose result is a NullNoteValue have a key. All others return null
		// and are never treated as duplicates.
		if(link instanceof Binding)
		{
			Observation result = resultByLink.get(link);
			if(result instanceof NullNoteValue)
				return result.getSummary();
		}
		return null;
	}
	
	private static MultiValueMap<String,SmartList<RecordItem>> indexColumns(Reportable scoringGroup, ClinicalRecord patient)
	{
		MultiValueMap<String,SmartList<RecordItem>> map = new MultiValueMap<String,SmartList<RecordItem>>();
		
		// All the relevant buckets.
		List<?> records = patient.queryItems(scoringGroup,true);
		if(records != null)
		{
			for(int n = 0; n < records.size(); n++)
			{
				RecordItem record = (RecordItem)records.get(n);
				map.addValue(record.getCode(),record);
			}
		}
		return map;
	}

	/**
	 * Only outcome-only links are checked for duplicates.
	 */
	private boolean hasDuplicateKey(RecordSectionProvider link, SmartList<RecordSectionProvider> sections)
	{
		String key = getOutcomeKey(link);
		if(key != null)
		{
			for(int n = 0; n < sections.size(); n++)
			{
				RecordSectionProvider section = sections.get(n);
				String sectionKey = getOutcomeKey(section);
				if(StringUtils.areEqual(sectionKey,key))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * @param column Column number.
	 * @param row Row number.
	 * @return Score satisfied. TRANSPARENT_WHITE if not specified.
	 */
	public int getScoreValue(int column, int row)
	{
		RecordSectionProvider link = getLink(column,row);
		if(link == null)
			return ColorUtil.TRANSPARENT_WHITE;

		Observation result = resultByLink.get(link);
		// NullNoteValue results show no colour; all others take the colour of the link's section.
		if(result instanceof NullNoteValue)
			return ColorUtil.TRANSPARENT_WHITE;
		return link.getOqSection().getPriority();
	}

	/**
	 * @param column Column number.
	 * @param row Row number.
	 * @return Name of active value. Empty if nothing.
	 */
	public String getCellText(int column, int row)
	{
		RecordSectionProvider link = getLink(column,row);
		if(link == null)
			return "";

		// When flag value 8 is set on the column, the outcome key is prefixed to the text.
		boolean codedKey = BitFlags.isSet(columns.get(column).getFlags(),8L);
		Observation results = resultByLink.get(link);
		Observation pair = resultPairs.get(results);
		CodedItem section = link.getOqSection();

		String name;
		// Both readings are shown only when the result has a paired result.
		if((results == null)||(pair == null))
		{
			// A lone check mark is replaced by the outcome key.
			name = TimelineEvents.outputText(results,section);
			// A lone check mark is replaced by the key, and codedKey is cleared so the key is not
			// added twice.
			if((name.length() == 1)&&(name.charAt(0) == '\u2713'))
			{
				name = TimelineEvents.keyOf(section);
				codedKey = false;
			}
		}
		else
		{
			// Show both readings.
			name = Localizer.formatTwoObjectsInContext("{0} / {1}","BP e.g. 120 / 80",
				results.getFormattedValue(),pair.getFormattedValue());
		}
		
		// An asterisk marks results that carry note text.
		if(TimelineEvents.hasNoteText(results))
			name = StringBuilders.concat(name,"*");
		
		if(codedKey&&!(results instanceof NullNoteValue))
		{
			String key = TimelineEvents.keyOf(section);
			name = StringUtils.combine(key,name);
		}

		return name;
	}
	
	public int getRowCount()
	{
		return rows.size();
	}
	
	/**
	 * @param row Row number.
	 * @return Date for the row. With a time, if present.
	 */
	public String getRowLabel(int row)
	{
		// Rows at or past the end give empty text.
		if(row >= rows.size())
			return "";
		
		TaskStatusProvider result = rows.get(row);
		DateTime date = result.getStartTime();
		return StringBuilders.concat(date.getDateText()," ",date.getTimeText());
	}

	/**
	 * @return All rows.
	 */
	public CapacityList<? extends TaskStatusProvider> getRows()
	{
		return rows;
	}
	
	public int getColumnCount()
	{
		// Counted from cells, which buildGrid keeps the same length as columns.
		return cells.size();
	}
	
	public String getColumnName(int column)
	{
		return columns.get(column).getName();
	}
	
	/**
	 * @param row Date column.
	 * @return Score for the row. TRANSPARENT_WHITE if not valid.
	 */
	public int getRowScore(int row)
	{
		if(row >= rows.size())
			return ColorUtil.TRANSPARENT_WHITE;
		else
			return scores.intAt(row);
	}

	/**
	 * @param row Date column.
	 * @return Note for the row. Empty string if not specified.
	 */
	public String getRowNote(int row)
	{
		if(row >= rows.size())
			return "";
		else
			return labels.get(row);
	}

	public Reportable getScoringGroup()
	{
		return scoringGroup;
	}
}
