/*
 * Holds an answer table as rows of string cells and moves it between XML tags and memory.
 * readSubclassFields rebuilds the rows from Row children, each made of Cell values, and replaces
 * any earlier table. writeSubclassFields writes the same Row/Cell shape back. setRawRowsForSaving
 * turns arbitrary cell objects into strings so that a later write can store them. getAnswers
 * returns null rather than answer objects.
 */
package app.clinical;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AnswerTable extends QuestionItem2 {

    /**
     * Pattern for DateTime cells: a 14-digit timestamp from year down to second, with no
     * separators.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    
	private SmartList<SmartList<String>> rows = new SmartList<SmartList<String>>();

	public AnswerTable() {
		new Throwable().getStackTrace();
	}

	public void readSubclassFields(XmlTag reader) {
		ArrayList rowTags = reader.getChildrenNamed("Row");
		
		int rowCount = rowTags.size();
		
		// Replaces the whole table instead of appending, so reading twice does not duplicate rows;
		// a reader with no Row children leaves an empty table.
		rows = new SmartList<SmartList<String>>(rowCount);

		for(int i = 0; i < rowCount; i++) {
			XmlTag rowTag = (XmlTag)rowTags.get(i);

			ArrayList cellTags = rowTag.getChildrenNamed("Cell");
			int cellCount = cellTags.size();
			
			SmartList<String> row = new SmartList<String>(cellCount);
			
			for(int j = 0; j < cellCount; j++) {
				XmlTag cellTag = (XmlTag)cellTags.get(j);
				
				String contents = cellTag.getValue();
				
				row.add(contents);
			}
			
			rows.add(row);
		}
	}

	@Override
	public void writeSubclassFields(XmlTag writer) {		
		// A null or empty table adds no Row children, so reading that output back yields an empty
		// table.
		if (!CollectionUtils.isNullOrEmpty(this.rows)) {
			for (int i = 0, rowCount = this.rows.size(); i < rowCount; ++i) {
				SmartList<String> smartList = this.rows.get(i);
	
				XmlTag rowTag = new XmlTag("Row");
	
				for (int j = 0, cellCount = smartList.size(); j < cellCount; ++j) {
					String string = smartList.get(j);
	
					XmlTag cellTag = new XmlTag("Cell", string);
	
					rowTag.addChildTag(cellTag);
				}
	
				writer.addChildTag(rowTag);
			}
		}
	}

	public void setRawRowsForSaving(SmartList<SmartList<Object>> raw2dData) {
		int rowCount = raw2dData.size();


		// Rebuilds the table from the raw data, keeping its row and cell order; raw rows of
		// different lengths stay ragged.
		rows = new SmartList<SmartList<String>>(rowCount);


		for(int i = 0; i < rowCount; i++) {
			SmartList<Object> row = raw2dData.get(i);
			
			int cellCount = row.size();
			SmartList<String> storableRow = new SmartList<String>(cellCount);
			
			for(int j = 0; j < cellCount; j++) {
				Object cellContents = row.get(j);
				
				// DateTime cells use the 14-digit timestamp pattern and every other value uses
				// toString. A null cell fails the instanceof test and then throws
				// NullPointerException on toString.
				String storableCellContents = cellContents instanceof DateTime ? ((DateTime)cellContents).format(timestampFormat) : cellContents.toString();
				
				storableRow.add(storableCellContents);
			}
			rows.add(storableRow);
		}
	}

    @Override
    public SmartList<QuestionAnswer> getAnswers() {
        return null;
    }

    public String getTagName() { return "AnswerTable"; }

}
