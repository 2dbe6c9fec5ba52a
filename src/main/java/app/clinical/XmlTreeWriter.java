package app.clinical;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Performs the write operation of an XmlTag and its children to an 
 * xml serializer.
 * Example:
 * <tag attribute="attributeValue">
 * tagValue
 * </tag>
 */
public class XmlTreeWriter
{
	/**
	 * Write the name and attributes of the xml tag to the log.
	 */
	private static void logTagContents(XmlTag tag)
	{
		// Produces a line such as: Tag Name: obs. code="x1" unit="kg". Attribute order follows the
		// HashMap and may vary.
		HashMap<String,String>attributes = tag.getAttributes();
		StringBuilder sb = new StringBuilder();
		
		String tagName = tag.getName();
		sb.append("Tag Name: ");
		sb.append(tagName);
		sb.append(". ");
		for(Map.Entry<String, String> entry : attributes.entrySet())
		{
			String name = entry.getKey();
			String value = entry.getValue();
			sb.append(name);
			sb.append("=\"");
			sb.append(value);
			sb.append("\" ");
		}
		AppLogger.logInfo(sb.toString());
	}
	
	/**
	 * Write a tag and its children. Returns false if missing information denoted 
	 * a corrupt graph.
	 */
	private static boolean writeTag(XmlSerializer serializer,XmlTag tag) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		boolean success = true;
		String tagName = tag.getName();
		boolean isCdata = tag.isFlagged();
		String tagValue = tag.getValue();
		HashMap<String, String> attributes = tag.getAttributes();
		ArrayList<XmlTag> children = tag.getChildren();
		// This check runs before the empty-name check, so an empty-named leaf tag is not logged.
		if(StringUtils.isNullOrEmpty(tagValue) && 
			CollectionUtils.isNullOrEmptyHashMap(attributes) &&
			CollectionUtils.isNullOrEmpty(children))
		{
			// Write self closing tag and return.
			serializer.startTag(null,tagName);
			serializer.endTag(null,tagName);
			return true;
		}
		if(StringUtils.isNullOrEmpty(tagName))
		{
			StringBuilder sb = new StringBuilder();
			tag.appendTree(sb);
			AppLogger.logInfo("Empty name for tag. "+sb.toString());
		}
		serializer.startTag(null,tagName);
		for(Map.Entry<String, String> entry : attributes.entrySet())
		{
			String name = entry.getKey();
			String value = entry.getValue();
			if(StringUtils.isNullOrEmpty(name))
			{
				AppLogger.reportMessage("Empty attribute name for tag "+tagName);
				// Problems set the result to false, but writing goes on, so the faulty attribute
				// is still passed to the serializer.
				success = false;
			}
			if(value==null)
			{
				AppLogger.reportMessage("Null value for attribute "+name+" (tag="+tagName+")");
				success = false;
			}
			serializer.attribute(null,name, value);	
		}
		
		// Exactly one cdata/text value.
		if(isCdata)
			serializer.cdsect(tagValue);
		else
			serializer.text(tagValue);
		
		for(int i = 0;i < children.size();i++)
		{
			XmlTag child = children.get(i);
			if(child==null)
			{
				AppLogger.reportMessage("Null child tag for tag "+tagName);
				success = false;
				continue;
			}
			boolean childWritten = writeTag(serializer, child);
			// A failing child fails its parent, and so on up to the root.
			success = success&&childWritten;
		}
		serializer.endTag(null,tagName);
		return success;
	}
	
	/**
	 * Convert a tree of XmlTag objects to its XML text representation.
	 * Returns null if writing fails.
	 */
	public static String toXmlString(XmlTag tag)
	{
		StringWriter strWriter = new StringWriter();
		try 
		{
			XmlSerializer serializer = new XmlSerializerImpl();
			serializer.setOutput(strWriter);
			serializer.startDocument("UTF-8", null);
			
			boolean success = writeTag(serializer,tag);
			// A false result only adds a log entry and the XML is still returned. Only a thrown
			// exception gives null.
			if(!success)
				logTagContents(tag);
			
			serializer.endDocument();
		}
		catch(Throwable t)
		{
			logTagContents(tag);
			AppLogger.logThrowable(t);
			return null;
		}
		return strWriter.toString();
	}
}
