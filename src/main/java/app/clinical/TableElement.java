/*
 * Table question that reads each Column child into a ColumnData on load and writes them back as
 * child tags on save, in the same order.
 */
package app.clinical;

import java.util.ArrayList;

public class TableElement extends Question
{
  private SmartList<ColumnData> columns = null;

  @Override
  public void loadFields(XmlTag util)
   {
	  super.loadFields(util);
	  // A new list on each load replaces any earlier columns rather than adding to them.
	  columns = new SmartList<ColumnData>();
	  ArrayList columnTags = util.getChildrenNamed("Column");
	  int number = columnTags.size();
	  XmlTag col = null;
	  for (int i = 0; i < number; i++)
	  {
		 col = (XmlTag)columnTags.get(i);
         ColumnData data = new ColumnData();
         data.readFrom(col);
         columns.add(data);
      }
	}

	@Override
	public void saveFields(XmlTag util)
	{
		 super.saveFields(util);
		 // columns stays null until loadFields has run.
		 int number = columns.size();
		 for (int i = 0; i < number; i++)
		 {
			 util.addChildTag(columns.get(i).toXmlElement());
		 }
	}

  @Override
  public String getTagName()
  {
	  return "Table";
  }
}
