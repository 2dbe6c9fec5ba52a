/*
 * Stores a typed bag of string values: a numeric type plus a map whose Boolean, Long and String
 * keys back the typed getters and setters. readFields copies every attribute except Type into a
 * fresh map. writeFields writes the map back, skipping null values. buildTripleCodes separately
 * turns a key into hashed three-character codes.
 */
package app.clinical;

import java.util.HashMap;

public class MiscellaneousRecord extends BaseEntity
{

	private long type = -1;
	private HashMap<String, String> values = new HashMap<>();

	static public String encodeChars(char[] c)
	{
		return PasswordHashing.hashPassword(c);
	}

	static public MiscellaneousRecord forType(long type)
	{
		MiscellaneousRecord r = new MiscellaneousRecord();
		r.generateUniqueId();
		r.setType(type);
		return r;
	}

	static public String buildTripleCodes(String key)
	{
		// Every choice of three positions n < s < e in the lowercased key is hashed, and the
		// hashes are joined by ';'. For example, "abcd" gives abc, abd, acd and bcd, so four
		// hashes. A key shorter than three characters yields an empty string, and the count grows
		// as length choose 3.
		char[] chars = key.toLowerCase().toCharArray();
		int length = chars.length;
		StringBuilder b = new StringBuilder();
		char[] val = new char[3];
		for (int n = 0; n < length; ++n)
			for (int s = n + 1; s < length; ++s)
				for (int e = s + 1; e < length; ++e)
				{
					val[0] = chars[n];
					val[1] = chars[s];
					val[2] = chars[e];
					String hashed = encodeChars(val);
					if (b.length() > 0)
					{
						b.append(";");
					}
					b.append(hashed);
				}
		return b.toString();
	}

	static public String formatTypeName(long n)
	{
		// Type 7 gives "Type7", which getSearchFields uses as the only search field.
		return "Type" + n;
	}
	@Override
	public void readFields(XmlTag xmlTag)
	{
		this.type = xmlTag.getLong("Type");
		// A fresh map is built so keys from an earlier read do not survive.
		this.values = new HashMap<>();
		HashMap<String, String> atts = xmlTag.getAttributes();
		for (String k : atts.keySet())
		{
			if (!k.equals("Type"))
			{
				String v = atts.get(k);
				values.put(k, v);
			}
		}
	}

	@Override
	public void writeFields(XmlTag xmlTag, boolean b)
	{
		xmlTag.setLong("Type", type);
		for (String k : values.keySet())
		{
			String value = values.get(k);
			if(value != null)
				xmlTag.setAttribute(k, value);
		}
	}

	@Override
	public String getTagName()
	{
		return "Miscellaneous";
	}

	@Override
	public int getRevision()
	{
		return 48;
	}

	@Override
	public SmartList<String> getSearchFields()
	{
		SmartList<String> rlt = new SmartList<>();
		rlt.add(formatTypeName(type));
		return rlt;
	}

	@Override
	public void applyData(XmlTag data)
	{
		this.processXml(data);
	}

	@Override
	public XmlTag getData()
	{
		return this.toRecord(false);
	}

	public boolean getBooleanDefaultFalse()
	{
		return getBoolean(false);
	}

	public boolean getBoolean(boolean defaultValue)
	{
		String v = values.get("Boolean");
		if(v == null)
			return defaultValue;
		// parseBoolean returns true only for "true" in any letter case; any other stored text
		// reads as false.
		return Boolean.parseBoolean(v);
	}

	public long getType()
	{
		return type;
	}

	public ExtendedHashSet<String> getStringOptional()
	{
		String s = getString();
		if(StringUtils.isNullOrEmpty(s))
			return new ExtendedHashSet<String>();
		ExtendedHashSet<String> rlt = ExtendedHashSet.parseSemicolonList(s);
		return rlt;
	}

	public long getLong()
	{
		String v = values.get("Long");
		if(v == null)
			v = "";
		// With no Long stored, "" is parsed and Long.parseLong throws NumberFormatException, so a
		// value must have been set first.
		return Long.parseLong(v);
	}

	@Override
	public ClinicalEntity newEmptyInstance()
	{
		return new MiscellaneousRecord();
	}

	public String getString()
	{
		String v = values.get("String");
		if(v == null)
			v = "";
		return v;
	}

	public XmlTag getXmlValue()
	{
		String s = getString();
		if(StringUtils.isNullOrEmpty(s))
			return new XmlTag("Root");
		// A blank string gives a new empty "Root" tag; otherwise the stored text, such as the
		// getPathOf() value setStringFromXml keeps, is looked up by name.
		return XmlTag.lookupByName(s);
	}

	@Override
	public SmartList<IndexSpec> getItems()
	{
		return null;
	}

	@Override
	public RecordSource getQuery()
	{
		return null;
	}

	@Override
	public IndexSpec getUniqueIndex()
	{
		return null;
	}

	public void setBoolean(boolean b)
	{
		values.put("Boolean", "" + b);
	}

	public void setStringOptional(ExtendedHashSet<String> value)
	{
		setString(value.toSemicolonString());
	}

	public void setLong(long l)
	{
		values.put("Long", "" + l);
	}
	public void setString(String s)
	{
		values.put("String", s);
	}

	public void setType(long n)
	{
		type = n;
	}

	public void setStringFromXml(XmlTag val)
	{
		setString(val.getPathOf());
	}

}
